package com.telmevio.greenmoon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Android's part in the tests: starting the activities the app asks for, delivering their results
 * back, idling the main looper and letting time pass.
 */
class UserSteps {

	/** Runs Main as the launcher does, waits out the splash and opens the main menu it starts. */
	static MainMenuActivity launch() throws InterruptedException {
		return launch(new Intent(RuntimeEnvironment.getApplication(), Main.class));
	}

	static MainMenuActivity launch(Intent mainIntent) throws InterruptedException {
		Main splash = Robolectric.buildActivity(Main.class, mainIntent).setup().get();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return started(splash, MainMenuActivity.class);
	}

	/** Sets up the activity that caller started last, which must be of class type. */
	static <T extends Activity> T started(Activity caller, Class<T> type) {
		Intent intent = shadowOf(caller).peekNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
		}
		shadowOf(caller).getNextStartedActivity();
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the finished dialog's result back to the caller that started it for a result. */
	static void returnResult(Activity caller, Activity dialog) {
		ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		shadowOf(caller).receiveResult(request.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until check holds, waiting on the app's own threads. */
	static void waitFor(java.util.function.BooleanSupplier check) throws InterruptedException {
		for (int i = 0; i < 400 && !check.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle();
		}
		if (!check.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** The page of the main menu for a tab, 0-based. */
	static View page(MainMenuActivity menu, int tab) {
		menu.getSupportActionBar().getTabAt(tab).select();
		idle();
		for (Fragment fragment : menu.getSupportFragmentManager().getFragments()) {
			if (fragment.getArguments().getInt("section_number") == tab + 1) {
				return fragment.getView();
			}
		}
		throw new AssertionError("no page " + tab);
	}

	/** The titles a list view shows, top to bottom. */
	static String rows(View page) {
		ListView list = (ListView) page.findViewById(R.id.current_listview);
		if (list == null) {
			list = (ListView) page.findViewById(R.id.pantry_listview);
		}
		StringBuilder titles = new StringBuilder();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			titles.append(i == 0 ? "" : ",").append(((android.widget.TextView) row(page, i).findViewById(R.id.title_textview)).getText());
		}
		return titles.toString();
	}

	/** The row view at position, as the list draws it. */
	static View row(View page, int position) {
		ListView list = (ListView) page.findViewById(R.id.current_listview);
		if (list == null) {
			list = (ListView) page.findViewById(R.id.pantry_listview);
		}
		return list.getAdapter().getView(position, null, list);
	}
}
