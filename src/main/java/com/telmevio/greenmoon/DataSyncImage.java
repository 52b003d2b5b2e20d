/*
 * Brings item images up to date after a data sync: it finds pantry items whose image timestamp is
 * newer than the locally saved image and requests each image from the image endpoint through
 * HTTPRequestService. Each request's UID is kept in the httpUID list, and the response receiver
 * hands matching replies to handleResponse on a new thread, which saves the image object. Nothing
 * counts the outstanding requests; a watchdog timer ends the service instead, set to 900 seconds
 * when requests go out and reset to 30 seconds after every reply. The credentials and the UID list
 * are reloaded on each start.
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

import com.telmevio.greenmoon.exception.DataException;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DataSyncImage extends Service {
   private static final String className = "DataSyncImage";
   private Context mContext;
   private static final boolean debug = true;
   /**
    * Seconds before the service stops if no reply arrives at all after the requests go out.
    */
   private int watchDogStartDelay = 900;
   /**
    * Seconds the service waits after each reply for the next one before stopping.
    */
   private int watchDogPokeDelay = 30;
   private Timer watchDog;
   private String userid;
   private String auth;
   /**
    * UIDs of the image requests sent since the last start; a reply is handled only if its UID is
    * listed.
    */
   private List<Long> httpUID;

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate();
   }

   public int onStartCommand(Intent intent, final int flags, final int startId) {
      mContext = this;
      Log(VERBOSE, "--onStartCommand--");

      // A second start while images download must not register the receiver twice.
      LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mHTTPResponseReceiver);
      LocalBroadcastManager.getInstance(mContext).registerReceiver(
              mHTTPResponseReceiver, new IntentFilter("com.telmevio.httpRequest.RESPONSE_BROADCAST")
      );

      // A fresh list on each start, so replies to requests from an earlier start no longer match.
      httpUID = new ArrayList<>();

      SharedPreferences pref = Util.getSavePref(mContext);
      boolean isLoggedIn = pref.getBoolean(Consts.Sync.loggedIn, false);
      userid = pref.getString(Consts.Sync.userid, "");
      auth = pref.getString(Consts.Sync.auth, "");

      // Each missing credential is logged separately, but any one of them stops the service before
      // a request is sent.
      if (!isLoggedIn) {
         Log(WARN, "Not logged in");
      }
      if (userid.isEmpty()) {
         Log(WARN, "No user id saved");
      }
      if (auth.isEmpty()) {
         Log(WARN, "No auth saved");
      }

      if (isLoggedIn && !userid.isEmpty() && !auth.isEmpty()) {
         downloadNewImages();
      } else {
         stopSelf();
      }

      return START_NOT_STICKY;
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      Log(VERBOSE, "--onDestroy--");
      // Ends the watchdog's timer thread too.
      stopWatchDog();

      try {
         LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mHTTPResponseReceiver);
      } catch (Exception e) {
         Log(WARN, "Unable to un-reg broadcast", e);
      }
   }

   public void downloadNewImages() {
      List<JSONObject> itemsWithImages = new ArrayList<>();
      List<String> pantryIndex = DataUtil.loadPantryIndex(mContext);

      // The first pass keeps only items whose imageMod is above 0; items missing from storage are
      // logged and skipped.
      for (int i = 0; i < pantryIndex.size(); i++) {
         try {
            JSONObject jPantryItem = DataUtil.loadPantryItem(mContext, pantryIndex.get(i));
            long imageMod = jPantryItem.optLong(Consts.PantryItemModel.imageMod, 0);
            if (imageMod > 0) {
               itemsWithImages.add(jPantryItem);
            }
         } catch (DataException e) {
            Log(WARN, "Pantry item " + pantryIndex.get(i) + " not found", e);
         }
      }

      List<String> imageIdsToUpdate = new ArrayList<>();

      Log(INFO, itemsWithImages.size() + " items with images.");
      for (int i = 0; i < itemsWithImages.size(); i++) {
         JSONObject jPantryItem = itemsWithImages.get(i);

         String itemId = jPantryItem.optString(Consts.PantryItemModel.id);
         long itemImageMod = jPantryItem.optLong(Consts.PantryItemModel.imageMod);

         // No saved image leaves localImageMod at 0, so any item with an image is fetched.
         long localImageMod = 0;
         try {
            JSONObject localImageObject = DataUtil.loadImageObject(mContext, itemId);
            localImageMod = localImageObject.optLong(Consts.ItemImageModel.modified);
         } catch (DataException ignore) {

         }

         // Only a strictly newer server time triggers a download: item 1500 against local 1200 is
         // fetched, 1200 against 1200 is not.
         if (itemImageMod > localImageMod) {
            imageIdsToUpdate.add(itemId);
         }
      }

      if (imageIdsToUpdate.isEmpty()) {
         Log("No images need updating.");
         stopSelf();
      } else {
         //stop the service if responses stop coming in
         startWatchDog(watchDogStartDelay);

         Log(INFO, imageIdsToUpdate.size() + " images need updating.");
         // All requests go out at once, one HTTPRequestService start per image.
         for (int i = 0; i < imageIdsToUpdate.size(); i++) {
            syncImage(imageIdsToUpdate.get(i));
         }
      }
   }

   public void syncImage(String requestImageId) {
      Log(VERBOSE, "syncImage(" + requestImageId + ")");
      Intent i = new Intent(mContext, HTTPRequestService.class);
      Bundle b = new Bundle();

      JSONObject jRequestData = new JSONObject();
      try {
         jRequestData.put("userid", userid);
         jRequestData.put("auth", auth);

         jRequestData.put("action", "requestImage");
         jRequestData.put("requestImageId", requestImageId);
      } catch (JSONException ignore) {
      }

      // Requests sent in the same millisecond share a UID. The receiver starts one handler per
      // response, at its first matching list entry.
      long currentTime = System.currentTimeMillis();
      httpUID.add(currentTime);
      b.putLong("com.telmevio.UID", currentTime);
      // Retry count 7 and the image endpoint are passed to HTTPRequestService as extras.
      b.putInt("com.telmevio.RETRY", 7);
      b.putString("com.telmevio.URL", Consts.hostAddress+"/sync_image");
      b.putString("com.telmevio.REQUEST_DATA", jRequestData.toString());

      i.putExtras(b);
      startService(i);
   }

   private BroadcastReceiver mHTTPResponseReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         if (intent != null) {
            final Bundle b = intent.getExtras();

            if (b != null) {
               for (int i = 0; i < httpUID.size(); i++) {
                  // The Long entry unboxes for the comparison, so UID values are compared, not
                  // object references.
                  if (httpUID.get(i) == b.getLong("com.telmevio.UID")
                          && b.containsKey("com.telmevio.RESPONSE")) {
                     //spawn thread so we can return right away
                     new Thread(new Runnable() {
                        public void run() {
                           handleResponse(b.getString("com.telmevio.RESPONSE"));
                        }
                     }).start();
                     break;
                  }
               }
            }
         }
      }
   };

   private void handleResponse(final String response) {
      // Every reply, even a failed or unparseable one, resets the watchdog to watchDogPokeDelay,
      // so the service ends 30 seconds after the last reply.
      pokeWatchDog();

      JSONObject jResponse = new JSONObject();
      if (response != null) {
         try {
            jResponse = new JSONObject(response);
         } catch (JSONException ignore) {
         }
      }

      if (jResponse.optBoolean("success")) {
         // Code 100 means data holds the image object as a JSON string; other codes save nothing.
         if (jResponse.optInt("code") == 100) {
            try {
               String data = jResponse.getString("data");
               JSONObject jImageObject = new JSONObject(data);

               //save the object
               DataUtil.saveImageObject(mContext, jImageObject);
               Log("Image updated");
            } catch (JSONException e) {
               Log(ERROR, "Failed to parse", e);
            }
         }
      }
   }

   /**
    * time is in seconds, so 30 schedules 30000 ms. Any earlier timer is cancelled first. The task
    * stops the service and ends its own task; onDestroy ends the timer.
    */
   private synchronized void startWatchDog(int time) {
      Log(VERBOSE, "startWatchDog()");
      stopWatchDog();
      watchDog = new Timer();
      watchDog.schedule(new TimerTask() {
         @Override
         public void run() {
            Log("watch dog hit");
            stopSelf();
            cancel();
         }
      }, time * 1000);
   }

   /**
    * Synchronized with start and stop because replies arrive on their own threads and may poke at
    * the same time; the lock is reentrant, so the nested calls do not block.
    */
   private synchronized void pokeWatchDog() {
      Log(VERBOSE, "pokeWatchDog()");
      if (watchDog != null) {
         stopWatchDog();
      }
      startWatchDog(watchDogPokeDelay);
   }

   /**
    * Does nothing when no timer is set, so onDestroy and startWatchDog can call it whether or not
    * a timer runs.
    */
   private synchronized void stopWatchDog() {
      Log(VERBOSE, "stopWatchDog()");
      if (watchDog != null) {
         watchDog.cancel();
         watchDog = null;
         Log("watchDog stopped");
      }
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
