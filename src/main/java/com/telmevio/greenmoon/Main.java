/*
 * Splash screen that runs first-time setup, optionally waits for a data sync, and then opens the
 * main menu. onCreate records the start time and creates the default list once. onResume either
 * starts the DataSync service with a fresh UID and waits for its matching broadcast, or goes
 * straight to finalProcess when the user is not logged in. The receiver passes the sync result to
 * handleResponse for user messages and then calls finalProcess, which calls
 * DataUtil.updateRenewList and keeps the splash up for at least minShowTime milliseconds.
 */
package com.telmevio.greenmoon;

import static com.telmevio.greenmoon.Debug.DEBUG;
import static com.telmevio.greenmoon.Debug.INFO;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class Main extends Activity {

	private static final String className = "Main";
	private boolean isLoggedIn;
	private TextView statusTextView;

	private long UID;
	private long startTime;
	/**
	 * Shortest time the splash stays visible, in milliseconds.
	 */
	private int minShowTime = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log(INFO, DataUtil.convertHtmlList(this, 0));
		Log("--onCreate--");

		setContentView(R.layout.splash_screen);
		setupUI();

		updateStatus(getString(R.string.loading));

		startTime = System.currentTimeMillis();

		initSetup();

		// Read after initSetup; onResume decides from it whether to sync.
		isLoggedIn = Util.getSavePref(this).getBoolean("loggedIn", false);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log("--onResume--");

		if (isLoggedIn) {
			// sync data
			updateStatus(getString(R.string.sync_syncing));

			// register receiver
			UID = System.currentTimeMillis();
			LocalBroadcastManager.getInstance(this).registerReceiver(
					mResponseReceiver,
					new IntentFilter("com.telmevio.greenmoon.global.BROADCAST_EVENT"));

			Intent i = new Intent(Main.this, DataSync.class);
			Bundle b = new Bundle();
			b.putLong("com.telmevio.data.UID", UID);
			i.putExtras(b);
			startService(i);
		} else {
			finalProcess();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log("--onPause--");

		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mResponseReceiver);
	}

	/**
	 * Handles incoming responses in the form of a broadcast
	 */
	private BroadcastReceiver mResponseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				Bundle b = intent.getExtras();
				if (b != null) {
					// Both a matching id and a response key are needed before moving on; other
					// broadcasts on this action are ignored.
					if (UID == b.getLong("com.telmevio.data.UID")) {
						if (b.containsKey("com.telmevio.data.RESPONSE")) {
							handleResponse(b
									.getString("com.telmevio.data.RESPONSE"));

							finalProcess();
						}
					}
				}
			}
		}
	};

	private void setupUI() {
		statusTextView = (TextView) findViewById(R.id.splash_status_textview);
	}

	private void updateStatus(String status) {
		statusTextView.setText(status);
	}

	private void initSetup() {
		// first run: create the default list name
		SharedPreferences pref = Util.getSavePref(this);
		// The flag is set even if building the list object fails, so this block runs on the first
		// launch only.
		if (!pref.getBoolean("initSetupDone", false)) {
			try {
				JSONObject jListName = new JSONObject();
				jListName.put("name", getString(R.string.title_section1));
				jListName.put("mod", 0);
				DataUtil.putListNameObject(this, jListName, 0);
			} catch (JSONException e) {
				// ignored
			}

			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("initSetupDone", true);
			editor.commit();
		}
	}

	private void finalProcess() {
		updateStatus(getString(R.string.loading_db));
		DataUtil.updateRenewList(this);

		// Example: a sync that finishes 500 ms after start gives delta 1500, so the menu opens
		// after a further 1.5 s on a background thread; after 2500 ms delta is -500 and the menu
		// opens at once.
		final long delta = minShowTime - (System.currentTimeMillis() - startTime);

		// go to main menu
		if (delta > 0) {
			final Main main = this;
			(new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(delta);
					} catch (InterruptedException e) {
						// do nothing
					}
					// Starting the menu and finishing happen back on the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							startActivity(new Intent(main,
									MainMenuActivity.class));
							finish();
						}
					});
				}
			})).start();
		} else {
			startActivity(new Intent(Main.this, MainMenuActivity.class));
			finish();
		}
	}

	private void handleResponse(String response) {
		Log(INFO, response);

		JSONObject jResponse = new JSONObject();
		// A null or unparsable response leaves an empty object, which is not canceled, not
		// successful and has code 0, so the default branch shows the unknown-error message.
		if (response != null) {
			try {
				jResponse = new JSONObject(response);
			} catch (JSONException e) {
			}
		}

		// A stopped request shows no message at all.
		if (!jResponse.optBoolean("canceled")) {
			// not canceled
			if (!jResponse.optBoolean("success")) {
				// the request itself failed

				switch (jResponse.optInt("code")) {
				case HTTPRequestService.ERROR_CODE_URL:
					// no message shown
					break;
				case HTTPRequestService.ERROR_NO_RESPONSE:
					Toast.makeText(this, getString(R.string.sync_error_no_response),
							Toast.LENGTH_SHORT).show();
					break;
				case HTTPRequestService.ERROR_INVALID_RESPONSE:
					Toast.makeText(this, getString(R.string.sync_error_parse_response),
							Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(this, getString(R.string.sync_error_unknown),
							Toast.LENGTH_SHORT).show();
					break;
				}
			} else {
				// Here the request reached the server, and the server's own code picks the
				// message.
				switch (jResponse.optInt("code")) {
				case 100:
					// Do nothing
					break;
				case 122:
					Toast.makeText(this, getString(R.string.sync_error_signature),
							Toast.LENGTH_SHORT).show();
					break;
				case 236:
					Toast.makeText(this, getString(R.string.signup_error_email_taken),
							Toast.LENGTH_SHORT).show();
					break;
				default:
					// if the success message contains a message string. show it
					// to the user
					String message = jResponse.optString("message");
					// An empty server message falls back to the generic unknown-error text.
					if (message.length() <= 0) {
						message = getString(R.string.sync_error_unknown);
					}
					Toast.makeText(this, message, Toast.LENGTH_SHORT)
							.show();
					break;
				}
			}
		}
	}

	private void Log(String message) {
		Log(DEBUG, message);
	}

	private void Log(int type, String message) {
		Log(type, message, null);
	}

	private void Log(int type, String message, Exception error) {
		Debug.Log(this, type, className, message, error, false);
	}

}
