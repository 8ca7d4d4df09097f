/*
 * Tests StatsInterface against the stats server that GameRule starts. statsCount is checked to
 * hold its rows and send them together ten seconds later on the main looper, in call order.
 * statsCountBackground is checked to send one row at once. With no network, a row is expected to
 * be added to the "pendingStats" preference and not sent.
 */
package com.renmelio.nova;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StatsInterfaceTest {
   @Rule public GameRule game = new GameRule();
   private final Context context = RuntimeEnvironment.getApplication();
   private final SharedPreferences prefs = context.getSharedPreferences("Cocos2dxPrefsFile", 0);

   @Test
   public void statsCountSendsItsBatchAfterTenSeconds() throws Exception {
      game.startGame();
      prefs.edit().putString("pid", "p7").commit();
      StatsInterface.statsCount("level_up", 1, "k", "ph", "cl", "fa", "ge");
      StatsInterface.statsCount("coins", 5, "", "", "", "", "");
      // Robolectric's main looper runs delayed tasks only when idled: after 9 seconds nothing has
      // gone out, and the 10th second releases the batch.
      ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
      assertNull(game.nextRow(1));
      ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
      // Rows arrive in call order, and empty fields stay as empty places between commas.
      assertTrue(game.nextRow(5).startsWith("p7,gplay|level_up,1,k,ph,cl,fa,ge,"));
      assertTrue(game.nextRow(5).startsWith("p7,gplay|coins,5,,,,,,"));
   }

   @Test
   public void statsCountBackgroundSendsOneRowAtOnce() throws Exception {
      prefs.edit().putString("pid", "p8").commit();
      // This variant takes a Context and is not held back by the main looper delay.
      StatsInterface.statsCountBackground("push_open", 1, "k", "ph", "cl", "fa", "ge", context);
      assertTrue(game.nextRow(5).startsWith("p8,gplay|push_open,1,k,ph,cl,fa,ge,"));
   }

   @Test
   public void offlineRowIsAddedToPendingStatsAndNotSent() throws Exception {
      // No active network, so the row must be stored and not sent.
      shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
      prefs.edit().putString("pendingStats", "a").commit();
      StatsInterface.statsCountBackground("b", 1, "", "", "", "", "", context);
      // The store happens off the test thread, so this waits up to 50 × 100 ms = 5 seconds for
      // pendingStats to change from "a".
      for (int tries = 0; tries < 50 && prefs.getString("pendingStats", "").equals("a"); tries++)
         Thread.sleep(100);
      // The new row is appended to the existing text after a "|" separator.
      assertTrue(prefs.getString("pendingStats", "").startsWith("a|b,1,,,,,,"));
      assertTrue(game.stats.rows.isEmpty());
   }
}
