// Stand-in for LocationSettingsResponse of Google Play services, which is not used here.
// It carries nothing: the stand-in SettingsClient returns one when the GPS provider is on.
package com.google.android.gms.location;

public class LocationSettingsResponse {

  public LocationSettingsResponse() {
  }
}
