/*
 * Displays one item's picture full screen and reports the user's choice back to the caller.
 * onCreate first decodes image bytes passed in the intent and, only when that yields no bitmap,
 * loads the stored image through DataUtil.getImage using the item id extra. The take button
 * finishes with RESULT_OK, while the back button and the hardware back key both go through back(),
 * which finishes with RESULT_CANCELED; no result data is attached in either case.
 */
package com.telmevio.greenmoon;

import static com.telmevio.greenmoon.Debug.DEBUG;
import static com.telmevio.greenmoon.Debug.VERBOSE;
import static com.telmevio.greenmoon.Debug.WARN;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.telmevio.greenmoon.exception.DataException;

public class EditItemViewImage extends Activity implements View.OnClickListener {
	
	private static final String className = "EditItemViewImage";

	public static final String BUNDLE_ITEM_ID = "com.telmevio.greenmoon.ITEM_ID";
	public static final String BUNDLE_ITEM_IMAGE_DATA = "com.telmevio.greenmoon.ITEM_IMAGE_DATA";

	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log(VERBOSE, "--onCreate--");
		
		mContext = this;

		setContentView(R.layout.edit_item_view_image);
		setupUI();

		Intent i = getIntent();

		if (i != null) {

			Bitmap itemBitmapImage = null;

			byte[] data = i
					.getByteArrayExtra(BUNDLE_ITEM_IMAGE_DATA);
			if (data != null) {
				// decodeByteArray gives null for bytes it cannot decode, so bad data falls through
				// to the database lookup just like missing data.
				itemBitmapImage = BitmapFactory.decodeByteArray(data, 0,
						data.length);
			}

			if (itemBitmapImage == null) {
				// Attempt to load image from db
				String itemId = i
						.getStringExtra(BUNDLE_ITEM_ID);
				if (itemId != null) {
					try {
						itemBitmapImage = DataUtil.getImage(mContext, itemId);
					} catch (DataException e) {
						// A failed load is only logged; the view then keeps whatever the layout
						// shows.
						Log(WARN, "While loading bitmap. " + e.getMessage());
					}
				}
			}

			if (itemBitmapImage != null) {
				ImageView itemImageView = (ImageView) findViewById(R.id.view_image_image);
				itemImageView.setImageBitmap(itemBitmapImage);
			}
		}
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

	protected void onSaveInstanceState(Bundle savedInstanceState) {
	}

	private void setupUI() {
		findViewById(R.id.view_image_take_button).setOnClickListener(this);
		findViewById(R.id.view_image_back_button).setOnClickListener(this);
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.view_image_take_button:
			// Only the result code is returned; the caller decides what taking the image means.
			setResult(RESULT_OK);
			finish();
			break;

		case R.id.view_image_back_button:
			back();
			break;

		default:
			break;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		Log("onKeyDown: " + String.valueOf(keyCode));
		boolean retValue = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			// Only the back key is consumed here; any other key returns false, marking it not
			// handled.
			retValue = true;
		}

		return retValue;
	}
	
	private void back() {
		setResult(RESULT_CANCELED);
		finish();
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
