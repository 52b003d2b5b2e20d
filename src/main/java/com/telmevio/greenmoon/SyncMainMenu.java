/*
 * Posts the typed email and password as JSON to the sync server through HTTPRequestService, then
 * turns the broadcast reply into a toast and, on success, stored account preferences.
 * sendAccountRequest stamps each request with a new UID. mResponseReceiver passes on only replies
 * carrying that UID, and it is registered only while the activity is resumed. Log out only changes
 * local state.
 */
package com.telmevio.greenmoon;

import static com.telmevio.greenmoon.Debug.DEBUG;
import static com.telmevio.greenmoon.Debug.INFO;
import static com.telmevio.greenmoon.Debug.WARN;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync account setup: sign up, log in and log out against the sync server. A successful sign up or
 * log in stores the email, user id and auth and marks the app logged in.
 */
public class SyncMainMenu extends Activity implements View.OnClickListener {

	private static final String className = "SyncMainMenu";

	private EditText emailEditText;
	private EditText passwordEditText;

	/** Tags the request in flight; replies with any other UID are ignored */
	private long UID;

	/** The email the request in flight was sent with */
	private String requestEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log("--onCreate--");

		setContentView(R.layout.sync_main_menu);

		emailEditText = (EditText) findViewById(R.id.sync_email_edittext);
		passwordEditText = (EditText) findViewById(R.id.sync_password_edittext);
		// The field is prefilled with the last email saved by a successful sign up or log in; on
		// first use it is empty.
		emailEditText.setText(Util.getSavePref(this).getString(Consts.Sync.email, ""));

		findViewById(R.id.sync_signup_button).setOnClickListener(this);
		findViewById(R.id.sync_login_button).setOnClickListener(this);
		findViewById(R.id.sync_logout_button).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is live only between onResume and onPause, so a reply broadcast while this
		// screen is paused is not handled here.
		LocalBroadcastManager.getInstance(this).registerReceiver(mResponseReceiver,
				new IntentFilter(HTTPRequestService.BROADCAST_RESPONSE_BROADCAST));
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mResponseReceiver);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sync_signup_button:
			sendAccountRequest("/signup");
			break;
		case R.id.sync_login_button:
			sendAccountRequest("/login");
			break;
		case R.id.sync_logout_button:
			// Only the logged-in flag is cleared. The stored email, user id and auth stay, and no
			// request goes to the server.
			Util.getSavePref(this).edit().putBoolean(Consts.Sync.loggedIn, false).commit();
			Toast.makeText(this, getString(R.string.logged_out), Toast.LENGTH_SHORT).show();
			break;
		}
	}

	private void sendAccountRequest(String path) {
		// The email is saved at send time so the success handler stores the address actually sent,
		// even if the field is edited while waiting.
		requestEmail = emailEditText.getText().toString();
		JSONObject jRequestData = new JSONObject();
		try {
			jRequestData.put("email", requestEmail);
			jRequestData.put("password", passwordEditText.getText().toString());
		} catch (JSONException ignore) {
			// put will not fail
		}

		// A newer click overwrites UID, so replies to earlier requests no longer match in the
		// receiver. Two requests sent in the same millisecond would share a tag.
		UID = System.currentTimeMillis();
		Intent i = new Intent(this, HTTPRequestService.class);
		Bundle b = new Bundle();
		b.putLong(HTTPRequestService.BUNDLE_UID, UID);
		b.putInt(HTTPRequestService.BUNDLE_RETRY, 0);
		// Sign up and log in differ only in the path appended here. The JSON body is the same for
		// both.
		b.putString(HTTPRequestService.BUNDLE_URL, Consts.hostAddress + path);
		b.putString(HTTPRequestService.BUNDLE_REQUEST_DATA, jRequestData.toString());
		i.putExtras(b);
		startService(i);
	}

	private BroadcastReceiver mResponseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			// A broadcast is handled only if it has extras, carries the UID of the latest request
			// and holds a response string. Anything else is dropped silently.
			if (b != null && UID == b.getLong(HTTPRequestService.BROADCAST_UID)
					&& b.containsKey(HTTPRequestService.BROADCAST_RESPONSE)) {
				handleResponse(b.getString(HTTPRequestService.BROADCAST_RESPONSE));
			}
		}
	};

	private void handleResponse(String response) {
		Log(INFO, response);
		// The reply object starts empty, so an unparsable reply reads as success false with code 0
		// and goes through the failure switch below.
		JSONObject jResponse = new JSONObject();
		try {
			jResponse = new JSONObject(response);
		} catch (JSONException e) {
			// stays empty: an unknown error
		}

		String message;
		// On failure the code selects one of the service's own error texts. Any other code shows
		// the unknown-error text, and a server message is not shown on this path.
		if (!jResponse.optBoolean("success")) {
			switch (jResponse.optInt("code")) {
			case HTTPRequestService.ERROR_NO_RESPONSE:
				message = getString(R.string.sync_error_no_response);
				break;
			case HTTPRequestService.ERROR_INVALID_RESPONSE:
				message = getString(R.string.sync_error_parse_response);
				break;
			default:
				message = getString(R.string.sync_error_unknown);
				break;
			}
		} else if (jResponse.optInt("code") == 100) {
			JSONObject jData = new JSONObject();
			try {
				jData = new JSONObject(jResponse.optString("data"));
			} catch (JSONException e) {
				Log(WARN, "No account data", e);
			}
			Util.getSavePref(this).edit()
					.putString(Consts.Sync.email, requestEmail)
					.putString(Consts.Sync.userid, jData.optString("userId"))
					.putString(Consts.Sync.auth, jData.optString("auth"))
					.putBoolean(Consts.Sync.loggedIn, true)
					.commit();
			message = getString(R.string.logged_in);
			// Images are uploaded only on this success branch, after the credentials are
			// committed.
			DataUtil.uploadAllImages(this);
		} else if (jResponse.optInt("code") == 122) {
			message = getString(R.string.sync_error_signature);
		} else if (jResponse.optInt("code") == 236) {
			message = getString(R.string.signup_error_email_taken);
		} else {
			// Any other successful code shows the server's own message, or the unknown-error text
			// when the message is missing or empty.
			message = jResponse.optString("message");
			if (message.isEmpty()) {
				message = getString(R.string.sync_error_unknown);
			}
		}
		// Every reply that passes the receiver ends in exactly one toast. StartApp waits for the
		// toast count to rise before it reads the outcome.
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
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
