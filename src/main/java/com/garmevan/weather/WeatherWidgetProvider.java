/*
 * Renders a home-screen weather widget: on a system update or its own refresh broadcast, onReceive
 * starts a background thread that calls buildViews and pushes the result to every placed instance
 * of this provider. buildViews reads the saved location and appearance settings from the
 * CapacitorStorage preferences, fetches current and 5-day data through fetchJson, and falls back
 * to the last cached response when that fails. wmoDrawable and wmoText turn WMO weather codes into
 * an icon and a label. The refresh button broadcasts ACTION_REFRESH back into onReceive, which
 * closes the loop.
 */
package com.garmevan.weather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.provider.AlarmClock;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherWidgetProvider extends AppWidgetProvider {

  /**
   * Custom action sent by the widget's refresh button and by WidgetBridgePlugin; onReceive handles
   * it exactly like a system update.
   */
  public static final String ACTION_REFRESH = "com.garmevan.weather.WIDGET_REFRESH";

  @Override
  public void onReceive(final Context context, Intent intent) {
    String action = intent.getAction();
    // Only these two actions run the fetch-and-render path; any other action goes to the base
    // class so its standard dispatching still happens.
    if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action) || ACTION_REFRESH.equals(action)) {
      // pendingResult stops the system from killing the receiver while the
      // network fetch runs off the main thread.
      final PendingResult pendingResult = goAsync();
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, WeatherWidgetProvider.class);
            int[] ids = mgr.getAppWidgetIds(cn);
            // With no placed widgets, nothing is fetched or built.
            if (ids != null && ids.length > 0) {
              RemoteViews views = buildViews(context);
              if (views != null) {
                // One RemoteViews instance is applied to every widget id, so all instances show
                // the same location, data and appearance.
                for (int id : ids) mgr.updateAppWidget(id, views);
              }
            }
          } catch (Exception ignored) {
            // never crash the broadcast
          } finally {
            // Runs on every path, including exceptions, so the broadcast taken over by goAsync is
            // always released.
            pendingResult.finish();
          }
        }
      }).start();
    } else {
      super.onReceive(context, intent);
    }
  }

  private static RemoteViews buildViews(Context context) {
    // Saved location: { lat, lon, name }
    String name = "Belgrade";
    // Defaults used when no location is saved or the saved JSON can't be read; because fields are
    // assigned one by one, a failure part-way keeps what was already read, e.g. a saved lat with a
    // missing lon gives the saved lat and the default lon.
    double lat = 44.7649, lon = 20.5667;
    try {
      SharedPreferences prefs = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
      String locJson = prefs.getString("widget_location", null);
      if (locJson != null) {
        JSONObject loc = new JSONObject(locJson);
        lat = loc.getDouble("lat");
        lon = loc.getDouble("lon");
        name = loc.optString("name", "Belgrade");
      }
    } catch (Exception ignored) {}

    // Live temp + wind + WMO code (Open-Meteo) and a 5-day daily forecast.
    // Both come from the same request. Only live data writes the fallback
    // cache (widget_cache_json), which is used when the fetch fails.
    SharedPreferences widgetPrefs = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    JSONObject w = null;
    try {
      String url = "https://api.open-meteo.com/v1/forecast?latitude=" + lat + "&longitude=" + lon
        + "&current=temperature_2m,weather_code,wind_speed_10m"
        + "&daily=weather_code,temperature_2m_max,temperature_2m_min"
        + "&forecast_days=5&timezone=auto";
      w = fetchJson(url);
      // cache in preferences so future renders can show data even if the fetch fails
      try { widgetPrefs.edit().putString("widget_cache_json", w.toString()).apply(); } catch (Exception ignored) {}
    } catch (Exception e) {
      // Any failure, whether network, HTTP status or JSON parsing, lands here; the cache holds
      // whatever the last successful fetch stored, and if there is none, w stays null.
      try {
        String cs = widgetPrefs.getString("widget_cache_json", null);
        if (cs != null) w = new JSONObject(cs);
      } catch (Exception ignored) {}
    }

    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weather);
    try {
      // With no data this throw skips every weather field, so the layout's own text and icons
      // remain, while the appearance and tap handlers below are still applied.
      if (w == null) throw new Exception("no data yet");
      JSONObject cur = w.getJSONObject("current");
      // A missing code becomes 0, which renders as Clear with the clear-day icon.
      int code = cur.optInt("weather_code", 0);

      views.setTextViewText(R.id.widget_city, name);
      views.setTextViewText(R.id.widget_condition, wmoText(code));
      views.setTextViewText(R.id.widget_wind, "Wind: " + Math.round(cur.optDouble("wind_speed_10m", 0)) + " km/h");
      views.setImageViewResource(R.id.widget_now_icon, wmoDrawable(code));
      views.setTextViewText(R.id.widget_now_temp, Math.round(cur.optDouble("temperature_2m", 0)) + "\u00b0C");

      // ── 5-day forecast row ──
      JSONObject daily = w.getJSONObject("daily");
      JSONArray times = daily.getJSONArray("time");
      JSONArray codes = daily.getJSONArray("weather_code");
      JSONArray maxs = daily.getJSONArray("temperature_2m_max");
      JSONArray mins = daily.getJSONArray("temperature_2m_min");
      SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
      SimpleDateFormat out = new SimpleDateFormat("EEE", Locale.ENGLISH);
      int[] nameIds = { R.id.day1_name, R.id.day2_name, R.id.day3_name, R.id.day4_name, R.id.day5_name };
      int[] iconIds = { R.id.day1_icon, R.id.day2_icon, R.id.day3_icon, R.id.day4_icon, R.id.day5_icon };
      int[] tempIds = { R.id.day1_temp, R.id.day2_temp, R.id.day3_temp, R.id.day4_temp, R.id.day5_temp };
      // Stops at five slots or at the number of days returned, whichever is smaller; slots past a
      // short array keep their previous values.
      for (int i = 0; i < 5 && i < times.length(); i++) {
        String dn = "";
        // Turns a yyyy-MM-dd date into an upper-case English weekday abbreviation such as MON; an
        // unparsable date leaves the name blank.
        try { dn = out.format(in.parse(times.getString(i))).toUpperCase(Locale.ENGLISH); } catch (Exception ignored) {}
        views.setTextViewText(nameIds[i], dn);
        views.setImageViewResource(iconIds[i], wmoDrawable(codes.optInt(i, 0)));
        // Shows the rounded max over the rounded min, e.g. 21.6 and 12.4 become 22°/12°.
        views.setTextViewText(tempIds[i], Math.round(maxs.optDouble(i, 0)) + "\u00b0/" + Math.round(mins.optDouble(i, 0)) + "\u00b0");
      }
    } catch (Exception e) {
      // no usable data: leave the views as they are
    }

    // ── Apply custom appearance (background / colors / clock size / date toggle) ──
    // Read from CapacitorStorage under "widget_settings".
    int bgRes = R.drawable.widget_bg_trans;
    // 0 means no custom color, so a parsed color whose value is 0 (fully transparent black) can't
    // be told apart and bgRes is used instead.
    int bgColor = 0;
    int clockColor = 0xFF22D3EE;
    int textColor = 0xFFF4F4F5;
    float clockSize = 76f;
    boolean showClockDate = true;
    try {
      SharedPreferences sp = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
      String sj = sp.getString("widget_settings", null);
      if (sj != null) {
        JSONObject s = new JSONObject(sj);
        String bg = s.optString("bg", "transparent");
        // Only dark, semi or a value starting with # changes the background; any other string
        // keeps the transparent drawable.
        if ("dark".equals(bg)) bgRes = R.drawable.widget_bg;
        else if ("semi".equals(bg)) bgRes = R.drawable.widget_bg_semi;
        else if (bg.startsWith("#")) { try { bgColor = Color.parseColor(bg); } catch (Exception ignored) {} }
        try { clockColor = Color.parseColor(s.optString("clockColor", "#22D3EE")); } catch (Exception ignored) {}
        try { textColor  = Color.parseColor(s.optString("textColor", "#F4F4F5")); }  catch (Exception ignored) {}
        // Interpreted in sp, because it is applied below with COMPLEX_UNIT_SP.
        clockSize = (float) s.optDouble("clockSize", 76);
        showClockDate = s.optBoolean("showClockDate", true);
      }
    } catch (Exception ignored) {}

    // background: solid/custom color beats the chosen drawable
    if (bgColor != 0) views.setInt(R.id.widget_root, "setBackgroundColor", bgColor);
    else views.setInt(R.id.widget_root, "setBackgroundResource", bgRes);

    // clock
    views.setTextViewTextSize(R.id.widget_clock, TypedValue.COMPLEX_UNIT_SP, clockSize);
    views.setTextColor(R.id.widget_clock, clockColor);
    views.setTextColor(R.id.widget_date, clockColor);

    // text colors (city / temp / condition / footer / day names)
    int txt = textColor & 0xFFFFFF;
    // Keeps the RGB and swaps in a fixed alpha: textColor 0xFFF4F4F5 gives txt 0xF4F4F5, dim
    // 0xCCF4F4F5 and faint 0x99F4F4F5.
    int dim = txt | 0xCC000000; // ~80%
    int faint = txt | 0x99000000; // ~60%
    views.setTextColor(R.id.widget_city, textColor);
    views.setTextColor(R.id.widget_now_temp, textColor);
    views.setTextColor(R.id.widget_condition, dim);
    views.setTextColor(R.id.widget_wind, faint);
    views.setTextColor(R.id.widget_refresh, faint);
    int[] dayNameIds = { R.id.day1_name, R.id.day2_name, R.id.day3_name, R.id.day4_name, R.id.day5_name };
    int[] dayTempIds = { R.id.day1_temp, R.id.day2_temp, R.id.day3_temp, R.id.day4_temp, R.id.day5_temp };
    // Day names take the clock color, not the text color.
    for (int id : dayNameIds) views.setTextColor(id, clockColor);
    for (int id : dayTempIds) views.setTextColor(id, dim);

    // show/hide the clock + date
    int vis = showClockDate ? View.VISIBLE : View.GONE;
    views.setViewVisibility(R.id.widget_clock, vis);
    views.setViewVisibility(R.id.widget_date, vis);
    // ── Clock + date tap → open the alarms screen (SHOW_ALARMS) ──
    try {
      Intent clockTap = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
      clockTap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // Request codes 0, 1 and 2 keep the three PendingIntents distinct, so FLAG_UPDATE_CURRENT on
      // one doesn't replace another's extras.
      PendingIntent cpi = PendingIntent.getActivity(context, 2, clockTap,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      views.setOnClickPendingIntent(R.id.widget_clock, cpi);
      views.setOnClickPendingIntent(R.id.widget_date, cpi);
    } catch (Exception ignored) {}

    // tap widget → open the app
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // getLaunchIntentForPackage can return null, and then the widget body gets no tap action.
    if (launch != null) {
      PendingIntent pi = PendingIntent.getActivity(context, 0, launch,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      views.setOnClickPendingIntent(R.id.widget_root, pi);
    }

    // tap refresh button → re-fetch (broadcast back into us)
    Intent refresh = new Intent(context, WeatherWidgetProvider.class);
    refresh.setAction(ACTION_REFRESH);
    PendingIntent rpi = PendingIntent.getBroadcast(context, 1, refresh,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    views.setOnClickPendingIntent(R.id.widget_refresh, rpi);

    return views;
  }

  // Fetch a URL and parse it as JSON. Runs off the UI thread (we're already in
  // a background thread when calling this), so it never blocks rendering.
  private static JSONObject fetchJson(String url) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    try {
      // The connect and read timeouts are 8 s each. An HTTP error status makes getInputStream throw,
      // which triggers the cache fallback; the connection is closed either way.
      conn.setConnectTimeout(8000);
      conn.setReadTimeout(8000);
      conn.setRequestProperty("Accept", "application/json");
      StringBuilder sb = new StringBuilder();
      try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
        String line;
        while ((line = br.readLine()) != null) sb.append(line);
      }
      // Lines are joined with no separator, which doesn't affect JSON; a body that isn't a JSON
      // object throws here, and the caller falls back to the cache.
      return new JSONObject(sb.toString());
    } finally {
      conn.disconnect();
    }
  }

  // WMO weather code → drawable icon.
  private static int wmoDrawable(int c) {
    // Codes outside the listed groups, such as 4 or 60, fall through to the thermometer icon.
    if (c == 0) return R.drawable.ic_wx_clear_day;
    if (c == 1 || c == 2) return R.drawable.ic_wx_partly_cloudy_day;
    if (c == 3) return R.drawable.ic_wx_overcast_day;
    if (c == 45 || c == 48) return R.drawable.ic_wx_fog;
    if (c >= 51 && c <= 57) return R.drawable.ic_wx_drizzle;
    if (c >= 61 && c <= 67) return R.drawable.ic_wx_rain;
    if (c >= 71 && c <= 77) return R.drawable.ic_wx_snow;
    if (c >= 80 && c <= 82) return R.drawable.ic_wx_partly_cloudy_day_rain;
    if (c == 85 || c == 86) return R.drawable.ic_wx_partly_cloudy_day_snow;
    // Every code of 95 or more, including values beyond the WMO table, maps to the thunderstorm
    // icon.
    if (c >= 95) return R.drawable.ic_wx_thunderstorms_day;
    return R.drawable.ic_wx_thermometer;
  }

  /**
   * Uses the same code groups as wmoDrawable, but gives 1 and 2 separate labels; unknown codes
   * show an em dash.
   */
  private static String wmoText(int c) {
    if (c == 0) return "Clear";
    if (c == 1) return "Mostly clear";
    if (c == 2) return "Partly cloudy";
    if (c == 3) return "Cloudy";
    if (c == 45 || c == 48) return "Fog";
    if (c >= 51 && c <= 57) return "Drizzle";
    if (c >= 61 && c <= 67) return "Rain";
    if (c >= 71 && c <= 77) return "Snow";
    if (c >= 80 && c <= 82) return "Showers";
    if (c == 85 || c == 86) return "Snow showers";
    if (c >= 95) return "Thunderstorm";
    return "\u2014";
  }
}
