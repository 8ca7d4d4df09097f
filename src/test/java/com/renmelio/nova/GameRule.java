/*
 * A JUnit rule shared by the notification and stats tests. Before each test it starts a
 * StatsServer on a free loopback port and points StatsInterface.STATS_SERVER at it. After each
 * test it finishes any started activity, resets the payment flag and the default time zone, and
 * stops the server. Tests read received rows through nextRow and set the local clock with atHour.
 */
package com.renmelio.nova;

import com.bahubali.game.AppActivity;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stats.StatsServer;

/**
 * Per test: the stats stand-in with STATS_SERVER pointed at it, the local hour, and the game's
 * activity, all put back afterwards (static fields outlive a test).
 */
public class GameRule extends ExternalResource {
   StatsServer stats;
   private final TimeZone zone = TimeZone.getDefault();
   private ActivityController<AppActivity> game;

   @Override
   protected void before() throws IOException {
      // Port 0 lets the system choose a free port, which url() reads back.
      stats = new StatsServer(0);
      StatsInterface.STATS_SERVER = stats.url();
   }

   @Override
   protected void after() {
      // Running the rest of the lifecycle clears AppActivity's static instance and foreground
      // flag, so the next test starts clean.
      if (game != null)
         game.pause().stop().destroy();
      AppActivity.is_payment_in_progress = false;
      TimeZone.setDefault(zone);
      stats.stop();
   }

   /** Picks the default time zone in which the local hour is now the given one. */
   void atHour(int hour) {
      int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
      // Keeps the offset within -12..11: wanting hour 3 when UTC is 20 gives floorMod(-5, 24) - 12
      // = 7, and 20 + 7 wraps to 3.
      int offset = Math.floorMod(hour - utcHour + 12, 24) - 12;
      // %+d always writes a sign, giving names such as GMT+7, GMT-5 or GMT+0.
      TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
   }

   /** Starts AppActivity as Android does; it stays in the foreground until the test ends. */
   void startGame() {
      game = Robolectric.buildActivity(AppActivity.class).setup();
   }

   /** The next row that reaches the stats stand-in, or null after the given seconds. */
   String nextRow(int seconds) throws InterruptedException {
      // poll returns null when nothing arrives before the timeout.
      return stats.rows.poll(seconds, TimeUnit.SECONDS);
   }
}
