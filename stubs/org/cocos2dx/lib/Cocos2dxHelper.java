// A plain stand-in for the Cocos2d-x engine's Java helper, which is not served: only the calls
// that this project makes. Values live in the "Cocos2dxPrefsFile" preferences of the activity
// that AppActivity hands over in onCreate.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * In this stub every call made before init throws NullPointerException, because preferences() uses
 * the unset activity.
 */
public class Cocos2dxHelper {
   private static Activity activity;

   public static void init(Activity activity) {
      Cocos2dxHelper.activity = activity;
   }

   public static String getStringForKey(String key, String defaultValue) {
      return preferences().getString(key, defaultValue);
   }

   public static void setStringForKey(String key, String value) {
      preferences().edit().putString(key, value).commit();
   }

   private static SharedPreferences preferences() {
      return activity.getSharedPreferences("Cocos2dxPrefsFile", 0);
   }
}
