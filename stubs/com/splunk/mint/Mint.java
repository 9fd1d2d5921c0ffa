// Stand-in for Splunk Mint crash reporting, which is not served here.
// It reports nothing: each call only writes a log line.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public final class Mint {

  private static final String TAG = "Mint";

  private Mint() {
  }

  public static void initAndStartSession(Context context, String apiKey) {
    Log.i(TAG, "initAndStartSession (stand-in, nothing is reported)");
  }

  public static void enableLogging(boolean enabled) {
    Log.i(TAG, "enableLogging " + enabled);
  }
}
