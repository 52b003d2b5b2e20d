/*
 * Drives the phone's accessory service the way a watch would: each test starts the service under
 * Robolectric, connects a stub watch end to it, sends JSON commands as UTF-8 bytes on the
 * accessory channel and reads the JSON replies from the watch end's queue. Setup names two lists
 * and puts entries m (qty 2) and b (qty 1) on list 0, leaving list 1 empty. Replies are matched to
 * the command by their "command" field, so pushed updates that arrive in between are skipped.
 * Results are checked against the phone's own DataUtil output, its preferences and its visible
 * list rows.
 */
package com.telmevio.greenmoon;

import static com.telmevio.greenmoon.ListsTest.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.telmevio.greenmoon.accessoryprovider.service.AccessoryProviderService;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job J20: the watch's commands, sent from a watch end connected through the accessory host. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Connected afresh before each test; its queue holds everything the service has sent since
	 * then.
	 */
	private SAPeerAgent watch;

	@Before
	public void connectAWatch() throws Exception {
		DataUtil.putListName(app, "Shopping", 0);
		DataUtil.putListName(app, "Hardware", 1);
		item("m", "Milk", "Dairy", 0);
		item("b", "Bread", null, 0);
		DataUtil.addCurrentEasy(app, "m", 2, 0);
		DataUtil.addCurrentEasy(app, "b", 1, 0);
		AccessoryProviderService service = Robolectric.buildService(AccessoryProviderService.class).create().get();
		watch = new SAPeerAgent();
		// Hands the watch end to the service's connection callback; send throws until the service
		// has accepted and tied a socket to it.
		watch.requestServiceConnection(service);
	}

	/** Sends a command from the watch and reads the answer to it, passing over pushed updates. */
	private JSONObject ask(String command, Object... fields) throws Exception {
		JSONObject message = new JSONObject().put("command", command);
		// Fields alternate name and value, so ask("getList", "listNumber", 0) sends
		// {"command":"getList","listNumber":0}; an odd count throws on the missing value.
		for (int i = 0; i < fields.length; i += 2) {
			message.put((String) fields[i], fields[i + 1]);
		}
		watch.send(AccessoryProviderService.ACCESSORY_CHANNEL_ID, message.toString().getBytes(StandardCharsets.UTF_8));
		// Null means no reply carrying this command arrived, which the logged-in sync case
		// expects.
		return next(command, 5000);
	}

	private JSONObject next(String command, long timeoutMillis) throws Exception {
		// Each read waits up to timeoutMillis again, so the loop ends only after the queue stays
		// empty that long; messages for other commands are taken off the queue and lost.
		for (byte[] data; (data = watch.read(timeoutMillis)) != null; ) {
			JSONObject answer = new JSONObject(new String(data, StandardCharsets.UTF_8));
			if (answer.getString("command").equals(command)) {
				return answer;
			}
		}
		return null;
	}

	@Test
	public void initConnectSendsListNamesSortAndFirstList() throws Exception {
		JSONObject answer = ask("initConnect");
		assertEquals("Shopping", answer.getString("list0"));
		assertEquals("Hardware", answer.getString("list1"));
		assertEquals("cat", answer.getString("sortBy"));
		assertEquals("Shopping", answer.getString("listName"));
		assertEquals(DataUtil.convertHtmlList(app, 0), answer.getString("listData"));
		// Under the "cat" sort the reply's list starts with entry m.
		assertTrue(answer.getString("listData").startsWith("<li id=\"m\">"));
	}

	@Test
	public void getListNameAndGetListAnswerEachList() throws Exception {
		assertEquals("Hardware", ask("getListName").getString("list1"));
		assertEquals(DataUtil.convertHtmlList(app, 0), ask("getList", "listNumber", 0).getString("listData"));
		JSONObject list1 = ask("getList", "listNumber", 1);
		assertEquals("Hardware", list1.getString("listName"));
		// List 1 has no entries, so its HTML carries the "No Items" text.
		assertTrue(list1.getString("listData").contains("No Items"));
	}

	@Test
	public void syncAnswersTheListOrStartsDataSyncWhenLoggedIn() throws Exception {
		assertEquals("Shopping", ask("sync", "listNumber", 0).getString("listName"));
		// Once logged in, sync starts the DataSync service instead of answering, so the wait below
		// runs its full 5 seconds and gives null.
		Util.getSavePref(app).edit().putBoolean(Consts.Sync.loggedIn, true).commit();
		assertNull(ask("sync", "listNumber", 0));
		assertEquals(DataSync.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void deleteTombstonesTheEntryAndRefreshesThePhone() throws Exception {
		MainMenuActivity menu = UserSteps.launch();
		android.view.View list0 = UserSteps.page(menu, 0);
		assertEquals("Milk,Bread", UserSteps.rows(list0));
		ask("delete", "itemId", "m", "listNumber", 0);
		// Lets the phone's pending work run so the visible rows are refreshed before they are
		// read.
		UserSteps.idle();
		// The entry stays stored with its "del" flag set rather than being removed.
		assertTrue(DataUtil.getCurrentItem(app, "m", 0).getBoolean("del"));
		assertEquals("Bread", UserSteps.rows(list0));
	}

	@Test
	public void getPantrySendsItemsNotDeleted() throws Exception {
		// With b deleted from the pantry, only Milk is expected in the reply.
		DataUtil.deletePantryItem(app, "b");
		JSONObject answer = ask("getPantry");
		assertEquals(1, answer.getJSONArray("pantry").length());
		assertEquals("Milk", answer.getJSONArray("pantry").getJSONObject(0).getString("title"));
	}

	@Test
	public void addItemPutsAPantryItemOnAList() throws Exception {
		JSONObject answer = ask("addItem", "itemId", "b", "qty", 3, "listNumber", 1);
		assertFalse(answer.has("message"));
		assertEquals(3, DataUtil.getCurrentItem(app, "b", 1).getInt("qty"));
		// An unknown item id gives a failure message, and list 1 keeps only the one entry added
		// just before.
		assertEquals("Failed to add item.", ask("addItem", "itemId", "nope", "listNumber", 1).getString("message"));
		assertEquals(1, DataUtil.getCurrentIndex(app, 1).size());
	}

	@Test
	public void changeSortByFlipsTheWatchOrder() throws Exception {
		JSONObject answer = ask("changeSortBy", "listNumber", 0);
		assertEquals("alpha", answer.getString("sortBy"));
		// The "alpha" sort puts b first, the reverse of the "cat" order.
		assertTrue(answer.getString("listData").startsWith("<li id=\"b\">"));
		assertEquals("cat", ask("changeSortBy", "listNumber", 0).getString("sortBy"));
		// The second flip's result is also stored in the preferences.
		assertEquals("cat", Util.getSavePref(app).getString(Consts.sortByWatch, ""));
	}

	@Test
	public void getMoreInfoSendsTheItemAndItsPicture() throws Exception {
		DataUtil.createUpdateImage(app, "m", "picture-data");
		JSONObject answer = ask("getMoreInfo", "itemId", "m");
		assertEquals("Milk", answer.getJSONObject("pantryItem").getString("title"));
		assertEquals("picture-data", answer.getString("itemImage"));
		// Only m has a stored picture, so the reply for b carries no itemImage key.
		assertFalse(ask("getMoreInfo", "itemId", "b").has("itemImage"));
	}

	@Test
	public void listChangesOnThePhoneArePushed() throws Exception {
		DataUtil.addCurrentEasy(app, "b", 4, 1);
		// Changes made on the phone are pushed without a request, so next is read directly with no
		// command sent.
		JSONObject push = next("pushUpdate", 5000);
		assertEquals(1, push.getInt("listNumber"));
		assertEquals("Hardware", push.getString("listName"));
		assertEquals(DataUtil.convertHtmlList(app, 1), push.getString("listData"));
		DataUtil.removeCurrentEasy(app, "b", 1);
		assertTrue(next("pushUpdate", 5000).getString("listData").contains("No Items"));

		// With the connection id cleared, a change must push nothing; a short 300 ms wait is
		// enough to see the queue stay empty.
		AccessoryProviderService.mGlobalConnectionId = 0;
		DataUtil.addCurrentEasy(app, "b", 1, 1);
		assertNull(next("pushUpdate", 300));
	}
}
