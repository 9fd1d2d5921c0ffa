// Stand-in for Firebase Remote Config, which is not served here.
// Values come from Java system properties named "remoteconfig." + key (for example
// -Dremoteconfig.prod_api_android=http://127.0.0.1:8080), so a run can point prod_api_android at
// a local server. A key with no property gives "", as Firebase does for a missing key.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseRemoteConfig {

  private static final String PROPERTY_PREFIX = "remoteconfig.";
  private static FirebaseRemoteConfig instance;

  private FirebaseRemoteConfig() {
  }

  public static synchronized FirebaseRemoteConfig getInstance() {
    if (instance == null) {
      instance = new FirebaseRemoteConfig();
    }
    return instance;
  }

  // Nothing is fetched, so the fetch interval has no effect.
  public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
    return Tasks.forResult(null);
  }

  // Nothing is fetched: the values are read from system properties when asked for.
  public Task<Boolean> fetchAndActivate() {
    return Tasks.forResult(true);
  }

  public String getString(String key) {
    return System.getProperty(PROPERTY_PREFIX + key, "");
  }
}
