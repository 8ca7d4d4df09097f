/*
 * Turns each push data message into a notification, or into an in-game rewarded video popup when
 * the game is active. onMessageReceived reads the data map as JSON, filters by priority and hour,
 * derives a notification id from the type field, and picks a big picture, big text or plain style.
 * The enriched JSON goes into the data URI of an intent that opens AppActivity, the id is added to
 * the shared notif_ids preference list, and a display stat is recorded before the show-or-popup
 * decision. The builder, style and manager are static fields overwritten on every message.
 */
package com.renmelio.nova;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bahubali.game.AppActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.libbaaha.game.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService  extends FirebaseMessagingService {
   private static final String TAG = "MyFirebaseMsgService";
   private static NotificationCompat.Builder builder;
  private static NotificationCompat.BigPictureStyle bigPictureBuilder;
  private static NotificationManager mManager;

   @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

      if (remoteMessage != null) {
         boolean isBigPictureStyle = false;
         boolean isBigTextStyle = false;
         //For unique notification Id
         int notifId = 100;
         String title = "";
         String message = "";
         String picUri = "";
         // Defaults to 1, which passes the hour check below at any time.
         int priority = 1;
         
         Log.e(TAG, "From: " + remoteMessage.getFrom());
         Log.e(TAG, "Data Content: " + remoteMessage.getData().toString());
         
         try {

            Map<String, String> data = remoteMessage.getData();
            JSONObject dataContent = new JSONObject(data);
            Log.i(TAG, "JSON_OBJECT " + dataContent.toString());

            // priority and type arrive as strings and go through Integer.parseInt, so a
            // non-numeric value throws NumberFormatException, which the JSONException handler at
            // the end does not catch.
            if(dataContent.has("priority"))
               priority = Integer.parseInt(dataContent.getString("priority"));
         
            Calendar calendar = Calendar.getInstance();
            int mHour = calendar.get(Calendar.HOUR_OF_DAY);
            // With the inclusive upper bound, a priority 2 message shows from 09:00 through 23:59
            // and is dropped, not deferred, from 00:00 to 08:59; priority 1 or lower ignores the
            // clock.
            int start_time = 9;
            int end_time = 23;
            
            // High priority notifications are only shown during the allowed hours
            if (priority <= 1 || (mHour >= start_time && mHour <= end_time)) {
            
               if(dataContent.has("type"))
                  notifId += Integer.parseInt(dataContent.getString("type"));
            
               if(dataContent.has("title"))
                  title = dataContent.getString("title");
            
               if(dataContent.has("body"))
                  message = dataContent.getString("body");
            
               // A message with neither title nor body shows nothing and records no stat.
               if(!title.equals("") || !message.equals("")){
            
                  if(dataContent.has("pic_url")) {
                  
                     isBigPictureStyle = true;
                     picUri = dataContent.getString("pic_url");
                     Log.i(TAG, "Notification with big style at " + picUri);
                  }
                  
                  if(dataContent.has("expandable")) {
                     if (dataContent.getString("expandable").equals("true")) {
                        isBigTextStyle = true;
                        Log.i(TAG, "Notification with big text");
                     }
                  }
                  
                  // Below Jelly Bean the expanded styles are turned off, leaving only the plain
                  // notification.
                  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                     isBigPictureStyle = false;
                     isBigTextStyle = false;
                  }
                  
                  builder = new NotificationCompat.Builder(this)
                      .setContentTitle(title)
                      .setContentText(message)
                      .setSmallIcon(R.mipmap.ic_stat_notification_icon);
               
                  Context context = getApplicationContext();
                  Intent sintent = new Intent(context, AppActivity.class);
               
                  // These writes change the JSON that becomes the intent data, so the opened
                  // activity gets the title and body as title and text, plus notifType push,
                  // alongside every original field.
                  dataContent.put("title", title);
                  dataContent.put("text", message);
                  dataContent.put("notifType", "push");
               
                  sintent.setData(Uri.parse(dataContent.toString()));
               
                  mManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
               
                  PendingIntent pendingNotificationIntent = PendingIntent
                      .getActivity(context, 5, sintent, PendingIntent.FLAG_UPDATE_CURRENT);
               
                  builder.setContentIntent(pendingNotificationIntent);
               
                  Notification notif;
               
                  // pic_url takes precedence over expandable; when both are present only the
                  // picture style is used.
                  if (isBigPictureStyle) {
                     bigPictureBuilder = new NotificationCompat.BigPictureStyle()
                         .setBigContentTitle(title)
                         .setSummaryText(message);
                  
                     Log.d(TAG, "pic url "+ picUri);

                     URL url = null;
                     try {
                        url = new URL(picUri);
                        try {
                           // The image is fetched synchronously on the thread running
                           // onMessageReceived; a bad URL or read failure only logs, and the
                           // notification still shows its title and summary without a picture.
                           InputStream in = (InputStream) url.getContent();
                           Bitmap bmp = BitmapFactory
                               .decodeStream(in);
                           in.close();
                           bigPictureBuilder.bigPicture(bmp);
                        
                        } catch (IOException e) {
                           e.printStackTrace();
                        }
                     } catch (MalformedURLException e) {
                        e.printStackTrace();
                     }
                     notif = builder
                         .setAutoCancel(true)
                         .setStyle(bigPictureBuilder)
                         .build();
                  } else if(isBigTextStyle) {
                     notif = builder
                         .setAutoCancel(true)
                         .setStyle(
                             new NotificationCompat.BigTextStyle()
                                 .bigText(message)
                                 .setBigContentTitle(title))
                         .build();
                  } else {
                     notif = builder.setAutoCancel(true).build();
                  }
               
                  // The id is recorded before the foreground check, so it is listed even when
                  // nothing is shown; ids already present are skipped, so "101" plus 107 gives
                  // "101,107".
                  final SharedPreferences prefs = context.getSharedPreferences("Cocos2dxPrefsFile", 0);
                  SharedPreferences.Editor edit = prefs.edit();
                  String memString = prefs.getString("mf:cr:notif_ids", "");
                  if (memString.isEmpty()) {
                     memString = Integer.toString(notifId);
                  } else {
                     if (!AppActivity.ifNotifIdAlreadyPresent(memString, Integer.toString(notifId)))
                        memString += "," + Integer.toString(notifId);
                  }
                  Log.i(TAG, "Adding notifId to memory: " + Integer.toString(notifId));
                  edit.putString("mf:cr:notif_ids", memString);
                  edit.commit();
               
               
                  String param1 = "";
                  String param2 = "";
                  String param3 = "";
                  String cta    = "";
                  int type      = 0;
               
                  if(dataContent.has("param1"))
                     param1 = dataContent.getString("param1");
                  if(dataContent.has("param2"))
                     param2 = dataContent.getString("param2");
                  if(dataContent.has("param3"))
                     param3 = dataContent.getString("param3");
                  if(dataContent.has("cta"))
                     cta = dataContent.getString("cta");
                  // The same "type" field that went into notifId, read raw here for the stat and
                  // the popup check.
                  if(dataContent.has("type"))
                     type = Integer.parseInt(dataContent.getString("type"));
               
                  // The message's param1 to param3 and cta fill the phylum through genus slots, so
                  // cta also becomes the fallback pid inside statsCountBackground.
                  StatsInterface.statsCountBackground("push_notif_display", 1, "type_"+type, param1, param2, param3, cta, context);
               
                  Log.e(TAG, "Notification Id: " + Integer.toString(notifId));
                  notif.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_sound);
               
                  // The notification shows only when the game is in the background and no payment
                  // is in progress; otherwise it is dropped, except that a rewarded-video type is
                  // handed to the game as a queued popup with the three params.
                  if(!AppActivity.is_app_on_foreground && !AppActivity.is_payment_in_progress)
                     mManager.notify(notifId, notif);
                  else if(type==AppActivity.PUSH_NOTIF_REWARDED_VIDEO)
                     AppActivity.enqueueRewardedVideoPopup(param1, param2, param3);
               
               }
            }
         } catch (JSONException e)
         {
            e.printStackTrace();
         }
      }
    }
}
