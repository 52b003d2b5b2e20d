/*
 * Runs an activity that edits or creates one pantry item: a title, a category, an optional renew
 * schedule and an optional photo. onCreate reads the item id and an optional preset title from the
 * intent, builds the views in setupUI and fills them from stored JSON in loadIntoUI. The field
 * renewTimeInMilli is state shared by the checkbox, frequency field, unit spinner and date picker,
 * which all rewrite it, while updateRenewTime displays it. A photo goes from the camera into a
 * file, is decoded to a thumbnail by BitmapWorkerTask and stays in itemBitmapImage until save()
 * writes the item and image through DataUtil and syncImage queues an upload. Back, cancel, delete
 * and save each return the launching bundle as the result, and after a save of a new item that
 * bundle carries its new id.
 */
package com.telmevio.greenmoon;

import static com.telmevio.greenmoon.Debug.DEBUG;
import static com.telmevio.greenmoon.Debug.ERROR;
import static com.telmevio.greenmoon.Debug.VERBOSE;
import static com.telmevio.greenmoon.Debug.WARN;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telmevio.greenmoon.exception.DataException;
import com.telmevio.greenmoon.exception.GenericException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Provides the functionality for editing/adding an item to the pantry.
 * 
 */
public class EditItemDialog extends Activity implements View.OnClickListener {
	/** Bundle ID for item ID */
	public final static String BUNDLE_ID = "com.telmevio.greenmoon.ID";
	
	/** Bundle ID for item title */
	public final static String BUNDLE_TITLE = "com.telmevio.greenmoon.TITLE";
	
	/** Class name for logging */
	private static final String className = "EditItemDialog";
	
	/** Alert dialog with interface buttons */
	private static final int DELETE_DIALOG = 0;
	
	/** Camera capture activity code */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1;
	
	/** View image expanded */
	private static final int VIEW_IMAGE = 3;
	
	/** Context of this dialog */
	private Context mContext;
	
	/** Bitmap item image */
	private Bitmap itemBitmapImage = null;
	
	/** Time of renew in milliseconds */
	private long renewTimeInMilli = 0;
	
	/** if page is loaded flag */
	private boolean pageLoaded = false;
	
	/** Expandable image of item */
	private ImageView itemImageView;
	
	/** Item category spinner */
	private Spinner categorySpinner;
	
	/** Item title */
	private EditText titleEditText;
	
	/** Note when to renew */
	private CheckBox renewCheckbox;
	
	/** Item renew interval choice */
	private EditText renewFrequencyEditText;
	
	/** Item renew frequency choice */
	private Spinner renewFrequencySpinner;
	
	/** Item renew time text */
	private TextView renewDate;
	
	/** Item id */
	private String itemId;
	
	/** Calendar java date */
	private Calendar renewTimeDate;
	
	/** Data bundle */
	private Bundle bundle;
	
	/**
	 * Date picker listener
	 */
	private DatePickerDialog.OnDateSetListener datePickerListener
		= new DatePickerDialog.OnDateSetListener() {

		/**
		 * Set selected date time
		 * 
		 * @param view this view
		 * @param selectedYear year selected
		 * @param selectedMonth month selected
		 * @param selectedDay day selected
		 */
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			
			// A local Calendar starts at the current instant, so set() replaces only year, month
			// and day and keeps the current time of day; the month is zero-based, as DatePicker
			// supplies it.
			Calendar renewTimeDate = Calendar.getInstance();
			renewTimeDate.set(selectedYear, selectedMonth, selectedDay);
			
			// The picked date overrides any value that fomulateRenewTime computed, until the
			// frequency, unit or checkbox changes again.
			renewTimeInMilli = renewTimeDate.getTimeInMillis();
			
			// The label shows the new date only while the renew checkbox is checked.
			updateRenewTime();
		}
	};
	
	/**
	 * On create triggered here
	 * 
	 * @param savedInstanceState saved bundle data
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log(VERBOSE, "--onCreate--");
		
		mContext = this;
		
		setContentView(R.layout.edit_item_dialog);
		
		setupUI();

		renewTimeDate = Calendar.getInstance();
		renewTimeDate.setTimeInMillis(System.currentTimeMillis());
		
		Intent i = getIntent();
		if (i != null) {
			bundle = i.getExtras();
			if (bundle != null) {
				itemId = bundle.getString(BUNDLE_ID);
				
				// An absent id becomes the empty string, because later code treats an id of length
				// zero as a new, unsaved item.
				if (itemId == null) {
					itemId = "";
				}
				
				String preTitle = bundle.getString(BUNDLE_TITLE);
				if (preTitle != null) {
					titleEditText.setText(preTitle);
				}
			}
		}
		
		// This runs after the preset title is applied, so a stored non-empty title replaces it.
		loadIntoUI(itemId);
	}

	/**
	 * Resume from use
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		Log(VERBOSE, "--onResume--");
		
		// Do not show the keyboard unless the user taps on the edit text
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	/**
	 * Save current state of page
	 * 
	 * @param outState saved state
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		Log(VERBOSE, "--onSaveInstanceState--");
		
		// The captured bitmap is kept across recreation as JPEG bytes at quality 100 under
		// "image", and onRestoreInstanceState decodes it back.
		if (itemBitmapImage != null) {
			 ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 itemBitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			 byte[] value = baos.toByteArray();
			 outState.putByteArray("image", value);
		}
		outState.putLong("renewTime", renewTimeInMilli);
	}

	/**
	 * Restore state
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		Log(VERBOSE, "--onRestoreInstanceState--");
		
		if (savedInstanceState != null) {
			// If the bytes fail to decode, the field stays null and the image view is not made
			// visible.
			byte[] data = savedInstanceState.getByteArray("image");
			if (data != null) {
				itemBitmapImage = BitmapFactory.decodeByteArray(data, 0, data.length);
				
				if (itemBitmapImage != null) {
					ImageView itemImageView = (ImageView) findViewById(R.id.edit_item_dialog_image);
					itemImageView.setImageBitmap(itemBitmapImage);
					itemImageView.setVisibility(View.VISIBLE);
				}
			}
			// Restoring the frequency text recomputed the renew time, so the kept one goes back.
			renewTimeInMilli = savedInstanceState.getLong("renewTime", renewTimeInMilli);
			// Redraws the label from the restored time.
			updateRenewTime();
		}
	}
	
	/**
	 * Destroy flag
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Log(VERBOSE, "--onDestroy--");
		
		itemBitmapImage = null;
		
		// Clearing the view's bitmap drops its reference to the image once the activity is gone.
		ImageView imageView = (ImageView) findViewById(R.id.edit_item_dialog_image);
		imageView.setImageBitmap(null);
	}

	/**
	 * Record key presses
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean handled = false;
		
		Log("onKeyDown: " + String.valueOf(keyCode));
		
		switch (keyCode) {
		// Back behaves like the cancel button: RESULT_CANCELED with the original bundle.
		case KeyEvent.KEYCODE_BACK: {
			Intent i = new Intent();
			i.putExtras(bundle);
			setResult(RESULT_CANCELED, i);
			
			finish();
			
			//Keydown has been handled.
			handled = true;
			break;
		}

		}
		
		// Only the back key is consumed; every other key reports false.
		return handled;
	}
	
	/**
	 * Setup UI for page
	 * 
	 */
	private void setupUI() {
		Log(VERBOSE, "setupUI()");

		titleEditText = (EditText) findViewById(R.id.edit_item_dialog_title_edittext);
		titleEditText.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				// Reads the field rather than s. setText below fires this watcher again, and the
				// nested call sees text that is already stripped.
				String text = titleEditText.getText().toString();
				
				if (text.contains("~")) {
					Toast.makeText(mContext, mContext.getString(R.string.edit_item_name_error_squigly), Toast.LENGTH_SHORT).show();
					//Strip the disallowed "~" character.
					text = text.replace("~", "");
					
					titleEditText.setText(text);
				}
				
				// DataUtil.checkTitle returns the title it accepts; any difference from the input
				// is shown as a toast and written back into the field.
				String newText = DataUtil.checkTitle(text);
				if (!newText.equals(text)) {
					Toast.makeText(mContext, mContext.getString(R.string.edit_item_name_error_sym), Toast.LENGTH_SHORT).show();
					
					titleEditText.setText(newText);
				}
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				//Ignore.
			}
			
			public void afterTextChanged(Editable s) {
				//Ignore.
			}
		});

		categorySpinner = (Spinner) findViewById(R.id.edit_item_dialog_cat_spinner);

		renewCheckbox = (CheckBox) findViewById(R.id.edit_item_dialog_renew_checkbox);
		renewFrequencyEditText = (EditText) findViewById(R.id.edit_item_dialog_renew_frequency_edittext);
		renewFrequencySpinner = (Spinner) findViewById(R.id.edit_item_dialog_renew_frequency_spinner);
		renewDate = (TextView) findViewById(R.id.edit_item_dialog_renew_date_textview);
		itemImageView = (ImageView) findViewById(R.id.edit_item_dialog_image);
		
		// Toggling the checkbox recomputes the renew time from the current frequency and unit
		// before redrawing the label.
		renewCheckbox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fomulateRenewTime();
				updateRenewTime();
			}
		});
		
		renewFrequencyEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				fomulateRenewTime();
				updateRenewTime();
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				//Ignore.
			}
			
			public void afterTextChanged(Editable s) {
				//Ignore.
			}
		});
		
		renewFrequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Log("onItemSelected");
				// The first selection callback is skipped. It is the one caused by the selection
				// made in loadIntoUI, and recomputing there would replace the stored renew time
				// with now plus the interval. Later user choices do recompute.
				if (pageLoaded) {
					fomulateRenewTime();
					updateRenewTime();
				}
				
				pageLoaded = true;
			}
			
			public void onNothingSelected(AdapterView<?> parent) {
				//Ignore.
			}
		});
		
		findViewById(R.id.edit_item_dialog_renew_datepicker_button).setOnClickListener(this);
		findViewById(R.id.edit_item_dialog_cancel_button).setOnClickListener(this);
		findViewById(R.id.edit_item_dialog_delete_button).setOnClickListener(this);
		findViewById(R.id.edit_item_dialog_save_button).setOnClickListener(this);
		findViewById(R.id.edit_item_dialog_image_button).setOnClickListener(this);
	}

	/**
	 * On Click flag
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_item_dialog_image_button: {
			//If no image is shown, let's go ahead and show the camera.
			if (itemImageView == null || !itemImageView.isShown()) {
				takePicture();
			} else {
				Intent imageIntent = new Intent(mContext, EditItemViewImage.class);
				imageIntent.putExtra("com.telmevio.greenmoon.ITEM_ID", itemId);
				
				if (itemBitmapImage != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					itemBitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					byte[] value = baos.toByteArray();
					imageIntent.putExtra("com.telmevio.greenmoon.ITEM_IMAGE_DATA", value);
				}
				
				// A RESULT_OK from the viewer starts a new capture.
				startActivityForResult(imageIntent, VIEW_IMAGE);
			}
			break;
		}
		case R.id.edit_item_dialog_renew_datepicker_button: {
			// The picker opens at the current renew time. If that is still 0, it opens at the
			// epoch date.
			Calendar renewTimeDate = Calendar.getInstance();
			renewTimeDate.setTimeInMillis(renewTimeInMilli);
			
			int day = renewTimeDate.get(Calendar.DAY_OF_MONTH);
			int month = renewTimeDate.get(Calendar.MONTH);
			int year = renewTimeDate.get(Calendar.YEAR);
			
			DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, datePickerListener, year,
					month, day);
			
			datePickerDialog.show();
			break;
		}
		case R.id.edit_item_dialog_cancel_button: {
			// Returns the bundle unchanged so the caller still gets the item id.
			Intent cancelIntent = new Intent();
			cancelIntent.putExtras(bundle);
			setResult(RESULT_CANCELED, cancelIntent);

			finish();
			break;
		}
		case R.id.edit_item_dialog_delete_button: {
			// The confirmation is a separate activity, and its answer arrives in onActivityResult
			// under DELETE_DIALOG.
			Intent deleteIntent = new Intent(mContext, PopupDialog.class);
			Bundle deleteBundle = new Bundle();
			deleteBundle.putInt("type", 1);
			deleteBundle.putString("text", getString(R.string.delete_item_message));
			deleteBundle.putString("positive_button", getString(R.string.yes));
			deleteBundle.putString("negative_button", getString(R.string.no));
			deleteIntent.putExtras(deleteBundle);
			startActivityForResult(deleteIntent, DELETE_DIALOG);
			break;
		}
		case R.id.edit_item_dialog_save_button: {
			onSaveClick();
			break;
		}
		}
	}
	
	/**
	 * Starts an activity for taking a picture
	 */
	private void takePicture() {
    	try {
    		Uri mImageUri;
			try {
				// The camera writes the full picture to this file through EXTRA_OUTPUT, so the
				// returned intent's data is never read. BitmapWorkerTask later reads the same file
				// for the same id.
				mImageUri = Uri.fromFile(Util.getPictureFile(mContext, itemId));
	            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

	            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
	            startActivityForResult(intent,
	                    CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
			} catch (GenericException e) {
				// A failure to get the file is only logged, and no camera is started.
				Log(ERROR, "File not created! " + e.getMessage());
			}
		} catch (NullPointerException e) {
			Log(ERROR, "File was null", e);
		}
    }

	/**
	 * Record activity results
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		Log("--onActivityResult--");
		
		switch(requestCode) {
		case DELETE_DIALOG:
			Log("DELETE_DIALOG");
			if (resultCode == RESULT_OK) {
				Log("RESULT_OK");
				// Only a stored item is deleted. A new, unsaved item just closes with RESULT_OK.
				if (itemId.length() > 0) {
					DataUtil.deletePantryItem(mContext, itemId);
				}
				
				syncImage();
				
				Intent i = new Intent();
				i.putExtras(bundle);
				setResult(RESULT_OK, i);
				
				finish();
				
			} else if (resultCode == RESULT_CANCELED) {
				Log("RESULT_CANCELED");
			}
			break;
		// A successful capture is decoded off the UI thread, and the view updates when the task
		// finishes.
		case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
			Log("CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE");
			if (resultCode == RESULT_OK) {
				Log("RESULT_OK");
				
				ImageView imageView = (ImageView) findViewById(R.id.edit_item_dialog_image);
				BitmapWorkerTask task = new BitmapWorkerTask(imageView);
				task.execute(itemId);
			} else if (resultCode == RESULT_CANCELED) {
				Log("RESULT_CANCELED");
			} else {
				Log("FAIL");
			}
			break;
		case VIEW_IMAGE:
			if (resultCode == RESULT_OK) {
				Log("RESULT_OK");
				takePicture();
				
			} else if (resultCode == RESULT_CANCELED) {
				Log("RESULT_CANCELED");
			}
			break;
		}
	}
	
	/**
	 * Load item information into fields.
	 * 
	 * @param id Id of pantry item
	 */
	private void loadIntoUI(String id) {
		Log(VERBOSE, "loadIntoUI(" + id + ")");
		
		String title = "";
		String category = "";
		int renewInterval = 0;
		long renewTime = 0;
		
		// An empty id skips loading, and a missing item only logs. Either way the empty title and
		// category, zero interval and zero time defaults stay.
		if (id.length() > 0) {
			try {
				JSONObject jPantryItem = DataUtil.loadPantryItem(this, id);

				title = jPantryItem.optString("title", "");
				
				boolean deleted = jPantryItem.optBoolean("del");
				
				// The marker goes in the window title, so it never ends up in the saved title.
				if (deleted) {
					setTitle(getTitle() + " {DELETED}");
				}
				
				category = jPantryItem.optString("cat", "");
				
				renewInterval = jPantryItem.optInt("renewInterval", 0);
				
				renewTime = jPantryItem.optLong("renewTime", 0);
			} catch (DataException e) {
				Log(WARN, "Pantry item " + id + " not found");
			}
		}
		
		if (title.length() > 0) {
			titleEditText.setText(title);
		}
		
		try {
			// Image loading is tried for any id. On DataException the view keeps its layout
			// visibility. The loaded bitmap is not put in itemBitmapImage, so saving leaves the
			// stored image alone.
			Bitmap bm = DataUtil.getImage(mContext, id);
			itemImageView.setImageBitmap(bm);
			itemImageView.setVisibility(View.VISIBLE);
		} catch (DataException e) {
			Log(WARN, "While loading bitmap. " + e.getMessage());
		}
		
		ArrayAdapter<String> categorySpinnerAdapter = (ArrayAdapter<String>) categorySpinner.getAdapter();
		// Falls back to "Other" when the category is empty or not in the adapter, where
		// getPosition gives -1.
		int defaultPosition = categorySpinnerAdapter.getPosition("Other");
		if (category.length() <= 0) {
			categorySpinner.setSelection(defaultPosition);
		} else {
			int position = categorySpinnerAdapter.getPosition(category);
			
			if (position == -1) {
				categorySpinner.setSelection(defaultPosition);
			} else {
				categorySpinner.setSelection(position);
			}
		}
		
		// The interval is stored in days and shown in the largest unit that divides it evenly,
		// testing months of 30 days before weeks of 7. For example 60 shows "2" months, 14 shows
		// "2" weeks, 10 shows "10" days, and 210 shows "7" months. Spinner positions 0, 1 and 2
		// are used as day, week and month.
		if (renewInterval > 0) {
			renewCheckbox.setChecked(true);
			
			int result = renewInterval%30;
			if (result == 0) {
				renewFrequencyEditText.setText(String.valueOf(renewInterval/30));
				renewFrequencySpinner.setSelection(2);
			} else if (renewInterval%7==0) {
				renewFrequencyEditText.setText(String.valueOf(renewInterval/7));
				renewFrequencySpinner.setSelection(1);
			} else {
				renewFrequencyEditText.setText(String.valueOf(renewInterval));
				renewFrequencySpinner.setSelection(0);
			}
			
			// Setting the frequency text above fired its watcher, which set the time to now plus
			// the interval. This line comes after it and puts back the stored time.
			renewTimeInMilli = renewTime;
			
		} else {
			// Without an interval the unit defaults to weeks and the checkbox keeps its layout
			// state.
			renewFrequencySpinner.setSelection(1);
		}
		
		updateRenewTime();
	}

	/**
	 * Determine when the item needs to be renewed
	 */
	private void fomulateRenewTime() {
		Log(VERBOSE, "fomulateRenewTime()");
		
		// The unit is read from the spinner's text by substring: "Day", "Week" or "Month". Text
		// with none of these keeps a multiplier of 1.
		String renewFrequencyTime = (String) renewFrequencySpinner.getSelectedItem();
		
		int renewFrequency = 0;
		try {
			renewFrequency = Integer.valueOf(renewFrequencyEditText.getText().toString());
		} catch (NumberFormatException e) {
			//Likely got an empty field, use default of 0.
		}
		
		// Zero or an unparsable field leaves renewTimeInMilli unchanged.
		if (renewFrequency != 0) {
			int multiplyer = 1;
			if (renewFrequencyTime.contains("Day")) {
				multiplyer = 1;
			} else if (renewFrequencyTime.contains("Week")) {
				multiplyer = 7;
			} else if (renewFrequencyTime.contains("Month")) {
				multiplyer = 30;
			}

			// The product is computed in int and then widened. The next step uses long arithmetic: 2 weeks
			// is 14 days, which is 1,209,600,000 ms.
			long renewInDays = renewFrequency * multiplyer;
			
			long renewInMilli = renewInDays * 24 * 60 * 60 * 1000;
			
			// The time counts from now, not from the previous renew time. For example, 3 months is
			// 90 days, which is 7,776,000,000 ms after the current instant.
			renewTimeInMilli = System.currentTimeMillis() + renewInMilli;
		}
	}
	
	/**
	 * Set the time the item needs to be renewed
	 */
	private void updateRenewTime() {
		Log(VERBOSE, "updateRenewTime()");
		Calendar renewTimeDate = Calendar.getInstance();
		renewTimeDate.setTimeInMillis(renewTimeInMilli);
		
		int day = renewTimeDate.get(Calendar.DAY_OF_MONTH);
		int month = renewTimeDate.get(Calendar.MONTH);
		int year = renewTimeDate.get(Calendar.YEAR);
		
		// Calendar.MONTH is zero-based, so 0 is shown as 1.
		month += 1;
		
		String date = "never";

		// When unchecked the label reads "never", whatever time is held.
		if (renewCheckbox.isChecked()) {
			date = month + "/" + day + "/" + year;
		}
		
		// The string resource serves as the format pattern, and the date or "never" is its
		// argument.
		renewDate.setText(String.format(getString(R.string.edit_item_renew_date), date));
	}

	/**
	 * save on save button click
	 */
	private void onSaveClick() {
		
		try {
			// save() only ever returns true. Failures arrive as the two throwables caught below.
			if (save()) {
				Intent i = new Intent();
				i.putExtras(bundle);
				setResult(RESULT_OK, i);
				
				finish();
			}
			
		} catch (StackOverflowError e) {
			// Raised by save() when the renew frequency does not parse, and its message is shown
			// as the toast.
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		} catch (JSONException e) {
			Log(ERROR, "Can't create json", e);
			Toast.makeText(this, "Failed to save entry.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Save the item to preferences/data storage
	 * 
	 * @return if item was saved successfully.
	 * @throws StackOverflowError 
	 * @throws JSONException 
	 */
	private boolean save() throws StackOverflowError, JSONException {
		Log(VERBOSE, "save()");
		
		JSONObject jItem = new JSONObject();
		
		if (itemId.length() <= 0) {
			// A new item gets its id here, and the id is copied into the bundle so the result
			// intent carries it.
			itemId = DataUtil.getNextId(this);
			bundle.putString(BUNDLE_ID, itemId);
		}
		
		jItem.put("id", itemId);
		jItem.put("mod", System.currentTimeMillis());

		jItem.put("title", titleEditText.getText().toString());

		String category = (String) categorySpinner.getSelectedItem();

		if (category != null) {
			jItem.put("cat", category);
		}

		// The renew fields are written only when checked. An item saved without them loads with
		// interval 0, so loadIntoUI leaves it unchecked.
		if (renewCheckbox.isChecked()) {
			String renewFrequencyTime = (String) renewFrequencySpinner.getSelectedItem();
			int renewFrequency = 0;
			
			try {
				// Unlike fomulateRenewTime, an empty or non-numeric field stops the save.
				renewFrequency = Integer.valueOf(renewFrequencyEditText.getText().toString());
			} catch (NumberFormatException e) {
				throw new StackOverflowError("Renew frequency is not a number.");
			}
			
			int multiplyer = 1;
			if (renewFrequencyTime.contains("Day")) {
				multiplyer = 1;
			} else if (renewFrequencyTime.contains("Week")) {
				multiplyer = 7;
			} else if (renewFrequencyTime.contains("Month")) {
				multiplyer = 30;
			}

			// In days, for example 3 weeks is 3 × 7 = 21.
			int renewIntervalInDays = renewFrequency * multiplyer;
			
			jItem.put("renewInterval", renewIntervalInDays);
			
			// Stores whatever the last recompute or date pick left.
			jItem.put("renewTime", renewTimeInMilli);
		}

		Log(jItem.toString());

		// The item is stored before its image, which is keyed by the same itemId.
		DataUtil.createUpdatePantryItem(this, jItem);

		// Only a photo captured or restored this session is encoded and uploaded, so an unchanged
		// image is not written again.
		if (itemBitmapImage != null) {
			try {
				String image = Util.encodeBitmapBase64(mContext, itemBitmapImage);

				DataUtil.createUpdateImage(mContext, itemId, image);

				syncImage();
			} catch (GenericException e) {
				Log(ERROR, "Unable to encode image.", e);
			}
		}
		
		return true;
	}
	
	/**
	 * Sync image to cloud server
	 * 
	 */
	private void syncImage() {
		Log(VERBOSE, "syncImage()");

		SharedPreferences pref = Util.getSavePref(mContext);

		boolean isLoggedIn = pref.getBoolean("loggedIn", false);
		String userid = pref.getString("userId", "");
		String auth = pref.getString("auth", "");
		
		// An upload needs the logged-in flag, a user id and an auth value. A missing one is logged
		// as a warning and nothing is sent.
		if (!isLoggedIn) {
			Log(WARN, "Not logged in");
		} else if (userid.isEmpty()) {
			Log(WARN, "No user id saved");
		} else if (auth.isEmpty()) {
			Log(WARN, "No auth saved");
		} else {
			Intent i = new Intent(mContext, HTTPRequestService.class);
			Bundle b = new Bundle();
			
			JSONObject jRequestData = new JSONObject();
			try {
				jRequestData.put("userid", userid);
				jRequestData.put("auth", auth);
				jRequestData.put("action", "uploadImage");
				jRequestData.put("requestReturnData", "false");
				
				try {
					// The stored image object for the item is sent as a string. If it cannot be
					// loaded, the service is not started.
					jRequestData.put("imageData", DataUtil.loadImageObject(mContext, itemId).toString());
					
					// The request goes to HTTPRequestService as extras: a retry count of 20, the
					// sync URL and the JSON body.
					b.putInt("com.telmevio.RETRY", 20);
					b.putString("com.telmevio.URL", Consts.hostAddress + "/sync_image");
					b.putString("com.telmevio.REQUEST_DATA", jRequestData.toString());
					
					i.putExtras(b);

					startService(i);
				} catch (DataException dataError) {
					Log(WARN, "Not uploading image.", dataError);
				}
			} catch (JSONException e) {
				Log(WARN, "Not uploading image.", e);
			}
		}
	}
	
	/**
	 * Log information at debug level (Overloaded for default level)
	 * 
	 * @param message message to log
	 */
	private void Log(String message) {
		// Messages without a level go out at DEBUG, which Debug.Log sends without a level prefix.
		Log(DEBUG, message);
	}
	
	/**
	 * Log information
	 * 
	 * @param type log level 
	 * @param message message to log
	 */
	private void Log(int type, String message) {
		Log(type, message, null);
	}
	
	/**
	 * Log information
	 * 
	 * @param type log level 
	 * @param message message to log
	 * @param e exception
	 */
	private void Log(int type, String message, Exception e) {
		// Passing false keeps these messages out of the debug log saved in preferences, so they go
		// only to the system log.
		Debug.Log(this, type, className, message, e, false);
	}
	
	/**
	 * Bitmap task to decode the captured image 
	 */
	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;

		public BitmapWorkerTask(ImageView imageView) {
			// Use a WeakReference to ensure the ImageView can be garbage collected
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		/**
		 * Background task to decode bitmap
		 * 
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			// The single parameter is the item id that takePicture used to name the capture file.
			String id = params[0];

			Bitmap bitmap = null;

			try {
				File file = Util.getPictureFile(mContext, id);
				// Decodes a thumbnail from the file the camera wrote, not the full-size picture.
				bitmap = Util.decodeBitmapThumb(mContext, file.getAbsolutePath());
			} catch (GenericException e) {
				Log(ERROR, "Unable to load file.", e);
			} catch (IllegalArgumentException e) {
				Log(ERROR, "IllegalArgumentException", e);
			}

			// Util.deleteItemImage is called for the id whether or not decoding succeeded.
			Util.deleteItemImage(mContext, id);
			
			return bitmap;
		}

		/**
		 * Set view to new image
		 * 
		 * @param bitmap bitmap
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Runs on the UI thread. A null result also clears any earlier capture, but then the
			// view is left unchanged.
			itemBitmapImage = bitmap;
			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
					imageView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

}
