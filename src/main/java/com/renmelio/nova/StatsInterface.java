/*
 * Sends game counters to a stats server in two ways. statsCount appends a record to a shared
 * in-memory string on the UI thread and arms a single 10-second timer whose flush posts every
 * record gathered so far in one form POST on a worker thread. statsCountBackground instead sends
 * one record at once with a GET on its own thread, or, when the network util reports no
 * connection, appends it to a stored pendingStats string. Both sending paths put the player pid
 * and the install source in front of the records.
 */
package com.renmelio.nova;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.bahubali.game.AppActivity;
import com.bahubali.game.NetworkUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.cocos2dx.lib.Cocos2dxHelper;

public class StatsInterface {

   /**
    * Holds records as "|counter,count,kingdom,phylum,clas,family,genus,seconds" repeated; it is
    * read and written only on the UI thread, which keeps appends and the flush in order.
    */
   static String statsCounter = "";
   /**
    * True from the moment a timer is armed until its flush runs, so calls in between add records
    * without arming a second timer.
    */
   static volatile boolean statsTimerInProgress = false;

   static String STATS_SERVER = "http://stats.example";

    public static void statsCount(final String counter, final int count, final String kingdom, final String phylum, final String clas, final String family,
    final String genus) {
       // The append is posted to the UI thread before startStatsCount posts its timer, so even the
       // record that arms the timer is already in the buffer when the flush runs.
       AppActivity.getInstance().runOnUiThread(new Runnable() {
          @Override
          public void run() {
             String delimiter = ",";
             statsCounter = statsCounter + "|" + counter + delimiter + 
                count + delimiter + kingdom + delimiter + phylum + delimiter + 
                clas + delimiter + family + delimiter + genus  + delimiter + System.currentTimeMillis()/1000L;
          }
       });


        startStatsCount();
    }

    /**
     * synchronized guards the check-and-set of statsTimerInProgress against concurrent callers;
     * the flush clears the flag, not this method.
     */
    public static synchronized void startStatsCount() {

        if(!statsTimerInProgress) {
            statsTimerInProgress = true;
            AppActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Handler handler = new Handler();
                    // Batch the collected counters and send them after a delay
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // An empty buffer just disarms the timer without sending anything.
                            if(statsCounter.equals(""))
                                statsTimerInProgress = false;
                            else {
                                String installOS = "gplay";
                                String pid = "";
                                // If reading pid from the Cocos2dx store throws, pid stays empty
                                // and installOS is blanked, so the prefix is just a comma.
                                try {
                                    pid = Cocos2dxHelper.getStringForKey("pid", "");
                                }  catch (Exception e) {
                                    installOS = "";
                                }
                                // Pid p1 and two queued records give "p1,gplay|a,1,...|b,2,...";
                                // the buffer and flag are reset before the send starts, so new
                                // records begin a fresh batch.
                                final String counter = pid + ","+ installOS + statsCounter;
                                statsCounter = "";
                                statsTimerInProgress = false;
                                Thread t = new Thread(new Runnable() {
                                    public void run() {
                                        String statsServer = STATS_SERVER.replace("https","http");
                                        final HttpPost statsRequest = new HttpPost(statsServer + "/stats/s");

                                        DefaultHttpClient client = new DefaultHttpClient();

                                        try {
                                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                                        nameValuePairs.add(new BasicNameValuePair("p", counter));
                                        statsRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                                        
                                    
                                        // A non-200 status is only logged and the batch is not
                                        // retried; on an IOException the request is aborted, and
                                        // the connection manager is shut down either way.
                                        HttpResponse response = client.execute(statsRequest);
                                            if (response.getStatusLine().getStatusCode() == 200) {
                                                Log.d("Stats", "success");
                                            } else {
                                                Log.d("Stats", "fail");
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            statsRequest.abort();
                                        }
                                        client.getConnectionManager().shutdown();
                                    }
                                });
                                t.start();
                            }
                        }
                    }, 10000);
                }
            });
        }
    }

   public static void statsCountBackground(final String counter, final int count, final String kingdom,
    final String phylum, final String clas, final String family,
    final String genus, final Context context) {
   
      Thread t = new Thread(new Runnable() {
         public void run() {
          

    long millis = System.currentTimeMillis();
    String timestamp = String.valueOf(millis/1000);
    String pid;
          try {
          
             // With no game activity, pid comes from the shared preference file and may stay
             // empty; otherwise it comes from the Cocos2dx store, where an empty value or any
             // exception falls back to genus.
             if (AppActivity.getInstance() == null && context != null)
             {
               Log.e( "Birch", "local notif here here");  
               final SharedPreferences prefs = context.getSharedPreferences(
                  "Cocos2dxPrefsFile", 0);  
         
               pid = prefs.getString("pid", "");
             }
             else
             {
               pid = Cocos2dxHelper.getStringForKey("pid", "");
               if("".equals(pid))
                  pid = genus;
             }
         } catch (Exception e) {
            pid = genus;
         }

         Log.e( "Birch", "local notif pid : " + pid);


            
         String installOS = "gplay";
         
         
         // The row never includes pid; pid is added only in front of a direct send, so stored rows
         // carry none.
         String stats = counter + ',' + count + ',' + kingdom + ',' + phylum + ',' + clas + ',' +
            family + ',' + genus + ',' + timestamp;  
         String network;
         // A null context skips the connectivity check and goes to the direct send.
         if(context != null)
            network = NetworkUtil.getConnectivityState(context);
         else
            network = "";
         // Without a connection the stats are stored and sent later
         if(network == "not_connected"){


            // Rows are joined with "|" and no leading separator: "" then r1 gives "r1", then r2
            // gives "r1|r2"; errors here are swallowed and the row is lost.
            try {
               if (AppActivity.getInstance() == null && context != null)
               {
                  Log.e( "Birch", "local notif here here");  
                  final SharedPreferences prefs = context.getSharedPreferences(
                     "Cocos2dxPrefsFile", 0);
                  SharedPreferences.Editor edit = prefs.edit();
            
                  String pendingStats = prefs.getString("pendingStats", "");
                  if(!pendingStats.equals("")){
                     pendingStats += "|";
                  }
                  pendingStats += stats ;
                  edit.putString("pendingStats", pendingStats);
                  edit.commit();
                  Log.e( "Birch", "local notif here here " + stats);


               }
               else{
                  String pendingStats = Cocos2dxHelper.getStringForKey("pendingStats", "");
                  if(!pendingStats.equals("")){
                     pendingStats += "|";
                  }
                   pendingStats += stats ;
                   Cocos2dxHelper.setStringForKey("pendingStats", pendingStats);
               }

           }catch(Exception e){
               
           }
    
         }
         else{
            
            // Sent as one URL-encoded p parameter holding pid, install source and the row, plus
            // nv=2; the response is not checked and failures only log.
            String stats_row = pid + ',' + installOS + "|" + stats;
            DefaultHttpClient client = new DefaultHttpClient();
                  
                  try {
                     stats_row = URLEncoder.encode(stats_row,"UTF-8");
                     Log.e("CEDAR", "Stats from java is :: " + stats_row);
                     String host = STATS_SERVER + "/stats/s?p=";
                     client.execute(new HttpGet(host+ stats_row + "&nv=2"));
                  } catch (UnsupportedEncodingException e) {
                     e.printStackTrace();
                  } catch (ClientProtocolException e) {
                     e.printStackTrace();
                  } catch (IOException e) {
                     e.printStackTrace();
                  }
                  client.getConnectionManager().shutdown();
      
         }
         }
      });
      t.start();
   

    }
   
}
