/*
 * Shared sync steps. They run a SyncServer inside the test JVM on the port in Consts.hostAddress,
 * starting it when the class loads. Helpers sign up, post raw requests through the app's
 * HTTPRequestService, make the server hold data from another device on the same account, and
 * reduce the phone to just its log-in. The static server is shared by every test, so each
 * serverDown must be followed by serverUp.
 */
package com.telmevio.greenmoon;

import static com.telmevio.greenmoon.UserSteps.waitFor;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import syncserver.SyncServer;

/**
 * The sync server stand-in, started once on the free loopback port that the build reserved and
 * pointed the app at, and the steps of a sync user.
 */
class SyncSteps {
	static SyncServer server;
	/**
	 * Takes the digits after the last colon, so an address ending in ":8123" yields port 8123.
	 */
	private static final int port = Integer.parseInt(Consts.hostAddress.substring(Consts.hostAddress.lastIndexOf(':') + 1));

	static {
		// A static initializer cannot throw a checked exception, so a bind failure becomes an
		// error that fails class initialization.
		try {
			serverUp();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static void serverDown() {
		server.stop();
	}

	static void serverUp() throws IOException {
		// Opens a new server on the same port after serverDown.
		server = new SyncServer(port);
	}

	/** Signs up through the sync setup screen. */
	static SyncMainMenu signUp(String email) throws InterruptedException {
		SyncMainMenu setup = Robolectric.buildActivity(SyncMainMenu.class).setup().get();
		((EditText) setup.findViewById(R.id.sync_email_edittext)).setText(email);
		((EditText) setup.findViewById(R.id.sync_password_edittext)).setText("secret");
		setup.findViewById(R.id.sync_signup_button).performClick();
		// waitFor runs the started services and the looper until the sign-up reply has set the
		// logged-in flag.
		waitFor(() -> Util.getSavePref(setup).getBoolean(Consts.Sync.loggedIn, false));
		return setup;
	}

	/** Posts through the app's own HTTPRequestService and returns the reply it broadcasts. */
	static JSONObject post(String url, int retry, JSONObject requestData) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A unique uid lets the receiver pick out this reply from other broadcasts on the same
		// action.
		long uid = System.nanoTime();
		AtomicReference<String> reply = new AtomicReference<>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getLongExtra(HTTPRequestService.BROADCAST_UID, 0) == uid) {
					reply.set(intent.getStringExtra(HTTPRequestService.BROADCAST_RESPONSE));
				}
			}
		};
		// Registered before the service starts, so the reply cannot be missed.
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver,
				new IntentFilter(HTTPRequestService.BROADCAST_RESPONSE_BROADCAST));
		// Under Robolectric this only records the intent. waitFor's runStartedServices actually
		// runs the request.
		app.startService(new Intent(app, HTTPRequestService.class).putExtra(HTTPRequestService.BUNDLE_UID, uid)
				.putExtra(HTTPRequestService.BUNDLE_RETRY, retry).putExtra(HTTPRequestService.BUNDLE_URL, url)
				.putExtra(HTTPRequestService.BUNDLE_REQUEST_DATA, requestData.toString()));
		// Waits at most 1200 rounds of 25 ms, about 30 seconds, before waitFor fails.
		waitFor(() -> reply.get() != null);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		return new JSONObject(reply.get());
	}

	/** Another device on this phone's account syncs a pantry item that it has on list 0. */
	static void otherDeviceSyncs(String id, String title) throws Exception {
		SharedPreferences pref = Util.getSavePref(RuntimeEnvironment.getApplication());
		// The pantry item and the list entry share mod 5. The list entry has quantity 2.
		JSONObject item = new JSONObject().put("id", id).put("title", title).put("mod", 5);
		JSONObject entry = new JSONObject().put("id", id).put("qty", 2).put("mod", 5);
		// Sent with the phone's own userid and auth, so the server treats it as another device on
		// the same account. The pantry and list payloads are nested as JSON strings.
		JSONObject reply = post(Consts.hostAddress + "/sync", 0, new JSONObject()
				.put("userid", pref.getString(Consts.Sync.userid, "")).put("auth", pref.getString(Consts.Sync.auth, ""))
				.put("pantry", new JSONObject().put("pantry", new JSONArray().put(item)).toString())
				.put("currentIndex0", new JSONObject().put("current", new JSONArray().put(entry)).toString()));
		// Any code other than 100 fails the test and shows the whole reply.
		if (reply.getInt("code") != 100) {
			throw new AssertionError(reply.toString());
		}
	}

	/** Leaves only the sync log-in on the phone, as on a second phone with the same account. */
	static void secondPhone() {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences pref = Util.getSavePref(app);
		String email = pref.getString(Consts.Sync.email, "");
		String userId = pref.getString(Consts.Sync.userid, "");
		String auth = pref.getString(Consts.Sync.auth, "");
		// Clears all saved preferences, then puts back only the three log-in values and the
		// logged-in flag. commit() writes them at once, so the next launch sees them.
		pref.edit().clear().putString(Consts.Sync.email, email).putString(Consts.Sync.userid, userId)
				.putString(Consts.Sync.auth, auth).putBoolean(Consts.Sync.loggedIn, true).commit();
		// Deleting every internal file removes the stored lists, pantry and pictures.
		for (String file : app.fileList()) {
			app.deleteFile(file);
		}
	}
}
