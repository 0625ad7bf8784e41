package com.garmevan.weather;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

// Capacitor apps register plugins here, before the bridge is created.
public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate, because that call builds the bridge.
    registerPlugin(NativeGeocoderPlugin.class);
    registerPlugin(WidgetBridgePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
