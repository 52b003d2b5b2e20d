/*
 * Shows a dialog-style screen whose message and button labels come from the starting intent's
 * extras, optionally with a text field, and finishes with a result for the caller's
 * activity-result handler. onCreate decides once whether the field is in use; both button
 * listeners capture that choice, and the positive one reads the field only when clicked.
 */
package com.telmevio.greenmoon;

import static com.telmevio.greenmoon.Debug.DEBUG;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Dialog-style activity. Type 1 asks a yes/no question; type 2 also takes a line of text, at most
 * "com.telmevio.input_limit" characters, returned as "input_text". The positive button answers
 * RESULT_OK and the negative one RESULT_CANCELED.
 */
public class PopupDialog extends Activity {

	private static final String className = "PopupDialog";

	public static final String BUNDLE_TYPE = "type";
	public static final String BUNDLE_TEXT = "text";
	public static final String BUNDLE_POSITIVE_BUTTON = "positive_button";
	public static final String BUNDLE_NEGATIVE_BUTTON = "negative_button";
	public static final String BUNDLE_INPUT_LIMIT = "com.telmevio.input_limit";
	public static final String BUNDLE_RETURN_INPUT_TEXT = "input_text";

	public static final int TYPE_INPUT = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log("onCreate");

		// The starting intent must carry extras, because the message, both button labels and the
		// type are all read from this bundle.
		final Bundle bundle = getIntent().getExtras();

		setContentView(R.layout.popup_dialog);

		((TextView) findViewById(R.id.popup_dialog_text)).setText(bundle.getString(BUNDLE_TEXT));

		final EditText inputEditText = (EditText) findViewById(R.id.popup_dialog_input);
		// Any type other than TYPE_INPUT, including a missing type key (which getInt reads as 0),
		// leaves the field's visibility as the layout sets it, and the positive button then
		// returns no text.
		final boolean hasInput = bundle.getInt(BUNDLE_TYPE) == TYPE_INPUT;
		if (hasInput) {
			inputEditText.setVisibility(View.VISIBLE);
			// Without the limit key no filter is set, so the length is unbounded. With a limit of
			// 14, typing "Hardware and garden" keeps only "Hardware and g".
			if (bundle.containsKey(BUNDLE_INPUT_LIMIT)) {
				inputEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(bundle.getInt(BUNDLE_INPUT_LIMIT)) });
			}
		}

		Button negativeButton = (Button) findViewById(R.id.popup_dialog_negative_button);
		negativeButton.setText(bundle.getString(BUNDLE_NEGATIVE_BUTTON));
		negativeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log("negativeButton");
				// Cancel sets no result intent, so the caller gets no input_text on this path.
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		Button positiveButton = (Button) findViewById(R.id.popup_dialog_positive_button);
		positiveButton.setText(bundle.getString(BUNDLE_POSITIVE_BUTTON));
		positiveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log("positiveButton");
				Intent i = new Intent();
				if (hasInput) {
					// The text is read when the button is clicked, so it includes everything typed
					// up to then.
					i.putExtra(BUNDLE_RETURN_INPUT_TEXT, inputEditText.getText().toString());
				}
				// A result intent is always sent with RESULT_OK; for the yes/no type it carries no
				// extras.
				setResult(RESULT_OK, i);
				finish();
			}
		});
	}

	private void Log(String message) {
		Log(DEBUG, message);
	}

	private void Log(int type, String message) {
		Debug.Log(this, type, className, message, null, false);
	}

}
