/*
 * Wakes on a broadcast and, only between 08:00 and 22:59 local time, copies the broadcast's extras
 * into an explicit start of LocalNotificationService, which builds and shows the notification.
 */
package com.renmelio.nova;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class LocalNotificationReceiver extends BroadcastReceiver {
   @Override
    public void onReceive(Context context, Intent intent) {
      Log.e("Alder", "onReceive LocalNotificationreceiver");
      Calendar calendar = Calendar.getInstance();
      int mHour = calendar.get(Calendar.HOUR_OF_DAY);
      int start_time = 8;
      int end_time = 23;
      
      // Local notifications are only shown between start_time and end_time
      if (mHour >= start_time && mHour < end_time) {

         // Outside those hours, or when the broadcast has no extras, it is dropped rather than
         // deferred; at 23:00 mHour is 23, so nothing runs.
         if (intent != null && intent.getExtras() != null ) {
            Log.e("Alder", "onReceive LocalNotificationreceiver inside");
            Intent myIntent = new Intent(context, LocalNotificationService.class);
            
            myIntent.putExtras(intent.getExtras());
            context.startService(myIntent);
         }
      }
   }
}
