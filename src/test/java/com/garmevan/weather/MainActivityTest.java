/*
 * Launches MainActivity under Robolectric and drives its Capacitor bridge the way the page would:
 * it posts JSON messages to the "androidBridge" JavaScript interface and reads back the script the
 * bridge evaluates. Geocoder is shadowed by DeviceGeocoder, whose static fields each test sets
 * before calling, so the NativeGeocoder plugin's reverse lookups answer from them. The widget test
 * borrows WeatherWidgetProviderTest's helpers to seed storage and to wait for the provider.
 */
package com.garmevan.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.DeviceGeocoder.class)
public class MainActivityTest {
  // The device's geocoder backend: every Geocoder the plugin makes answers from the same results.
  @Implements(Geocoder.class)
  public static class DeviceGeocoder {
    /**
     * These statics outlive a single test, so launch resets them before each one.
     */
    static boolean present;
    static List<Address> results;
    static IOException failure;

    static void reset() {
      present = true;
      results = null;
      failure = null;
    }

    @Implementation
    protected static boolean isPresent() {
      return present;
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lon, int max) throws IOException {
      // A set failure wins over results and stays set until the next reset.
      if (failure != null) throw failure;
      return results;
    }
  }

  private Bridge bridge;
  private int calls;

  @Before
  public void launch() {
    // Without this reset, one test's failure or absent flag would leak into the next.
    DeviceGeocoder.reset();
    // Gives the shadow WebView a current package with a version before the activity is built, so
    // setup finds one when it asks.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0.6778.39";
    ShadowWebView.setCurrentWebViewPackage(webView);
    bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
  }

  // Calls a plugin as native-bridge.js does and returns what comes back to the page's fromNative: the data, or the
  // error's message.
  private String call(String plugin, String method, String options) throws Exception {
    // Each call gets a fresh id from the counter. The third call, for example, tags
    // "callbackId":"3". The closing quote keeps id 1 from matching an answer for 11.
    String id = "\"callbackId\":\"" + ++calls + "\"";
    MessageHandler page = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    page.postMessage("{" + id + ",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    String js = "";
    // Polls up to 500 times with 10 ms sleeps, about 5 seconds, idling the main looper each round
    // so work posted to it runs. If the id never appears, the parse below throws and fails the
    // test.
    for (int i = 0; i < 500 && !js.contains(id); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
      // String.valueOf turns a not-yet-evaluated null into "null", so contains can run on the
      // first round.
      js = String.valueOf(shadowOf(bridge.getWebView()).getLastEvaluatedJavascript());
    }
    // 11 is the length of "fromNative(", so this cuts out the JSON argument up to the last closing
    // parenthesis.
    JSONObject answer = new JSONObject(js.substring(js.indexOf("fromNative(") + 11, js.lastIndexOf(')')));
    // A successful answer gives its data as text, or "" when it has none, as refresh does. A
    // failure gives the error message.
    return answer.getBoolean("success") ? answer.optString("data") : answer.getJSONObject("error").getString("message");
  }

  private static Address address() {
    Address a = new Address(Locale.ENGLISH);
    a.setLocality("Paris");
    a.setAdminArea("Ile-de-France");
    a.setCountryName("France");
    a.setCountryCode("FR");
    return a;
  }

  /**
   * The coordinates are fixed; the shadow ignores them and returns this one address.
   */
  private String reverse(Address address) throws Exception {
    DeviceGeocoder.results = Collections.singletonList(address);
    return call("NativeGeocoder", "reverse", "{\"lat\":48.85,\"lon\":2.35}");
  }

  @Test
  public void launchBuildsTheBridgeWithBothPluginsAndLoadsThePage() {
    assertNotNull(bridge.getPlugin("NativeGeocoder"));
    assertNotNull(bridge.getPlugin("WidgetBridge"));
    assertEquals("com.garmevan.weather", bridge.getConfig().getString("appId"));
    assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
  }

  @Test
  public void reverseAnswersThePlaceThroughTheBridge() throws Exception {
    assertEquals("{\"name\":\"Paris\",\"admin\":\"Ile-de-France\",\"country\":\"France\",\"cc\":\"FR\"}", reverse(address()));
  }

  @Test
  public void reverseNamesByFallbackOrderAndEmptiesMissingFields() throws Exception {
    // Only sub-locality and feature name are set, so sub-locality is chosen as the name, and the
    // unset admin area, country and code come back as empty strings.
    Address a = new Address(Locale.ENGLISH);
    a.setSubLocality("Le Marais");
    a.setFeatureName("Place des Vosges");
    assertEquals("{\"name\":\"Le Marais\",\"admin\":\"\",\"country\":\"\",\"cc\":\"\"}", reverse(a));
    // Once a sub-admin area is set, it outranks the sub-locality.
    a.setSubAdminArea("Paris 4e");
    assertEquals("Paris 4e", new JSONObject(reverse(a)).getString("name"));
    // With only admin area and feature name, the admin area is chosen.
    a = new Address(Locale.ENGLISH);
    a.setAdminArea("Ile-de-France");
    a.setFeatureName("Place des Vosges");
    assertEquals("Ile-de-France", new JSONObject(reverse(a)).getString("name"));
  }

  @Test
  public void reverseRejections() throws Exception {
    assertEquals("lat and lon are required", call("NativeGeocoder", "reverse", "{\"lat\":48.85}"));
    // An address with no naming field is rejected differently from a null result list.
    assertEquals("No place name found for these coordinates", reverse(new Address(Locale.ENGLISH)));
    DeviceGeocoder.results = null;
    assertEquals("No address found for these coordinates", call("NativeGeocoder", "reverse", "{\"lat\":1,\"lon\":2}"));
    DeviceGeocoder.failure = new IOException("grpc failed");
    assertEquals("Geocoder failed: grpc failed", reverse(address()));
    // Results are still set here, so this message shows that the presence check comes before the
    // lookup.
    DeviceGeocoder.present = false;
    assertEquals("No geocoder available on this device", reverse(address()));
  }

  @Test
  public void refreshResolvesAndThePlacedWidgetRefreshes() throws Exception {
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(bridge.getContext()));
    // Binds widget id 1 to the provider so that the refresh has a placed widget to redraw.
    widgets.bindAppWidgetId(1, new ComponentName(bridge.getContext(), WeatherWidgetProvider.class));
    // The weather service is down: the refreshed widget shows the cache.
    WeatherWidgetProviderTest.save(bridge.getContext(), "widget_cache_json", WeatherWidgetProviderTest.CACHE);
    // Refresh resolves with no data, hence "". The widget redraw finishes afterwards, so the next
    // line waits before the view is read.
    assertEquals("", call("WidgetBridge", "refresh", "{}"));
    WeatherWidgetProviderTest.awaitWidgets();
    assertEquals("Rain", WeatherWidgetProviderTest.text(widgets.getViewFor(1), R.id.widget_condition));
  }
}
