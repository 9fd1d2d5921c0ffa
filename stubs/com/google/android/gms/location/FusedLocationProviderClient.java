// Stand-in for the fused location provider client of Google Play services (a device service,
// not used here). It hands on to Android's LocationManager GPS provider instead: each callback
// gets a LocationListener there, and each fix reaches the callback as a one-location result.
// Like the real client it throws SecurityException when location permission is missing.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

  private final LocationManager locationManager;
  private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

  FusedLocationProviderClient(Context context) {
    this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
    removeLocationUpdates(callback);
    LocationListener listener = new LocationListener() {
      @Override
      public void onLocationChanged(Location location) {
        callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
      }
    };
    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(),
        request.getSmallestDisplacement(), listener, looper == null ? Looper.myLooper() : looper);
    listeners.put(callback, listener);
    return Tasks.forResult(null);
  }

  public Task<Void> removeLocationUpdates(LocationCallback callback) {
    LocationListener listener = listeners.remove(callback);
    if (listener != null) {
      locationManager.removeUpdates(listener);
    }
    return Tasks.forResult(null);
  }
}
