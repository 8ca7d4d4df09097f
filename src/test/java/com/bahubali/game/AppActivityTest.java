/*
 * Robolectric test that the manifest's launcher intent resolves to AppActivity, and that its
 * static instance and foreground flag follow the lifecycle: both are set after setup (create,
 * start, resume), the flag clears on pause, and the instance clears on destroy.
 */
package com.bahubali.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
   @Test
   public void launcherStartsAppActivityAndTracksItsLifecycle() {
      Application app = RuntimeEnvironment.getApplication();
      Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
      // If the manifest declares no launcher activity, launch is null and this line throws
      // NullPointerException.
      assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());

      ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class, launch).setup();
      assertSame(game.get(), AppActivity.getInstance());
      assertSame(game.get(), AppActivity.GetActivity());
      assertTrue(AppActivity.is_app_on_foreground);

      game.pause();
      assertFalse(AppActivity.is_app_on_foreground);
      // Stop runs between pause and destroy, so the controller follows the real lifecycle order.
      game.stop().destroy();
      assertNull(AppActivity.getInstance());
   }
}
