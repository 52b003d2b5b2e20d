/*
 * Drives the pantry tab and the item dialogs through their widgets: search and category filtering,
 * adding an item to a list in AddItemDialog, creating, editing and deleting items in
 * EditItemDialog, and taking and viewing pictures. Each child activity is built from the intent
 * its parent recorded, using UserSteps.started, and its result goes back with returnResult. Every
 * flow therefore runs click, started, act, returnResult in that order. takePicture answers the
 * camera request and is also used by SyncTest.
 */
package com.telmevio.greenmoon;

import static com.telmevio.greenmoon.ListsTest.item;
import static com.telmevio.greenmoon.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs J8 to J12: the pantry tab and the item dialogs. */
@RunWith(RobolectricTestRunner.class)
public class PantryTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Returns the text shown by the TextView with the given id.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void pantryShowsSearchesAndFiltersItems() throws Exception {
		item("j", "Apple Juice", "Drinks", 0);
		item("a", "Apple", "Produce", 0);
		item("m", "Milk", "Dairy", 0);
		item("o", "Old", null, 0);
		// The deleted item must not appear, so the pantry shows three rows, sorted with Apple
		// before Apple Juice.
		DataUtil.deletePantryItem(app, "o");
		View pantry = page(launch(), 1);
		assertEquals("Apple,Apple Juice,Milk", rows(pantry));

		EditText search = (EditText) pantry.findViewById(R.id.pantry_search_edittext);
		// The lowercase query still matches "Juice", so the filter ignores case and matches part
		// of a title.
		search.setText("ju");
		assertEquals("Apple Juice", rows(pantry));
		search.setText("");
		assertEquals("Apple,Apple Juice,Milk", rows(pantry));

		Spinner category = (Spinner) pantry.findViewById(R.id.pantry_category_spinner);
		assertEquals("All", category.getItemAtPosition(0));
		// Position 2 is the category that leaves only Milk. idle() is needed because the spinner
		// reports its selection through the main looper.
		category.setSelection(2);
		idle();
		assertEquals("Milk", rows(pantry));
		category.setSelection(0);
		idle();
		assertEquals("Apple,Apple Juice,Milk", rows(pantry));
	}

	@Test
	public void addFromPantryTakesAQuantityAndAList() throws Exception {
		// A second list at index 1 adds a tab, so the tabs become list 0, list 1 and then the
		// pantry on page 2.
		DataUtil.putListName(app, "Hardware", 1);
		item("m", "Milk", "Dairy", 0);
		MainMenuActivity menu = launch();
		View pantry = page(menu, 2);

		row(pantry, 0).findViewById(R.id.add_imageview).performClick();
		AddItemDialog dialog = started(menu, AddItemDialog.class);
		assertEquals("Milk", text(dialog, R.id.add_item_item_title));
		EditText number = (EditText) dialog.findViewById(R.id.add_item_number_input);
		// The count starts at 1 and decrementing at 1 leaves it there. Incrementing at 99 leaves
		// 99, and incrementing 4 gives the 5 that is saved.
		dialog.findViewById(R.id.add_item_decrement_button).performClick();
		assertEquals("1", number.getText().toString());
		number.setText("99");
		dialog.findViewById(R.id.add_item_increment_button).performClick();
		assertEquals("99", number.getText().toString());
		number.setText("4");
		dialog.findViewById(R.id.add_item_increment_button).performClick();
		((Spinner) dialog.findViewById(R.id.add_item_list_spinner)).setSelection(1);
		// The positive button only finishes the dialog with a result. The menu stores the item and
		// shows the toast once returnResult delivers that result.
		dialog.findViewById(R.id.add_item_positive_button).performClick();
		returnResult(menu, dialog);
		assertEquals("Milk added.", ShadowToast.getTextOfLatestToast());
		assertEquals(5, DataUtil.getCurrentItem(app, "m", 1).getInt("qty"));
		// Page 1 is now list 1, where the quantity shows as "x5".
		View list1 = page(menu, 1);
		assertEquals("x5", ((TextView) row(list1, 0).findViewById(R.id.qty_textview)).getText().toString());

		// Both the negative button and the back key cancel, so list 0, which the first add never
		// touched, stays empty.
		row(pantry, 0).findViewById(R.id.add_imageview).performClick();
		dialog = started(menu, AddItemDialog.class);
		dialog.findViewById(R.id.add_item_negative_button).performClick();
		returnResult(menu, dialog);
		row(pantry, 0).findViewById(R.id.add_imageview).performClick();
		dialog = started(menu, AddItemDialog.class);
		dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		returnResult(menu, dialog);
		assertEquals(0, DataUtil.getCurrentIndexEasy(app, 0).size());
	}

	@Test
	public void createAndEditAnItemWithCategoryAndRenewal() throws Exception {
		MainMenuActivity menu = launch();
		View pantry = page(menu, 1);
		((EditText) pantry.findViewById(R.id.pantry_search_edittext)).setText("Tea (green)");
		// The add button opens EditItemDialog prefilled from the search text.
		pantry.findViewById(R.id.pantry_add_item_button).performClick();
		EditItemDialog dialog = started(menu, EditItemDialog.class);
		// The parentheses are removed from the name and a toast explains why. A "~" is treated the
		// same way just below.
		assertEquals("Tea green", text(dialog, R.id.edit_item_dialog_title_edittext));
		assertEquals(dialog.getString(R.string.edit_item_name_error_sym), ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.edit_item_dialog_title_edittext)).setText("Green~Tea");
		assertEquals("GreenTea", text(dialog, R.id.edit_item_dialog_title_edittext));
		assertEquals(dialog.getString(R.string.edit_item_name_error_squigly), ShadowToast.getTextOfLatestToast());
		((Spinner) dialog.findViewById(R.id.edit_item_dialog_cat_spinner)).setSelection(5);
		// Turning on renewal with frequency 2 and the default unit is stored as 14 days. This
		// shows the default unit is weeks and that renewInterval counts days.
		dialog.findViewById(R.id.edit_item_dialog_renew_checkbox).performClick();
		((EditText) dialog.findViewById(R.id.edit_item_dialog_renew_frequency_edittext)).setText("2");
		idle();
		// Taken before saving, so the stored renew time must be at least the test's start plus 14
		// days, with a 1 s margin.
		long before = System.currentTimeMillis();
		dialog.findViewById(R.id.edit_item_dialog_save_button).performClick();
		returnResult(menu, dialog);
		assertEquals("GreenTea", rows(pantry));
		// Looked up by title because the dialog generates the id.
		JSONObject saved = DataUtil.loadPantryItem(app, DataUtil.getPantryItemByTitle(app, "GreenTea"));
		assertEquals("Drinks", saved.getString("cat"));
		assertEquals(14, saved.getInt("renewInterval"));
		assertTrue(saved.getLong("renewTime") - 14 * 86400000L >= before - 1000);

		// reopened: the stored values come back; renewing with no number saves nothing
		dialog = openRow(menu, pantry, 0);
		// Reopening turns the stored 14 days back into 2 and "Week(s)".
		assertEquals("Drinks", ((Spinner) dialog.findViewById(R.id.edit_item_dialog_cat_spinner)).getSelectedItem());
		assertEquals("2", text(dialog, R.id.edit_item_dialog_renew_frequency_edittext));
		assertEquals("Week(s)", ((Spinner) dialog.findViewById(R.id.edit_item_dialog_renew_frequency_spinner)).getSelectedItem());
		((EditText) dialog.findViewById(R.id.edit_item_dialog_renew_frequency_edittext)).setText("");
		// With an empty frequency, saving is refused with a toast and the dialog stays open.
		dialog.findViewById(R.id.edit_item_dialog_save_button).performClick();
		assertEquals("Renew frequency is not a number.", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isFinishing());

		// a picked date is the renew time
		((EditText) dialog.findViewById(R.id.edit_item_dialog_renew_frequency_edittext)).setText("3");
		((Spinner) dialog.findViewById(R.id.edit_item_dialog_renew_frequency_spinner)).setSelection(0);
		// With 3 at spinner position 0 the saved interval is 3, so that position counts one day
		// per unit.
		idle();
		// The picked date becomes the renew time. The label shows month/day/year with a 1-based
		// month, while Calendar months start at 0.
		dialog.findViewById(R.id.edit_item_dialog_renew_datepicker_button).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2031, Calendar.MARCH, 9);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Next renew: 3/9/2031", text(dialog, R.id.edit_item_dialog_renew_date_textview));
		dialog.findViewById(R.id.edit_item_dialog_save_button).performClick();
		returnResult(menu, dialog);
		saved = DataUtil.loadPantryItem(app, saved.getString("id"));
		assertEquals(3, saved.getInt("renewInterval"));
		Calendar renew = Calendar.getInstance();
		renew.setTimeInMillis(saved.getLong("renewTime"));
		assertEquals(2031, renew.get(Calendar.YEAR));
		assertEquals(9, renew.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void deleteAnItemTakesItOffThePantryAndTheLists() throws Exception {
		item("m", "Milk", "Dairy", 0);
		// Puts Milk on list 0 as well, so the delete must clear both pages.
		DataUtil.addCurrentEasy(app, "m", 1, 0);
		MainMenuActivity menu = launch();
		// Both pages are fetched before the delete so the same views are checked afterwards.
		View list0 = page(menu, 0);
		View pantry = page(menu, 1);
		EditItemDialog dialog = openRow(menu, pantry, 0);
		dialog.findViewById(R.id.edit_item_dialog_delete_button).performClick();
		// The popup is started by the edit dialog, not the menu, so its result is returned in two
		// steps: popup to dialog, then dialog to menu.
		PopupDialog popup = started(dialog, PopupDialog.class);
		assertEquals("Delete this item?", text(popup, R.id.popup_dialog_text));
		popup.findViewById(R.id.popup_dialog_positive_button).performClick();
		returnResult(dialog, popup);
		assertTrue(dialog.isFinishing());
		returnResult(menu, dialog);

		// Deleting sets a "del" flag, so the record can still be loaded.
		assertTrue(DataUtil.loadPantryItem(app, "m").getBoolean("del"));
		assertEquals("", rows(pantry));
		assertEquals("", rows(list0));

		// a deleted item opened for editing keeps its own title when saved
		Intent edit = new Intent(app, EditItemDialog.class).putExtra(EditItemDialog.BUNDLE_ID, "m");
		// Saves straight away with no edits.
		Robolectric.buildActivity(EditItemDialog.class, edit).setup().get().findViewById(R.id.edit_item_dialog_save_button).performClick();
		assertEquals("Milk", DataUtil.loadPantryItem(app, "m").getString("title"));
	}

	@Test
	public void itemPictureIsTakenSavedAndViewed() throws Exception {
		item("m", "Milk", "Dairy", 0);
		MainMenuActivity menu = launch();
		View pantry = page(menu, 1);
		EditItemDialog dialog = openRow(menu, pantry, 0);
		ImageView image = (ImageView) dialog.findViewById(R.id.edit_item_dialog_image);
		// An item without a picture hides the image view.
		assertEquals(View.GONE, image.getVisibility());

		// With no picture, the image button starts the camera. Once a picture exists it opens
		// EditItemViewImage instead.
		dialog.findViewById(R.id.edit_item_dialog_image_button).performClick();
		takePicture(dialog);
		// The picture appears only after later looper work, so this polls instead of asserting at
		// once.
		waitFor(() -> image.getVisibility() == View.VISIBLE);
		dialog.findViewById(R.id.edit_item_dialog_save_button).performClick();
		returnResult(menu, dialog);
		assertNotNull(DataUtil.getImage(app, "m"));
		// A stored picture gives the item a positive imageMod.
		assertTrue(DataUtil.loadPantryItem(app, "m").getLong("imageMod") > 0);

		dialog = openRow(menu, pantry, 0);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.edit_item_dialog_image).getVisibility());
		dialog.findViewById(R.id.edit_item_dialog_image_button).performClick();
		EditItemViewImage viewer = started(dialog, EditItemViewImage.class);
		assertNotNull(((ImageView) viewer.findViewById(R.id.view_image_image)).getDrawable());
		// The viewer's take button finishes it, and on that result the dialog starts the camera
		// again, which takePicture answers.
		viewer.findViewById(R.id.view_image_take_button).performClick();
		returnResult(dialog, viewer);
		takePicture(dialog);

		dialog.findViewById(R.id.edit_item_dialog_image_button).performClick();
		viewer = started(dialog, EditItemViewImage.class);
		viewer.findViewById(R.id.view_image_back_button).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());
	}

	/** Plays the camera app: writes a picture to the requested file and answers RESULT_OK. */
	static void takePicture(Activity caller) throws Exception {
		// startActivityForResult is recorded in both the plain queue and the for-result queue.
		// Popping the plain record keeps it from being found by a later started() call.
		shadowOf(caller).getNextStartedActivity();
		ShadowActivity.IntentForResult camera = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera is asked to write to the file behind EXTRA_OUTPUT.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The source path is relative, so the tests must run from the module directory.
		Files.copy(Paths.get("src/main/res/drawable/circle_green.png"), new File(output.getPath()).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		shadowOf(caller).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
	}
}
