package com.telmevio.greenmoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void firstRunNamesListZeroAndOpensMainMenuWithItsTabs() throws Exception {
		ActivityController<Main> splash = Robolectric.buildActivity(Main.class).setup();
		assertEquals("Loading lists…", ((TextView) splash.get().findViewById(R.id.splash_status_textview)).getText().toString());

		Intent next = null;
		for (int wait = 0; next == null && wait < 100; wait++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(splash.get()).getNextStartedActivity();
		}
		assertNotNull("the splash opens the main menu", next);
		assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Shopping", DataUtil.getListName(splash.get(), 0));

		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
		assertEquals(2, menu.getSupportActionBar().getTabCount());
		assertEquals("SHOPPING", menu.getSupportActionBar().getTabAt(0).getText().toString());
		assertEquals("PANTRY", menu.getSupportActionBar().getTabAt(1).getText().toString());
	}
}
