package com.telmevio.greenmoon;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host, Robolectric, as a user would: launches Main, lets the splash
 * finish, follows into MainMenuActivity and prints what the screen shows. It plays only the
 * host's part (UserSteps: idling the main looper, starting what the app asks for).
 *
 * With -Dgreenmoon.email=... it first signs up (or logs in) on the sync setup screen, so Main
 * syncs at start; with -Dgreenmoon.add=Milk,Bread it then adds those to the first list and syncs
 * from the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		String email = System.getProperty("greenmoon.email");
		if (email != null) {
			SyncMainMenu setup = Robolectric.buildActivity(SyncMainMenu.class).setup().get();
			((EditText) setup.findViewById(R.id.sync_email_edittext)).setText(email);
			((EditText) setup.findViewById(R.id.sync_password_edittext)).setText(System.getProperty("greenmoon.password", "secret"));
			for (int button : new int[] {R.id.sync_signup_button, R.id.sync_login_button}) {
				int toasts = ShadowToast.shownToastCount();
				setup.findViewById(button).performClick();
				UserSteps.waitFor(() -> ShadowToast.shownToastCount() > toasts);
				System.out.println("Sync setup: " + ShadowToast.getTextOfLatestToast());
				if (Util.getSavePref(setup).getBoolean(Consts.Sync.loggedIn, false)) {
					break;
				}
			}
		}
		MainMenuActivity menu = UserSteps.launch();
		if (System.getProperty("greenmoon.add") != null) {
			View list = UserSteps.page(menu, 0);
			for (String title : System.getProperty("greenmoon.add").split(",")) {
				((EditText) list.findViewById(R.id.current_add_textview)).setText(title);
				list.findViewById(R.id.current_add_button).performClick();
			}
			shadowOf(menu).clickMenuItem(R.id.action_sync);
			UserSteps.waitFor(() -> menu.progBar == null || !menu.progBar.isShowing());
		}
		ActionBar bar = menu.getSupportActionBar();
		for (int tab = 0; tab < bar.getTabCount(); tab++) {
			System.out.println("Tab " + (tab + 1) + ": " + bar.getTabAt(tab).getText());
			printRows(UserSteps.page(menu, tab));
		}
	}

	private static void printRows(View page) {
		ListAdapter adapter = UserSteps.list(page).getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			System.out.println("   (no items)");
		}
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = UserSteps.row(page, i);
			TextView qty = (TextView) row.findViewById(R.id.qty_textview);
			System.out.println("   " + ((TextView) row.findViewById(R.id.title_textview)).getText()
					+ (qty == null ? "" : "  " + qty.getText()));
		}
	}
}
