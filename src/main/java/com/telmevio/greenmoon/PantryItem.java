/*
 * Wraps a JSONObject holding a pantry item and exposes its title; every constructor ends with a
 * non-null object, using an empty one for null or unparsable input.
 */
package com.telmevio.greenmoon;

import org.json.JSONException;
import org.json.JSONObject;

public class PantryItem{

	JSONObject item;

	public PantryItem() {
		item = new JSONObject();
	}

	public PantryItem(JSONObject response) {
		if (response != null) {
			item = response;
		} else {
			item = new JSONObject();
		}
	}

	public PantryItem(String response) {
		if (response != null) {
			try {
				item = new JSONObject(response);
			} catch (JSONException e) {
				item = new JSONObject();
			}
		} else {
			item = new JSONObject();
		}
	}

	public void setTitle(String title) throws JSONException {
		item.put("title", title);
	}

	public String getTitle() {
		return item.optString("title");
	}

	public String print() {
		return item.toString();
	}

	/**
	 * Returns the wrapped object itself, so changes made through it alter this item.
	 */
	public JSONObject getJSONObject() {
		return item;
	}
}
