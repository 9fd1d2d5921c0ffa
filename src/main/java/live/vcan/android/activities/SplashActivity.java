/*
 * Decides which screen follows the splash. onCreate fetches remote config, and either outcome
 * calls loadConfig, which sets the API host and then calls checkVersion. When there is a
 * connection and a stored token, the app version is posted to the server, and a required update
 * sends the user to the store. Otherwise checkToken takes over: with no token it opens login after
 * a one-second delay, and with a token it loads the profile and opens ProfileActivity, falling
 * back to the cached profile when offline or when the request fails with error code -4.
 */
package live.vcan.android.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.norbeto.android.restclient.Request;
import com.norbeto.android.restclient.Response;
import com.norbeto.android.restclient.RestClient;
import com.norbeto.android.restclient.callbacks.ResponseCallback;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import live.vcan.android.App;
import live.vcan.android.BuildConfig;
import live.vcan.android.R;
import live.vcan.android.api.Endpoints;
import live.vcan.android.model.Me;
import live.vcan.android.utils.Alerts;
import live.vcan.android.utils.JSONParser;
import live.vcan.android.utils.Utils;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

    private FirebaseRemoteConfig firebaseRemoteConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Fetched values are reused for up to 3600 seconds (one hour) before a new network fetch
        // is made.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600).build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // Passing this activity scopes the listeners to its lifecycle; both success and failure
        // continue into loadConfig, so startup goes on with the last activated or default values
        // when the fetch fails.
        firebaseRemoteConfig.fetchAndActivate().addOnSuccessListener(this, activated -> loadConfig()).addOnFailureListener(this, e -> loadConfig());
    }

    private void loadConfig() {
        try {
            // A key missing from remote config reads as an empty string, which is stored as the
            // host without any further check.
            String api_host = firebaseRemoteConfig.getString("prod_api_android");
            getSettings().setApiHost(api_host);
        } catch (Exception e) {
            getSettings().setApiHost("");
        }
        checkVersion();
    }

    /**
     * Clears the token and local database before login, and finishes the splash so Back does not
     * return to it.
     */
    private void showLoginActivity() {
        getApp().getSettings().setAccessToken("");
        getDatabase().clearData();
        Intent i = new Intent(SplashActivity.this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * The version check needs both a connection and a stored token; without either, it goes
     * straight to checkToken.
     */
    private void checkVersion() {
        if (Utils.checkConnected(this) && getSettings().getAccessToken().length() > 0) {
            try {
                Request request = new Request(getBaseUrl(Endpoints.CHECK_APP_VERSION), Request.Method.POST);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("version", BuildConfig.VERSION_NAME);
                jsonObject.put("platform", "android");
                request.setJSONObject(jsonObject);
                new RestClient(this, request, new ResponseCallback() {
                    @Override
                    public void onResponseReceive(Response response) {
                        onVersionCheckComplete(response);
                    }
                }).execute();
            } catch (Exception e) {
                App.logException(e);
                e.printStackTrace();
            }
        } else {
            checkToken();
        }
    }

    /**
     * Expects a body shaped like {"data":{"update_required":true}}; only a false value continues
     * to checkToken.
     */
    private void onVersionCheckComplete(Response response) {
        if (response.isSuccessful()) {
            try {
                JSONObject json = new JSONObject(response.getResponseBody());
                JSONObject data = json.getJSONObject("data");
                boolean updateRequired = data.getBoolean("update_required");
                if (updateRequired) {
                    Alerts.showAlert(this, false, "", getString(R.string.update_msg), getString(R.string.update), (dialog, which) -> {
                        openPlayStore();
                    });
                } else {
                    checkToken();
                }
            } catch (Exception e) {
                App.logException(e);
                e.printStackTrace();
                Alerts.showException(this, e);
            }
        } else {
            Alerts.showErrorFromResponse(this, response);
        }
    }

    /**
     * Tries the market: scheme first, and falls back to the web store URL when no app handles it;
     * the splash finishes either way.
     */
    private void openPlayStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
        finish();
    }

    /**
     * The 1000 ms delay keeps the splash visible for a second before the login screen opens.
     */
    private void checkToken() {
        if (getApp().getSettings().getAccessToken().length() > 0) {
            getProfile();
        } else {
            Handler handler = new Handler();
            handler.postDelayed(() -> runOnUiThread(this::showLoginActivity), 1000);
        }
    }

    /**
     * When offline, the profile request is skipped and showProfileActivity uses the profile data
     * cached from an earlier success.
     */
    private void getProfile() {
        if (Utils.checkConnected(this)) {
            try {
                Request request = new Request(getBaseUrl(Endpoints.USERS_ME), Request.Method.GET);
                new RestClient(this, request, new ResponseCallback() {
                    @Override
                    public void onResponseReceive(Response response) {
                        onProfileDownloadComplete(response);
                    }
                }).execute();
            } catch (Exception e) {
                App.logException(e);
                e.printStackTrace();
            }
        } else {
            showProfileActivity();
        }
    }

    /**
     * The raw success body is cached in settings, and showProfileActivity parses it from there.
     */
    private void onProfileDownloadComplete(Response response) {
        if (response.isSuccessful()) {
            getApp().getSettings().setProfileData(response.getResponseBody());
            showProfileActivity();
        } else {
            // Fall back to the cached profile when the request failed with error code -4
            if (response.isException() && response.getException().getCode() == -4 && getApp().getSettings().getProfileData().length() > 0) {
                showProfileActivity();
                return;
            }

            // A 401 drops the token, and showLoginActivity also clears the local database
            // before opening login.
            if (response.getStatusCode() == 401) {
                getApp().getSettings().setAccessToken("");
                showLoginActivity();
            } else {
                Alerts.showErrorFromResponse(this, response);
            }
        }
    }

    /**
     * The profile is parsed into Me and set on the App before ProfileActivity opens; a parse
     * failure shows an alert and leaves the splash in place.
     */
    private void showProfileActivity() {
        try {
            JSONObject json = new JSONObject(getApp().getSettings().getProfileData());
            Me me = JSONParser.parseUser(json);
            getApp().setMe(me);
            Intent i = new Intent(SplashActivity.this, ProfileActivity.class);
            startActivity(i);
            finish();
        } catch (Exception e) {
            App.logException(e);
            e.printStackTrace();
            Alerts.showException(this, e);
        }
    }
}
