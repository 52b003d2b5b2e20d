/*
 * Runs one full data sync: it posts the user's pantry and every current list to the sync server
 * through HTTPRequestService, merges the server's reply into local storage, reports the outcome to
 * its starter and then starts DataSyncImage. onStartCommand registers two local receivers, records
 * the starter's UID in returnUID and calls syncDatabase, which tags the request with httpUID. The
 * response receiver accepts only replies carrying httpUID and handles them on a new thread in
 * handleResponse. The incoming receiver accepts stop requests carrying returnUID and forwards a
 * cancel for httpUID. The service stops itself after a reply is handled or when credentials are
 * missing.
 */
package com.telmevio.greenmoon;

import static com.telmevio.greenmoon.Debug.DEBUG;
import static com.telmevio.greenmoon.Debug.ERROR;
import static com.telmevio.greenmoon.Debug.INFO;
import static com.telmevio.greenmoon.Debug.VERBOSE;
import static com.telmevio.greenmoon.Debug.WARN;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSync extends Service {
   private static final String className = "DataSync";
   private Context mContext;
   public static final int ERROR_JSON_EXCEPTION = 200;
   public static final String BROADCAST_EVENT = "com.telmevio.greenmoon.Sync.BROADCAST_EVENT";
   public static final String BROADCAST_RESPONSE = "com.telmevio.data.RESPONSE";
   public static final String BROADCAST_REQUEST_STOP = "com.telmevio.greenmoon.REQUEST_STOP";
   /**
    * UID the starter supplied; 0 when none was given, in which case no completion broadcast is
    * sent.
    */
   private long returnUID = 0;
   /**
    * Start time in milliseconds of the current request, used both as its UID and to pick out its
    * reply.
    */
   private long httpUID = 0;
   /**
    * BROADCAST_UID and BUNDLE_UID hold the same string, so they name the same extra.
    */
   public static final String BROADCAST_UID = "com.telmevio.data.UID";
   public static final String BUNDLE_UID = "com.telmevio.data.UID";

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate();
   }

   public int onStartCommand(Intent intent, final int flags, final int startId) {
      mContext = this;
      Log("--onStartCommand--");

      // A second start while a sync runs must not register the receivers twice.
      LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mHTTPResponseReceiver);
      LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mIncomingReceiver);
      LocalBroadcastManager.getInstance(mContext).registerReceiver(
              mHTTPResponseReceiver, new IntentFilter("com.telmevio.httpRequest.RESPONSE_BROADCAST")
      );

      LocalBroadcastManager.getInstance(mContext).registerReceiver(
              mIncomingReceiver, new IntentFilter(BROADCAST_EVENT)
      );

      if (intent != null) {
         Bundle b = intent.getExtras();
         if (b != null) {
            if (b.containsKey(BUNDLE_UID)) {
               returnUID = b.getLong(BROADCAST_UID);
            }
         }
      }

      // syncDatabase either hands the request off and returns, leaving the service running for the
      // reply, or reports failure and stops the service.
      syncDatabase();
      return START_NOT_STICKY;
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      Log("--onDestroy--");

      try {
         LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mHTTPResponseReceiver);
         LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mIncomingReceiver);
      } catch (Exception e) {
         Log(WARN, "Unable to un-reg broadcast", e);
      }
   }

   public void syncDatabase() {
      Log(VERBOSE, "syncDatabase()");
      SharedPreferences pref = Util.getSavePref(mContext);
      boolean isLoggedIn = pref.getBoolean(Consts.Sync.loggedIn, false);
      String userid = pref.getString(Consts.Sync.userid, "");
      String auth = pref.getString(Consts.Sync.auth, "");

      // A request is sent only when logged in with both userid and auth saved. Only the first
      // missing item is logged, and the starter is told the sync failed.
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

            // Each list's index goes in as a JSON string under currentIndex plus the slot, e.g.
            // "currentIndex0"; the pantry is also a string, so the server receives nested JSON as
            // text.
            for (int l = 0; l < Consts.maxLists; l++) {
               jRequestData.put(Consts.currentIndex+l, DataUtil.loadCurrentIndex(mContext,l).toString());
            }

            jRequestData.put("pantry", DataUtil.loadPantryFull(mContext).toString());
         } catch (JSONException ignore) {
         }

         // A new UID per request means a late reply to an earlier request is dropped by
         // mHTTPResponseReceiver.
         httpUID = System.currentTimeMillis();
         b.putLong("com.telmevio.UID", httpUID);
         // Retry count 2 and the sync endpoint under hostAddress are passed to HTTPRequestService
         // as extras.
         b.putInt("com.telmevio.RETRY", 2);
         b.putString("com.telmevio.URL", Consts.hostAddress+"/sync");
         b.putString("com.telmevio.REQUEST_DATA", jRequestData.toString());

         i.putExtras(b);
         startService(i);
         return;
      }
      // Reached only when a credential is missing: an empty object has no success flag, so the
      // starter sees a failed sync.
      sendBroadcast(new JSONObject());
      stopSelf();
   }

   /**
    * Listens on BROADCAST_EVENT for stop requests from the starter of this sync.
    */
   private BroadcastReceiver mIncomingReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         if (intent != null) {
            Bundle b = intent.getExtras();

            if (b != null) {
               // A stop request carries the UID the starter gave this sync. getLong yields 0 when
               // it is missing, which matches only a sync that no starter tagged.
               if (returnUID != b.getLong(BUNDLE_UID)) {
                  Log(WARN, "not a message for us: " + returnUID);
               } else if (b.containsKey(BROADCAST_REQUEST_STOP)) {
                  if (b.getBoolean(BROADCAST_REQUEST_STOP)) {
                     Log(WARN, "Stop requested");
                     cancelWebRequest();
                  }
               }
            }
         }
      }
   };

   /**
    * Listens for HTTPRequestService replies; every request shares one response action, hence the
    * UID check.
    */
   private BroadcastReceiver mHTTPResponseReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         if (intent != null) {
            final Bundle b = intent.getExtras();

            if (b != null) {
               // Replies for other requests are dropped, and a matching reply without the response
               // key is ignored.
               if (httpUID != b.getLong("com.telmevio.UID")) {
                  Log(WARN, "not a message for us: " + httpUID);
               } else if (b.containsKey("com.telmevio.RESPONSE")) {
                  //spawn thread so we can return right away
                  new Thread(new Runnable() {
                     // handleResponse runs off the main thread, so the storage writes and the
                     // start of the image sync happen there.
                     public void run() {
                        handleResponse(b.getString("com.telmevio.RESPONSE"));
                     }
                  }).start();
               }
            }
         }
      }
   };

   private void handleResponse(final String response) {
      Log(INFO, response);
      JSONObject jResponse = new JSONObject();

      // A null or unparseable response leaves an empty object, which counts as a failure below but
      // is still broadcast and still starts the image sync.
      if (response != null) {
         try {
            jResponse = new JSONObject(response);
         } catch (JSONException ignore) {
         }
      }

      if (jResponse.optBoolean("success")) {
         // Code 100 means data holds a JSON string with the pantry array and one object per list
         // slot, named currentList0, currentList1 and so on.
         if (jResponse.optInt("code") == 100) {
            try {
               String data = jResponse.getString("data");
               JSONObject jFullData = new JSONObject(data);

               JSONArray jPantryArray = jFullData.getJSONArray("pantry");
               // The pantry is merged before the lists; a missing pantry array jumps to the outer
               // catch and skips every list.
               DataUtil.createUpdatePantryItem(this, jPantryArray);
               for (int l = 0; l < Consts.maxLists; l++) {
                  try {
                     // Each slot is handled on its own, so a missing currentList1 is logged while
                     // currentList0 is still stored. The list name object is optional and may be
                     // null here.
                     JSONObject jCurrentList = jFullData.getJSONObject("currentList" + l);
                     JSONObject jListName = jCurrentList.optJSONObject(Consts.CurrentItemModel.listName);
                     DataUtil.putListNameObject(mContext, jListName, l);
                     DataUtil.addCurrent(mContext, jCurrentList.getJSONArray("current"), l);
                  } catch (JSONException e) {
                     Log(WARN, "Can't get current list", e);
                  }
               }
            } catch (JSONException e) {
               Log(ERROR, "Failed to get panty list", e);
               try {
                  // Replaces code 100 with ERROR_JSON_EXCEPTION (200) so the starter sees the
                  // parse failure even though success stays true.
                  jResponse.put("code", ERROR_JSON_EXCEPTION);
               } catch (JSONException ignore) {
               }
            }
         }
      }

      // The payload is dropped so the broadcast carries only the status fields.
      jResponse.remove("data");
      sendBroadcast(jResponse);

      // The image sync starts whatever the outcome; it checks the credentials itself.
      Intent syncImage = new Intent(this, DataSyncImage.class);
      startService(syncImage);

      stopSelf();
   }

   private void sendBroadcast(JSONObject jResponse) {
      Log(VERBOSE, "sendBroadcast()");

      // Starters that gave no UID get no completion message.
      if (returnUID > 0) {
         Intent i = new Intent("com.telmevio.greenmoon.global.BROADCAST_EVENT");
         Bundle b = new Bundle();
         b.putString("com.telmevio.greenmoon.global.BROADCAST_COMMAND", "DATA_SYNC_COMPLETE");
         b.putLong(BROADCAST_UID, returnUID);
         b.putString(BROADCAST_RESPONSE, jResponse.toString());
         i.putExtras(b);
         LocalBroadcastManager.getInstance(this).sendBroadcast(i);
      }
   }

   /**
    * Asks HTTPRequestService, on its request action, to stop the request tagged with httpUID.
    */
   private void cancelWebRequest() {
      Intent i = new Intent("com.telmevio.httpRequest.REQUEST_BROADCAST");
      Bundle b = new Bundle();
      b.putLong("com.telmevio.UID", httpUID);
      b.putBoolean("com.telmevio.REQUEST_STOP", true);
      i.putExtras(b);
      LocalBroadcastManager.getInstance(this).sendBroadcast(i);
   }

   private void Log(String content) {
      Log(DEBUG, content);
   }

   private void Log(int logLevel, String content) {
      Log(logLevel, content, null);
   }

   private void Log(int logLevel, String content, Exception exception) {
      Debug.Log(mContext, logLevel, className, content, exception, false);
   }

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }
}
