/*
 * Robolectric tests of MyFirebaseMessagingService.onMessageReceived fed with data-only messages.
 * They check that a push is posted with id 100 plus its type, that tapping it opens AppActivity
 * with notifType "push", that the id is recorded and a stats row sent, and that nothing is posted
 * without a title or body. They also cover expandable text and picture styles, the night-time
 * block on priority 2, the popup queue used while the game runs, and silence during a payment.
 */
package com.renmelio.nova;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.bahubali.game.AppActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
   @Rule public GameRule game = new GameRule();
   private final Application app = RuntimeEnvironment.getApplication();
   private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
   private final SharedPreferences prefs = app.getSharedPreferences("Cocos2dxPrefsFile", 0);

   /** Hands a data message of the given keys and values to the service, as the Firebase SDK does. */
   private void receive(String... data) {
      Bundle bundle = new Bundle();
      for (int i = 0; i < data.length; i += 2)
         bundle.putString(data[i], data[i + 1]);
      Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
         .onMessageReceived(new RemoteMessage(bundle));
   }

   @Test
   public void pushIsPostedListedCountedAndOpensTheGame() throws Exception {
      prefs.edit().putString("pid", "p2").commit();
      receive("type", "2", "title", "Hello", "body", "World", "param1", "x");
      // Type 2 is posted as id 102.
      Notification posted = shadowOf(notifications).getNotification(102);
      assertEquals("Hello", posted.extras.getString(Notification.EXTRA_TITLE));
      assertEquals("World", posted.extras.getString(Notification.EXTRA_TEXT));

      posted.contentIntent.send();
      Intent opened = shadowOf(app).getNextStartedActivity();
      assertEquals(AppActivity.class.getName(), opened.getComponent().getClassName());
      // Local notifications carry notifType "local" in the same JSON field.
      assertEquals("push", new JSONObject(opened.getData().toString()).getString("notifType"));
      assertEquals("102", prefs.getString("mf:cr:notif_ids", ""));
      // The five fields are type_2, param1's value x, then three empty ones; unlike the local row,
      // the pid is not repeated.
      assertTrue(game.nextRow(5).startsWith("p2,gplay|push_notif_display,1,type_2,x,,,,"));
   }

   @Test
   public void messageWithoutTitleOrBodyIsDropped() throws Exception {
      // With neither title nor body there is no notification, and no stats row arrives within one
      // second.
      receive("type", "2", "param1", "x");
      assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
      assertNull(game.nextRow(1));
   }

   @Test
   public void expandableMessageGetsBigTextAndPicUrlBigPicture() {
      // A body alone, without a title, is enough to post; expandable true puts the body in the big
      // text.
      receive("type", "3", "body", "A long text", "expandable", "true");
      Notification posted = shadowOf(notifications).getNotification(103);
      assertEquals("A long text", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
      // The stats server has a handler only for /stats/s, so this picture fetch gets an error
      // reply; the post must still use BigPictureStyle.
      receive("type", "5", "body", "See", "expandable", "true", "pic_url", game.stats.url() + "/none.png");
      posted = shadowOf(notifications).getNotification(105);
      assertEquals(Notification.BigPictureStyle.class.getName(), posted.extras.getString(Notification.EXTRA_TEMPLATE));
   }

   @Test
   public void highPriorityIsPostedInTheDaytimeOnly() {
      // At local hour 3 the priority 2 message must not be posted; at noon the same type is posted
      // as id 104.
      game.atHour(3);
      receive("type", "4", "title", "Night", "priority", "2");
      assertNull(shadowOf(notifications).getNotification(104));
      game.atHour(12);
      receive("type", "4", "title", "Day", "priority", "2");
      assertNotNull(shadowOf(notifications).getNotification(104));
   }

   @Test
   public void busyGameQueuesRewardedVideoAndPostsNothing() {
      // A resumed game counts as busy.
      game.startGame();
      String rewardedVideo = String.valueOf(AppActivity.PUSH_NOTIF_REWARDED_VIDEO);
      receive("type", rewardedVideo, "title", "Free coins", "param1", "a", "param2", "b", "param3", "c");
      // poll removes the entry, so the static queue, which GameRule does not reset, is left empty
      // for later tests.
      assertArrayEquals(new String[] { "a", "b", "c" }, AppActivity.rewardedVideoPopups.poll());
      assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
   }

   @Test
   public void paymentInProgressPostsNothing() {
      // GameRule sets this back to false after the test.
      AppActivity.is_payment_in_progress = true;
      receive("type", "2", "title", "Hello");
      assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
   }
}
