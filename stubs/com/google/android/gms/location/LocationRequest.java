// Stand-in for LocationRequest of Google Play services' fused location provider, which is not
// used here. It only holds the settings the stand-in FusedLocationProviderClient passes on to
// Android's LocationManager.
package com.google.android.gms.location;

public class LocationRequest {

  public static final int PRIORITY_HIGH_ACCURACY = 100;

  private long interval;
  private float smallestDisplacement;
  private int priority = PRIORITY_HIGH_ACCURACY;

  public LocationRequest() {
  }

  public LocationRequest setInterval(long millis) {
    this.interval = millis;
    return this;
  }

  public LocationRequest setSmallestDisplacement(float meters) {
    this.smallestDisplacement = meters;
    return this;
  }

  public LocationRequest setPriority(int priority) {
    this.priority = priority;
    return this;
  }

  public long getInterval() {
    return interval;
  }

  public float getSmallestDisplacement() {
    return smallestDisplacement;
  }
}
