/*
 * Robolectric tests that call DataUtil, the MainMenuActivity comparators, Debug.Log and PantryItem
 * directly against the app's preferences, without opening screens. Pantry items are seeded through
 * ListsTest.item, which writes via createUpdatePantryItem, and results are read back through the
 * same DataUtil methods the app uses.
 */
package com.telmevio.greenmoon;

import static com.telmevio.greenmoon.ListsTest.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the list, pantry and watch jobs rest on, J21's debug log and J22's item wrapper. */
@RunWith(RobolectricTestRunner.class)
public class DataUtilTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void pantryIndexRoundTripsAndIdsCountInBase36() {
		// Covers an empty index as well as one id and several ids, so the round trip must give
		// back an empty list, not a list holding one blank id.
		for (List<String> index : Arrays.asList(Collections.<String>emptyList(), Arrays.asList("a"), Arrays.asList("a", "b", "c"))) {
			DataUtil.savePantryIndex(app, index);
			assertEquals(index, DataUtil.loadPantryIndex(app));
		}
		// With lastIndex at 34, the next id number is 35, written "z" in base 36. The call after
		// that gives 36, written "10". Both are appended to the device id.
		Util.getSavePref(app).edit().putInt(Consts.lastIndex, 34).commit();
		String deviceId = Util.getDeviceId(app);
		assertEquals(deviceId + "z", DataUtil.getNextId(app));
		assertEquals(deviceId + "10", DataUtil.getNextId(app));
	}

	@Test
	public void searchesMatchWordPrefixesAndKnownCategories() throws Exception {
		item("j", "Apple Juice", "Drinks", 0);
		item("a", "Apple", null, 0);
		// Each word of the query must start a word of the title, with case ignored: "AP" and "JU"
		// both match "Apple Juice", and "AP" matches "Apple". "uice" only appears inside a word,
		// so it finds nothing.
		assertEquals(Arrays.asList("j", "a"), DataUtil.searchPantryByTitle(app, "AP JU"));
		assertEquals(Collections.emptyList(), DataUtil.searchPantryByTitle(app, "uice"));
		// An item without a category is found under "other", and an unknown category name returns
		// every item.
		assertEquals(Arrays.asList("a"), DataUtil.searchPantryByCategory(app, "other"));
		assertEquals(Arrays.asList("j", "a"), DataUtil.searchPantryByCategory(app, "No such"));
		assertEquals("j", DataUtil.getPantryItemByTitle(app, "Apple Juice"));
		// Title lookup is exact and case sensitive. A miss gives an empty string, not null.
		assertEquals("", DataUtil.getPantryItemByTitle(app, "apple juice"));
	}

	@Test
	public void deleteIsSoftAndClearsThePicture() throws Exception {
		item("m", "Milk", "Dairy", 7);
		DataUtil.createUpdateImage(app, "m", "data");
		// Deleting keeps the id in the index and keeps the title, but marks the item del, drops
		// cat and renewInterval and clears its image data. A deleted item is no longer found by
		// title.
		DataUtil.deletePantryItem(app, "m");
		JSONObject deleted = DataUtil.loadPantryItem(app, "m");
		assertTrue(deleted.getBoolean("del"));
		assertEquals("Milk", deleted.getString("title"));
		assertFalse(deleted.has("cat") || deleted.has("renewInterval"));
		assertEquals(Arrays.asList("m"), DataUtil.loadPantryIndex(app));
		assertFalse(DataUtil.loadImageObject(app, "m").has("imageData"));
		assertEquals("", DataUtil.getPantryItemByTitle(app, "Milk"));
	}

	@Test
	public void currentListsReplaceByIdAndKeepTombstones() throws Exception {
		item("m", "Milk", null, 0);
		DataUtil.addCurrentEasy(app, "m", 2, 1);
		DataUtil.addCurrentEasy(app, "m", 3, 1);
		// Adding the same id again replaces its row instead of adding a second one, so the later
		// qty of 3 is kept.
		assertEquals(1, DataUtil.getCurrentIndex(app, 1).size());
		assertEquals(3, DataUtil.getCurrentItem(app, "m", 1).getInt("qty"));
		// Removing an id that is not on the list changes nothing.
		DataUtil.removeCurrentEasy(app, "x", 1);
		assertEquals(1, DataUtil.getCurrentIndex(app, 1).size());
		DataUtil.removeCurrentEasy(app, "m", 1);
		// Removal leaves a tombstone with del set and no qty, and getCurrentIndexEasy skips it. An
		// unnamed list reads as an empty name.
		assertEquals(Collections.emptyList(), DataUtil.getCurrentIndexEasy(app, 1));
		JSONObject tombstone = DataUtil.getCurrentItem(app, "m", 1);
		assertTrue(tombstone.getBoolean("del") && !tombstone.has("qty"));
		assertEquals("", DataUtil.getListName(app, 1));

		// list 0 falls back to the old unnumbered key
		Util.getSavePref(app).edit().putString(Consts.currentIndex, "{\"listName\":{\"name\":\"Old\"}}").commit();
		assertEquals("Old", DataUtil.getListName(app, 0));
	}

	@Test
	public void htmlListSortsByCategoryOrTitleAndIdsParseBack() throws Exception {
		// An empty list renders one placeholder row with an empty id.
		assertEquals("<li id=\"\"><div class=\"l-text\">No Items</div></li>", DataUtil.convertHtmlList(app, 0));
		item("b", "Bread", null, 0);
		item("a", "Apple", "Produce", 0);
		item("g", "Gone", null, 0);
		DataUtil.addCurrentEasy(app, "b", 2, 0);
		DataUtil.addCurrentEasy(app, "a", 1, 0);
		DataUtil.addCurrentEasy(app, "g", 1, 0);
		// An item still on the list but deleted from the pantry is left out of the HTML. Colours
		// come from Util.categoryToColor: no category is beige and Produce is green.
		DataUtil.deletePantryItem(app, "g");
		String bread = "<li id=\"b\"><div class=\"l-circ beige\"></div><div class=\"l-text\">Bread</div><div class=\"l-qty\">2</div></li>";
		String apple = "<li id=\"a\"><div class=\"l-circ green\"></div><div class=\"l-text\">Apple</div><div class=\"l-qty\">1</div></li>";
		assertEquals(bread + apple, DataUtil.convertHtmlList(app, 0));
		Util.getSavePref(app).edit().putString(Consts.sortByWatch, "alpha").commit();
		// Setting sortByWatch, not sortBy, to "alpha" switches this HTML to title order.
		assertEquals(apple + bread, DataUtil.convertHtmlList(app, 0));

		// parseId finds the row's id even after leading text, and gives an empty string when no id
		// attribute is present.
		assertEquals("b", DataUtil.parseId(app, "x\">" + bread));
		assertEquals("", DataUtil.parseId(app, "<div>Bread</div>"));
	}

	@Test
	public void comparatorsPutOtherLastAndBreakTiesByTitle() {
		List<String> rows = new ArrayList<>(Arrays.asList("{\"title\":\"b\"}", "{\"title\":\"a\",\"cat\":\"Other\"}",
				"{\"title\":\"c\",\"cat\":\"Meat\"}", "{\"title\":\"d\",\"cat\":\"Dairy\"}"));
		// Category order puts named categories alphabetically (Dairy before Meat), then "Other",
		// then items with no category.
		Collections.sort(rows, MainMenuActivity.compareCatagory());
		assertEquals("[{\"title\":\"d\",\"cat\":\"Dairy\"}, {\"title\":\"c\",\"cat\":\"Meat\"}, "
				+ "{\"title\":\"a\",\"cat\":\"Other\"}, {\"title\":\"b\"}]", rows.toString());
		// "Other" is matched with case ignored and sorts after any real name, even "Zinc".
		assertTrue(MainMenuActivity.compareCatagory().compare("{\"cat\":\"other\"}", "{\"cat\":\"Zinc\"}") > 0);
		Collections.sort(rows, MainMenuActivity.compareTitle());
		assertEquals("{\"title\":\"a\",\"cat\":\"Other\"}", rows.get(0));
		// A null row sorts before any other row in both comparators.
		assertEquals(-1, MainMenuActivity.compareCatagory().compare(null, "{}"));
		assertEquals(1, MainMenuActivity.compareTitle().compare("{}", null));
	}

	@Test
	public void checkTitleStripsTheSeparatorsAndSymbols() {
		// The separators, brackets, braces, pipe, quote, slash and percent sign are removed, while
		// letters, digits and spaces stay. A null title gives an empty string.
		assertEquals("Milk 2", DataUtil.checkTitle("Milk (2%)"));
		assertEquals("ab", DataUtil.checkTitle("~a{}[]|'/b"));
		assertEquals("", DataUtil.checkTitle(null));
	}

	@Test
	public void debugLogAppendsClassAndMessageWhenAsked() {
		// Only the two calls passing true leave lines in the debugLog preference, each as "Class:
		// {level letter} message", plus ": " and the exception message when one is given. The
		// DEBUG call passing false leaves no line.
		Debug.Log(app, Debug.WARN, "Pantry", "low", null, true);
		Debug.Log(app, Debug.DEBUG, "Sync", "quiet", null, false);
		Debug.Log(app, Debug.ERROR, "Sync", "failed", new Exception("timeout"), true);
		assertEquals("Pantry: {W} low\nSync: {E} failed: timeout\n", Util.getSavePref(app).getString("debugLog", ""));
	}

	@Test
	public void pantryItemWrapsAnyInputInAnObject() throws Exception {
		// Input that is not JSON yields an empty object instead of throwing. getJSONObject returns
		// the live object, so a later put shows up in print.
		PantryItem item = new PantryItem("not json");
		item.setTitle("Milk");
		assertEquals("Milk", item.getTitle());
		item.getJSONObject().put("qty", 2);
		assertEquals("{\"title\":\"Milk\",\"qty\":2}", item.print());
		assertEquals("", new PantryItem((String) null).getTitle());
	}
}
