/*
 * Holds the game's process-wide static state: the live activity, set in onCreate and cleared in
 * onDestroy only if it is still the same object; a foreground flag switched by onResume and
 * onPause; and a concurrent queue of three-string popup records. onCreate also hands the activity
 * to Cocos2dxHelper, so helper reads and writes depend on onCreate having run first.
 */
package com.bahubali.game;

import android.app.Activity;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * The game's launcher activity. The notification services and StatsInterface read its state.
 */
public class AppActivity extends Activity {
   /** The push "type" of a message that offers a rewarded video. */
   public static final int PUSH_NOTIF_REWARDED_VIDEO = 1;

   /**
    * True only between onResume and onPause; being static, it keeps its last value after the
    * activity is gone.
    */
   public static boolean is_app_on_foreground = false;
   /** Set by the game's payment flow while a purchase runs. */
   public static boolean is_payment_in_progress = false;

   /** Rewarded video popups (param1, param2, param3) waiting for the game to show them in turn. */
   public static final Queue<String[]> rewardedVideoPopups = new ConcurrentLinkedQueue<String[]>();

   /**
    * Null until the first onCreate and again after onDestroy of the current activity.
    */
   private static AppActivity instance;

   public static AppActivity getInstance() {
      return instance;
   }

   public static AppActivity GetActivity() {
      return instance;
   }

   /**
    * The concurrent queue lets a service thread add while the game polls elsewhere; each entry is
    * a new array in param1, param2, param3 order.
    */
   public static void enqueueRewardedVideoPopup(String param1, String param2, String param3) {
      rewardedVideoPopups.add(new String[] { param1, param2, param3 });
   }

   /** True when id is one of the comma-separated entries of ids. */
   public static boolean ifNotifIdAlreadyPresent(String ids, String id) {
      // Whole entries are compared, so for ids "13,3" the id "1" gives false and "3" gives true; a
      // null ids throws NullPointerException.
      return Arrays.asList(ids.split(",")).contains(id);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      instance = this;
      // Cocos2dxHelper keeps this activity to reach its preferences.
      Cocos2dxHelper.init(this);
   }

   @Override
   protected void onResume() {
      super.onResume();
      is_app_on_foreground = true;
   }

   @Override
   protected void onPause() {
      is_app_on_foreground = false;
      super.onPause();
   }

   @Override
   protected void onDestroy() {
      // A newer activity may already have replaced instance in its own onCreate; clearing only
      // when it is this one keeps that newer reference.
      if (instance == this)
         instance = null;
      super.onDestroy();
   }
}
