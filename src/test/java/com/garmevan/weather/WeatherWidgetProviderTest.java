package com.garmevan.weather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import openmeteo.ForecastServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherWidgetProviderTest {
  // What a good fetch leaves in the cache: Monday 14 and Tuesday 15 December 2026.
  static final String CACHE = "{\"current\":{\"temperature_2m\":21.6,\"weather_code\":61,\"wind_speed_10m\":12.4},"
    + "\"daily\":{\"time\":[\"2026-12-14\",\"2026-12-15\"],\"weather_code\":[61,0],"
    + "\"temperature_2m_max\":[22.4,18],\"temperature_2m_min\":[9.5,7]}}";

  private final Context context = RuntimeEnvironment.getApplication();
  private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
  private ForecastServer server;

  @Before
  public void placeTwoWidgets() throws Exception {
    server = ForecastServer.start();
    // Binds ids 1 and 2, so every test starts with two placed widgets.
    for (int id = 1; id <= 2; id++) widgets.bindAppWidgetId(id, new ComponentName(context, WeatherWidgetProvider.class));
  }

  @After
  public void stopServer() {
    server.stop();
  }

  static void save(Context context, String key, String json) {
    // commit writes synchronously, so the provider reads the new value on the very next broadcast.
    context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit().putString(key, json).commit();
  }

  static String text(View widget, int id) {
    return ((TextView) widget.findViewById(id)).getText().toString();
  }

  // Waits until the provider has handled the broadcasts sent so far and its worker has finished.
  static void awaitWidgets() throws Exception {
    // Idling first delivers the broadcast, so onReceive has run and its pending result exists
    // before it is awaited.
    shadowOf(Looper.getMainLooper()).idle();
    Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(update)) {
      // Blocks up to 20 seconds for each receiver's pending result to finish. A timeout throws and
      // fails the test.
      shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture().get(20, TimeUnit.SECONDS);
    }
  }

  private View update() throws Exception {
    // Names both ids explicitly and returns widget 1's view for the caller to inspect.
    context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 1, 2 }));
    awaitWidgets();
    return widgets.getViewFor(1);
  }

  private JSONObject cache() throws Exception {
    // With the null default, a missing cache makes the parse throw instead of yielding an empty
    // object.
    return new JSONObject(context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).getString("widget_cache_json", null));
  }

  @Test
  public void placedWidgetsShowTheSavedPlacesWeatherAndCacheIt() throws Exception {
    save(context, "widget_location", "{\"lat\":48.85,\"lon\":2.35,\"name\":\"Paris\"}");
    update();
    JSONObject cache = cache();
    // The server echoes the requested latitude, so this shows that the saved place, not the
    // default, was fetched.
    assertEquals(48.85, cache.getDouble("latitude"), 0);
    // The expected text is rounded from whatever the fetch returned. For example, 21.6 would show
    // as "22°C".
    String temp = Math.round(cache.getJSONObject("current").getDouble("temperature_2m")) + "\u00b0C";
    for (int id = 1; id <= 2; id++) {
      View widget = widgets.getViewFor(id);
      assertEquals("Paris", text(widget, R.id.widget_city));
      assertEquals(temp, text(widget, R.id.widget_now_temp));
      // Only the length is checked, since the fifth day's name depends on today's date.
      assertEquals(3, text(widget, R.id.day5_name).length());
    }
  }

  @Test
  public void withTheServiceDownTheCacheIsShown() throws Exception {
    // With the service down and no saved location, the cached CACHE is drawn. 21.6 rounds to 22,
    // wind 12.4 to 12, and 2026-12-14 gives "MON". Day one's 22.4 and 9.5 show as 22° and 10°.
    server.stop();
    save(context, "widget_cache_json", CACHE);
    View widget = update();
    assertEquals("Belgrade", text(widget, R.id.widget_city));
    assertEquals("22\u00b0C", text(widget, R.id.widget_now_temp));
    assertEquals("Rain", text(widget, R.id.widget_condition));
    assertEquals("Wind: 12 km/h", text(widget, R.id.widget_wind));
    assertEquals("MON", text(widget, R.id.day1_name));
    assertEquals("22\u00b0/10\u00b0", text(widget, R.id.day1_temp));
    assertEquals(R.drawable.ic_wx_rain, shadowOf(((ImageView) widget.findViewById(R.id.widget_now_icon)).getDrawable()).getCreatedFromResId());
  }

  @Test
  public void aFetchThatFailsClosesItsConnection() throws Exception {
    server.stop();
    save(context, "widget_cache_json", CACHE);
    // A bare TLS socket with the same certificate takes over port 443, so the test sees the
    // widget's raw connection.
    try (ServerSocket service = ForecastServer.tls().getServerSocketFactory().createServerSocket(443, 1, InetAddress.getByName("127.0.0.1"))) {
      context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
      shadowOf(Looper.getMainLooper()).idle();
      try (Socket connection = service.accept()) {
        // If the widget left the connection open, the drain loop below would time out after 5
        // seconds and throw, failing the test.
        connection.setSoTimeout(5000);
        InputStream in = connection.getInputStream();
        // One read takes in the request before the 503 with a four-byte body is sent.
        in.read(new byte[8192]);
        connection.getOutputStream().write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 4\r\n\r\nbusy".getBytes(StandardCharsets.US_ASCII));
        // The widget closes the connection (end of stream) instead of leaving it open until the read times out.
        while (in.read() != -1) {}
      }
    }
    // After the failed fetch, the widget falls back to the cache's 22°C.
    awaitWidgets();
    assertEquals("22\u00b0C", text(widgets.getViewFor(1), R.id.widget_now_temp));
  }

  @Test
  public void withoutSavedLocationBelgradeIsFetched() throws Exception {
    assertEquals("Belgrade", text(update(), R.id.widget_city));
    // 44.7649 is the latitude echoed back for the default place.
    assertEquals(44.7649, cache().getDouble("latitude"), 0);
  }

  private int background(String bg) throws Exception {
    save(context, "widget_settings", "{\"bg\":\"" + bg + "\"}");
    Drawable drawable = update().findViewById(R.id.widget_root).getBackground();
    // Named backgrounds are compared by drawable resource id. A hex colour becomes a
    // ColorDrawable, compared as ARGB: "#336699" gives 0xFF336699, with alpha filled in as opaque.
    return drawable instanceof ColorDrawable ? ((ColorDrawable) drawable).getColor() : shadowOf(drawable).getCreatedFromResId();
  }

  @Test
  public void backgroundFollowsTheSettings() throws Exception {
    // Each call saves new settings over the last ones and runs a fresh update.
    assertEquals(R.drawable.widget_bg_trans, background("transparent"));
    assertEquals(R.drawable.widget_bg, background("dark"));
    assertEquals(R.drawable.widget_bg_semi, background("semi"));
    assertEquals(0xFF336699, background("#336699"));
  }

  @Test
  public void coloursClockSizeAndHiddenClockFollowTheSettings() throws Exception {
    // showClockDate false hides both the clock and the date, while the clock's colour and size are
    // still applied.
    save(context, "widget_settings", "{\"clockColor\":\"#FF0000\",\"textColor\":\"#00FF00\",\"clockSize\":40,\"showClockDate\":false}");
    View widget = update();
    TextView clock = widget.findViewById(R.id.widget_clock);
    assertEquals(0xFFFF0000, clock.getCurrentTextColor());
    assertEquals(40f, clock.getTextSize(), 0);
    assertEquals(View.GONE, clock.getVisibility());
    assertEquals(View.GONE, widget.findViewById(R.id.widget_date).getVisibility());
    assertEquals(0xFF00FF00, ((TextView) widget.findViewById(R.id.widget_city)).getCurrentTextColor());
    // The condition uses the text colour with alpha 0xCC, while the day names take the clock
    // colour.
    assertEquals(0xCC00FF00, ((TextView) widget.findViewById(R.id.widget_condition)).getCurrentTextColor());
    assertEquals(0xFFFF0000, ((TextView) widget.findViewById(R.id.day1_name)).getCurrentTextColor());
  }

  @Test
  public void tapsOpenTheAlarmsTheAppAndRefresh() throws Exception {
    View widget = update();
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    widget.findViewById(R.id.widget_clock).performClick();
    assertEquals("android.intent.action.SHOW_ALARMS", app.getNextStartedActivity().getAction());
    widget.findViewById(R.id.widget_root).performClick();
    assertEquals(MainActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

    // The place is saved before the tap, so Paris on widget 2, not the tapped widget 1, shows that
    // refresh redraws every placed widget with fresh data.
    save(context, "widget_location", "{\"lat\":48.85,\"lon\":2.35,\"name\":\"Paris\"}");
    widget.findViewById(R.id.widget_refresh).performClick();
    awaitWidgets();
    assertEquals("Paris", text(widgets.getViewFor(2), R.id.widget_city));
  }
}
