/*
 * Shared constants: preference keys, the JSON field names for pantry items, current-list items,
 * list names, item images and sync credentials, and the limits on lists.
 */
package com.telmevio.greenmoon;

public class Consts {
   public static final boolean DEBUG = true;

   public static final String sortBy = "sortBy";
   public static final String sortByAlpha = "alpha";
   public static final String sortByCategory = "cat";
   public static final String sortByWatch = "sortByWatch";

   public static final String index = "index";
   public static final String lastIndex = "lastIndex";
   public static final String deviceId = "deviceId";
   public static final String initSetupDone = "initSetupDone";
   public static final String currentIndex = "currentIndex";
   public static final String imagePrefix = "image_";

   /**
    * Number of list slots; the dialog and both sync paths loop over slots 0 to maxLists - 1, and
    * per-list keys append the slot, so currentIndex with slot 1 becomes "currentIndex1".
    */
   public static final int maxLists = 2;
   public static final int maxListNameLength = 14;

   //default category name
   public static final String defaultCategory = "Other";

   /**
    * The sync server. The system property "greenmoon.hostAddress" points it elsewhere, such as the
    * stand-in on this machine.
    */
   public static final String hostAddress = System.getProperty("greenmoon.hostAddress", "https://pantry-sync.example");

   /**
    * Field names inside a pantry item's JSON object; DataSyncImage treats an imageMod above 0 as
    * an item that has an image.
    */
   public class PantryItemModel {
      public static final String id = "id";
      public static final String deleted = "del";
      public static final String title = "title";
      public static final String category = "cat";
      public static final String modified = "mod";
      public static final String renewTime = "renewTime";
      public static final String renewInterval = "renewInterval";
      public static final String imageMod = "imageMod";
   }

   /**
    * Field names inside a current-list item; it shares the id, del, title and mod strings with
    * PantryItemModel.
    */
   public class CurrentItemModel {
      public static final String id = "id";
      public static final String deleted = "del";
      public static final String title = "title";
      public static final String qty = "qty";
      public static final String listName = "listName";
      public static final String modified = "mod";

      public class ListNameModel {
         public static final String name = "name";
         public static final String modified = "mod";
      }
   }

   /**
    * An image object's mod value is compared against the pantry item's imageMod to decide whether
    * the image is downloaded again.
    */
   public class ItemImageModel {
      public static final String id = "id";
      public static final String modified = "mod";
      public static final String imageData = "imageData";
   }

   /**
    * Keys in the save preferences that both sync services read; a sync request is sent only when
    * loggedIn is true and userid and auth are non-empty.
    */
   public class Sync {
      public static final String email = "email";
      public static final String auth = "auth";
      public static final String userid = "userId";
      public static final String loggedIn = "loggedIn";
   }
}
