/*
 * Runs the phone side of an accessory-SDK link to a watch peer. It accepts every connection and
 * files each accepted socket in a static map under a generated id, keeping the newest id as the
 * global target. Each socket parses incoming JSON, branches on its "command" field, adds list,
 * pantry or preference data to that same object, and writes it back to the same socket on a
 * background thread. The static sendMessage pushes text to the newest connection. Both paths read
 * the shared map and id, so they need onServiceConnectionResponse to have run first.
 */
package com.telmevio.greenmoon.accessoryprovider.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.telmevio.greenmoon.Consts;
import com.telmevio.greenmoon.DataSync;
import com.telmevio.greenmoon.DataUtil;
import com.telmevio.greenmoon.Util;
import com.telmevio.greenmoon.exception.DataException;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessoryProviderService extends SAAgent {
	private static final boolean debug = false;
	/**
	 * Returned by onBind, so local clients can reach this service instance through getService.
	 */
	private final IBinder mBinder = new LocalBinder();
	private static final String className = "AccessoryProviderService";
	public static final String TAG = className;
	/**
	 * Every write in this class, both replies and pushed messages, goes out on this one channel.
	 */
	public static final int ACCESSORY_CHANNEL_ID = 15183;
	/**
	 * Only this result code leads to a connection being stored.
	 */
	public static final int SERVICE_CONNECTION_RESULT_OK = 0;

	/**
	 * Shared by the static sendMessage and every socket. It is created on the first accepted
	 * connection and stays null until then.
	 */
	static HashMap<Integer, HelloAccessoryProviderConnection> mConnectionsMap = null;
	/**
	 * Id of the most recently accepted connection; 0 means none has been accepted yet.
	 */
	public static int mGlobalConnectionId = 0;

	public class LocalBinder extends Binder {
		public AccessoryProviderService getService() {
			return AccessoryProviderService.this;
		}
	}

	public AccessoryProviderService() {
		// The cast in onServiceConnectionResponse relies on accepted sockets being
		// HelloAccessoryProviderConnection.
		super(TAG, HelloAccessoryProviderConnection.class);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate of smart view Provider Service");
		SA mAccessory = new SA();
		// SsdkUnsupportedException is swallowed and the service keeps running; any other exception
		// logs and stops the service.
		try {
			mAccessory.initialize(this);
		} catch (SsdkUnsupportedException e) {
		} catch (Exception e1) {
			Log.e(TAG, "Cannot initialize Accessory package.");
			e1.printStackTrace();
			/*
			 * Your application can not use Samsung Accessory SDK. Your
			 * application should work smoothly without using this SDK, or you
			 * may want to notify user and close your application gracefully
			 * (release resources, stop Service threads, close UI threads, etc.)
			 */
			stopSelf();
		}
	}

	@Override
	protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
		/*
		 * The Service Connection Request can be accepted or rejected here.
		 */
		// accept every connection request
		acceptServiceConnectionRequest(peerAgent);
	}

	@Override
	protected void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result) {
		Log.d(TAG, "onFindPeerAgentResponse  arg1 =" + result);
	}

	@SuppressLint("UseSparseArrays")
	@Override
	protected void onServiceConnectionResponse(SASocket thisConnection,
			int result) {
		if (result == SERVICE_CONNECTION_RESULT_OK) {
			if (thisConnection != null) {
				HelloAccessoryProviderConnection myConnection = (HelloAccessoryProviderConnection) thisConnection;
				if (mConnectionsMap == null) {
					mConnectionsMap = new HashMap<Integer, HelloAccessoryProviderConnection>();
				}
				// 1 to 256: sendMessage takes a global id of 0 to mean that no watch is connected
				myConnection.mConnectionId = (int) (System.currentTimeMillis() & 255) + 1;
				Log.d(TAG, "onServiceConnection connectionID = "
						+ myConnection.mConnectionId);
				// A new connection whose id matches an existing key replaces that entry.
				mConnectionsMap.put(myConnection.mConnectionId, myConnection);
				// From here on, sendMessage writes to this connection.
				mGlobalConnectionId = myConnection.mConnectionId;
			} else {
				Log.e(TAG, "SASocket object is null");
			}
		} else if (result == 1029) {
			Log.e(TAG, "onServiceConnectionResponse, CONNECTION_ALREADY_EXIST");
		} else {
			Log.e(TAG, "onServiceConnectionResponse result error =" + result);
		}
	}

	/**
	 * Writes on a new thread so the caller never blocks on the socket; an IOException is only
	 * printed. getBytes uses the platform default charset.
	 */
	public static void sendMessage(Context mContext, final String message) {
		if(mGlobalConnectionId == 0){
			Log(mContext, Log.DEBUG, "No connection id");
			return;
		}
		// Returns null once onServiceConnectionLost has removed this id, because
		// mGlobalConnectionId is not reset there.
		final HelloAccessoryProviderConnection uHandler = mConnectionsMap.get(mGlobalConnectionId);
		if (uHandler == null) {
			Log.e(TAG, "Error, can not get HelloAccessoryProviderConnection handler");
			return;
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						uHandler.send(ACCESSORY_CHANNEL_ID, message.getBytes());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}



	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	public class HelloAccessoryProviderConnection extends SASocket {
		private int mConnectionId;

		public HelloAccessoryProviderConnection() {
			super(HelloAccessoryProviderConnection.class.getName());
		}

		@Override
		public void onError(int channelId, String errorString, int error) {
			Log.e(TAG, "Connection is not alive ERROR: " + errorString + "  "
					+ error);
		}

		@Override
		public void onReceive(int channelId, byte[] data) {
			Log.d(TAG, "onReceive");
			
			final Context mContext = getApplicationContext();
			SharedPreferences pref = Util.getSavePref(mContext);
			
			JSONObject jMessage = null;
			try {
				// Unparsable bytes end the call with no reply.
				jMessage = new JSONObject(new String(data));
			} catch (JSONException e) {
				AccessoryProviderService.Log(mContext, Log.DEBUG, "Failed to parse incoming message.", e);
				return;
			}
			
			//GET COMMAND
			String command = jMessage.optString("command", "");
			
			if (command.equals("initConnect")){
				
				// Adds keys list0 up to list(maxLists-1), each holding that list's name; a failed
				// put skips only that key.
				for(int i=0; i<Consts.maxLists;i++){
					try {
						jMessage.put("list"+String.valueOf(i), DataUtil.getListName(mContext, i));
					} catch (JSONException e) {
					}
				}
				try{
					// "cat" is the default sort when the preference was never set.
					jMessage.put("sortBy", pref.getString("sortByWatch", "cat"));
					jMessage.put("listName", DataUtil.getListName(mContext, 0));
					jMessage.put("listData", DataUtil.convertHtmlList(mContext, 0));
				}catch(JSONException e){}
			}
			else if (command.equals("getListName")){
				for(int i=0; i<Consts.maxLists;i++){
					try {
						jMessage.put("list"+String.valueOf(i), DataUtil.getListName(mContext, i));
					} catch (JSONException e) {
					}
				}
			}
			else if (command.equals("getList")){

				try{
					jMessage.put("sortBy", pref.getString("sortByWatch", "cat"));
					// A request without listNumber gets 0 from optInt, so list 0 is used.
					jMessage.put("listName", DataUtil.getListName(mContext, jMessage.optInt("listNumber")));
					jMessage.put("listData", DataUtil.convertHtmlList(mContext,jMessage.optInt("listNumber")));
				}catch(JSONException e){}
			}
			else if (command.equals("sync")){
				
				// Logged out, it answers like getList. Logged in, it starts DataSync and returns
				// without sending a reply.
				if(!Util.getSavePref(mContext).getBoolean("loggedIn", false)){
					try{
						jMessage.put("sortBy", pref.getString("sortByWatch", "cat"));
						jMessage.put("listName", DataUtil.getListName(mContext, jMessage.optInt("listNumber")));
						jMessage.put("listData", DataUtil.convertHtmlList(mContext,jMessage.optInt("listNumber")));
					}catch(JSONException e){}
				}
				else{
					
					startService(new Intent(mContext, DataSync.class));
					
					return;
				}
				
			}
			else if (command.equals("delete")){
				// Adds no fields, so the reply is the request echoed back.
				DataUtil.removeCurrentEasy(mContext, jMessage.optString("itemId"), jMessage.optInt("listNumber"));
			}
			else if (command.equals("getPantry")){
				
				JSONArray jPantryArray = new JSONArray();
				List<String> index = DataUtil.loadPantryIndex(mContext);
				// Items with "del" set to true, and items that fail to load, are left out of the
				// array without notice.
				for(int i=0;i<index.size();i++){
					try {
						JSONObject jPantryItem = DataUtil.loadPantryItem(mContext, index.get(i));
						if(!jPantryItem.optBoolean("del"))
							jPantryArray.put(jPantryItem);
					} catch (DataException e) {
					}
				}
				try{
					jMessage.put("pantry", jPantryArray);
				}catch(JSONException e){}
			}
			else if(command.equals("addItem")){
				try {
					// itemId is resolved to the pantry item's own "id" field; qty defaults to 1.
					// The refresh broadcast only happens if the add succeeds.
					DataUtil.addCurrentEasy(mContext, DataUtil.loadPantryItem(mContext, jMessage.getString("itemId")).getString("id"), jMessage.optInt("qty",1), jMessage.optInt("listNumber"));
					DataUtil.sendBroadcast(mContext, "REFRESH_CURRENT");
				} catch (DataException e) {
					// On either failure the reply carries a "message" field instead of changed
					// data.
					try{
						AccessoryProviderService.Log(mContext, Log.INFO, "Failed to add item.", e);
						jMessage.put("message", "Failed to add item.");
					}catch(JSONException e2){}
				} catch (JSONException e) {
					try{
						AccessoryProviderService.Log(mContext, Log.INFO, "Failed to add item.", e);
						jMessage.put("message", "Failed to add item.");
					}catch(JSONException e2){}
				}
				
			}
			else if(command.equals("changeSortBy")){
				String sortBy;
				// Toggles the sort: "cat" becomes "alpha", any other value becomes "cat". For
				// example, an unset preference reads as "cat" and turns into "alpha".
				if(pref.getString("sortByWatch", "cat").equals("cat"))
					sortBy="alpha";
				else
					sortBy="cat";
				// commit writes synchronously, so the new value is stored before the reply is
				// built.
				pref.edit().putString("sortByWatch", sortBy).commit();
				try{
					jMessage.put("sortBy", sortBy);
					jMessage.put("listName", DataUtil.getListName(mContext, jMessage.optInt("listNumber")));
					jMessage.put("listData", DataUtil.convertHtmlList(mContext,jMessage.optInt("listNumber")));
				}catch(JSONException e){}
			}
			else if(command.equals("getMoreInfo")){
				try{
					// The two fields are added separately, so failing to load the item still
					// allows the image, and the reverse.
					try{
						JSONObject jPantryItem = DataUtil.loadPantryItem(mContext, jMessage.optString("itemId"));
						jMessage.put("pantryItem", jPantryItem);
					}catch(DataException e){
					}
					try{
						jMessage.put("itemImage", DataUtil.getImageData(mContext, jMessage.optString("itemId")));
					}catch(DataException e){}
				}catch(JSONException e){
				}
			}
			
			// Always true here, since a parse failure has already returned.
			if (jMessage != null) {
				// Looks up this socket's own id, so the reply goes back to the peer that sent the
				// request.
				final HelloAccessoryProviderConnection uHandler = mConnectionsMap.get(mConnectionId);
				if (uHandler == null) {
					AccessoryProviderService.Log(mContext, Log.DEBUG, "Can not get HelloAccessoryProviderConnection handler.");
					return;
				} else {
					final String sendMessage = jMessage.toString();
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								uHandler.send(ACCESSORY_CHANNEL_ID,
										sendMessage.getBytes());
							} catch (IOException e) {
								AccessoryProviderService.Log(mContext, Log.DEBUG, "Failed to send message.", e);
							}
						}
					}).start();
				}
			}
		}

		@Override
		protected void onServiceConnectionLost(int errorCode) {
			// Removes only this connection's entry; other connections and mGlobalConnectionId are
			// left as they are.
			Log.e(TAG, "onServiceConectionLost  for peer = " + mConnectionId
					+ "error code =" + errorCode);
			if (mConnectionsMap != null) {
				mConnectionsMap.remove(Integer.valueOf(mConnectionId));
			}
		}
	}
	
	/**
	 * The overloads chain downward, each filling a default: logType 1 here, then a null exception
	 * in the next.
	 */
	private static void Log(Context context, String status){
		Log(context, 1, status);
	}
	
	private static void Log(Context context, int logType, String status){
		Log(context, logType, status, null);
	}
	
	private static void Log(Context context, int logType, String status, Exception e){
	}

}
