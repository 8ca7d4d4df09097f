/*
 * Reports current connectivity as a string, read from ConnectivityManager's active network.
 */
package com.bahubali.game;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
   /**
    * "not_connected" when no network is connected, otherwise the connected network's type name,
    * such as "WIFI" or "MOBILE".
    */
   public static String getConnectivityState(Context context) {
      ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
         Context.CONNECTIVITY_SERVICE);
      NetworkInfo network = manager.getActiveNetworkInfo();
      // Both a missing active network and one that exists but is not connected give not_connected.
      if (network == null || !network.isConnected())
         return "not_connected";
      return network.getTypeName();
   }
}
