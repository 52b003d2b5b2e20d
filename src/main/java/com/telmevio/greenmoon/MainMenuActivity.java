/*
 * Runs the app's main screen: a tabbed ViewPager with one tab per named shopping list plus a final
 * pantry tab, where each list row is a pantry item's JSON string stored in an ArrayAdapter. Each
 * page's fragment builds its views and puts them in static fields. The static refresh and update
 * methods then rebuild or patch those adapters from anywhere: dialog results arriving in
 * onActivityResult, local broadcasts, and the row buttons inside the adapters. Data is read and
 * written through DataUtil. Sync runs on demand through the DataSync service, which reports back
 * by a UID-tagged broadcast, or once, a delay after the activity stops.
 */
package com.telmevio.greenmoon;

import static com.telmevio.greenmoon.Debug.DEBUG;
import static com.telmevio.greenmoon.Debug.ERROR;
import static com.telmevio.greenmoon.Debug.INFO;
import static com.telmevio.greenmoon.Debug.VERBOSE;
import static com.telmevio.greenmoon.Debug.WARN;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telmevio.greenmoon.exception.DataException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tab selection and pager swipes both update currentTab, and each moves the other, so the tab bar
 * and the visible page stay on the same index.
 */
public class MainMenuActivity extends ActionBarActivity implements ActionBar.TabListener {
	/**
	 * Tag passed to Debug.Log for every message from this class.
	 */
	private static final String className = "MainMenuActivity";
	private static final boolean debug = true;
	
	//Activity request codes
	private static final int SYNC_MAIN_MENU_RETURN = 1;
	/**
	 * Request codes are sent with startActivityForResult, often through aContext from static
	 * fragments and adapters, so that results come back to this activity's onActivityResult.
	 * SYNC_MAIN_MENU_RETURN has no case there and reaches the default branch, which only logs.
	 */
	private static final int ADD_TO_CURRENT = 2;
	private static final int ADD_NEW_LIST = 3;
	private static final int EDIT_LIST = 4;
	private static final int EDIT_ITEM_DIALOG = 5;
	/**
	 * Milliseconds an undo bar stays visible; undoATask sleeps this long before it hides the bar.
	 */
	private static final int undoTimeout = 2500;
	
	/**
	 * Millisecond timestamp that tags the latest manual sync request. A DATA_SYNC_COMPLETE
	 * broadcast is acted on only when it carries this same value, and cancelSync sends it so the
	 * service can tell which request to stop.
	 */
	private long UID;
	/**
	 * The one undo countdown shared by both lists; showCurrentDeleteUndo replaces it whenever a
	 * new removal happens.
	 */
	private static undoATask undoATask;
	/**
	 * The list whose undo bar undoATask shows.
	 */
	private static int undoListNumber;
	/**
	 * Set in onCreate and read by every static method and static nested class here, so the most
	 * recently created instance is the one they use.
	 */
	static Context mContext;
	static Activity aContext;
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	ProgressDialog progBar;
	/**
	 * Index of the selected tab; the last index is always the pantry.
	 */
	private int currentTab = 0;
	/**
	 * Cached by SectionsPagerAdapter.getCount on first use and never reset. List names added or
	 * cleared later are not counted until a new activity is created, which is why the add and edit
	 * list results finish and restart.
	 */
	private int totalTabCount = -1;
	/**
	 * The list views and undo bars stay null until their page's fragment view is built, so every
	 * method that touches them checks for null first.
	 */
	private static ListView pantryListview;
	private static ListView currentListview0;
	private static ListView currentListview1;
	private static View undoContainer0;
	private static View undoContainer1;
	/**
	 * Text from the pantry search box; when non-empty it takes priority over currentCategory in
	 * refreshPantryList.
	 */
	static String currentSearchText = "";
	/**
	 * Null until the category spinner reports its first selection.
	 */
	static String currentCategory;
	/**
	 * Pantry JSON of the most recently removed current-list row, which the undo button adds back.
	 */
	static JSONObject undoRemoveItem;
	private static PantryListArrayAdapter pantryAdapter;
	private static CurrentList0ArrayAdapter currentList0Adapter;
	private static CurrentList1ArrayAdapter currentList1Adapter;
	static AutoCompleteTextView autoComplete0TextView;
	private static ArrayAdapter<String> autoComplete0Adapter;
	static AutoCompleteTextView autoComplete1TextView;
	private static ArrayAdapter<String> autoComplete1Adapter;
	/**
	 * Pending one-shot timer that starts DataSync after the activity stops; null when none is
	 * scheduled.
	 */
	private Timer syncDelayTimer;
	/**
	 * Delay in seconds; startSyncDelayTimer multiplies it by 1000, so 60 gives 60000 ms.
	 */
	private int syncDelayTime = 60;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both static contexts are set before the pager adapter is built, because getCount and
		// getPageTitle read list names through mContext.
		mContext = this;
		aContext = this;
		Log("--onCreate--");
		setContentView(R.layout.activity_main_menu);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// A swipe records the new page and selects the matching tab, which calls onTabSelected and
		// moves the pager to the page it already shows.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentTab = position;
				actionBar.setSelectedNavigationItem(position);
			}
		});
		mViewPager.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(mContext, "Clicked", Toast.LENGTH_SHORT).show();
				return false;
			}
		});
		// For each of the sections in the app, add a tab to the action bar.
		for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
			// getCount fixes how many tabs there are; each tab gets its title from getPageTitle,
			// and this activity is the listener for all of them.
			actionBar.addTab(actionBar.newTab().setText(mSectionsPagerAdapter.getPageTitle(i)).setTabListener(this));
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log("--onStart--");
		// Coming back to the foreground cancels any delayed sync that onStop scheduled.
		stopSyncDelayTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log("--onResume--");
		// Keeps the soft keyboard hidden when the screen resumes, even though the list pages
		// contain text fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		//Start listening for broadcasts
		LocalBroadcastManager.getInstance(this).registerReceiver(mResponseReceiver,
				new IntentFilter("com.telmevio.greenmoon.global.BROADCAST_EVENT"));
		// Reloads the suggestion titles each time the screen resumes, so pantry items created
		// elsewhere appear in both add boxes.
		updateAutoComplete("onResume");
	}
	
	@Override
	protected void onPause() {
		// The broadcast receiver is registered in onResume and removed here. Broadcasts sent while
		// the activity is paused, including a DATA_SYNC_COMPLETE, are not received, and the sync
		// progress dialog stays open.
		super.onPause();
		Log("--onPause--");
		//Stop listening for intents
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mResponseReceiver);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log("--onStop--");
		// Leaving the screen schedules one background sync after syncDelayTime seconds, but only
		// when logged in.
		startSyncDelayTimer();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_sort_cat: {
				// The sort choice is saved under "sortBy", which every list refresh reads with
				// "cat" as the default. Both current lists are then rebuilt without keeping their
				// scroll position.
				Util.getSavePref(mContext).edit().putString("sortBy", "cat").commit();
				refreshCurrentList(0, false);
				refreshCurrentList(1, false);
				break;
			}
			case R.id.action_sort_alpha: {
				Util.getSavePref(mContext).edit().putString("sortBy", "alpha").commit();
				refreshCurrentList(0, false);
				refreshCurrentList(1, false);
				break;
			}
			case R.id.action_add_list: {
				// A free slot is any list index below Consts.maxLists whose stored name is empty;
				// finding one is enough to offer a new list.
				boolean canAdd = false;
				for (int i = 0; i < Consts.maxLists; i++) {
					String listName = DataUtil.getListName(mContext, i);
					if (listName.isEmpty()) {
						canAdd = true;
						break;
					}
				}
				if (canAdd) {
					// Input popup limited to Consts.maxListNameLength characters; the typed name
					// returns under ADD_NEW_LIST.
					Intent i = new Intent(mContext, PopupDialog.class);
					Bundle b = new Bundle();
					b.putInt("type", PopupDialog.TYPE_INPUT);
					b.putString("text", getString(R.string.add_list_name));
					b.putInt("com.telmevio.input_limit", Consts.maxListNameLength);
					b.putString("positive_button", getString(R.string.ok));
					b.putString("negative_button", getString(R.string.cancel));
					i.putExtras(b);
					startActivityForResult(i, ADD_NEW_LIST);
				} else {
					Toast.makeText(mContext, "Max lists reached.", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case R.id.action_edit_list: {
				// The last tab is the pantry, which has no list name to edit.
				if (currentTab == (mSectionsPagerAdapter.getCount() - 1)) {
					Toast.makeText(mContext, "Can't edit the pantry.", Toast.LENGTH_SHORT).show();
				} else {
					String currentTabName = DataUtil.getListName(mContext, currentTab);
					Intent i = new Intent(mContext, EditListDialog.class);
					Bundle b = new Bundle();
					// The tab position is passed directly as the list number, and onActivityResult
					// hands it back.
					b.putInt("com.telmevio.greenmoon.LIST_NUMBER", currentTab);
					b.putString("com.telmevio.greenmoon.DEFAULT_INPUT", currentTabName);
					i.putExtras(b);
					startActivityForResult(i, EDIT_LIST);
				}
				break;
			}
			case R.id.action_sync: {
				sync();
				break;
			}
			case R.id.action_sync_setup: {
				Intent i = new Intent(mContext, SyncMainMenu.class);
				startActivityForResult(i, SYNC_MAIN_MENU_RETURN);
				break;
			}
			case R.id.action_help: {
				startActivity(new Intent(mContext, HelpActivity.class));
				break;
			}
			default: {
	
			}
		}
		// Every selection, handled or not, returns whatever the superclass returns.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log("--onActivityResult--");
		switch (requestCode) {
			// Result of AddItemDialog, which a pantry row's add button starts. The bundle carries
			// a quantity as a string, the target list number, and the pantry item as JSON under
			// "jItem".
			case (ADD_TO_CURRENT): {
				Log("ADD_TO_CURRENT");
				if (resultCode == RESULT_OK) {
					Log("RESULT_OK");
					if (intent != null) {
						Bundle b = intent.getExtras();
						if (b != null) {
							String count = b.getString("com.greenmoon.NUMBER");
							// getInt gives 0 when the key is absent, so a result without a list
							// number targets list 0.
							int listNumber = b.getInt("com.greenmoon.LIST_NUMBER");
							if (count == null) {
								// A missing quantity counts as one item.
								count = "1";
							}
							String stringIndex = b.getString("jItem");
							if (stringIndex != null) {
								try {
									JSONObject jItem = new JSONObject(stringIndex);
									String id = jItem.getString("id");
									String title = jItem.getString("title");
									Toast.makeText(mContext, title + " added.", Toast.LENGTH_SHORT).show();
									// A quantity that does not parse as an integer skips the
									// DataUtil write. uiUpdateItemCurrentList below runs either
									// way.
									try {
										int quantity = Integer.valueOf(count);
										DataUtil.addCurrentEasy(mContext, id, quantity, listNumber);
									} catch (NumberFormatException e) {}
									uiUpdateItemCurrentList(jItem, listNumber);
								} catch (JSONException e) {
									Log(ERROR, "Popup return", e);
								}
							}
						}
					}
				} else if (resultCode == RESULT_CANCELED) {
					Log("RESULT_CANCELED");
				}
				break;
			}
			case (ADD_NEW_LIST): {
				Log("ADD_NEW_LIST");
				if (resultCode == RESULT_OK) {
					Log("RESULT_OK");
					if (intent != null) {
						Bundle b = intent.getExtras();
						if (b != null) {
							String newName = b.getString("input_text");
							if (newName == null) {
								// If the popup returns no text, the default list title resource is
								// used as the name.
								newName = getString(R.string.title_section2);
							}
							// The name goes into the first empty slot. For example, with slots 0
							// and 2 named and slot 1 empty, it lands in slot 1. If no slot is
							// empty, nothing is stored.
							for (int i = 0; i < Consts.maxLists; i++) {
								String listName = DataUtil.getListName(mContext, i);
								if (listName.isEmpty()) {
									DataUtil.putListName(mContext, newName, i);
									break;
								}
							}
							// The cached tab count never changes, so the screen is closed and Main
							// is started to build the tabs again.
							finish();
							startActivity(new Intent(mContext, Main.class));
						}
					}
				} else if (resultCode == RESULT_CANCELED) {
					Log("RESULT_CANCELED");
				}
				break;
			}
			case (EDIT_LIST): {
				Log("EDIT_LIST");
				if (resultCode == RESULT_OK) {
					Log("RESULT_OK");
					if (intent != null) {
						Bundle b = intent.getExtras();
						if (b != null) {
							int listNumber = b.getInt("com.telmevio.greenmoon.LIST_NUMBER");
							String newName = b.getString("com.telmevio.greenmoon.INPUT_TEXT");
							if (newName == null) {
								newName = getString(R.string.title_section2);
							}
							// List 0 can't be deleted. An empty name for it shows an error and
							// stops before anything is stored, leaving the activity open.
							if (listNumber == 0 && newName.isEmpty()) {
								Toast.makeText(mContext, getString(R.string.edit_list_delete_primary_error), Toast.LENGTH_SHORT).show();
								break;
							}
							DataUtil.putListName(mContext, newName, listNumber);
							// Any other list given an empty name frees its slot and removes all
							// its items, so getCount skips it after the restart.
							if (newName.isEmpty()) {
								DataUtil.removeCurrentAll(mContext, listNumber);
							}
							finish();
							startActivity(new Intent(mContext, Main.class));
						}
					}
				} else if (resultCode == RESULT_CANCELED) {
					Log("RESULT_CANCELED");
				}
				break;
			}
			case (EDIT_ITEM_DIALOG): {
				Log("EDIT_ITEM_DIALOG");
				if (resultCode == RESULT_OK) {
					Log("RESULT_OK");
					if (intent != null) {
						String editingId = intent.getStringExtra("com.telmevio.greenmoon.ID");
						if (editingId != null) {
							try {
								// After an edit, only the edited pantry row is patched. If the
								// item can't be loaded or no id came back, the whole pantry list
								// is rebuilt instead.
								JSONObject jIndexItem = DataUtil.loadPantryItem(mContext, editingId);
								uiUpdateItemPantryList(jIndexItem);
							} catch (DataException e) {
								refreshPantryList("Edit item return", true);
							}
						} else {
							refreshPantryList("Edit item return", true);
						}
						// The edit may change a title or category shown on the current lists, so
						// both are rebuilt keeping their scroll position, and
						// DataUtil.pushUpdateWatch is called for lists 0 and 1.
						refreshCurrentList(0, true);
						refreshCurrentList(1, true);
						DataUtil.pushUpdateWatch(mContext, 0);
						DataUtil.pushUpdateWatch(mContext, 1);
					}
				} else if (resultCode == RESULT_CANCELED) {
					Log("RESULT_CANCELED");
				}
				break;
			}
			default: {
				Log(WARN, "No know sender");
			}
		}
	}
	
	/**
	 * Only one undo countdown runs at a time. cancel(true) interrupts the sleeping task, and a
	 * cancelled AsyncTask skips onPostExecute, so the replaced task's bar is hidden here and the
	 * newest task's timeout decides when its bar hides.
	 */
	public static void showCurrentDeleteUndo(int listNumber) {
		if (undoATask == null) {
			Log("new task");
			undoATask = new undoATask();
			undoATask.execute(listNumber);
		} else {
			Log("re donew task");
			undoATask.cancel(true);
			hideCurrentDeleteUndo(undoListNumber);
			undoATask = new undoATask();
			undoATask.execute(listNumber);
		}
		// Recorded after the new task starts, so the next call knows which list's bar to hide when
		// it replaces this task.
		undoListNumber = listNumber;
	}
	
	/**
	 * Cancels the running countdown and hides the bar of the given list; list numbers other than 0
	 * and 1 hide nothing.
	 */
	public static void hideCurrentDeleteUndo(int listNumber) {
		undoATask.cancel(true);
		switch (listNumber) {
			case 0: {
				undoContainer0.setVisibility(View.GONE);
				break;
			}
			case 1: {
				undoContainer1.setVisibility(View.GONE);
				break;
			}
		}
	}
	
	/**
	 * Undo writes the removed item back with DataUtil.addCurrent and patches the row back into the
	 * visible list.
	 */
	static void undoAction(JSONObject jItem, int listNumber) {
		DataUtil.addCurrent(mContext, jItem, listNumber);
		uiUpdateItemCurrentList(jItem, listNumber);
	}
	
	/**
	 * Builds a tombstone with the id, the current time as "mod" and "del" true.
	 * DataUtil.removeCurrent receives it, and because of the del flag uiUpdateItemCurrentList
	 * drops the matching row. A null or empty id does nothing.
	 */
	static void removeFromCurrent(String id, int listNumber) {
		if (id != null && id.length() > 0) {
			JSONObject jCurrentIndexItem = new JSONObject();
			try {
				jCurrentIndexItem.put("id", id);
				jCurrentIndexItem.put("mod", System.currentTimeMillis());
				jCurrentIndexItem.put("del", true);
			} catch (JSONException e) {}
			DataUtil.removeCurrent(mContext, jCurrentIndexItem, listNumber);
			uiUpdateItemCurrentList(jCurrentIndexItem, listNumber);
		}
	}
	
	private void startSyncDelayTimer() {
		Log(VERBOSE, "startSyncDelayTimer()");
		// Background sync is only scheduled for a logged-in user; otherwise a warning is logged
		// and no timer exists.
		if (!Util.getSavePref(mContext).getBoolean("loggedIn", false)) {
			Log(WARN, "not logged in");
		} else {
			// Any earlier timer is cancelled first, so at most one delayed sync is pending.
			if (syncDelayTimer != null) {
				stopSyncDelayTimer();
			}
			syncDelayTimer = new Timer();
			// The task cancels this captured timer rather than the field, which stopSyncDelayTimer
			// may already have set to null or replaced.
			final Timer timer = syncDelayTimer;
			syncDelayTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Log("timer hit");
					// Runs on the Timer thread. The task cancels itself and ends its timer after
					// starting the service once.
					startService(new Intent(mContext, DataSync.class));
					this.cancel();
					timer.cancel();
				}
			}, syncDelayTime * 1000);
		}
	}
	
	/**
	 * Cancelling the Timer drops its pending task; the field is cleared so startSyncDelayTimer and
	 * onStart can tell that nothing is scheduled.
	 */
	private void stopSyncDelayTimer() {
		Log(VERBOSE, "stopSyncDelayTimer()");
		if (syncDelayTimer != null) {
			syncDelayTimer.cancel();
			syncDelayTimer = null;
			Log("timer stopped");
		}
	}
	
	private void sync() {
		Log(VERBOSE, "sync()");
		// Not logged in: a toast is shown and no dialog or service starts.
		if (!Util.getSavePref(mContext).getBoolean("loggedIn", false)) {
			Toast.makeText(mContext, getString(R.string.not_logged_in), Toast.LENGTH_SHORT).show();
		} else {
			progBar = new ProgressDialog(mContext);
			progBar.setMessage(getString(R.string.sync_syncing));
			progBar.setCancelable(true);
			// The Cancel button calls progBar.cancel(), so the button and the back key both reach
			// onCancel and send the stop broadcast.
			progBar.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							progBar.cancel();
						}
					});
			progBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Log("cancel dialog");
					cancelSync();
				}
			});
			progBar.show();
			Intent i = new Intent(this, DataSync.class);
			Bundle b = new Bundle();
			// A fresh timestamp tags this request. The receiver compares it with the UID in
			// DATA_SYNC_COMPLETE before dismissing progBar, so a result from an older request is
			// ignored.
			UID = System.currentTimeMillis();
			b.putLong("com.telmevio.data.UID", UID);
			i.putExtras(b);
			startService(i);
		}
	}
	
	/**
	 * Asks the sync service to stop the request tagged with UID. The broadcast uses a different
	 * action from the one this activity registers for, so the receiver here does not get it back.
	 */
	private void cancelSync() {
		Intent i = new Intent("com.telmevio.greenmoon.Sync.BROADCAST_EVENT");
		Bundle b = new Bundle();
		b.putLong("com.telmevio.data.UID", UID);
		b.putBoolean("com.telmevio.greenmoon.REQUEST_STOP", true);
		i.putExtras(b);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// Tab to pager direction of the sync described on the pager listener in onCreate.
		currentTab = tab.getPosition();
		mViewPager.setCurrentItem(tab.getPosition());
	}
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

	}
	
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	
	}
	
	/**
	 * Page positions run from 0 to getCount() - 1. getItem passes a 1-based section number plus
	 * the total, so a fragment whose number equals the total knows it is the pantry.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			return PlaceholderFragment.newInstance(position + 1, getCount());
		}
		
		@Override
		public int getCount() {
			// Counts the non-empty list names once. For example, with only slots 0 and 1 named,
			// listCount is 2 and totalTabCount is 3, and position 2 is the pantry.
			if (totalTabCount == -1) {
				int listCount = 0;
				for (int i = 0; i < Consts.maxLists; i++) {
					String listName = DataUtil.getListName(mContext, i);
					if (!listName.isEmpty()) {
						listCount++;
					}
				}
				totalTabCount = listCount + 1;
			}
			return totalTabCount;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			int count = getCount();
			// The last position is always titled as the pantry; every other position shows that
			// list slot's name, upper-cased in the default locale.
			if (position == (count - 1)) {
				return getString(R.string.title_section_pantry).toUpperCase(l);
			}
			return DataUtil.getListName(mContext, position).toUpperCase(l);
		}
	}
	
	public static class PlaceholderFragment extends Fragment {
		private static final String ARG_SECTION_NUMBER = "section_number";
		private static final String ARG_SECTION_COUNT = "section_count";
		
		/**
		 * Stores the page number and the total page count in the arguments, which onCreateView
		 * reads to pick the layout.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber, int totalCount) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			args.putInt(ARG_SECTION_COUNT, totalCount);
			fragment.setArguments(args);
			return fragment;
		}
		
		public PlaceholderFragment() {
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = null;
			// The 1-based page number selects the view: equal to the total means the pantry, 1
			// means list 0, and 2 means list 1.
			int pageNumber = getArguments().getInt(ARG_SECTION_NUMBER);
			int totalPageCount = getArguments().getInt(ARG_SECTION_COUNT);
			if (pageNumber == totalPageCount) {
				rootView = inflater.inflate(R.layout.fragment_main_menu_pantry, container, false);
				//Setup search editbox
				final EditText searchEditText = (EditText) rootView.findViewById(R.id.pantry_search_edittext);
				searchEditText.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						Log("pantry search onTextChanged");
						// A change with start, before and count all zero, such as setting empty
						// text on an already empty box, is skipped so it does not trigger a
						// needless pantry rebuild.
						if (start == 0 && before == 0 && count == 0) {
							Log(WARN, "Text didn't really change, ignoring.");
						} else {
							currentSearchText = searchEditText.getText().toString();
							refreshPantryList("Search box changed", false);
						}
					}

					@Override
					public void afterTextChanged(Editable s) {

					}
				});
				//Setup add button
				rootView.findViewById(R.id.pantry_add_item_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the item editor with the search text as the title, then clears the
						// box. If the text was non-empty, clearing it fires the watcher and the
						// pantry is rebuilt without the filter.
						Intent i = new Intent(mContext, EditItemDialog.class);
						Bundle b = new Bundle();
						b.putString("com.telmevio.greenmoon.TITLE", searchEditText.getText().toString());
						i.putExtras(b);
						aContext.startActivityForResult(i, EDIT_ITEM_DIALOG);
						searchEditText.setText("");
					}
				});
				//Setup category selection
				final Spinner catSpinner = (Spinner) rootView.findViewById(R.id.pantry_category_spinner);
				String[] categorys = mContext.getResources().getStringArray(R.array.category_list);
				// An extra "All" entry is placed at index 0, ahead of the category resource array.
				categorys = Util.insertString(categorys, mContext.getString(R.string.all), 0);
				ArrayAdapter<String> catAdapter =
						new ArrayAdapter<>(mContext,	android.R.layout.simple_spinner_item, categorys);
				catSpinner.setAdapter(catAdapter);
				catSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						Log("onCategorySelected");
						String categorySelected = (String) catSpinner.getItemAtPosition(position);
						// The spinner reports its initial selection on its own. The first report
						// only records the category, because refreshPantryList("First load")
						// already fills the list, and re-selecting the same category is ignored.
						if (currentCategory == null) {
							currentCategory = categorySelected;
						} else if (categorySelected.equals(currentCategory)) {
							Log(WARN, "Category not really changed, ignoring");
						} else {
							currentCategory = (String) catSpinner.getItemAtPosition(position);
							refreshPantryList("Category spinner changed", false);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
				//Setup list
				pantryListview = (ListView) rootView.findViewById(R.id.pantry_listview);
				// A tap opens the editor for that row's item id; if the row's JSON can't be read,
				// the editor opens with no id. The result returns under EDIT_ITEM_DIALOG.
				pantryListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent i = new Intent(mContext, EditItemDialog.class);
						String itemJson = (String) parent.getItemAtPosition(position);
						try {
							JSONObject jItem = new JSONObject(itemJson);
							Bundle b = new Bundle();
							b.putString("com.telmevio.greenmoon.ID", jItem.getString("id"));
							i.putExtras(b);
						} catch (JSONException e) {}
						aContext.startActivityForResult(i, EDIT_ITEM_DIALOG);
					}
				});
				// Fills the pantry list as soon as its view exists; before this, pantryListview is
				// null and refreshes only log an error.
				refreshPantryList("First load", false);
			} else {
				if (pageNumber == 1) {
					//Main list
					rootView = inflater.inflate(R.layout.fragment_main_menu_current, container, false);
					// The undo bar of list 0. Its button stops the countdown, hides the bar and
					// restores undoRemoveItem to list 0.
					undoContainer0 = rootView.findViewById(R.id.undobar);
					rootView.findViewById(R.id.undobar_button).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							hideCurrentDeleteUndo(0);
							undoAction(undoRemoveItem, 0);
						}
					});
					final Button addButton = (Button) rootView.findViewById(R.id.current_add_button);
					autoComplete0TextView = (AutoCompleteTextView) rootView.findViewById(R.id.current_add_textview);
					autoComplete0TextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Choosing a suggestion runs the same path as pressing Add.
							addButton.performClick();
						}
					});
					updateAutoComplete("List 0 created");
					addButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String clickedItemTitle = autoComplete0TextView.getText().toString();
							if (!clickedItemTitle.isEmpty()) {
								// A title already in the pantry reuses that item's id. A new title
								// gets the next id, a pantry item with title and modification
								// time, and rows in both the pantry list and list 0.
								String id = DataUtil.getPantryItemByTitle(mContext, clickedItemTitle);
								if (id.isEmpty()) {
									id = DataUtil.getNextId(mContext);
									JSONObject jItem = new JSONObject();
									try {
										jItem.put("id", id);
										jItem.put("title", clickedItemTitle);
										jItem.put("mod", System.currentTimeMillis());
									} catch (JSONException e) {}
									DataUtil.createUpdatePantryItem(mContext, jItem);
									uiUpdateItemPantryList(jItem);
									uiUpdateItemCurrentList(jItem, 0);
								} else {
									try {
										JSONObject jItem = DataUtil.loadPantryItem(mContext, id);
										uiUpdateItemCurrentList(jItem, 0);
									} catch (DataException e) {}
								}
								// In both cases one unit is stored for list 0. Rows read their
								// quantity from DataUtil when drawn, so the row patched above
								// shows the stored amount once it is redrawn.
								DataUtil.addCurrentEasy(mContext, id, 1, 0);
								Toast.makeText(mContext, String.format(getString(R.string.item_added), clickedItemTitle), Toast.LENGTH_SHORT).show();
								autoComplete0TextView.setText("");
							}
						}
					});
					currentListview0 = (ListView) rootView.findViewById(R.id.current_listview);
					// Tapping a list row opens the same item editor as the pantry list, keyed by
					// the row's item id.
					currentListview0.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							Intent i = new Intent(mContext, EditItemDialog.class);
							String itemJson = (String) parent.getItemAtPosition(position);
							try {
								JSONObject jItem = new JSONObject(itemJson);
								Bundle b = new Bundle();
								b.putString("com.telmevio.greenmoon.ID", jItem.getString("id"));
								i.putExtras(b);
							} catch (JSONException e) {}
							aContext.startActivityForResult(i, EDIT_ITEM_DIALOG);
						}
					});
					// Fills list 0 as soon as its view exists.
					refreshCurrentList(0, false);
				} else if (pageNumber == 2) {
					//Secondary list
					rootView = inflater.inflate(R.layout.fragment_main_menu_current, container, false);
					undoContainer1 = rootView.findViewById(R.id.undobar);
					rootView.findViewById(R.id.undobar_button).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							hideCurrentDeleteUndo(1);
							undoAction(undoRemoveItem, 1);
						}
					});
					final Button addButton = (Button) rootView.findViewById(R.id.current_add_button);
					autoComplete1TextView = (AutoCompleteTextView) rootView.findViewById(R.id.current_add_textview);
					autoComplete1TextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							addButton.performClick();
						}
					});
					updateAutoComplete("List 1 created");
					addButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String clickedItemTitle = autoComplete1TextView.getText().toString();
							if (!clickedItemTitle.isEmpty()) {
								String id = DataUtil.getPantryItemByTitle(mContext, clickedItemTitle);
								if (id.isEmpty()) {
									id = DataUtil.getNextId(mContext);
									JSONObject jItem = new JSONObject();
									try {
										jItem.put("id", id);
										jItem.put("title", clickedItemTitle);
										jItem.put("mod", System.currentTimeMillis());
									} catch (JSONException e) {}
									DataUtil.createUpdatePantryItem(mContext, jItem);
									uiUpdateItemPantryList(jItem);
									uiUpdateItemCurrentList(jItem, 1);
								} else {
									try {
										JSONObject jItem = DataUtil.loadPantryItem(mContext, id);
										uiUpdateItemCurrentList(jItem, 1);
									} catch (DataException e) {}
								}
								DataUtil.addCurrentEasy(mContext, id, 1, 1);
								Toast.makeText(mContext, String.format(getString(R.string.item_added), clickedItemTitle), Toast.LENGTH_SHORT).show();
								autoComplete1TextView.setText("");
							}
						}
					});
					currentListview1 = (ListView) rootView.findViewById(R.id.current_listview);
					currentListview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							Intent i = new Intent(mContext, EditItemDialog.class);
							String itemJson = (String) parent.getItemAtPosition(position);
							try {
								JSONObject jItem = new JSONObject(itemJson);
								Bundle b = new Bundle();
								b.putString("com.telmevio.greenmoon.ID", jItem.getString("id"));
								i.putExtras(b);
							} catch (JSONException e) {}
							aContext.startActivityForResult(i, EDIT_ITEM_DIALOG);
						}
					});
					refreshCurrentList(1, false);
				}
			}
			return rootView;
		}
	}
	
	/**
	 * Rebuilds one current list from DataUtil's index. Each id is loaded as a pantry item, and
	 * deleted or missing items are skipped. The rows are sorted by the saved order and redrawn
	 * once. Methods on the class are synchronized, so the rebuilds and patches run one at a time.
	 */
	private static synchronized void refreshCurrentList(int listNumber, boolean resumePosition) {
		Log(VERBOSE, "refreshCurrentList(" + listNumber + ")");
		String sortBy = Util.getSavePref(mContext).getString("sortBy", "cat");
		List<String> currentIndex = DataUtil.getCurrentIndexEasy(mContext, listNumber);

		switch (listNumber) {
			case 0: {
				if (currentListview0 != null) {
					// The scroll position is read before setAdapter, which returns the list to the
					// top.
					int currentPosition = currentListview0.getFirstVisiblePosition();
					if (currentList0Adapter == null) {
						currentList0Adapter = new CurrentList0ArrayAdapter(aContext, new ArrayList<String>());
					} else {
						currentList0Adapter.clear();
					}
					currentListview0.setAdapter(currentList0Adapter);
					// Notifications are turned off so that each add and the sort do not redraw the
					// list; the single notifyDataSetChanged afterwards redraws it once.
					currentList0Adapter.setNotifyOnChange(false);
					for (int i = 0; i < currentIndex.size(); i++) {
						try {
							JSONObject jPantryItem = DataUtil.loadPantryItem(mContext, currentIndex.get(i));
							if (!jPantryItem.optBoolean("del")) {
								currentList0Adapter.add(jPantryItem.toString());
							}
						} catch (DataException e) {
							Log(WARN, "Pantry item not found");
						}
					}
					// Any saved sort value other than "alpha" or "cat" leaves the rows in index
					// order.
					if (sortBy.equals("alpha")) {
						currentList0Adapter.sort(compareTitle());
					} else if (sortBy.equals("cat")) {
						currentList0Adapter.sort(compareCatagory());
					}
					currentList0Adapter.notifyDataSetChanged();
					if (resumePosition) {
						currentListview0.setSelection(currentPosition);
					}
				}
				break;
			}
			case 1: {
				if (currentListview1 != null) {
					int currentPosition = currentListview1.getFirstVisiblePosition();
					if (currentList1Adapter == null) {
						currentList1Adapter = new CurrentList1ArrayAdapter(aContext, new ArrayList<String>());
					} else {
						currentList1Adapter.clear();
					}
					currentListview1.setAdapter(currentList1Adapter);
					currentList1Adapter.setNotifyOnChange(false);
					for (int i = 0; i < currentIndex.size(); i++) {
						try {
							JSONObject jPantryItem = DataUtil.loadPantryItem(mContext, currentIndex.get(i));
							if (!jPantryItem.optBoolean("del")) {
								currentList1Adapter.add(jPantryItem.toString());
							}
						} catch (DataException e) {
							Log(WARN, "Pantry item not found");
						}
					}
					if (sortBy.equals("alpha")) {
						currentList1Adapter.sort(compareTitle());
					} else if (sortBy.equals("cat")) {
						currentList1Adapter.sort(compareCatagory());
					}
					currentList1Adapter.notifyDataSetChanged();
					if (resumePosition) {
						currentListview1.setSelection(currentPosition);
					}
				}
				break;
			}
		}
	}

	/**
	 * Patches a single row instead of rebuilding. The adapter is scanned for a row with the same
	 * id. With no match, the item's JSON is appended. With a match, the row is removed when "del"
	 * is true and replaced otherwise. The list is then sorted again. An item with no id changes
	 * nothing.
	 */
	static synchronized void uiUpdateItemCurrentList(JSONObject item, int listNumber) {
		Log(VERBOSE, "uiUpdateItemCurrentList(" + item.toString() + "," + listNumber + ")");
		String sortBy = Util.getSavePref(mContext).getString("sortBy", "cat");
		switch (listNumber) {
			case 0: {
				if (currentListview0 != null) {
					if (currentList0Adapter == null) {
						currentList0Adapter = new CurrentList0ArrayAdapter(aContext, new ArrayList<String>());
						currentListview0.setAdapter(currentList0Adapter);
					}
					currentList0Adapter.setNotifyOnChange(false);
					String itemId0 = item.optString("id");
					if (!itemId0.isEmpty()) {
						// For example, with rows for ids "a" and "b", an item
						// {"id":"b","del":true} matches at index 1 and that row is removed.
						int matchId0 = -1;
						for (int i = 0; i < currentList0Adapter.getCount(); i++) {
							try {
								JSONObject jListItem = new JSONObject(currentList0Adapter.getItem(i));
								if (itemId0.equals(jListItem.optString("id"))) {
									matchId0 = i;
									break;
								}
							} catch (NullPointerException | JSONException e) {}
						}
						if (matchId0 == -1) {
							currentList0Adapter.add(item.toString());
						} else {
							if (item.optBoolean("del")) {
								currentList0Adapter.remove(currentList0Adapter.getItem(matchId0));
							} else {
								currentList0Adapter.remove(currentList0Adapter.getItem(matchId0));
								currentList0Adapter.add(item.toString());
							}
						}
						if (sortBy.equals("alpha")) {
							currentList0Adapter.sort(compareTitle());
						} else if (sortBy.equals("cat")) {
							currentList0Adapter.sort(compareCatagory());
						}
						currentList0Adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 1: {
				if (currentListview1 != null) {
					if (currentList1Adapter == null) {
						currentList1Adapter = new CurrentList1ArrayAdapter(aContext, new ArrayList<String>());
						currentListview1.setAdapter(currentList1Adapter);
					}
					currentList1Adapter.setNotifyOnChange(false);
					String itemId1 = item.optString("id");
					if (!itemId1.isEmpty()) {
						int matchId1 = -1;
						for (int i = 0; i < currentList1Adapter.getCount(); i++) {
							try {
								JSONObject jListItem = new JSONObject(currentList1Adapter.getItem(i));
								if (itemId1.equals(jListItem.optString("id"))) {
									matchId1 = i;
									break;
								}
							} catch (NullPointerException | JSONException e) {}
						}
						if (matchId1 == -1) {
							currentList1Adapter.add(item.toString());
						} else {
							if (item.optBoolean("del")) {
								currentList1Adapter.remove(currentList1Adapter.getItem(matchId1));
							} else {
								currentList1Adapter.remove(currentList1Adapter.getItem(matchId1));
								currentList1Adapter.add(item.toString());
							}
						}
						if (sortBy.equals("alpha")) {
							currentList1Adapter.sort(compareTitle());
						} else if (sortBy.equals("cat")) {
							currentList1Adapter.sort(compareCatagory());
						}
						currentList1Adapter.notifyDataSetChanged();
					}
				}
				break;
			}
		}
	}

	/**
	 * Row adapter for list 0. Each string is a pantry item's JSON, and the quantity comes from
	 * DataUtil's current-list entry every time a row is drawn.
	 */
	public static class CurrentList0ArrayAdapter extends ArrayAdapter<String> {
		private final Activity context;
		private final int listNumber = 0;

		public CurrentList0ArrayAdapter(Activity context, List<String> items) {
			super(context, R.layout.current_list_item, items);
			this.context = context;
		}
		public static class ViewHolder {
			public TextView title;
			public View catColor;
			public TextView qty;
			public ImageView removeImageButton;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rootView = convertView;
			if (rootView == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				rootView = inflater.inflate(R.layout.current_list_item, parent, false);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.title = (TextView) rootView.findViewById(R.id.title_textview);
				viewHolder.catColor = rootView.findViewById(R.id.category_color_view);
				viewHolder.qty = (TextView) rootView.findViewById(R.id.qty_textview);
				viewHolder.removeImageButton = (ImageView) rootView.findViewById(R.id.remove_imageview);
				rootView.setTag(viewHolder);
			}
			// Recycled rows keep their ViewHolder in the tag, so the child views are looked up
			// only when the row is first inflated.
			ViewHolder holder = (ViewHolder) rootView.getTag();
			try {
				final JSONObject jPantryItem = new JSONObject(getItem(position));
				// The current-list entry supplies the quantity, and a missing "qty" shows as 1.
				JSONObject jCurrentItem = DataUtil.getCurrentItem(mContext, jPantryItem.optString("id"), listNumber);
				holder.title.setText(jPantryItem.optString("title"));
				// The category color is mapped to a drawable named "circle_" plus that color.
				// getIdentifier returns 0 when no drawable has that name, and the beige circle is
				// used instead.
				int resourceId = mContext.getResources().getIdentifier("circle_" + Util.categoryToColor(jPantryItem.optString("cat")), "drawable", "com.telmevio.greenmoon");
				if (resourceId == 0) {
					resourceId = R.drawable.circle_beige;
				}
				// setBackground exists only from API 16, so older versions use
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					holder.catColor.setBackground(mContext.getResources().getDrawable(resourceId));
				} else {
					holder.catColor.setBackgroundDrawable(mContext.getResources().getDrawable(resourceId));
				}
				holder.qty.setText(String.format(mContext.getString(R.string.current_qty), jCurrentItem.optInt("qty", 1)));
				// The listener is set again on every bind, because a recycled row may have shown
				// another item. The tap removes the item, keeps its JSON for undo and shows the
				// undo bar.
				holder.removeImageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						removeFromCurrent(jPantryItem.optString("id"), listNumber);
						undoRemoveItem = jPantryItem;
						showCurrentDeleteUndo(listNumber);
					}
				});
			} catch (DataException e) {
				Log(WARN, "DataException: " + e.getMessage());
			} catch (JSONException e) {
				Log(WARN, "JSONException: " + e.getMessage());
			}
			return rootView;
		}

	}
	
	/**
	 * Same row adapter as CurrentList0ArrayAdapter, with every quantity lookup, removal and undo
	 * bound to list 1.
	 */
	public static class CurrentList1ArrayAdapter extends ArrayAdapter<String> {
		private final Activity context;
		private final int listNumber = 1;
		
		public CurrentList1ArrayAdapter(Activity context, List<String> items) {
			super(context, R.layout.current_list_item, items);
			this.context = context;
		}
		public static class ViewHolder {
			public TextView title;
			public View catColor;
			public TextView qty;
			public ImageView removeImageButton;
		}
		
		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rootView = convertView;
			if (rootView == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				rootView = inflater.inflate(R.layout.current_list_item, parent, false);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.title = (TextView) rootView.findViewById(R.id.title_textview);
				viewHolder.catColor = rootView.findViewById(R.id.category_color_view);
				viewHolder.qty = (TextView) rootView.findViewById(R.id.qty_textview);
				viewHolder.removeImageButton = (ImageView) rootView.findViewById(R.id.remove_imageview);
				rootView.setTag(viewHolder);
			}
			ViewHolder holder = (ViewHolder) rootView.getTag();
			try {
				final JSONObject jPantryItem = new JSONObject(getItem(position));
				JSONObject jCurrentItem = DataUtil.getCurrentItem(mContext, jPantryItem.optString("id"), listNumber);
				holder.title.setText(jPantryItem.optString("title"));
				int resourceId = mContext.getResources().getIdentifier("circle_" + Util.categoryToColor(jPantryItem.optString("cat")), "drawable", "com.telmevio.greenmoon");
				if (resourceId == 0) {
					resourceId = R.drawable.circle_beige;
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					holder.catColor.setBackground(mContext.getResources().getDrawable(resourceId));
				} else {
					holder.catColor.setBackgroundDrawable(mContext.getResources().getDrawable(resourceId));
				}
				holder.qty.setText(String.format(mContext.getString(R.string.current_qty), jCurrentItem.optInt("qty", 1)));
				holder.removeImageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						removeFromCurrent(jPantryItem.optString("id"), listNumber);
						undoRemoveItem = jPantryItem;
						showCurrentDeleteUndo(listNumber);
					}
				});
			} catch (DataException e) {
				Log(WARN, "DataException: " + e.getMessage());
			} catch (JSONException e) {
				Log(WARN, "JSONException: " + e.getMessage());
			}
			return rootView;
		}
	}
	
	/**
	 * Rebuilds the whole pantry list. The ids come from a title search when search text is
	 * present, otherwise from the chosen category, otherwise from the full pantry index. Deleted
	 * or missing items are skipped, and the rows are always sorted by title.
	 */
	static synchronized void refreshPantryList(String who, boolean resumePosition) {
		Log(VERBOSE, "refreshPantryList(" + who + ")");
		if (pantryListview!=null) {
			if (pantryAdapter == null) {
				pantryAdapter = new PantryListArrayAdapter(aContext, new ArrayList<String>());
			} else {
				pantryAdapter.clear();
			}
			// Read before setAdapter resets the scroll, so resumePosition can restore it.
			int currentPosition = pantryListview.getFirstVisiblePosition();
			Log(INFO, "pantry pos " + currentPosition);
			pantryListview.setAdapter(pantryAdapter);
			pantryAdapter.setNotifyOnChange(false);
			List<String> pantryIdList;
			if (currentSearchText.length() > 0) {
				pantryIdList = DataUtil.searchPantryByTitle(mContext, currentSearchText);
			} else if (currentCategory != null) {
				pantryIdList = DataUtil.searchPantryByCategory(mContext, currentCategory);
			} else {
				pantryIdList = DataUtil.loadPantryIndex(mContext);
			}
			for (int i = 0; i < pantryIdList.size(); i++) {
				try {
					JSONObject jPantryItem = DataUtil.loadPantryItem(mContext, pantryIdList.get(i));
					if (!jPantryItem.optBoolean("del")) {
						pantryAdapter.add(jPantryItem.toString());
					}
				} catch (DataException e) {
					Log(WARN, "Pantry item not found");
				}
			}
			pantryAdapter.sort(compareTitle());
			pantryAdapter.notifyDataSetChanged();
			if (resumePosition) {
				pantryListview.setSelection(currentPosition);
			}
		} else {
			Log(ERROR, "Pantry listview does not exist.");
		}
	}
	
	/**
	 * Patches one pantry row by id with the same match, append, remove and replace rules as
	 * uiUpdateItemCurrentList, always re-sorting by title. It does not apply the current search or
	 * category filter.
	 */
	static synchronized void uiUpdateItemPantryList(JSONObject item) {
		Log(VERBOSE, "uiUpdateItemPantryList(" + item.toString() + ")");
		if (pantryListview == null) {
			Log(ERROR, "Pantry listview does not exist.");
		} else {
			if (pantryAdapter == null) {
				pantryAdapter = new PantryListArrayAdapter(aContext, new ArrayList<String>());
				pantryListview.setAdapter(pantryAdapter);
			}
			pantryAdapter.setNotifyOnChange(false);
			String itemId = item.optString("id");
			if (!itemId.isEmpty()) {
				int matchId = -1;
				for (int i = 0; i < pantryAdapter.getCount(); i++) {
					try {
						JSONObject jListItem = new JSONObject(pantryAdapter.getItem(i));
						if (itemId.equals(jListItem.optString("id"))) {
							matchId = i;
							break;
						}
					} catch (NullPointerException | JSONException e) {}
				}
				if (matchId == -1) {
					pantryAdapter.add(item.toString());
				} else {
					if (item.optBoolean("del")) {
						pantryAdapter.remove(pantryAdapter.getItem(matchId));
					} else {
						pantryAdapter.remove(pantryAdapter.getItem(matchId));
						pantryAdapter.add(item.toString());
					}
				}
				pantryAdapter.sort(compareTitle());
				pantryAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Row adapter for the pantry list; each string is a pantry item's JSON.
	 */
	public static class PantryListArrayAdapter extends ArrayAdapter<String> {
		private Activity context;
		
		public PantryListArrayAdapter(Activity context, List<String> items) {
			super(context, R.layout.pantry_list_item, items);
			this.context = context;
		}
		
		public static class ViewHolder {
			public TextView title;
			public View catColor;
			public ImageView addImageButton;
		}
		
		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rootView = convertView;
			if (rootView == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				rootView = inflater.inflate(R.layout.pantry_list_item, parent, false);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.title = (TextView) rootView.findViewById(R.id.title_textview);
				viewHolder.catColor = rootView.findViewById(R.id.category_color_view);
				viewHolder.addImageButton = (ImageView) rootView.findViewById(R.id.add_imageview);
				rootView.setTag(viewHolder);
			}
			ViewHolder holder = (ViewHolder) rootView.getTag();
			try {
				final JSONObject jPantryItem = new JSONObject(getItem(position));
				// Items without a title show "{No Name}".
				final String title = jPantryItem.optString("title", "{No Name}");
				holder.title.setText(title);
				int resourceId = mContext.getResources().getIdentifier("circle_" + Util.categoryToColor(jPantryItem.optString("cat")), "drawable", "com.telmevio.greenmoon");
				if (resourceId == 0) {
					resourceId = R.drawable.circle_beige;
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					holder.catColor.setBackground(mContext.getResources().getDrawable(resourceId));
				} else {
					holder.catColor.setBackgroundDrawable(mContext.getResources().getDrawable(resourceId));
				}
				holder.addImageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The add button opens AddItemDialog with the title and the item's JSON.
						// onActivityResult reads "jItem" back under ADD_TO_CURRENT to add the item
						// to the chosen list.
						Intent i = new Intent(mContext, AddItemDialog.class);
						Bundle b = new Bundle();
						b.putString("com.greenmoon.ITEM_TITLE", title);
						b.putString("jItem", jPantryItem.toString());
						i.putExtras(b);
						aContext.startActivityForResult(i, ADD_TO_CURRENT);
					}
				});
			} catch (JSONException e) {
				Log(WARN, "Error with pantry item");
			}
			return rootView;
		}
	}
	
	/**
	 * Collects the non-empty titles of all pantry items not marked deleted. The same title list
	 * backs new adapters for both add boxes, and any failure is logged without changing the
	 * existing adapters.
	 */
	private static void updateAutoComplete(String who) {
		Log(VERBOSE, "updateAutoComplete(" + who + ")");
		try {
			List<String> titleList = new ArrayList<>();
			List<String> pantryIndex = DataUtil.loadPantryIndex(mContext);
			for (int i = 0; i < pantryIndex.size(); i++) {
				try {
					JSONObject jPantryItem = DataUtil.loadPantryItem(mContext, pantryIndex.get(i));
					if (!jPantryItem.optBoolean("del")) {
						String title = jPantryItem.optString("title", "");
						if (!title.isEmpty()) {
							titleList.add(title);
						}
					}
				} catch (NoSuchElementException | DataException e) {}
			}
			// Each box gets suggestions only after its page has been built, and the fragment calls
			// this method again at that moment.
			if (autoComplete0TextView != null) {
				autoComplete0Adapter = new ArrayAdapter<>(mContext,	android.R.layout.simple_dropdown_item_1line, titleList);
				autoComplete0TextView.setAdapter(autoComplete0Adapter);
			}
			if (autoComplete1TextView != null) {
				autoComplete1Adapter = new ArrayAdapter<>(mContext,	android.R.layout.simple_dropdown_item_1line, titleList);
				autoComplete1TextView.setAdapter(autoComplete1Adapter);
			}
		} catch (Exception e) {
			Log(WARN, "fail", e);
		}
	}

	/**
	 * Orders rows by title with String.compareTo, which is case-sensitive. For example, "Zucchini"
	 * sorts before "apple", because uppercase letters have lower code points.
	 */
	public static Comparator<String> compareTitle() {
		return new Comparator<String>() {
			public int compare(String lhs, String rhs) {
				// A null lhs and any parse failure leave -1, and a missing title counts as empty.
				// Only a non-null lhs against a null rhs gives 1.
				int i = -1;
				JSONObject jlhs;
				JSONObject jrhs;
				if (lhs != null) {
					if (rhs == null) {
						i = 1;
					} else {
						try {
							jlhs = new JSONObject(lhs);
							jrhs = new JSONObject(rhs);
							i = jlhs.optString("title").compareTo(jrhs.optString("title"));
						} catch (JSONException e) {}
					}
				}
				return i;
			}
		};
	}

	/**
	 * Orders rows by category, then by title. "Other", matched without regard to case and also
	 * used when "cat" is missing, always goes last. For example, categories Dairy, Other and
	 * Bakery sort as Bakery, Dairy, Other.
	 */
	public static Comparator<String> compareCatagory() {
		return new Comparator<String>() {
			public int compare(String lhs, String rhs) {
				int i = 1;
				JSONObject jlhs;
				JSONObject jrhs;
				// A null lhs gives -1, and a non-null lhs against a null rhs keeps the starting
				// value of 1.
				if (lhs == null) {
					i = -1;
				} else if (rhs != null) {
					try {
						jlhs = new JSONObject(lhs);
						jrhs = new JSONObject(rhs);
						String lhsCat = jlhs.optString("cat", "Other");
						String rhsCat = jrhs.optString("cat", "Other");
						// The early return applies only when exactly one side is "Other". When
						// both are, they are compared like any other pair, first by category text
						// and then by title.
						if (!lhsCat.equalsIgnoreCase("other") || !rhsCat.equalsIgnoreCase("other")) {
							if (lhsCat.equalsIgnoreCase("other")) {
								return i;
							} else if (rhsCat.equalsIgnoreCase("other")) {
								return -1;
							}
						}
						i = lhsCat.compareTo(rhsCat);
						if (i == 0) {
							i = jlhs.optString("title").compareTo(jrhs.optString("title"));
						}
					} catch (JSONException e) {
						// Unreadable JSON on either side gives -1.
						i = -1;
					}
				}
				return i;
			}
		};
	}
	
	//Confirmation info delete undo
	private static class undoATask extends AsyncTask <Integer, Integer, Integer> {
		/**
		 * Publishes the list number first, so onProgressUpdate shows that bar on the UI thread. It
		 * then sleeps undoTimeout and returns the number, so onPostExecute hides the same bar.
		 * cancel(true) interrupts the sleep, and a cancelled task skips onPostExecute.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			publishProgress(params[0]);
			try {
				Thread.sleep(MainMenuActivity.undoTimeout);
			} catch (InterruptedException e) {}
			return params[0];
		}
		
		@Override
		protected void onProgressUpdate(Integer... params) {
			// Only lists 0 and 1 have undo bars; any other number shows nothing.
			switch (params[0]) {
				case 0: {
					undoContainer0.setVisibility(View.VISIBLE);
					break;
				}
				case 1: {
					undoContainer1.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
				case 0: {
					undoContainer0.setVisibility(View.GONE);
					break;
				}
				case 1: {
					undoContainer1.setVisibility(View.GONE);
					break;
				}
			}
		}
	}
	
	/**
	 * A null or unreadable response becomes an empty JSON object, which reads as not canceled, not
	 * successful and code 0.
	 */
	private void handleSyncResponse(String response) {
		Log(INFO, response);
		JSONObject jResponse = new JSONObject();
		if (response != null) {
			try {
				jResponse = new JSONObject(response);
			} catch (JSONException e) {}
		}
		// A canceled sync shows nothing.
		if (!jResponse.optBoolean("canceled")) {
			if (jResponse.optBoolean("success")) {
				// A successful response with code 100 rebuilds both current lists and the pantry,
				// keeping their scroll positions. Codes 122 and 236 show their own messages. Any
				// other code shows the server's "message", or a generic error when that is empty.
				switch (jResponse.optInt("code")) {
					case 100: {
						refreshCurrentList(0, true);
						refreshCurrentList(1, true);
						refreshPantryList("Sync response", true);
						break;
					}
					case 122: {
						Toast.makeText(mContext, getString(R.string.sync_error_signature), Toast.LENGTH_SHORT).show();
						break;
					}
					case 236: {
						Toast.makeText(mContext, getString(R.string.signup_error_email_taken), Toast.LENGTH_SHORT).show();
						break;
					}
					default: {
						String message = jResponse.optString("message");
						if (message.length() <= 0) {
							message = getString(R.string.sync_error_unknown);
						}
						Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				switch (jResponse.optInt("code")) {
					// A URL error shows no message; the other failure codes each show a toast.
					case HTTPRequestService.ERROR_CODE_URL: {
						break;
					}
					case HTTPRequestService.ERROR_NO_RESPONSE: {
						Toast.makeText(mContext, getString(R.string.sync_error_no_response), Toast.LENGTH_SHORT).show();
						break;
					}
					case HTTPRequestService.ERROR_INVALID_RESPONSE: {
						Toast.makeText(mContext, getString(R.string.sync_error_parse_response), Toast.LENGTH_SHORT).show();
						break;
					}
					default: {
						Toast.makeText(mContext, getString(R.string.sync_error_unknown), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}
	
	//Listener for local broadcast commands.
	private BroadcastReceiver mResponseReceiver = new BroadcastReceiver() {
		// Handles three commands: REFRESH_CURRENT rebuilds both lists, REFRESH_AUTO_COMPLETE
		// reloads the suggestions, and DATA_SYNC_COMPLETE closes the sync dialog. The last one
		// applies only when its UID equals the one sync() stored, and then hands any response to
		// handleSyncResponse.
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				Bundle b = intent.getExtras();
				if (b != null && b.containsKey("com.telmevio.greenmoon.global.BROADCAST_COMMAND")) {
					String command = b.getString("com.telmevio.greenmoon.global.BROADCAST_COMMAND");
					if (command != null) {
						if (command.equals("REFRESH_CURRENT")) {
							refreshCurrentList(0, true);
							refreshCurrentList(1, true);
						} else if (command.equals("REFRESH_AUTO_COMPLETE")) {
							updateAutoComplete("Broadcast refresh");
						} else if (command.equals("DATA_SYNC_COMPLETE")) {
							if (UID == b.getLong("com.telmevio.data.UID")) {
								progBar.dismiss();
								if (b.containsKey("com.telmevio.data.RESPONSE")) {
									handleSyncResponse(b.getString("com.telmevio.data.RESPONSE"));
								}
							}
						}
					}
				}
			}
		}
	};
	
	/**
	 * Shorthand that logs at DEBUG level.
	 */
	static void Log(String message) {
		Log(DEBUG, message);
	}

	/**
	 * Logs at the given level with no exception attached.
	 */
	static void Log(int type, String message) {
		Log(type, message, null);
	}
	
	/**
	 * All logging goes through Debug.Log with this class name. Log(String) uses DEBUG.
	 */
	private static void Log(int type, String message, Exception e) {
		Debug.Log(mContext, type, className, message, e, false);
	}
}
