package com.telmevio.greenmoon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Android's part in the tests: starting the activities and services the app asks for, delivering
 * results back and idling the main looper.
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
		if (intent == null || intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName())) {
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

	/**
	 * Runs the services the app started, as Android does: a service gets onStartCommand and is
	 * destroyed once it stops itself; HTTPRequestService's intents are handled one at a time on
	 * its worker thread, and it is destroyed when none is left.
	 */
	static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(HTTPRequestService.class.getName())) {
				if (httpService == null) {
					httpService = Robolectric.buildIntentService(HTTPRequestService.class, intent).create();
				}
				HTTPRequestService service = httpService.get();
				Intent work = intent;
				httpWork.add(httpWorker.submit(() -> service.onHandleIntent(work)));
			} else {
				Class<? extends Service> type = intent.getComponent().getClassName().equals(DataSync.class.getName())
						? DataSync.class : DataSyncImage.class;
				services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
			}
		}
		if (httpService != null && httpWork.stream().allMatch(Future::isDone)) {
			httpService.destroy();
			httpService = null;
			httpWork.clear();
		}
		for (ServiceController<? extends Service> service : new ArrayList<>(services)) {
			if (shadowOf(service.get()).isStoppedBySelf()) {
				service.destroy();
				services.remove(service);
			}
		}
	}

	private static final ExecutorService httpWorker = Executors.newSingleThreadExecutor();
	private static final List<Future<?>> httpWork = new ArrayList<>();
	private static IntentServiceController<HTTPRequestService> httpService;
	private static final List<ServiceController<? extends Service>> services = new ArrayList<>();

	/** Idles the main looper and runs started services until check holds. */
	static void waitFor(java.util.function.BooleanSupplier check) throws InterruptedException {
		for (int i = 0; i < 1200 && !check.getAsBoolean(); i++) {
			Thread.sleep(25);
			runStartedServices();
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

	/** The list view of a main menu page. */
	static ListView list(View page) {
		ListView list = (ListView) page.findViewById(R.id.current_listview);
		return list != null ? list : (ListView) page.findViewById(R.id.pantry_listview);
	}

	/** The titles a list view shows, top to bottom. */
	static String rows(View page) {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; list(page).getAdapter() != null && i < list(page).getAdapter().getCount(); i++) {
			titles.append(i == 0 ? "" : ",").append(((android.widget.TextView) row(page, i).findViewById(R.id.title_textview)).getText());
		}
		return titles.toString();
	}

	/** Taps a row of a list page, which opens the item in EditItemDialog. */
	static EditItemDialog openRow(MainMenuActivity menu, View page, int position) {
		list(page).performItemClick(row(page, position), position, 0);
		return started(menu, EditItemDialog.class);
	}

	/** The row view at position, as the list draws it. */
	static View row(View page, int position) {
		return list(page).getAdapter().getView(position, null, list(page));
	}
}
