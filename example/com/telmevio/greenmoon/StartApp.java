package com.telmevio.greenmoon;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, as a user would: launches Main, lets the splash
 * finish, follows into MainMenuActivity and prints what the screen shows. It plays only the
 * host's part (idling the main looper, starting the activity Main asked for).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Main splash = Robolectric.buildActivity(Main.class).setup().get();
		System.out.println("Splash: " + ((TextView) splash.findViewById(R.id.splash_status_textview)).getText());
		Intent next = null;
		while (next == null) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(splash).getNextStartedActivity();
		}
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
		ActionBar bar = menu.getSupportActionBar();
		for (int tab = 0; tab < bar.getTabCount(); tab++) {
			bar.getTabAt(tab).select();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Tab " + (tab + 1) + ": " + bar.getTabAt(tab).getText());
			for (Fragment fragment : menu.getSupportFragmentManager().getFragments()) {
				if (fragment.getArguments().getInt("section_number") == tab + 1) {
					printRows(fragment.getView());
				}
			}
		}
	}

	private static void printRows(View page) {
		ListView list = (ListView) page.findViewById(R.id.current_listview);
		if (list == null) {
			list = (ListView) page.findViewById(R.id.pantry_listview);
		}
		ListAdapter adapter = list.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			System.out.println("   (no items)");
			return;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView qty = (TextView) row.findViewById(R.id.qty_textview);
			System.out.println("   " + ((TextView) row.findViewById(R.id.title_textview)).getText()
					+ (qty == null ? "" : "  " + qty.getText()));
		}
	}
}
