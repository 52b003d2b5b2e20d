package com.telmevio.greenmoon;

import static com.telmevio.greenmoon.Debug.DEBUG;
import static com.telmevio.greenmoon.Debug.ERROR;
import static com.telmevio.greenmoon.Debug.INFO;
import static com.telmevio.greenmoon.Debug.VERBOSE;
import static com.telmevio.greenmoon.Debug.WARN;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.telmevio.greenmoon.accessoryprovider.service.AccessoryProviderService;
import com.telmevio.greenmoon.exception.DataException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataUtil {

	private static final String className = "DataUtil";
	private static final boolean debug = true;
	
	/**
	 * One day in milliseconds (86,400,000). updateRenewList adds items this far ahead of their
	 * renewTime.
	 */
	private static long renewTimeThreshold = AlarmManager.INTERVAL_DAY;
	/**
	 * Returns a new unique id for a pantry item
	 */
	public static String getNextId (Context context) {
		SharedPreferences saveFile = Util.getSavePref(context);
		int lastIndex = saveFile.getInt("lastIndex", 0);
		// Update last index
		lastIndex++;
		saveFile.edit().putInt("lastIndex", lastIndex).commit();
		// The counter is written in base 36 after the device id, so 35 gives "z" and 36 gives
		// "10". The counter is committed before returning, so each call gets a new value.
		return Util.getDeviceId(context) + Long.toString(lastIndex, 36);
	}

	// Pantry functions
		
	/**
	 * Returns a list of String ids of all the pantry items 
	 */
	public static List<String> loadPantryIndex(Context context) {
		List<String> returnIndex = new ArrayList<String>();
		String index = "";
		SharedPreferences mPref = Util.getSavePref(context);
		index = mPref.getString("index", "");
		// The index is one comma-separated string of ids, so ids must not contain commas. An empty
		// string gives an empty list.
		if (index.length() > 0) {
			if (!index.contains(",")) {
				returnIndex.add(index);
			} else {
				String[] tmp = index.split(",");
				for (int i = 0; i < tmp.length; i++) {
					returnIndex.add(tmp[i]);
				}
			}
		}
		return returnIndex;
	}
	
	/**
	 * Returns a JSONObject containing all the full pantry items in it.
	 * 
	 * The returned JSONObject will always contain a "pantry" array even if it is empty.
	 */
	public static JSONObject loadPantryFull(Context context) {
		JSONObject object;
		JSONArray jPantryArray = new JSONArray();
		List<String> index = loadPantryIndex(context);
		Log(context, WARN, "pantry count " + index.size());
		for (int i = 0; i < index.size(); i++) {
			try {
				jPantryArray.put(loadPantryItem(context, index.get(i)));
			} catch (DataException e) {
				// If the item was not found, try the next one
				Log(context, WARN, "Pantry item " + index.get(i) + " not found");
			}
		}
		object = new JSONObject();
		try {
			object.put("pantry", jPantryArray);
		} catch (JSONException e) {
			Log(context, ERROR, "Can't create pantry", e);
			object = new JSONObject();
		}
		return object;
	}

	public static void savePantryIndex(Context context, List<String> indexList) {
		String index = "";
		// This is the inverse of loadPantryIndex. For example, ["a","b"] is stored as "a,b", and
		// an empty list is stored as "", which loads back as an empty list.
		if (indexList.isEmpty()) {
			// if index is empty then return with the default of index equals ""
		} else if (indexList.size() == 1) {
			index = indexList.get(0);
		} else {
			StringBuilder sBuilder = new StringBuilder();
			for (int i = 0; i < indexList.size(); i++) {
				if (i == 0) {
					sBuilder.append(indexList.get(i));
				} else {
					sBuilder.append("," + indexList.get(i));
				}
			}
			index = sBuilder.toString();
		}
		
		SharedPreferences mPref = Util.getSavePref(context);
		mPref.edit().putString("index", index).commit();
	}

	/**
	 * Create or update pantry item with JSONObject item.
	 * At least "id" needs to be included in the object 
	 * otherwise it will not save to the pantry.
	 * 
	 * @param context
	 * @param jItem
	 * 			JSONObject of pantry item
	 */
	public static void createUpdatePantryItem(Context context, JSONObject jItem){
			List<String> index = loadPantryIndex(context);
			String id;
			try {
				id = jItem.getString("id");
			} catch (JSONException e) {
				Log(context, ERROR, "No id number", e);
				return;
			}
			boolean exists = false;
			for (int i = 0; i < index.size(); i++) {
				if (id.equals(index.get(i))) {
					exists = true;
				}
			}
			// The id is added to the index before the item is written under its own id as the key,
			// and the auto-complete refresh is broadcast only after both are saved.
			if (!exists) {
				index.add(id);
				savePantryIndex(context, index);
			}
			SharedPreferences saveFile = Util.getSavePref(context);
			saveFile.edit().putString(id, jItem.toString()).commit();
			DataUtil.sendBroadcast(context, "REFRESH_AUTO_COMPLETE");
	}
	
	public static void createUpdatePantryItem(Context context, JSONArray jPantryArray) {
		List<String> index = loadPantryIndex(context);
		for (int i = 0; i < jPantryArray.length(); i++) {
			try {
				JSONObject jItem = jPantryArray.getJSONObject(i);
				// TODO this might want to be optString("id", "0");
				String id = jItem.optString("id");
				// Items without an id are skipped. The index is saved once after the loop instead
				// of once per item.
				if (id.isEmpty()) {
					continue;
				}
			boolean exists = false;
			for (int h = 0; h < index.size(); h++) {
				if (id.equals(index.get(h))) {
					exists = true;
				}
			}
			if (!exists) {
				index.add(id);
			}
			SharedPreferences saveFile = Util.getSavePref(context);
			saveFile.edit().putString(id, jItem.toString()).commit();
			} catch (JSONException ignore) {
				// Entries that are not JSONObjects are skipped
			}
		}
		savePantryIndex(context, index);
		DataUtil.sendBroadcast(context, "REFRESH_AUTO_COMPLETE");
	}

	/**
	 * Returns full JSONObject of a pantry item
	 * 
	 * Failures:
	 * - No pantry item found with supplied id
	 */
	public static JSONObject loadPantryItem(Context context, String id) throws DataException {
		JSONObject jPantry;
		SharedPreferences saveFile = Util.getSavePref(context);
		// The null default tells a missing item apart from a stored one.
		String item = saveFile.getString(id, null);
		if (item == null) {
			throw new DataException("No pantry item found.");
		}
		
		try {
			jPantry = new JSONObject(item);
		} catch (JSONException e) {
			throw new DataException("Failed to parse pantry item. " + e.getMessage());
		}
		return jPantry;
	}
	

	/**
	 * Searches the pantry to find a single item with the exact 'title' that is not deleted
	 */
	public static String getPantryItemByTitle(Context context, String title) {
		JSONObject jPantryItem;
		// The match is exact and case-sensitive, and deleted items are skipped. The first match in
		// index order is returned, and "" is returned when there is no match or the title is
		// empty.
		if (!title.isEmpty()) {
			List<String> index = loadPantryIndex(context);
			String currentId;
			for (int i = 0; i < index.size(); i++){
				currentId = index.get(i);
				try {
					jPantryItem = loadPantryItem(context, currentId);
					if (!jPantryItem.optBoolean("del")) {
						if (title.equals(jPantryItem.optString("title"))) {
							return currentId;
						}
					}
				} catch (DataException ignore) {
					// Don't care if the item isn't found continue through the loop
				}
			}
		}
		return "";
	}
	
	/**
	 * Search the pantry for items with any words matching the search field. 
	 *  Returns a list of the IDs of the matches.
	 */
	public static List<String> searchPantryByTitle(Context context, String search) {
		JSONObject jPantryItem;
		List<String> returnList = new ArrayList<String>();
		List<String> index = loadPantryIndex(context);
		String tmpSearch;
		String tmpTitle;
		// An empty search returns the whole index unfiltered, including deleted items.
		if (search == null || search.length() <= 0) {
			return index;
		}
		// Changes the case of the search field to match the lower cased titles
		tmpSearch = search.toLowerCase(Locale.getDefault());
		for (int i = 0; i < index.size(); i++) {
			try {
				jPantryItem = loadPantryItem(context, index.get(i));
				tmpTitle = jPantryItem.optString("title").toLowerCase(Locale.getDefault());
				// Splits the title at every space into an array
				String[] titleWords = {tmpTitle};
				if (tmpTitle.contains(" ")) {
					titleWords = tmpTitle.split(" ");
				}
				 
				String[] searchWords = {tmpSearch};
				if (tmpSearch.contains(" ")) {
					searchWords = tmpSearch.split(" ");
				}
				
				// Compares each word of the title with each word from the search field
				outerloop:
				for (int h = 0; h < titleWords.length; h++) {
					
					for (int j = 0; j < searchWords.length; j++) {
						// A title matches when any of its words starts with any search word. For
						// example, "ap ju" matches "Apple Juice". Deleted items are not filtered
						// out here.
						if (titleWords[h].startsWith(searchWords[j])) {
							try {
								returnList.add(jPantryItem.getString("id"));
								break outerloop;
							} catch (JSONException e) {
								Log(context, WARN, "Failed to get id" + i, e);
							}
						}
					}
					
				}
			} catch (DataException e) {
				// If the item was not found, try the next one
				Log(context, WARN, "Pantry item " + index.get(i) + " not found");
			}
		}
		return returnList;
	}
	
	/**
	 * 
	 *  Returns a list of the IDs of the matches in a category.
	 */
	public static List<String> searchPantryByCategory(Context context, String category) {
		JSONObject jPantryItem;
		List<String> returnList = new ArrayList<String>();
		List<String> index = loadPantryIndex(context);
		String[] avaliableCategories = context.getResources().getStringArray(R.array.category_list);
		// Checks the category to make sure that it is a valid category
		boolean categoryExists = false;
		for (int i = 0; i < avaliableCategories.length; i++) {
			if (avaliableCategories[i].equalsIgnoreCase(category)) {
				categoryExists = true;
			}
		}
		// An unknown category returns the whole index rather than an empty list.
		if (!categoryExists) {
			return index;
		}
		
		
		// Collects the ids of all items in the category
		for (int i = 0; i < index.size(); i++) {
			try {
				jPantryItem = loadPantryItem(context, index.get(i));
				// Items with no "cat" count as "Other".
				if (category.equalsIgnoreCase(jPantryItem.optString("cat", "Other"))) {
					try {
						returnList.add(jPantryItem.getString("id"));
					} catch (JSONException e) {
						Log(context, WARN, "Failed to get id" + i, e);
					}
				}
			} catch (DataException e) {
				// If the item was not found, try the next one
				Log(context, WARN, "Pantry item " + index.get(i) + " not found");
			}
		}
		return returnList;
	}
	
	/**
	 * Delete a pantry item
	 * 
	 * Note: The item stays in the index and is marked as deleted.
	 *
	 * Most fields will be removed from the item.
	 */
	public static void deletePantryItem(Context context, String id){
		// This is a soft delete. The id stays in the index and the item keeps its id and title, so
		// deletions can still be seen by readers of the item.
		Log(context, VERBOSE, "deletePantryItem(" + id + ")");
		JSONObject jPantryItem;
		try {
			jPantryItem = loadPantryItem(context, id);
			try {
				jPantryItem.put("mod", System.currentTimeMillis());
				jPantryItem.put("del", true);
				jPantryItem.remove("cat");
				jPantryItem.remove("renewInterval");
				jPantryItem.remove("renewTime");
			} catch (JSONException ignore) {
				// put will not fail
			}
			
			createUpdatePantryItem(context, jPantryItem);
		} catch (DataException e) {
			Log(context, WARN, "Pantry item not found");
		}
		// The image record is cleared even when the pantry item is missing.
		deleteImageObject(context, id);
	}

	// Current functions
	
	public static JSONObject loadCurrentIndex(Context context, int listNumber) {
		String index = "";
		JSONObject jIndex;
		SharedPreferences saveFile = Util.getSavePref(context);
		index = saveFile.getString("currentIndex" + listNumber, "");
		// If the json index is empty & listNumber == 0 fall back to the old unnumbered key
		if (index.isEmpty() && listNumber == 0) {
			index = saveFile.getString("currentIndex", "");
		}
		// An empty or unparsable string yields an empty object, so callers always get a non-null
		// index.
		try {
			jIndex = new JSONObject(index);
		} catch (JSONException e) {
			jIndex = new JSONObject();
		}
		return jIndex;
	}
	
	public static void saveCurrentIndex(Context context, JSONObject jIndex, int listNumber) {
		if (jIndex != null) {
			SharedPreferences saveFile = Util.getSavePref(context);
			saveFile.edit().putString("currentIndex" + listNumber, jIndex.toString()).commit();
		}
	}

	/**
	 * Get the name of the current list
	 */
	public static String getListName (Context context, int listNumber) {
		JSONObject jName = getListNameObject(context, listNumber);
		if (jName == null) {
			return "";
		}
		return jName.optString("name");
	}
	
	/**
	 * Returns a JSONObject containing the name of the list 
	 * and the time it was last modified. 
	 */
	public static JSONObject getListNameObject (Context context, int listNumber) {
		// The stored object holds "listName" ({name, mod}) and "current" (an array of {id, mod,
		// qty, del}). A missing listName returns null.
		JSONObject jIndex = loadCurrentIndex(context, listNumber);
		JSONObject returnObject = jIndex.optJSONObject("listName");
		return returnObject;
	}
	
	/**
	 * Puts the name of the list and timestamp
	 */
	public static void putListName (Context context, String name, int listNumber) {
		try {
			JSONObject jListName = new JSONObject();
			jListName.put("name", name);
			jListName.put("mod", System.currentTimeMillis());
			putListNameObject(context, jListName, listNumber);
		} catch (JSONException ignore) {
			// put will not fail
		}
	}
	
	/**
	 * Puts the JSONObject containing the listName and mod
	 */
	public static void putListNameObject (Context context, JSONObject jListName, int listNumber) {
		JSONObject jIndex = loadCurrentIndex(context, listNumber);
		try {
			jIndex.put("listName", jListName);

		} catch (JSONException ignore) {
			// put will not fail
		}
		saveCurrentIndex(context, jIndex, listNumber);
	}
	
	/**
	 * Returns only the id fields for items in the current list that are not deleted.
	 */
	public static List<String> getCurrentIndexEasy(Context context, int listNumber) {
		List<String> returnList = new ArrayList<String>();
		List<JSONObject> currentIndex = getCurrentIndex(context, listNumber);
		for (int i = 0; i < currentIndex.size(); i++) {
			JSONObject jCurrentIndexItem = currentIndex.get(i);
			try {
				String id = jCurrentIndexItem.getString("id");
				if (!jCurrentIndexItem.optBoolean("del")) {
					returnList.add(id);						
				}
			} catch (JSONException ignore) {
				// if there is no id then nothing is added
			}
		}
		return returnList;
	}
	
	/**
	 * Returns a list of all the current index items, including deleted.
	 */
	public static List<JSONObject> getCurrentIndex(Context context, int listNumber) {
		List<JSONObject> returnList = new ArrayList<JSONObject>();
		try {
			JSONArray jArray = loadCurrentIndex(context, listNumber).getJSONArray("current");
			for (int i = 0; i < jArray.length(); i++) {
				returnList.add(jArray.getJSONObject(i));
			}
		} catch (JSONException e) {
			Log(context, WARN, "Unable to load current index", e);
		}
		return returnList;
	}
	
	/**
	 * Replace the saved current list with indexList
	 */
	public static void putCurrentIndex(Context context, List<JSONObject> indexList, int listNumber) {
		JSONArray jArray = new JSONArray();
		for (int i = 0; i < indexList.size(); i++) {
			jArray.put(indexList.get(i));
		}
		// The stored index is reloaded so that "listName" and any other fields survive when only
		// "current" is replaced.
		JSONObject jIndex = loadCurrentIndex(context, listNumber);
		try {
			jIndex.put("current", jArray);
		} catch (JSONException ignore) {
			// Put will not fail they are on internal objects
		}
		saveCurrentIndex(context, jIndex, listNumber);
	}

	/**
	 * Adds or updates an item in the current list
	 */
	public static void addCurrentEasy(Context context, String id, int quantity, int listNumber) {
		JSONObject jCurrentIndexItem = new JSONObject();
		try {
			jCurrentIndexItem.put("id", id);
			jCurrentIndexItem.put("mod", System.currentTimeMillis());
			jCurrentIndexItem.put("qty", quantity);
			// Leaving out "del" marks the entry as active. This object is new, so the remove has
			// no effect.
			jCurrentIndexItem.remove("del");
		} catch (JSONException ignore) {
			// put will not fail
		}
		addCurrent(context, jCurrentIndexItem, listNumber);
	}
	
	public static void addCurrent(Context context, JSONObject jCurrentIndexItem, int listNumber) {
		Log(context, VERBOSE, "addCurrent()");
		if (jCurrentIndexItem == null) {
			return;
		}
		List<JSONObject> indexList = getCurrentIndex(context, listNumber);
		for (int i = 0; i < indexList.size(); i++) {
			// Entries without an id compare as "0". An existing entry with the same id is
			// replaced, and the new entry goes at the end of the list.
			String id = indexList.get(i).optString("id", "0");
			if (id.equals(jCurrentIndexItem.optString("id"))) {
				indexList.remove(i);
			}
		}
		indexList.add(jCurrentIndexItem);
		putCurrentIndex(context, indexList, listNumber);
		pushUpdateWatch(context, listNumber);
	}

	/**
	 * Add all items to the current from the JSONArray
	 */
	public static void addCurrent(Context context, JSONArray jCurrentArray, int listNumber) {
		Log(context, VERBOSE, "addCurrent()");
		JSONObject jCurrentIndexItem;
		List<JSONObject> indexList = getCurrentIndex(context, listNumber);
		for (int i = 0; i < jCurrentArray.length(); i++) {
			try {
				jCurrentIndexItem = jCurrentArray.getJSONObject(i);
				if (jCurrentIndexItem == null) {
					continue;
				}
				for (int h = 0; h < indexList.size(); h++) {
					String id = indexList.get(h).optString("id", "0");
					if (id.equals(jCurrentIndexItem.optString("id"))) {
						indexList.remove(h);
					}
				}
				// Each item is merged into the list as it is read, so a later duplicate id in the
				// array replaces an earlier one.
				indexList.add(jCurrentIndexItem);
			} catch (JSONException ignore) {
				// The only way for this to fail is if the item is not a JSONObject
				// which we don't care about
			}
		}
		putCurrentIndex(context, indexList, listNumber);
		pushUpdateWatch(context, listNumber);
	}
	
	/**
	 * Returns the JSONObject of the item with "id" = id
	 */
	public static JSONObject getCurrentItem(Context context, String id, int listNumber) throws DataException {
		List<JSONObject> index = getCurrentIndex(context, listNumber);
		for (int i = 0; i < index.size(); i++) {
			JSONObject jItem = index.get(i);
			if (id.equals(jItem.optString("id"))) {
				return jItem;
			}
		}
		throw new DataException("Current item not found.");
		
	}
	
	public static void removeCurrentEasy(Context context, String id, int listNumber) {
		// An empty id would match no entry, so the call returns early.
		if (id.isEmpty()) {
			return;
		}
		JSONObject jCurrentIndexItem = new JSONObject();
		try {
			jCurrentIndexItem.put("id", id);
			jCurrentIndexItem.put("mod", System.currentTimeMillis());
			jCurrentIndexItem.remove("qty");
			jCurrentIndexItem.put("del", true);
		} catch (JSONException ignore) {
			// put will not fail
		}
		removeCurrent(context, jCurrentIndexItem, listNumber);
	}
	
	public static void removeCurrent(Context context, JSONObject jCurrentIndexItem, int listNumber) {
		if (jCurrentIndexItem == null) {
			return;
		}
		List<JSONObject> indexList = getCurrentIndex(context, listNumber);
		for (int i = 0; i < indexList.size(); i++) {
			String id = indexList.get(i).optString("id", "0");
			// The deleted entry replaces only an existing one. If the id is not in the list,
			// nothing is added.
			if (id.equals(jCurrentIndexItem.optString("id"))) {
				indexList.remove(i);
				indexList.add(jCurrentIndexItem);
			}
		}
		putCurrentIndex(context, indexList, listNumber);
		String id = "";
		try {
			id = jCurrentIndexItem.getString("id");
		} catch (JSONException ignore) {
			// keep the empty id
		}
		
		// Removing an item from the list starts its renew timer. renewTime is set to now plus
		// renewInterval days, which updateRenewList later uses to add the item back.
		try {
			JSONObject jPantryItem = loadPantryItem(context, id);
			// A missing or zero renewInterval means the item never renews.
			long renewInterval = jPantryItem.optInt("renewInterval");
			if (renewInterval > 0) {
				// renewInterval is a long, so this product is computed in long arithmetic. For
				// example, 7 days gives 7 * 86,400,000 = 604,800,000 ms.
				long renewIntervalInMilli = renewInterval * 24 * 60 * 60 * 1000;
				long nextRenew = System.currentTimeMillis() + renewIntervalInMilli;
				try {
					jPantryItem.put("renewTime", nextRenew);
					createUpdatePantryItem(context, jPantryItem);
				} catch (JSONException e) {
					Log(context, ERROR, "Error puting object", e);
				}
			}
		} catch (DataException e) {
			Log(context, WARN, "Pantry item not found");
		}
		pushUpdateWatch(context, listNumber);
		DataUtil.sendBroadcast(context, "REFRESH_CURRENT");

	}

	public static void removeCurrentAll(Context context, int listNumber) {
		JSONObject tmp;
		List<JSONObject> indexList = getCurrentIndex(context, listNumber);
		for (int i = 0; i < indexList.size(); i++) {
			// Every entry is marked deleted with the same fields as removeCurrentEasy, rather than
			// being dropped, so the deletions stay in the stored list.
			tmp = indexList.get(i);
			try {
				tmp.put("mod", System.currentTimeMillis());
				tmp.remove("qty");
				tmp.put("del", true);
			} catch (JSONException ignore) {
				// put will not fail
			}
		}
		putCurrentIndex(context, indexList, listNumber);
		pushUpdateWatch(context, listNumber);
		DataUtil.sendBroadcast(context, "REFRESH_CURRENT");
	}
	
	// Image functions
		
	public static void createUpdateImage(Context context, String imageId, String imageData) {
		long currentTime = System.currentTimeMillis();
		JSONObject jImage = new JSONObject();
		try {
			jImage.put("id", imageId);
			jImage.put("mod", currentTime);
			jImage.put("imageData", imageData);
		} catch (JSONException ignore) {
			//put doesn't fail
		}
		// Assuming the jImage object isn't bad save data to file else don't
		if (saveImageObject(context, jImage)) {
			JSONObject pantryItem;
			try {
				pantryItem = loadPantryItem(context, imageId);
			} catch (DataException e) {
				pantryItem = new JSONObject();
			}
			try {
				pantryItem.put("imageMod", currentTime);
			} catch (JSONException ignore) {
				//put doesn't fail
			}
			createUpdatePantryItem(context, pantryItem);
		}
	}
	
	public static boolean saveImageObject(Context context, JSONObject jImage) {
		boolean success = false;
		try {
			// Each image is kept in its own file, "image_<id>.txt". This returns false when the id
			// is missing or the write fails.
			Util.saveFile(context, "image_" + jImage.getString("id") + ".txt", jImage.toString());
			success = true;
		} catch (IOException e) {
			Log(context, ERROR, "Failed to save file.", e);
		} catch (JSONException e) {
			Log(context, ERROR, "Failed to save file.", e);
		}
		return success;
	}
	
	/**
	 * Throws DataException when the file can't be read or parsed.
	 */
	public static JSONObject loadImageObject(Context context, String imageId) throws DataException {
		JSONObject jImage;
		String image;
		try {
			image = Util.loadFile(context, "image_" + imageId + ".txt");
		} catch (IOException e) {
			Log(context, ERROR, "Failed to load file.", e);
			throw new DataException("Failed to load file", e);
		}
		try {
			jImage = new JSONObject(image);
		} catch (JSONException e) {
			Log(context, ERROR, "Failed to parse file.", e);
			throw new DataException("Failed to parse file. ", e);
		}
		
		return jImage;
	}

	/**
	 * Get the Base64 string representing the image.
	 * @throws DataException 
	 */
	public static String getImageData(Context context, String imageId) throws DataException {
		JSONObject object;
		try {
			object = loadImageObject(context, imageId);
		} catch (DataException e) {
			Log(context, ERROR, "Failed to load image object.", e);
			throw new DataException("Failed to load image object. ", e);
		}
		try {
			return object.getString("imageData");
		} catch (JSONException e) {
			Log(context, ERROR, "Failed to get imageData.", e);
			throw new DataException("Failed to get imageData. ", e);
		}
	}
	
	/**
	 * Returns the image as a Bitmap image
	 * 
	 * Throws DataException:
	 * - When there is no image for this id
	 * - When image fails to be converted to image
	 */
	public static Bitmap getImage(Context context, String imageId) throws DataException {
		String imageData;
		try {
			imageData = getImageData(context, imageId);
		} catch (DataException e) {
			Log(context, ERROR, "Failed to get imageData.", e);
			throw new DataException("Failed to get imageData. ", e);
		}
		Bitmap bitmap;
		try {
			// Any decoding failure here is turned into a DataException, so callers handle a single
			// exception type.
			byte[] bytes = Base64.decode(imageData, Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (Exception e) {
			Log(context, ERROR, "Failed to decode as Bitmap.", e);
			throw new DataException("Failed to decode as Bitmap. ", e);
		}
		return bitmap;
	}
	
	/**
	 * Saves the image object without image data and updates the item's imageMod
	 */
	public static void deleteImageObject(Context context, String imageId) {
		long currentTime = System.currentTimeMillis();
		JSONObject jImage = new JSONObject();
		try {
			jImage.put("id", imageId);
			jImage.put("mod", currentTime);
			jImage.remove("imageData");
		} catch (JSONException ignore) {
			//put doesn't fail
		}
		// Assuming the jImage object isn't bad save data to file else don't
		if (saveImageObject(context, jImage)) {
			JSONObject pantryItem;
			try {
				pantryItem = loadPantryItem(context, imageId);
			} catch (DataException e) {
				pantryItem = new JSONObject();
			}
			try {
				pantryItem.put("imageMod", currentTime);
			} catch (JSONException ignore) {
				//put doesn't fail
			}
			createUpdatePantryItem(context, pantryItem);
		}
	}
	
	public static void uploadAllImages(Context context) {
		SharedPreferences saveFile = Util.getSavePref(context);
		boolean isLoggedIn = saveFile.getBoolean("loggedIn", false);
		String userid = saveFile.getString("userId", "");
		String auth = saveFile.getString("auth", "");
		// Nothing is uploaded unless the user is logged in and has both a user id and an auth
		// token.
		if (!isLoggedIn || userid.isEmpty() || auth.isEmpty()) {
			return;
		}
		//Upload all images
		
		List<String> itemsIdsWithImages = new ArrayList<String>();
		// Go through all items and look for imageMod > 0 put them into itemsIdsWithImages
		List<String> pantryIndex = loadPantryIndex(context);
		JSONObject jPantryItem;
		for (int i = 0; i < pantryIndex.size(); i++) {
			try {
				jPantryItem = loadPantryItem(context, pantryIndex.get(i));
				if (jPantryItem.optBoolean("del")) {
					continue;
				}
				// Only items that are not deleted and have ever had an image (imageMod > 0) are
				// uploaded.
				if (jPantryItem.optLong("imageMod", 0) > 0) {
					itemsIdsWithImages.add(jPantryItem.getString("id"));
				}
			} catch (DataException e) {
					Log(context, WARN, "Pantry item " + pantryIndex.get(i) + " not found", e);
			} catch (JSONException e) {
				Log(context, WARN, "Failed to parse pantry item " + pantryIndex.get(i), e);
			} 
			
		}
		
		JSONObject jRequestData = new JSONObject();
		try {
			jRequestData.put("userid", userid);
			jRequestData.put("auth", auth);
			jRequestData.put("action", "uploadImage");
			jRequestData.put("requestReturnData", "false");
		} catch (JSONException ignore) {
			//put doesn't fail
		}
		
		for (int i = 0; i < itemsIdsWithImages.size(); i++) {
			Intent intent = new Intent(context, HTTPRequestService.class);
			Bundle b = new Bundle();
			try {
				// The same request object is reused, and "imageData" is overwritten on each pass.
				// It is serialized into this intent's bundle before the next pass changes it.
				jRequestData.put("imageData", loadImageObject(context, itemsIdsWithImages.get(i)).toString());
				// One service start is made per image, and each request gets 20 retries.
				b.putInt("com.telmevio.RETRY", 20);
				b.putString("com.telmevio.URL", Consts.hostAddress + "/sync_image");
				b.putString("com.telmevio.REQUEST_DATA", jRequestData.toString());
				intent.putExtras(b);
				context.startService(intent);
			} catch (DataException e) {
				Log(context, WARN, "Not uploading image.", e);
			} catch (JSONException e) {
				Log(context, WARN, "Not uploading image.", e);
			}
		}
	
	}

	/**
	 * Returns title with disallowed characters removed
	 */
	public static String checkTitle(String text) {
		if (text == null) {
			text = "";
		} else {
			
			// "~" is removed because convertHtmlList joins fields with "~" and splits them again.
			// For example, "Milk (2%)" becomes "Milk 2".
			String[] sym = {"~", "%", "(", ")","{", "}", "[", "]", "|", "'", "/"};
			for (int i = 0; i < sym.length; i++) {
				if (text.contains(sym[i])) {
					text = text.replace(sym[i], "");
				}
			}
		}
		
		return text;
	}	
		
	
	/**
	 * Adds items that are within one day of their renew time to list 0.
	 */
	public static void updateRenewList(Context context) {
		List<JSONObject> itemList = new ArrayList<JSONObject>();
		List<String> index = loadPantryIndex(context);
		JSONObject jPantryItem;
		for (int i = 0; i < index.size(); i++) {
			try {
				jPantryItem = loadPantryItem(context, index.get(i));
				itemList.add(jPantryItem);
			} catch (DataException e) {
				Log(context, WARN, "Pantry item not found");
			}
		}
		long currentTime = System.currentTimeMillis();
		for (int i = 0; i < itemList.size(); i++) {
			jPantryItem = itemList.get(i);
			long renewTime = jPantryItem.optLong("renewTime");
			// The item is added once its renew time is within renewTimeThreshold of now. For
			// example, a renewTime of tomorrow at noon, checked today at noon, gives renewTime -
			// 86,400,000 == now, so it is added.
			if (renewTime > 0 && (renewTime - renewTimeThreshold) <= currentTime) {
				JSONObject jCurrentIndexItem = new JSONObject();
				try {
					// The entry has no "qty", so convertHtmlList shows a quantity of 1. If the
					// item is already on list 0, this entry replaces it.
					jCurrentIndexItem.put("id", jPantryItem.optString("id", ""));
					jCurrentIndexItem.put("mod", System.currentTimeMillis());
					jCurrentIndexItem.put("del", false);
				} catch (JSONException e) {
					Log(context, WARN, "Failed to create current index item");
				}
				addCurrent(context, jCurrentIndexItem, 0);
			}
		}
	}
	
	/**
	 * This sends the whole rendered list, its name and the sort mode to the accessory. It is
	 * called after every change to a current list.
	 */
	public static void pushUpdateWatch(Context context, int listNumber) {
		JSONObject jMessage = new JSONObject();
		
		try {
			jMessage.put("command", "pushUpdate");
			// The sort mode defaults to "cat". convertHtmlList only builds rows for "cat" and
			// "alpha".
			jMessage.put("sortBy", Util.getSavePref(context).getString("sortByWatch", "cat"));
			jMessage.put("listNumber", listNumber);
			jMessage.put("listName", DataUtil.getListName(context, listNumber));
			jMessage.put("listData", DataUtil.convertHtmlList(context, listNumber));
		} catch (JSONException ignore) {
			// Puts will never fail
		}
		AccessoryProviderService.sendMessage(context, jMessage.toString());
	}
	
	public static String convertHtmlList(Context context, int listNumber) {
		String sortBy = Util.getSavePref(context).getString("sortByWatch", "cat");
		StringBuilder builder = new StringBuilder();
		List<JSONObject> currentIndexList = getCurrentIndex(context, listNumber);
		List<String> titleList = new ArrayList<String>();
		for (int i = 0; i < currentIndexList.size(); i++) {
			JSONObject jCurrentIndexItem;
			try {
				jCurrentIndexItem = currentIndexList.get(i);
				// A missing qty counts as 1.
				int qty = jCurrentIndexItem.optInt("qty", 1);				
				if (!jCurrentIndexItem.optBoolean("del")) {
					JSONObject jPantryItem = loadPantryItem(context, jCurrentIndexItem.optString("id"));
					String title = jPantryItem.optString("title", "");
					String category = jPantryItem.optString("cat", "Other");
					if (title.length() > 0) {
						// Items deleted from the pantry are hidden even when their list entry is
						// still active.
						if (jPantryItem.optBoolean("del")) {
							continue;
						}
						if (sortBy.equals("cat")) {
							// The sort key puts the category first and "~" between fields, so
							// Collections.sort orders by category and then title (case-sensitive);
							// the split below must read the pieces back in this same order.
							titleList.add(category + "~" + title + "~" + jPantryItem.optString("id") + "~" + qty);
						} else if (sortBy.equals("alpha")) {
							// In alpha mode the title leads the key, so items sort by title alone,
							// with id and category only breaking ties.
							titleList.add(title + "~" + jPantryItem.optString("id") + "~" + category + "~" + qty);
						}
					}
				}
			} catch (DataException e) {
				Log(context, WARN, "Pantry item not found");
			}
		}
		// An empty list still sends one row, with an empty id, so the watch has something to show.
		if (titleList.isEmpty()) {
			builder.append("<li id=\"\"><div class=\"l-text\">No Items</div></li>");
		} else {
			Collections.sort(titleList);
			for (int i = 0; i < titleList.size(); i++) {
				String[] pieces = titleList.get(i).split("~");
				String title = "";
				String id = "";
				String category = "";
				String qty = "";
				if (sortBy.equals("cat")) {
					category = pieces[0];
					title = pieces[1];
					id = pieces[2];
					qty = pieces[3];
				} else if (sortBy.equals("alpha")) {
					title = pieces[0];
					id = pieces[1];
					category = pieces[2];
					qty = pieces[3];
				}
				
				// Each row's id goes into the li id attribute, and parseId reads it back from
				// there.
				builder.append("<li id=\"");
					builder.append(id);
					builder.append("\">");
					// Draw circle with color
					builder.append("<div class=\"l-circ ");
						builder.append(Util.categoryToColor(category));
						builder.append("\"></div>");
					builder.append("<div class=\"l-text\">");
						builder.append(title);
					builder.append("</div>");
					builder.append("<div class=\"l-qty\">");
						builder.append(qty);
					builder.append("</div>");
				builder.append("</li>");
			}
		}
		return builder.toString();
	}

	/**
	 * Returns the id from an "<li id=\"...\">" string, or "" if none is found.
	 */
	public static String parseId(Context context, String listItemHtml) {
		Log(context, VERBOSE, "parseId(" + listItemHtml + ")");
		int indexOfStart = listItemHtml.indexOf("<li id=\"");
		// The search for the closing quote starts at the opening tag, so an earlier "\">" in the
		// string is ignored.
		int indexOfEnd = listItemHtml.indexOf("\">", indexOfStart);
		String id;
		if (indexOfStart != -1 && indexOfEnd != -1) {
			id = listItemHtml.substring("<li id=\"".length() + indexOfStart, indexOfEnd);
			Log(context, INFO, id);
		} else {
			id = "";
		}
		return id;
	}

	public static void sendBroadcast(Context context, String message) {
		Intent i = new Intent("com.telmevio.greenmoon.global.BROADCAST_EVENT");
		Bundle b = new Bundle();
		b.putString("com.telmevio.greenmoon.global.BROADCAST_COMMAND", message);
		i.putExtras(b);
		// The broadcast is local, so only receivers in this app's process get it.
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}
	

	private static void Log(Context context, String string) {
		// Messages without a severity are logged at DEBUG.
		Log(context, DEBUG, string);
	}
	private static void Log(Context context, int severity, String string) {
		Log(context, severity, string, null);
	}
	private static void Log(Context context, int severity, String string, Exception e) {		
		Debug.Log(context, severity, className, string, e, false);
	}

}
