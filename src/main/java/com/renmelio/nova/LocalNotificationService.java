/*
 * Turns a scheduled broadcast's extras into a system notification and can schedule such
 * broadcasts. queueNotif sets a wake-up alarm that later fires LocalNotificationReceiver, which
 * starts this service with the same extras. onStart then reads title, action, type, version and
 * info, records a display stat, and builds a notification whose tap opens AppActivity with a JSON
 * payload in the intent data. The notification is shown, and its type added to the shared
 * notif_ids preference list, only while the game activity is absent or in the background; the
 * service stops itself after each start.
 */
package com.renmelio.nova;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bahubali.game.AppActivity;
import com.bahubali.game.NetworkUtil;
import com.libbaaha.game.R;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationService extends Service {
   private static NotificationCompat.Builder builder;
   private NotificationManager mManager;
   
   @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
   
    @Override public void onCreate() {
       Log.e( "Alder", "LocalNotificationService onCreate");
      super.onCreate();
    }

   @Override
   public void onStart(Intent intent, int startId) {
      Log.e( "Alder", "Service on start");
      // A null intent skips all work but still reaches stopSelf, so the service ends straight
      // away.
      if (intent != null) {
         Log.e( "Alder", "Service on start 1");
         Bundle bundle = intent.getExtras();
         NetworkUtil.getConnectivityState(getApplicationContext());
         Context currContext = getApplicationContext();
         Log.e( "Birch", "notif queue displaying notif");
         String title = bundle.getString("title");
         String action = bundle.getString("action");
         Log.e( "Alder", "Service on start 2");
         
         super.onStart(intent, startId);
         Log.e( "Alder", "Service on start 3");
         mManager = (NotificationManager)(this.getApplicationContext().getSystemService(
            Context.NOTIFICATION_SERVICE));
         
         Intent sintent = new Intent(getApplicationContext(), AppActivity.class);
         JSONObject paramList = new JSONObject();
         
         
         int type = 0;
         try {
            paramList.put("notifType", "local");
            // getInt returns 0 when the extra is missing, so an absent type is reported as type_0
            // and shown with notification id 0.
            type = bundle.getInt("type");
            paramList.put("version", bundle.getString("version"));
            paramList.put("type", type);
            paramList.put("info", bundle.getString("info"));
            Log.e( "Alder", "Service on start 4");
            
            String pid = "";
            if (currContext != null)
            {
               final SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                  "Cocos2dxPrefsFile", 0);  
                pid = prefs.getString("pid", "");
            }
            Log.e( "Birch", "local notif inside pid : " + pid);
            
            // The pid read from preferences is passed in the genus slot, which
            // statsCountBackground also uses as its fallback pid.
            StatsInterface.statsCountBackground("local_notif_display", 1, "type_"+type, bundle.getString("version"), "", "",
               pid, getApplicationContext());
            
         } catch (JSONException e) {
            Log.e( "Alder", "Service on start 5");
            
            e.printStackTrace();
         }
         // Runs even after a JSONException, so the URI then holds only the fields put before the
         // failure, for example just notifType.
         sintent.setData(Uri.parse(paramList.toString()));
         
         Log.e( "Alder", "Service on start 6");
         sintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
         Log.e( "Alder", "Service on start 7");
         
         
         PendingIntent pendingNotificationIntent = PendingIntent.getActivity(
            getApplicationContext(), 0, sintent, PendingIntent.FLAG_UPDATE_CURRENT);
         Log.e( "Alder", "Service on start 8");
         
         builder = new NotificationCompat.Builder(this).setSmallIcon(
            R.mipmap.ic_stat_notification_icon)
                .setContentTitle(title)
                .setContentText(action)
            .setContentIntent(pendingNotificationIntent);
         Notification notif = builder.setAutoCancel(true).build();
         notif.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_sound);
         notif.flags |= Notification.FLAG_AUTO_CANCEL;
         
         AppActivity app = AppActivity.GetActivity();
         // Only show the notification while the game is not in the foreground
         if (app == null || !AppActivity.is_app_on_foreground) {
            Log.e( "Alder", "Service on start 9");
            if (currContext != null)
            {
               final SharedPreferences prefs = currContext.getSharedPreferences("Cocos2dxPrefsFile", 0);
               SharedPreferences.Editor edit = prefs.edit();
               // The list is a comma-separated string of shown ids, and a new type is appended
               // only when the membership check does not find it: "3" plus type 5 gives "3,5", and
               // a second type 5 leaves it unchanged.
               String memString = prefs.getString("mf:cr:notif_ids", "");
               if (memString.isEmpty()) {
                  memString = Integer.toString(type);
               } else {
                  if (!AppActivity.ifNotifIdAlreadyPresent(memString, Integer.toString(type)))
                     memString += "," + Integer.toString(type);
               }
               Log.i("Cedar", "Adding notifId to memory: " + Integer.toString(type));
               edit.putString("mf:cr:notif_ids", memString);
               edit.commit();
            }
            
            
            // Using type as the id means a later notification of the same type replaces the one
            // still in the tray.
            mManager.notify(type, notif);
         }
      }
      stopSelf(startId);
   }

   public void queueNotif(Bundle bundle, int seconds_from_now)
   {
      Log.e( "Birch", "queueLocalNotif");

      Intent myIntent =new Intent(this, LocalNotificationReceiver.class);
      AlarmManager alarmManager=(AlarmManager)getSystemService(ALARM_SERVICE);
      myIntent.putExtras(bundle);
      myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // AlarmManager replaces any pending alarm whose PendingIntent matches, and matching ignores
      // extras, so with the same receiver and request code 1 only the latest queued notification
      // stays scheduled.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, myIntent,
         Intent. FLAG_ACTIVITY_NEW_TASK);
      // seconds_from_now is multiplied by 1000 as an int before it is added to the long clock, so
      // it must stay at or below 2147483 (about 24.8 days); 60 fires the broadcast one minute
      // ahead.
      alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis()+(seconds_from_now*1000),pendingIntent);
   }
     @Override
    public void onDestroy() {
        Log.e( "LocalNotif", "Alarm Services Destroyed");
        super.onDestroy();
    }



}
