// A small working stand-in for the game's stats server, which is not to be had here. It takes
// what StatsInterface sends to STATS_SERVER + "/stats/s": GET with p (and nv) in the query, POST
// with p as a form field. p is "<pid>,<install>|row|row...". Each row is printed, and kept for a
// test to read as "<pid>,<install>|row". Start it with: java stubs/stats/StatsServer.java <port>
package stats;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Answers 400 when no p field is found and 200 otherwise, and replies before splitting the batch,
 * so rows reach the queue just after the client has its response.
 */
public class StatsServer {
   /** The rows received, oldest first, each as "<pid>,<install>|row". */
   public final BlockingQueue<String> rows = new LinkedBlockingQueue<String>();
   private final HttpServer server;

   public StatsServer(int port) throws IOException {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.createContext("/stats/s", this::receive);
      server.start();
   }

   public String url() {
      return "http://127.0.0.1:" + server.getAddress().getPort();
   }

   public void stop() {
      server.stop(0);
   }

   private void receive(HttpExchange exchange) throws IOException {
      String form = exchange.getRequestMethod().equals("POST")
         ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
         : exchange.getRequestURI().getRawQuery();
      String p = null;
      for (String field : form == null ? new String[0] : form.split("&"))
         if (field.startsWith("p="))
            p = URLDecoder.decode(field.substring(2), StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(p == null ? 400 : 200, -1);
      exchange.close();
      String[] batch = p == null ? new String[0] : p.split("\\|");
      for (int i = 1; i < batch.length; i++) {
         String row = batch[0] + "|" + batch[i];
         System.out.println(row);
         rows.add(row);
      }
   }

   public static void main(String[] args) throws IOException {
      StatsServer server = new StatsServer(Integer.parseInt(args[0]));
      System.out.println("stats stand-in listening on " + server.url());
   }
}
