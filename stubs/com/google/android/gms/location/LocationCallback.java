// Stand-in for LocationCallback of Google Play services' fused location provider, which is not
// used here. Callers extend it; the stand-in FusedLocationProviderClient calls onLocationResult
// for each fix from Android's LocationManager.
package com.google.android.gms.location;

public abstract class LocationCallback {

  public void onLocationResult(LocationResult result) {
  }
}
