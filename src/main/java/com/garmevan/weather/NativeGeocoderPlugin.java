package com.garmevan.weather;

import android.location.Address;
import android.location.Geocoder;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;
import java.util.Locale;

@CapacitorPlugin(name = "NativeGeocoder")
public class NativeGeocoderPlugin extends Plugin {

  // Reverse geocode a coordinate to a short place name (locality preferred,
  // falling back to sub-admin area, sub-locality, admin area, then feature
  // name).
  //
  // Takes lat/lon and returns { name, admin, country, cc } via resolve() on
  // success, reject() with a message if Geocoder isn't available on the
  // device, lookup fails, or no address is found. Runs Geocoder off the
  // calling thread on a plain Thread.
  @PluginMethod
  public void reverse(final PluginCall call) {
    Double latD = call.getDouble("lat");
    Double lonD = call.getDouble("lon");
    if (latD == null || lonD == null) {
      call.reject("lat and lon are required");
      return;
    }
    final double lat = latD.doubleValue();
    final double lon = lonD.doubleValue();

    // Without a geocoder backend, getFromLocation cannot return results, so the call fails early.
    if (!Geocoder.isPresent()) {
      call.reject("No geocoder available on this device");
      return;
    }

    // getFromLocation blocks on a lookup, so it runs off the plugin-call thread. The call is
    // resolved or rejected from this thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Geocoder geocoder = new Geocoder(getContext(), Locale.ENGLISH);
          // Only the first match is used, so one result is enough.
          List<Address> results = geocoder.getFromLocation(lat, lon, 1);
          if (results == null || results.isEmpty()) {
            call.reject("No address found for these coordinates");
            return;
          }
          Address addr = results.get(0);
          String name = addr.getLocality();
          // The fallback order is locality, sub-admin area, sub-locality, admin area, then feature
          // name. The first non-null value wins.
          if (name == null) name = addr.getSubAdminArea();
          if (name == null) name = addr.getSubLocality();
          if (name == null) name = addr.getAdminArea();
          if (name == null) name = addr.getFeatureName();
          if (name == null) {
            call.reject("No place name found for these coordinates");
            return;
          }
          JSObject out = new JSObject();
          out.put("name", name);
          // Missing fields become empty strings, so a resolved result always carries all four
          // keys.
          out.put("admin", addr.getAdminArea() != null ? addr.getAdminArea() : "");
          out.put("country", addr.getCountryName() != null ? addr.getCountryName() : "");
          out.put("cc", addr.getCountryCode() != null ? addr.getCountryCode() : "");
          call.resolve(out);
        } catch (Exception e) {
          // Lookup errors such as IOException land here and become a rejection with the exception
          // message.
          call.reject("Geocoder failed: " + e.getMessage());
        }
      }
    }).start();
  }
}
