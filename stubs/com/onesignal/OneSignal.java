// Stand-in for the OneSignal push SDK, which is not served here.
// No push service is contacted: init and sendTags only write log lines.
package com.onesignal;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public final class OneSignal {

  private static final String TAG = "OneSignal";

  public enum OSInFocusDisplayOption {
    Notification
  }

  private OneSignal() {
  }

  public static Builder startInit(Context context) {
    return new Builder();
  }

  public static void sendTags(JSONObject tags) {
    Log.i(TAG, "sendTags " + tags.toString());
  }

  public static class Builder {

    private OSInFocusDisplayOption displayOption;
    private boolean unsubscribeWhenDisabled;

    public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
      this.displayOption = option;
      return this;
    }

    public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
      this.unsubscribeWhenDisabled = unsubscribe;
      return this;
    }

    public void init() {
      Log.i(TAG, "init inFocusDisplaying=" + displayOption
          + " unsubscribeWhenNotificationsAreDisabled=" + unsubscribeWhenDisabled);
    }
  }
}
