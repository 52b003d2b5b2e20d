/*
 * Shows the static help layout and does nothing else; setupUI attaches no behaviour, and the Log
 * overloads add the DEBUG level and class name before handing off to Debug.Log.
 */
package com.telmevio.greenmoon;

import static com.telmevio.greenmoon.Debug.DEBUG;

import android.app.Activity;
import android.os.Bundle;

public class HelpActivity extends Activity {

	private static final String className = "HelpActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log("--onCreate--");

		setContentView(R.layout.help);
		setupUI();
	}

	private void setupUI() {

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
