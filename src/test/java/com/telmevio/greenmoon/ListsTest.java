/*
 * Robolectric tests that drive MainMenuActivity through UserSteps and check both the rows on
 * screen and what DataUtil stored. item seeds pantry entries directly and is shared with
 * DataUtilTest; type enters text and presses add. Dialog tests start PopupDialog or
 * EditListDialog, click a button, return its result to the menu, and then launch the intent the
 * finishing menu started.
 */
package com.telmevio.greenmoon;

import static com.telmevio.greenmoon.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs J3 to J7: the list tabs and the list menu. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	static void item(String id, String title, String category, int renewInterval) throws Exception {
		// mod is always 1 here. cat and renewInterval are written only when given, so tests can
		// check that they are absent.
		JSONObject jItem = new JSONObject().put("id", id).put("title", title).put("mod", 1);
		if (category != null) {
			jItem.put("cat", category);
		}
		if (renewInterval > 0) {
			jItem.put("renewInterval", renewInterval);
		}
		DataUtil.createUpdatePantryItem(RuntimeEnvironment.getApplication(), jItem);
	}

	private static void type(View page, String text) {
		((AutoCompleteTextView) page.findViewById(R.id.current_add_textview)).setText(text);
		page.findViewById(R.id.current_add_button).performClick();
		// The looper is idled so that work posted by the add button has finished before the caller
		// asserts.
		idle();
	}

	@Test
	public void addByTitleMakesANewItemOrReusesAKnownOne() throws Exception {
		DataUtil.putListName(app, "Hardware", 1);
		MainMenuActivity menu = launch();
		View list0 = page(menu, 0);

		type(list0, "Milk");
		assertEquals("Milk added.", ShadowToast.getTextOfLatestToast());
		assertEquals("Milk", rows(list0));
		String id = DataUtil.getPantryItemByTitle(app, "Milk");
		// In a fresh app the first new item gets the device id followed by "1".
		assertEquals(Util.getDeviceId(app) + "1", id);
		assertEquals(1, DataUtil.getCurrentItem(app, id, 0).getInt("qty"));

		// list 1: picking the suggestion adds the known item
		View list1 = page(menu, 1);
		AutoCompleteTextView box = (AutoCompleteTextView) list1.findViewById(R.id.current_add_textview);
		box.setText("Mi");
		// showDropDown is retried inside waitFor because suggestions are filtered asynchronously.
		// The wait ends only when exactly one suggestion shows.
		waitFor(() -> {
			box.showDropDown();
			return box.isPopupShowing() && box.getAdapter().getCount() == 1;
		});
		// The popup's list is reached through the mPopup field so the suggestion can be clicked
		// the way a user taps it.
		ListView dropDown = ((ListPopupWindow) ReflectionHelpers.getField(box, "mPopup")).getListView();
		dropDown.performItemClick(dropDown.getAdapter().getView(0, null, dropDown), 0, 0);
		idle();
		assertEquals("Milk", rows(list1));
		// The pantry still holds one entry, so picking the suggestion reused the known item
		// instead of creating a new one.
		assertEquals(1, DataUtil.loadPantryIndex(app).size());
		assertEquals(1, DataUtil.getCurrentItem(app, id, 1).getInt("qty"));

		int toasts = ShadowToast.shownToastCount();
		// Pressing add with an empty box shows no toast and creates no item.
		type(list1, "");
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(1, DataUtil.loadPantryIndex(app).size());
	}

	@Test
	public void removeShowsUndoAndUndoPutsTheRowBack() throws Exception {
		item("s1", "Soap", "Household", 7);
		item("b1", "Bread", null, 0);
		item("n1", "Nails", null, 0);
		DataUtil.addCurrentEasy(app, "s1", 2, 0);
		DataUtil.addCurrentEasy(app, "b1", 1, 0);
		DataUtil.putListName(app, "Hardware", 1);
		DataUtil.addCurrentEasy(app, "n1", 1, 1);
		MainMenuActivity menu = launch();
		View list0 = page(menu, 0);
		View undoBar = list0.findViewById(R.id.undobar);
		assertEquals("Soap,Bread", rows(list0));

		long before = System.currentTimeMillis();
		row(list0, 0).findViewById(R.id.remove_imageview).performClick();
		// Soap renews every 7 days, so renewTime is the removal time plus 7 × 86,400,000 ms.
		// Subtracting that gives the removal time, which must fall between before and now.
		long renewIn = DataUtil.loadPantryItem(app, "s1").getLong("renewTime") - 7 * 86400000L;
		assertEquals("Bread", rows(list0));
		assertTrue(DataUtil.getCurrentItem(app, "s1", 0).getBoolean("del"));
		assertTrue(renewIn >= before && renewIn <= System.currentTimeMillis());
		waitFor(() -> undoBar.getVisibility() == View.VISIBLE);

		list0.findViewById(R.id.undobar_button).performClick();
		assertEquals(View.GONE, undoBar.getVisibility());
		assertEquals("Soap,Bread", rows(list0));
		// Undo appends s1 after b1 in the stored index, but the screen still shows Soap first
		// because the default order is by category.
		assertEquals(java.util.Arrays.asList("b1", "s1"), DataUtil.getCurrentIndexEasy(app, 0));

		// without undo the bar goes away by itself and the row stays removed
		row(list0, 1).findViewById(R.id.remove_imageview).performClick();
		waitFor(() -> undoBar.getVisibility() == View.VISIBLE);
		// Without undo the bar hides itself after a while, and the removal stays.
		waitFor(() -> undoBar.getVisibility() == View.GONE);
		assertEquals("Soap", rows(list0));

		// a removal on the other list takes this list's undo bar away
		View list1 = page(menu, 1);
		row(list0, 0).findViewById(R.id.remove_imageview).performClick();
		waitFor(() -> undoBar.getVisibility() == View.VISIBLE);
		row(list1, 0).findViewById(R.id.remove_imageview).performClick();
		waitFor(() -> list1.findViewById(R.id.undobar).getVisibility() == View.VISIBLE);
		// Showing the undo bar on list 1 hides list 0's bar, so at most one undo is offered at a
		// time.
		assertEquals(View.GONE, undoBar.getVisibility());
	}

	@Test
	public void sortMenuReordersTheLists() throws Exception {
		item("1", "Zucchini", null, 0);
		item("2", "Milk", "Dairy", 0);
		item("3", "Apple", "Produce", 0);
		item("4", "Bread", "Bakery", 0);
		for (String id : new String[] {"1", "2", "3", "4"}) {
			DataUtil.addCurrentEasy(app, id, 1, 0);
		}
		MainMenuActivity menu = launch();
		View list0 = page(menu, 0);
		// The default order is by category (Bakery, Dairy, Produce), with the uncategorised
		// Zucchini last.
		assertEquals("Bread,Milk,Apple,Zucchini", rows(list0));

		shadowOf(menu).clickMenuItem(R.id.action_sort_alpha);
		// The sort menu stores its choice under sortBy and redraws the open list right away.
		assertEquals("alpha", Util.getSavePref(app).getString(Consts.sortBy, ""));
		assertEquals("Apple,Bread,Milk,Zucchini", rows(list0));

		shadowOf(menu).clickMenuItem(R.id.action_sort_cat);
		assertEquals("Bread,Milk,Apple,Zucchini", rows(list0));
	}

	@Test
	public void addListNamesTheFreeSlotAndRestartsWithItsTab() throws Exception {
		MainMenuActivity menu = launch();
		shadowOf(menu).clickMenuItem(R.id.action_add_list);
		PopupDialog popup = started(menu, PopupDialog.class);
		EditText input = (EditText) popup.findViewById(R.id.popup_dialog_input);
		input.setText("Hardware and garden");
		// The add-list popup limits names to 14 characters, so the rest of the typed text is
		// dropped as it is entered.
		assertEquals("Hardware and g", input.getText().toString());
		popup.findViewById(R.id.popup_dialog_positive_button).performClick();
		returnResult(menu, popup);

		// After the dialog result the menu finishes itself, and the next started intent relaunches
		// it with the new tab.
		assertTrue(menu.isFinishing());
		assertEquals("Hardware and g", DataUtil.getListName(app, 1));
		MainMenuActivity restarted = launch(shadowOf(menu).getNextStartedActivity());
		// The three tabs here are two lists plus the pantry, and tab titles are shown in upper
		// case.
		assertEquals(3, restarted.getSupportActionBar().getTabCount());
		assertEquals("HARDWARE AND G", restarted.getSupportActionBar().getTabAt(1).getText().toString());

		shadowOf(restarted).clickMenuItem(R.id.action_add_list);
		// Once a second list exists, add list only shows the limit toast.
		assertEquals("Max lists reached.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editListRenamesAndDeletesTheSecondListOnly() throws Exception {
		DataUtil.putListName(app, "Hardware", 1);
		item("n1", "Nails", null, 0);
		item("g1", "Glue", null, 0);
		DataUtil.addCurrentEasy(app, "n1", 1, 1);
		DataUtil.addCurrentEasy(app, "g1", 1, 1);
		MainMenuActivity menu = launch();

		page(menu, 1);
		shadowOf(menu).clickMenuItem(R.id.action_edit_list);
		EditListDialog dialog = started(menu, EditListDialog.class);
		TextView input = (TextView) dialog.findViewById(R.id.edit_list_dialog_input_text);
		// The edit dialog opens prefilled with the current name of the selected list.
		assertEquals("Hardware", input.getText().toString());
		input.setText("Tools");
		dialog.findViewById(R.id.edit_list_dialog_positive_button).performClick();
		returnResult(menu, dialog);
		assertEquals("Tools", DataUtil.getListName(app, 1));
		menu = launch(shadowOf(menu).getNextStartedActivity());
		assertEquals("TOOLS", menu.getSupportActionBar().getTabAt(1).getText().toString());

		page(menu, 1);
		shadowOf(menu).clickMenuItem(R.id.action_edit_list);
		dialog = started(menu, EditListDialog.class);
		dialog.findViewById(R.id.edit_list_dialog_delete_button).performClick();
		returnResult(menu, dialog);
		assertEquals("", DataUtil.getListName(app, 1));
		// Deleting list 1 clears both its name and its items, and the relaunch drops its tab.
		assertEquals(0, DataUtil.getCurrentIndexEasy(app, 1).size());
		menu = launch(shadowOf(menu).getNextStartedActivity());
		assertEquals(2, menu.getSupportActionBar().getTabCount());

		page(menu, 0);
		shadowOf(menu).clickMenuItem(R.id.action_edit_list);
		dialog = started(menu, EditListDialog.class);
		dialog.findViewById(R.id.edit_list_dialog_delete_button).performClick();
		returnResult(menu, dialog);
		// The first list is never deleted; its default name "Shopping" stays.
		assertEquals("The first list can't be deleted.", ShadowToast.getTextOfLatestToast());
		assertEquals("Shopping", DataUtil.getListName(app, 0));

		page(menu, 1);
		shadowOf(menu).clickMenuItem(R.id.action_edit_list);
		// With one list, tab 1 is the pantry, so edit list is refused with a toast.
		assertEquals("Can't edit the pantry.", ShadowToast.getTextOfLatestToast());
	}
}
