/*
 * Robolectric tests of the app's start-up path. Launching Main shows a splash that loads in the
 * background and then starts MainMenuActivity. The tests check the default list name, how tabs and
 * pager stay in step, how items due for renewal return to list 0 at start, and the help screen.
 */
package com.telmevio.greenmoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void firstRunNamesListZeroAndOpensMainMenuWithItsTabs() throws Exception {
		// setup() runs create, start and resume, so the status text is read before the background
		// loading finishes.
		ActivityController<Main> splash = Robolectric.buildActivity(Main.class).setup();
		assertEquals("Loading lists…", ((TextView) splash.get().findViewById(R.id.splash_status_textview)).getText().toString());

		Intent next = null;
		// Polls at most 100 times, 50 ms apart, which is about 5 seconds. Each round idles the
		// main looper so the loader's posted callbacks run, and the loop stops as soon as a
		// started activity is recorded.
		for (int wait = 0; next == null && wait < 100; wait++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(splash.get()).getNextStartedActivity();
		}
		assertNotNull("the splash opens the main menu", next);
		assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
		// Read only after the splash has moved on, because list 0 is named during the loading.
		assertEquals("Shopping", DataUtil.getListName(splash.get(), 0));

		// The menu is built from the exact intent the splash sent, so any extras it carried reach
		// the menu.
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
		assertEquals(2, menu.getSupportActionBar().getTabCount());
		assertEquals("SHOPPING", menu.getSupportActionBar().getTabAt(0).getText().toString());
		assertEquals("PANTRY", menu.getSupportActionBar().getTabAt(1).getText().toString());

		// tab and swipe select the page
		menu.getSupportActionBar().getTabAt(1).select();
		// Both directions are checked: selecting tab 1 moves the pager to page 1, and moving the
		// pager back to 0 reselects tab 0.
		ViewPager pager = (ViewPager) menu.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		assertEquals(0, menu.getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void startPutsItemsDueWithinADayBackOnListZero() throws Exception {
		// Offsets are taken from one clock reading. Due at 23 hours falls inside the one-day
		// window, Later at 25 hours falls outside it, and Never gets no renewTime.
		long now = System.currentTimeMillis();
		ListsTest.item("d", "Due", null, 1);
		ListsTest.item("l", "Later", null, 1);
		ListsTest.item("n", "Never", null, 0);
		DataUtil.createUpdatePantryItem(app, DataUtil.loadPantryItem(app, "d").put("renewTime", now + 23 * 3600000L));
		DataUtil.createUpdatePantryItem(app, DataUtil.loadPantryItem(app, "l").put("renewTime", now + 25 * 3600000L));
		MainMenuActivity menu = UserSteps.launch();
		assertEquals("Due", UserSteps.rows(UserSteps.page(menu, 0)));
	}

	@Test
	public void helpMenuShowsTheHelpText() throws Exception {
		MainMenuActivity menu = UserSteps.launch();
		shadowOf(menu).clickMenuItem(R.id.action_help);
		HelpActivity help = UserSteps.started(menu, HelpActivity.class);
		ViewGroup content = (ViewGroup) help.findViewById(android.R.id.content);
		// Relies on the help layout putting the text view first inside the first child of the
		// content frame.
		TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals(help.getString(R.string.help_text), text.getText().toString());
	}
}
