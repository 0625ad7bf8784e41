/*
 * Gives the web layer a refresh method that sends the widget provider's refresh broadcast, which
 * re-fetches and redraws every placed widget; the call resolves once the broadcast is sent, not
 * when redrawing finishes.
 */
package com.garmevan.weather;

import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "WidgetBridge")
public class WidgetBridgePlugin extends Plugin {

  @PluginMethod
  public void refresh(PluginCall call) {
    try {
      Intent i = new Intent(getContext(), WeatherWidgetProvider.class);
      // The explicit class targets only that provider.
      i.setAction(WeatherWidgetProvider.ACTION_REFRESH);
      getContext().sendBroadcast(i);
      call.resolve();
    } catch (Exception e) {
      call.reject("Widget refresh failed: " + e.getMessage());
    }
  }
}
