/*
 * Robolectric tests of the local notification path. LocalNotificationService.queueNotif is checked
 * to set an RTC_WAKEUP alarm aimed at LocalNotificationReceiver. The receiver is checked to
 * forward its extras to the service only in the daytime and only when extras exist. The service is
 * checked to post a notification whose id is its type, record that id once in "mf:cr:notif_ids",
 * open AppActivity with JSON data and send a stats row, and to stay silent while the game is in
 * the foreground.
 */
package com.renmelio.nova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
   /**
    * The rule restores the time zone, activity and stats server after each test, because the code
    * under test reads static and process-wide state.
    */
   @Rule public GameRule game = new GameRule();
   private final Application app = RuntimeEnvironment.getApplication();
   private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
   private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
   /**
    * The same preferences file the Cocos2dxHelper stub uses; tests seed "pid" and the notification
    * id list here.
    */
   private final SharedPreferences prefs = app.getSharedPreferences("Cocos2dxPrefsFile", 0);

   /**
    * The extras the service reads; in these tests type 3 is also posted as notification id 3.
    */
   private static Bundle notif(int type) {
      Bundle bundle = new Bundle();
      bundle.putString("title", "Come back");
      bundle.putString("action", "Play");
      bundle.putInt("type", type);
      bundle.putString("version", "1.2");
      return bundle;
   }

   private ScheduledAlarm queue(int seconds) {
      // Calls queueNotif on a created service object directly, always with type 3, then reads back
      // the alarm it left.
      Robolectric.buildService(LocalNotificationService.class).create().get().queueNotif(notif(3), seconds);
      return shadowOf(alarms).getNextScheduledAlarm();
   }

   /** Starts the service with the intent that the receiver forwards. */
   private void post(int type) {
      // startCommand(0, 1) runs onStartCommand synchronously with flags 0 and start id 1.
      Robolectric.buildService(LocalNotificationService.class, new Intent().putExtras(notif(type)))
         .create().startCommand(0, 1);
   }

   private void broadcast(Intent intent) {
      app.sendBroadcast(intent);
      // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
      // asserts.
      ShadowLooper.idleMainLooper();
   }

   @Test
   public void queueNotifSetsAWakeUpAlarmForTheReceiver() {
      long now = System.currentTimeMillis();
      ScheduledAlarm alarm = queue(60);
      assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
      // The trigger should be about now plus 60000 ms; one second of slack covers the time between
      // reading now and scheduling.
      assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 60000) < 1000);
      Intent fired = shadowOf(alarm.operation).getSavedIntent();
      assertEquals(LocalNotificationReceiver.class.getName(), fired.getComponent().getClassName());
   }

   @Test
   public void firedAlarmStartsTheServiceInTheDaytime() throws Exception {
      // Noon local time must count as daytime for the receiver.
      game.atHour(12);
      // Sending the alarm's PendingIntent does what the alarm would do when it goes off.
      queue(60).operation.send();
      ShadowLooper.idleMainLooper();
      Intent started = shadowOf(app).getNextStartedService();
      assertEquals(LocalNotificationService.class.getName(), started.getComponent().getClassName());
      assertEquals("Come back", started.getStringExtra("title"));
   }

   @Test
   public void receiverStartsNothingAtNightOrWithoutExtras() {
      // The first broadcast has extras but comes at 3 a.m.; the second comes at noon but carries
      // no extras.
      game.atHour(3);
      broadcast(new Intent(app, LocalNotificationReceiver.class).putExtras(notif(3)));
      game.atHour(12);
      broadcast(new Intent(app, LocalNotificationReceiver.class));
      // One check covers both broadcasts: neither may start a service.
      assertNull(shadowOf(app).getNextStartedService());
   }

   @Test
   public void serviceNotificationIsListedCountedAndOpensTheGame() throws Exception {
      prefs.edit().putString("pid", "p6").commit();
      post(3);
      Notification posted = shadowOf(notifications).getNotification(3);
      assertEquals("Come back", posted.extras.getString(Notification.EXTRA_TITLE));
      assertEquals("Play", posted.extras.getString(Notification.EXTRA_TEXT));
      // The sound is an android.resource URI for a numeric resource id; the next line checks that
      // id is the notification_sound entry.
      assertEquals("android.resource://com.libbaaha.game/2131034113", posted.sound.toString());
      assertEquals("notification_sound", app.getResources().getResourceEntryName(2131034113));

      posted.contentIntent.send();
      // The opened activity's data string is parsed as a JSON object, not used as a real URI.
      JSONObject data = new JSONObject(shadowOf(app).getNextStartedActivity().getData().toString());
      assertEquals("local", data.getString("notifType"));
      assertEquals(3, data.getInt("type"));
      assertEquals("3", prefs.getString("mf:cr:notif_ids", ""));
      // After "pid,gplay|" come the event, the count 1, then five fields: type_3, the extras'
      // version 1.2, two empty ones, and the pid again.
      assertTrue(game.nextRow(5).startsWith("p6,gplay|local_notif_display,1,type_3,1.2,,,p6,"));
   }

   @Test
   public void notificationIdIsListedOnce() {
      prefs.edit().putString("mf:cr:notif_ids", "13").commit();
      post(3);
      post(5);
      post(5);
      // 13 was seeded; 3 and 5 are appended in order with comma separators, and the repeated 5 is
      // not added again.
      assertEquals("13,3,5", prefs.getString("mf:cr:notif_ids", ""));
   }

   @Test
   public void nothingIsPostedWhileTheGameIsInTheForeground() {
      // With AppActivity resumed the foreground flag is true.
      game.startGame();
      post(3);
      assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
   }
}
