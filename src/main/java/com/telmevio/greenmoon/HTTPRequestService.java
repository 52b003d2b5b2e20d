/*
 * Background service that sends one form-encoded HTTP POST per intent, retries it with growing
 * waits, and reports the final JSON outcome by local broadcast. onHandleIntent reads the URL,
 * request data, caller id and retry count from the extras, registers a stop receiver when a caller
 * id is given, then calls makeRequest until a reply is parsed, the retries run out or a stop
 * arrives. makeRequest turns each outcome, including network and parse failures, into a JSON
 * object with code and message, adding success only when the server's reply was parsed. The stop
 * receiver sets isCanceled and aborts the live HttpPost, and both the retry loop and its
 * one-second sleeps check that flag.
 */
package com.telmevio.greenmoon;

import static com.telmevio.greenmoon.Debug.DEBUG;
import static com.telmevio.greenmoon.Debug.ERROR;
import static com.telmevio.greenmoon.Debug.INFO;
import static com.telmevio.greenmoon.Debug.WARN;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTPRequestService extends IntentService {

	private static final String className = "HTTPRequestService";

	public static final String BROADCAST_REQUEST_BROADCAST = "com.telmevio.httpRequest.REQUEST_BROADCAST";
	public static final String BROADCAST_REQUEST_STOP = "com.telmevio.REQUEST_STOP";
	public static final String BUNDLE_UID = "com.telmevio.UID";
	public static final String BUNDLE_RETRY = "com.telmevio.RETRY";
	public static final String BROADCAST_RESPONSE_BROADCAST = "com.telmevio.httpRequest.RESPONSE_BROADCAST";
	public static final String BROADCAST_UID = "com.telmevio.UID";

	public static final String BROADCAST_RESPONSE = "com.telmevio.RESPONSE";

	public static final String BUNDLE_URL = "com.telmevio.URL";
	public static final String BUNDLE_REQUEST_DATA = "com.telmevio.REQUEST_DATA";

	public static final int ERROR_CODE_URL = 1;
	public static final int ERROR_NO_RESPONSE = 2;
	public static final int ERROR_INVALID_RESPONSE = 3;

	/**
	 * Caller id copied from each intent; zero means no receiver is registered and no result is
	 * broadcast. It and retryes keep their last values when an intent omits those keys.
	 */
	private long UID = 0;

	/**
	 * Number of retries after the first attempt, so the loop makes retryes + 1 attempts.
	 */
	private int retryes = 11;

	private boolean isCanceled = false;

	/**
	 * The request now in flight, kept so cancelTask can abort it; makeRequest clears it on the
	 * paths that return a result.
	 */
	private HttpPost httppost;

	private static final boolean debug = false;

	public HTTPRequestService() {
		super("HTTPRequestService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log("--HTTPRequestService Start--");

		if (intent != null) {
			Bundle b = intent.getExtras();
			if (b != null) {
				if (b.containsKey(BUNDLE_UID)) {
					UID = b.getLong(BUNDLE_UID);
				}

				if (b.containsKey(BUNDLE_RETRY)) {
					retryes = b.getInt(BUNDLE_RETRY);
				}

				String url = b.getString(BUNDLE_URL);
				String requestData = b.getString(BUNDLE_REQUEST_DATA);
				Log(INFO, "requestData: " + requestData);

				// A cancel applies to one request only, not to the next intent.
				isCanceled = false;
				try {
					// Only callers that supplied a positive UID can stop the request or receive
					// its result.
					if (UID > 0) {
						LocalBroadcastManager.getInstance(this)
								.registerReceiver(
										mRequestReceiver,
										new IntentFilter(
												HTTPRequestService.BROADCAST_REQUEST_BROADCAST));
					}
				} catch (Exception e) {
					Log(ERROR, "Unable to reg broadcast", e);
				}

				JSONObject jRequestData = new JSONObject();
				try {
					// Unparsable request data leaves an empty object, so only the version and time
					// fields are sent.
					jRequestData = new JSONObject(requestData);
				} catch (JSONException e) {
				}

				JSONObject jResponse = new JSONObject();

				int waitTime = 1;
				// Example with retryes 2: attempts at i = 0, 1 and 2, with waits of 2 and 4
				// seconds after the first two failures and none after the last.
				for (int i = 0; i <= retryes && !isCanceled; i++) {
					try {
						// If makeRequest throws, jResponse keeps the previous attempt's result, or
						// the empty object on the first try.
						jResponse = makeRequest(url, jRequestData);
					} catch (JSONException e) {
						Log(WARN, "Failed in the request somewhere", e);
					}

					// success only says a reply was parsed; the server's own code is left for the
					// receiver to judge, so a parsed error reply also ends the retries.
					if (jResponse.optBoolean("success")) {
						break;
					}

					switch (jResponse.optInt("code")) {
					case ERROR_NO_RESPONSE: {
						String errorMessage = jResponse.optString("message");
						if (errorMessage.contains("Unable to resolve host")
								|| errorMessage.contains("refused")) {
							// DNS error, likely no internet
						}
					}
						break;

					default:
						break;
					}

					try {
						if (i < retryes) {
							// The wait doubles after each failed attempt but the last: 2, 4, 8 s
							// and so on. With the default 12 attempts that adds up to 2 + 4 + ... +
							// 2048 = 4094 s.
							waitTime = waitTime * 2;
							Log("try again in " + waitTime + " seconds");
							// Sleeping in one-second steps lets a stop request end the wait within
							// about a second.
							for (int s = 0; s < waitTime && !isCanceled; s++) {
								Thread.sleep(1000);
							}
						}
					} catch (InterruptedException e) {
					}
				}

				if (isCanceled) {
					// request been canceled
					try {
						// The canceled flag is added to whatever the last attempt returned, so the
						// receiver can tell a stop from a failure.
						jResponse.put("canceled", true);
					} catch (JSONException e) {
					}
				}

				sendBroadcast(jResponse);
			}
		}
	}

	private void sendBroadcast(JSONObject jResponse) {
		// With no UID nobody is listening, so the result is dropped.
		if (UID > 0) {
			Log("sendBroadcast(" + jResponse.toString() + ")");

			Intent i = new Intent(BROADCAST_RESPONSE_BROADCAST);
			Bundle b = new Bundle();
			b.putLong(BROADCAST_UID, UID);
			b.putString(BROADCAST_RESPONSE, jResponse.toString());
			i.putExtras(b);
			LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		}
	}

	private JSONObject makeRequest(String url, JSONObject jRequestData)
			throws JSONException {
		Log("makeRequest()");

		JSONObject jResponse = new JSONObject();

		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new BasicNameValuePair("version", String
				.valueOf(Util.getAppVersion(this))));
		nameValuePairs.add(new BasicNameValuePair("time", Long
				.toString(System.currentTimeMillis())));

		Iterator<?> dataIter = jRequestData.keys();
		while (dataIter.hasNext()) {
			String key = (String) dataIter.next();
			// Each request-data value must be a String for this cast.
			String value = (String) jRequestData.get(key);
			nameValuePairs.add(new BasicNameValuePair(key, value));
		}

		try {
			HttpClient httpclient = new DefaultHttpClient();
			httppost = new HttpPost(url);

			httppost.addHeader("signature",
					Util.generateRequestSignature(nameValuePairs));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					"UTF-8"));

			HttpResponse response = null;
			// Execute HTTP Post Request
			try {
				// A failure to reach the server is reported as ERROR_NO_RESPONSE with the
				// exception text, which onHandleIntent retries like any other unsuccessful result.
				response = httpclient.execute(httppost);
			} catch (IOException e) {
				jResponse.put("code", ERROR_NO_RESPONSE);
				jResponse.put("message", e.getMessage());
				httppost = null;

				return jResponse;
			}

			String result = null;

			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream instream = entity.getContent();
				try {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(instream));
					// Only the first line of the body is read; the reply is expected as one line
					// of JSON.
					result = reader.readLine();
					reader.close();

				} catch (IOException ex) {
					throw ex;
				} catch (RuntimeException ex) {
					// In case of an unexpected exception you may want to abort
					// the HTTP request in order to
					// shut down the underlying connection and release it back
					// to the connection manager.
					httppost.abort();
					throw ex;
				} finally {
					instream.close();
				}
			}

			Log(INFO, "result: " + result);

			if (result == null || result.equals("")) {
				// An empty body gets code 110 without success, so onHandleIntent retries it.
				jResponse.put("code", 110);
				jResponse.put("message", "An unknown error has happened.");
			} else {
				// A body that is not JSON throws JSONException here and ends in the
				// ERROR_INVALID_RESPONSE branch below with the parse-error string.
				JSONObject jsonObject = new JSONObject(result);
				int code = jsonObject.optInt("code", 110); // code may not be
															// defined so we
															// use 110
				String message = jsonObject.optString("message");
				String data = jsonObject.optString("data");

				jResponse.put("code", code);
				jResponse.put("message", message);
				jResponse.put("data", data);
				jResponse.put("success", true);
				httppost = null;

				return jResponse;
			}

		} catch (IllegalArgumentException e) {
			// The remaining failures, such as a malformed URL given to HttpPost, map to
			// ERROR_INVALID_RESPONSE with the exception text.
			jResponse.put("code", ERROR_INVALID_RESPONSE);
			jResponse.put("message", e.getMessage());
		} catch (UnsupportedEncodingException e) {
			jResponse.put("code", ERROR_INVALID_RESPONSE);
			jResponse.put("message", e.getMessage());
		} catch (ClientProtocolException e) {
			jResponse.put("code", ERROR_INVALID_RESPONSE);
			jResponse.put("message", e.getMessage());
		} catch (IOException e) {
			jResponse.put("code", ERROR_INVALID_RESPONSE);
			jResponse.put("message", e.getMessage());
		} catch (JSONException e) {
			jResponse.put("code", ERROR_INVALID_RESPONSE);
			jResponse
					.put("message", getString(R.string.sync_error_parse_response));
		}
		httppost = null;

		return jResponse;
	}

	private void cancelTask() {
		// The flag stops further attempts and waits; the abort ends a request that is in flight.
		isCanceled = true;

		if (httppost != null) {
			httppost.abort();
		}
	}

	/**
	 * Handles incoming messages from activity
	 */
	private BroadcastReceiver mRequestReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Bundle b = intent.getExtras();

				// Broadcasts meant for other requests are ignored by comparing the caller id.
				if (UID != b.getLong(BROADCAST_UID)) {
					Log(WARN, "not a message for us: " + UID);
					return;
				}

				if (b.containsKey(BROADCAST_REQUEST_STOP)) {

					if (b.getBoolean(BROADCAST_REQUEST_STOP)) {
						// Stop the request
						Log(WARN, "Stop requested");
						cancelTask();
					}
				}
			} catch (Exception e) {
				Log(ERROR, "Unable to parse broadcast", e);
			}
		}
	};

	public void onDestroy() {
		super.onDestroy();
		Log("--onDestroy--");

		try {
			if (UID > 0) {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(
						mRequestReceiver);
			}
		} catch (Exception e) {
			Log(WARN, "Unable to un-reg broadcast", e);
		}
	}

	private void Log(String message) {
		Log(DEBUG, message);
	}

	private void Log(int type, String message) {
		Log(type, message, null);
	}

	private void Log(int type, String message, Exception error) {
		// debug is a constant false, so nothing from this service is logged.
		if (debug) {
			Debug.Log(this, type, className, message, error, false);
		}
	}

}
