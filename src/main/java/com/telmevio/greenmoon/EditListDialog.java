/*
 * Dialog-style activity that lets the user enter, confirm or delete a list name and returns the
 * outcome to the caller. onCreate keeps the caller's extras in bundle, prefills the input from the
 * default-text extra, and wires three buttons. Each button and the back key copy that same bundle
 * into the result intent, so whatever the caller sent in, such as a list number, comes back with
 * the answer. Confirm and delete both finish with RESULT_OK and differ only in the returned text,
 * while cancel and the back key finish with RESULT_CANCELED.
 */
package com.telmevio.greenmoon;

import static com.telmevio.greenmoon.Debug.DEBUG;
import static com.telmevio.greenmoon.Debug.INFO;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EditListDialog extends Activity {

	private static final String className = "EditListDialog";

	public static final String BUNDLE_LIST_NUMBER = "com.telmevio.greenmoon.LIST_NUMBER";
	public static final String BUNDLE_DEFAULT_INPUT_TEXT = "com.telmevio.greenmoon.DEFAULT_INPUT";
	public static final String BUNDLE_RETURN_INPUT_TEXT = "com.telmevio.greenmoon.INPUT_TEXT";
	public static final String BUNDLE_RETURN_BACK_BUTTON = "com.telmevio.greenmoon.BACK_BUTTON";

	private Bundle bundle;

	private Button positiveButton;
	private Button negativeButton;
	private Button deleteButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log("onCreate");

		// The activity must be started with extras; bundle is later written to and returned, so it
		// also carries the reply.
		bundle = getIntent().getExtras();

		setContentView(R.layout.edit_list_dialog);

		String defaultInputText = bundle
				.getString(EditListDialog.BUNDLE_DEFAULT_INPUT_TEXT);
		Log(INFO, "default text: " + defaultInputText);

		EditText editText = (EditText) findViewById(R.id.edit_list_dialog_input_text);
		if (defaultInputText != null) {
			editText.setText(defaultInputText);
		}
		// Input is capped at maxListNameLength characters. This replaces any filters set in the layout.
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Consts.maxListNameLength) });

		negativeButton = (Button) findViewById(R.id.edit_list_dialog_negative_button);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log("negativeButton");
				Intent i = new Intent();
				i.putExtras(bundle);
				// Cancel returns the caller's extras untouched, with no input text added.
				setResult(RESULT_CANCELED, i);
				finish();
			}
		});

		positiveButton = (Button) findViewById(R.id.edit_list_dialog_positive_button);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log("positiveButton");
				TextView tv = (TextView) findViewById(R.id.edit_list_dialog_input_text);
				// Typed text is returned as is; an empty field gives the same result as the delete
				// button, RESULT_OK with empty text.
				String text = tv.getText().toString();

				Intent i = new Intent();
				bundle.putString(BUNDLE_RETURN_INPUT_TEXT, text);
				i.putExtras(bundle);
				setResult(RESULT_OK, i);
				finish();
			}
		});

		deleteButton = (Button) findViewById(R.id.edit_list_dialog_delete_button);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log("deleteButton");

				Intent i = new Intent();
				bundle.putString(BUNDLE_RETURN_INPUT_TEXT, "");
				i.putExtras(bundle);
				setResult(RESULT_OK, i);
				finish();
			}
		});
	}

	protected void onStart() {
		super.onStart();
		Log("onStart");
	}

	protected void onStop() {
		super.onStop();
		Log("onStop");
	}

	protected void onDestroy() {
		super.onDestroy();
		Log("onDestroy");
	}

	/**
	 * There is no call to super here, so the default saving of view state, such as the typed text,
	 * does not run.
	 */
	protected void onSaveInstanceState(Bundle savedInstanceState) {
	}

	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		Log("onKeyDown: " + String.valueOf(keyCode));
		boolean retValue = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Intent i = new Intent();
			// This flag sets the back key apart from the cancel button, since both return
			// RESULT_CANCELED.
			bundle.putBoolean(BUNDLE_RETURN_BACK_BUTTON, true);
			i.putExtras(bundle);
			setResult(RESULT_CANCELED, i);
			finish();
			retValue = true;
			break;
		}
		return retValue;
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
