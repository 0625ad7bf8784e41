// Stand-in for Open-Meteo's forecast API (https://api.open-meteo.com/v1/forecast), which can't be reached here: an
// HTTPS server on 127.0.0.1:443 answering /v1/forecast in the API's JSON shape, with values computed from the query.
// The widget's code reaches it unchanged: the build's hosts file maps api.open-meteo.com to 127.0.0.1 and its trust
// store holds this server's self-signed certificate (both made by tools/android-build.sh, passed on by the pom).
package openmeteo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ForecastServer {
  private static final char[] PASSWORD = "changeit".toCharArray();
  private static final int[] CODES = { 0, 1, 2, 3, 45, 53, 63, 73, 81, 95 };

  private final HttpsServer server;

  private ForecastServer(HttpsServer server) {
    this.server = server;
  }

  public static ForecastServer start() throws Exception {
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls()));
    server.createContext("/v1/forecast", ForecastServer::answer);
    server.start();
    return new ForecastServer(server);
  }

  // The server's TLS context, with the certificate that the tests' trust store holds.
  public static SSLContext tls() throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("target/android/stand-in.p12")) {
      keys.load(in, PASSWORD);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, PASSWORD);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    return ssl;
  }

  public void stop() {
    server.stop(0);
  }

  private static void answer(HttpExchange exchange) throws java.io.IOException {
    int status = 200;
    String body;
    try {
      Map<String, String> q = new HashMap<>();
      for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
        String[] kv = pair.split("=", 2);
        q.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
      }
      double lat = Double.parseDouble(q.get("latitude")), lon = Double.parseDouble(q.get("longitude"));
      int days = Integer.parseInt(q.getOrDefault("forecast_days", "7"));
      StringBuilder json = new StringBuilder("{\"latitude\":" + lat + ",\"longitude\":" + lon
        + ",\"timezone\":\"GMT\",\"current\":{\"time\":\""
        + LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES) + "\"");
      for (String v : q.get("current").split(",")) json.append(",\"" + v + "\":" + value(v, lat, lon, 0));
      json.append("},\"daily\":{\"time\":[");
      LocalDate today = LocalDate.now(ZoneOffset.UTC);
      for (int d = 0; d < days; d++) json.append(d > 0 ? "," : "").append("\"" + today.plusDays(d) + "\"");
      json.append("]");
      for (String v : q.get("daily").split(",")) {
        json.append(",\"" + v + "\":[");
        for (int d = 0; d < days; d++) json.append(d > 0 ? "," : "").append(value(v, lat, lon, d));
        json.append("]");
      }
      body = json.append("}}").toString();
    } catch (Exception e) {
      status = 400;
      body = "{\"error\":true,\"reason\":\"" + e.getMessage() + "\"}";
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  // Figures that follow the place and the day: warmer near the equator, a day's max above its min.
  private static Object value(String variable, double lat, double lon, int day) {
    double temp = 30 - Math.abs(lat) / 2 + day;
    switch (variable) {
      case "weather_code": return CODES[Math.floorMod(Math.round(Math.abs(lat) + Math.abs(lon)) + day, CODES.length)];
      case "temperature_2m": return Math.round(temp * 10) / 10.0;
      case "temperature_2m_max": return Math.round((temp + 4) * 10) / 10.0;
      case "temperature_2m_min": return Math.round((temp - 4) * 10) / 10.0;
      case "wind_speed_10m": return Math.round((5 + Math.abs(lon) % 20) * 10) / 10.0;
      default: throw new IllegalArgumentException("Cannot initialize " + variable);
    }
  }
}
