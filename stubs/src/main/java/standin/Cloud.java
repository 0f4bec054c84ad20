// Stand-in for the VelnoTec cloud (not the real one): takes snapshots, hands out the commands typed at
// its console, names the latest plug-in version and, over HTTPS on 127.0.0.1:443, a hosting country.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class Cloud {
  private final PrintStream out;
  private final String version;
  private final List<String> keys;
  private final List<String> queue = new ArrayList<>();
  private final HttpServer http;

  public Cloud(PrintStream out, int port, String version, String... keys) throws IOException {
    this.out = out;
    this.version = version;
    this.keys = Arrays.asList(keys);
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/api/plugin/", this::answer);
    http.start();
  }

  /** Arguments: keystore-file port latest-version country key... */
  public static void main(String[] args) throws Exception {
    PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
    Cloud cloud = new Cloud(out, Integer.parseInt(args[1]), args[2], Arrays.copyOfRange(args, 4, args.length));
    out.println("Cloud stand-in on http://127.0.0.1:" + cloud.port() + "; type kick N, ban N, exec C, title N T");
    try {
      serveCountry(new File(args[0]), args[3]);
    } catch (Exception e) {
      out.println("No country look-up on 127.0.0.1:443: " + e);
    }
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) cloud.console(line);
  }

  /** Answers GET /json with the country, under a certificate for ipinfo.io made now with keytool. */
  private static void serveCountry(File keystore, String country) throws Exception {
    keystore.delete();
    char[] password = "changeit".toCharArray();
    new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ipinfo", "-keyalg", "RSA",
        "-dname", "CN=ipinfo.io", "-ext", "SAN=dns:ipinfo.io", "-validity", "30", "-storetype", "PKCS12",
        "-keystore", keystore.getPath(), "-storepass", "changeit").inheritIO().start().waitFor();
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(keystore)) { store.load(in, password); }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keys.getKeyManagers(), null, null);
    HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    https.createContext("/json", ex -> reply(ex, 200, "{\"country\":\"" + country + "\"}"));
    https.start();
  }

  public int port() { return http.getAddress().getPort(); }

  public void stop() { http.stop(0); }

  /** Queues a command typed at the console for the next poll. */
  public void console(String line) {
    String[] w = line.trim().split(" ", 3);
    String json;
    if ((w[0].equals("kick") || w[0].equals("ban")) && w.length == 2) json = "{\"type\":\"" + w[0] + "\",\"nick\":" + str(w[1]) + "}";
    else if (w[0].equals("exec") && w.length > 1) json = "{\"type\":\"exec\",\"command\":" + str(line.trim().substring(5)) + "}";
    else if (w[0].equals("title") && w.length == 3) json = "{\"type\":\"title\",\"nick\":" + str(w[1]) + ",\"text\":" + str(w[2]) + "}";
    else {
      out.println("Type kick N, ban N, exec C or title N T");
      return;
    }
    synchronized (queue) { queue.add(json); }
    out.println("Queued " + json);
  }

  /** A JSON string: quotes and backslashes escaped. */
  private static String str(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

  private void answer(HttpExchange ex) throws IOException {
    String[] path = ex.getRequestURI().getPath().split("/"); // "", api, plugin, key or latest, monitor or commands
    boolean known = path.length == 5 && keys.contains(path[3]);
    if (path.length == 4 && path[3].equals("latest")) {
      reply(ex, 200, "{\"version\":\"" + version + "\"}");
    } else if (known && path[4].equals("monitor")) {
      String body = new BufferedReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));
      out.println("Snapshot under " + path[3] + ": " + body);
      reply(ex, 200, "{}");
    } else if (known && path[4].equals("commands")) {
      String body;
      synchronized (queue) {
        body = "[" + String.join(",", queue) + "]";
        queue.clear();
      }
      reply(ex, 200, body);
    } else {
      reply(ex, 404, "{}");
    }
  }

  private static void reply(HttpExchange ex, int code, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(code, bytes.length);
    try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
  }
}
