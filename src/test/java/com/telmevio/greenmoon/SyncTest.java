/*
 * End-to-end sync tests against the in-process SyncServer and against a scripted HttpServer. They
 * cover sign-up, log-in and log-out; syncing from the menu, at start and after the menu stops;
 * cancelling and a missing server; moving pictures to a second phone; HTTPRequestService retries
 * and failure codes; a malformed reply; and which pictures image sync asks for. Services started
 * by the app run only when waitFor or runStartedServices drives them, so the tests alternate UI
 * actions with waiting. Tests that stop the shared server restart it in finally.
 */
package com.telmevio.greenmoon;

import static com.telmevio.greenmoon.SyncSteps.*;
import static com.telmevio.greenmoon.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs J15 to J19 against the sync server stand-in, and the rules sync rests on. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences pref = Util.getSavePref(app);

	/**
	 * Every log-in or sign-up attempt ends in a toast, so this waits for the toast count to rise
	 * past its value before the click.
	 */
	private static void logIn(SyncMainMenu setup, int button, String password) throws InterruptedException {
		((EditText) setup.findViewById(R.id.sync_password_edittext)).setText(password);
		int toasts = ShadowToast.shownToastCount();
		setup.findViewById(button).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
	}

	@Test
	public void signUpLogInAndLogOutFromTheMenu() throws Exception {
		MainMenuActivity menu = launch();
		shadowOf(menu).clickMenuItem(R.id.action_sync_setup);
		SyncMainMenu setup = started(menu, SyncMainMenu.class);
		((EditText) setup.findViewById(R.id.sync_email_edittext)).setText("ann@example.com");
		logIn(setup, R.id.sync_signup_button, "secret");
		assertEquals("Logged in.", ShadowToast.getTextOfLatestToast());
		assertTrue(pref.getBoolean(Consts.Sync.loggedIn, false));
		assertEquals("ann@example.com", pref.getString(Consts.Sync.email, ""));
		String userId = pref.getString(Consts.Sync.userid, "");
		// A successful sign-up must store both a user id and an auth value.
		assertFalse(userId.isEmpty() || pref.getString(Consts.Sync.auth, "").isEmpty());

		// Logging out takes effect at once, without a server round trip.
		setup.findViewById(R.id.sync_logout_button).performClick();
		assertFalse(pref.getBoolean(Consts.Sync.loggedIn, true));
		// Signing up again with an email that is already registered is refused.
		logIn(setup, R.id.sync_signup_button, "other");
		assertEquals(app.getString(R.string.signup_error_email_taken), ShadowToast.getTextOfLatestToast());
		logIn(setup, R.id.sync_login_button, "wrong");
		assertEquals("Wrong email or password.", ShadowToast.getTextOfLatestToast());
		assertFalse(pref.getBoolean(Consts.Sync.loggedIn, true));
		// Logging in with the right password restores the same user id.
		logIn(setup, R.id.sync_login_button, "secret");
		assertTrue(pref.getBoolean(Consts.Sync.loggedIn, false));
		assertEquals(userId, pref.getString(Consts.Sync.userid, ""));
	}

	@Test
	public void menuSyncBringsInWhatAnotherDeviceSynced() throws Exception {
		MainMenuActivity menu = launch();
		shadowOf(menu).clickMenuItem(R.id.action_sync);
		// Syncing before any account exists only shows a toast.
		assertEquals(app.getString(R.string.not_logged_in), ShadowToast.getTextOfLatestToast());

		signUp("bob@example.com");
		ListsTest.item("b", "Bread", null, 0);
		DataUtil.addCurrentEasy(app, "b", 1, 0);
		otherDeviceSyncs("x1", "Cocoa");
		// The pages are fetched before syncing so the same views are checked once they refresh.
		View list0 = page(menu, 0);
		View pantry = page(menu, 1);
		shadowOf(menu).clickMenuItem(R.id.action_sync);
		// The latest dialog is the sync progress, which shows first and hides when the sync is
		// done.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		waitFor(() -> !progress.isShowing());
		// The local Bread and the server's Cocoa are merged on both pages.
		assertEquals("Bread,Cocoa", rows(pantry));
		assertEquals("Bread,Cocoa", rows(list0));
		assertEquals(2, DataUtil.getCurrentItem(app, "x1", 0).getInt("qty"));
	}

	@Test
	public void cancelStopsTheSyncAndNoServerToastsNoResponse() throws Exception {
		signUp("cat@example.com");
		MainMenuActivity menu = launch();
		// Registered before the sync starts so its completion is caught.
		List<String> completed = syncResponses();
		serverDown();
		try {
			shadowOf(menu).clickMenuItem(R.id.action_sync);
			Dialog progress = ShadowDialog.getLatestDialog();
			// Runs the started services once so DataSync starts and its request reaches the worker
			// thread. The sleep gives that request time to fail against the stopped server.
			runStartedServices();
			Thread.sleep(300);
			int toasts = ShadowToast.shownToastCount();
			progress.cancel();
			idle();
			// A direct post confirms there is no server. It also drives waitFor, so the cancelled
			// sync can finish.
			assertEquals(HTTPRequestService.ERROR_NO_RESPONSE, post(Consts.hostAddress + "/sync", 0, new JSONObject()).getInt("code"));
			waitFor(() -> completed.size() == 1);
			assertTrue(new JSONObject(completed.get(0)).getBoolean("canceled"));
			idle();
			// A cancelled sync reports back without showing a toast.
			assertEquals(toasts, ShadowToast.shownToastCount());

			shadowOf(menu).clickMenuItem(R.id.action_sync);
			waitFor(() -> ShadowToast.shownToastCount() > toasts);
			assertEquals(app.getString(R.string.sync_error_no_response), ShadowToast.getTextOfLatestToast());
		} finally {
			// The server is static and shared, so it must be back up for the other tests.
			serverUp();
		}
	}

	/** The replies DataSync reports to its starters from now on. */
	private List<String> syncResponses() {
		List<String> completed = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only broadcasts that carry a DataSync response are collected.
				if (intent.hasExtra(DataSync.BROADCAST_RESPONSE)) {
					completed.add(intent.getStringExtra(DataSync.BROADCAST_RESPONSE));
				}
			}
		}, new IntentFilter("com.telmevio.greenmoon.global.BROADCAST_EVENT"));
		return completed;
	}

	@Test
	public void startSyncsBeforeTheMainMenuOpens() throws Exception {
		signUp("dan@example.com");
		otherDeviceSyncs("x1", "Cocoa");
		MainMenuActivity menu = launch();
		// The start syncs before opening the menu, so Cocoa is already on list 0.
		assertEquals("Cocoa", rows(page(menu, 0)));

		// with no auth saved the sync can't be sent; the start says so and goes on
		pref.edit().remove(Consts.Sync.auth).commit();
		// The start still opens the menu.
		launch();
		assertEquals(app.getString(R.string.sync_error_unknown), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stoppedMainMenuSyncsAfterTheDelay() throws Exception {
		signUp("eve@example.com");
		otherDeviceSyncs("x1", "Cocoa");
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
		// Reads the private delay through reflection and shortens it to 1, so the test does not
		// wait out the default 60.
		assertEquals(60, (int) ReflectionHelpers.getField(menu.get(), "syncDelayTime"));
		ReflectionHelpers.setField(menu.get(), "syncDelayTime", 1);
		menu.pause().stop();
		// Right after stopping, no service has been started yet. The sync comes only after the
		// delay.
		assertNull(shadowOf(app).peekNextStartedService());
		waitFor(() -> DataUtil.getPantryItemByTitle(app, "Cocoa").equals("x1"));
	}

	@Test
	public void picturesUploadAndReachASecondPhone() throws Exception {
		ListsTest.item("m", "Milk", null, 0);
		// Milk gets a picture before the account exists, and Tea gets one after. Both must reach
		// the second phone.
		DataUtil.createUpdateImage(app, "m", Util.encodeBitmapBase64(app, android.graphics.BitmapFactory.decodeFile("src/main/res/drawable/circle_blue.png")));
		signUp("fay@example.com");
		ListsTest.item("t", "Tea", null, 0);
		MainMenuActivity menu = launch();
		View pantry = page(menu, 1);
		// Position 1 is Tea, since rows are sorted by title.
		EditItemDialog dialog = openRow(menu, pantry, 1);
		dialog.findViewById(R.id.edit_item_dialog_image_button).performClick();
		PantryTest.takePicture(dialog);
		waitFor(() -> dialog.findViewById(R.id.edit_item_dialog_image).getVisibility() == View.VISIBLE);
		dialog.findViewById(R.id.edit_item_dialog_save_button).performClick();
		returnResult(menu, dialog);
		shadowOf(menu).clickMenuItem(R.id.action_sync);
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());

		// The second phone starts with no files, so its launch must download both pictures.
		secondPhone();
		menu = launch();
		// Pictures are stored as files named image_ plus the item id plus ".txt".
		waitFor(() -> Arrays.asList(app.fileList()).containsAll(Arrays.asList("image_m.txt", "image_t.txt")));
		for (String id : new String[] {"m", "t"}) {
			Intent view = new Intent(app, EditItemViewImage.class).putExtra(EditItemViewImage.BUNDLE_ITEM_ID, id);
			EditItemViewImage viewer = Robolectric.buildActivity(EditItemViewImage.class, view).setup().get();
			assertNotNull(((ImageView) viewer.findViewById(R.id.view_image_image)).getDrawable());
		}
	}

	@Test
	public void httpRequestsRetryAndReportFailureCodes() throws Exception {
		// The replies are served in order. With retry 1, the first post gets the empty reply,
		// retries and gets the valid one. The second post gets "not json".
		ArrayDeque<String> replies = new ArrayDeque<>(Arrays.asList("", "{\"code\":100,\"data\":\"x\"}", "not json"));
		// Port 0 lets the system pick a free port.
		HttpServer scripted = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		scripted.createContext("/", exchange -> {
			byte[] body = replies.poll().getBytes();
			// A length of -1 tells HttpServer there is no response body.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		scripted.start();
		String url = "http://127.0.0.1:" + scripted.getAddress().getPort();
		try {
			JSONObject reply = post(url, 1, new JSONObject());
			assertTrue(reply.getBoolean("success"));
			assertEquals("x", reply.getString("data"));
			reply = post(url, 0, new JSONObject());
			assertEquals(HTTPRequestService.ERROR_INVALID_RESPONSE, reply.getInt("code"));
			assertFalse(reply.optBoolean("success"));
		} finally {
			// Once the server is stopped, the same URL must fail with ERROR_NO_RESPONSE in under 2
			// seconds.
			scripted.stop(0);
		}
		long start = System.currentTimeMillis();
		assertEquals(HTTPRequestService.ERROR_NO_RESPONSE, post(url, 0, new JSONObject()).getInt("code"));
		assertTrue(System.currentTimeMillis() - start < 2000);
	}

	@Test
	public void malformedSyncReplyIsReportedAndChangesNothing() throws Exception {
		// The log-in is set in preferences only, with no server involved.
		pref.edit().putBoolean(Consts.Sync.loggedIn, true).putString(Consts.Sync.userid, "u").putString(Consts.Sync.auth, "a").commit();
		List<String> completed = syncResponses();
		// DataSync started with uid 7 records an HTTPRequestService start that is never run. The
		// test answers it by hand.
		Robolectric.buildService(DataSync.class, new Intent().putExtra(DataSync.BUNDLE_UID, 7L)).create().startCommand(0, 1);
		Intent request = shadowOf(app).getNextStartedService();
		// The reply claims success but its data is not valid JSON.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(HTTPRequestService.BROADCAST_RESPONSE_BROADCAST)
				.putExtra(HTTPRequestService.BROADCAST_UID, request.getLongExtra(HTTPRequestService.BUNDLE_UID, 0))
				.putExtra(HTTPRequestService.BROADCAST_RESPONSE, "{\"success\":true,\"code\":100,\"data\":\"{oops\"}"));
		// DataSync then reports code 200 and stores no pantry data.
		waitFor(() -> completed.contains("{\"success\":true,\"code\":200}"));
		assertEquals(0, DataUtil.loadPantryIndex(app).size());
	}

	@Test
	public void imageSyncRequestsOnlyNewerPictures() throws Exception {
		// When not logged in, image sync stops itself straight away.
		assertTrue(shadowOf(Robolectric.buildService(DataSyncImage.class).create().startCommand(0, 1).get()).isStoppedBySelf());
		pref.edit().putBoolean(Consts.Sync.loggedIn, true).putString(Consts.Sync.userid, "u").putString(Consts.Sync.auth, "a").commit();
		ListsTest.item("same", "Same", null, 0);
		ListsTest.item("newer", "Newer", null, 0);
		DataUtil.createUpdateImage(app, "same", "data");
		DataUtil.createUpdateImage(app, "newer", "data");
		ListsTest.item("none", "No picture", null, 0);
		JSONObject newer = DataUtil.loadPantryItem(app, "newer");
		// Raising newer's imageMod by one above the value set when its picture was stored makes it
		// the only item to request. Same matches its picture, and No picture has none.
		DataUtil.createUpdatePantryItem(app, newer.put("imageMod", newer.getLong("imageMod") + 1));
		Robolectric.buildService(DataSyncImage.class).create().startCommand(0, 1);
		Intent request = shadowOf(app).getNextStartedService();
		assertEquals("newer", new JSONObject(request.getStringExtra(HTTPRequestService.BUNDLE_REQUEST_DATA)).getString("requestImageId"));
		// One start sends one image request.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
