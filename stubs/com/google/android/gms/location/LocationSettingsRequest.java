// Stand-in for LocationSettingsRequest of Google Play services, which is not used here.
// It only collects the location requests; the stand-in SettingsClient checks the GPS provider.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationSettingsRequest {

  private final List<LocationRequest> requests;

  private LocationSettingsRequest(List<LocationRequest> requests) {
    this.requests = Collections.unmodifiableList(new ArrayList<>(requests));
  }

  public static class Builder {

    private final List<LocationRequest> requests = new ArrayList<>();

    public Builder addLocationRequest(LocationRequest request) {
      requests.add(request);
      return this;
    }

    public LocationSettingsRequest build() {
      return new LocationSettingsRequest(requests);
    }
  }
}
