/*
 * Base class for the app's screens. It gives shared access to the App, settings, database and a
 * lazily built progress dialog, and handles up navigation, confirmed logout and locale. While
 * started it listens for connectivity changes and uploads pending data when a connection is
 * present. It also drives the location flow: it checks permission and the GPS provider, asks for
 * whichever is missing, and starts the canvassing service once permission is granted or the
 * settings are satisfied. Those results come back through request codes 60 and 61.
 */
package live.vcan.android.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.norbeto.android.restclient.Request;
import com.norbeto.android.restclient.Response;
import com.norbeto.android.restclient.RestClient;
import com.norbeto.android.restclient.callbacks.ResponseCallback;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

import live.vcan.android.App;
import live.vcan.android.R;
import live.vcan.android.api.Endpoints;
import live.vcan.android.custom.CustomProgressDialog;
import live.vcan.android.interfaces.LocationUpdateListener;
import live.vcan.android.utils.Alerts;
import live.vcan.android.utils.DatabaseHelper;
import live.vcan.android.utils.LocaleManager;
import live.vcan.android.utils.Settings;
import live.vcan.android.utils.Utils;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity implements LocationUpdateListener {

  /**
   * Request codes for the location settings dialog and the permission prompt. Subclasses must use
   * different codes, as CitizenSelectActivity does with 55.
   */
  private static final int REQ_LOCATION_TURN_ON = 60;
  private static final int REQ_LOCATION_PERMISSION = 61;

  private App app;
  private CustomProgressDialog progressDialog;

  /**
   * Caches the cast. The manifest's application class must be App, or the cast throws
   * ClassCastException.
   */
  public App getApp() {
    if (this.app == null) {
      this.app = (App) getApplication();
    }
    return this.app;
  }

  public Settings getSettings() {
    return this.getApp().getSettings();
  }

  public DatabaseHelper getDatabase() {
    return DatabaseHelper.getInstance(this);
  }

  /**
   * One dialog per activity, created on first use and reused for every request.
   */
  public CustomProgressDialog getProgressDialog() {
    if (this.progressDialog == null) {
      this.progressDialog = new CustomProgressDialog(this);
    }
    return this.progressDialog;
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(LocaleManager.setLocale(base));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar home button just finishes this activity rather than navigating to a declared
    // parent.
    if (item.getItemId() == android.R.id.home) {
      this.finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public void onBackClick(View view) {
    onBackPressed();
  }

  public void doLogout(View view) {
    // Only a positive answer in the confirmation dialog runs logout.
    Alerts.showConfirmation(this, getString(R.string.logout_confirmation_msg), (dialog, which) -> logout());
  }

  /**
   * Joins the configured API base URL and an endpoint path by plain concatenation, so the two must
   * agree on the slash between them.
   */
  protected String getBaseUrl(String url) {
    return this.getSettings().getApiBaseUrl() + url;
  }

  /**
   * Sends a DELETE to the logout endpoint while the progress dialog shows, and onLogoutComplete
   * runs when the reply arrives. If building or starting the request throws, the error is only
   * printed and the user stays signed in.
   */
  private void logout() {
    try {
      Request request = new Request(this.getBaseUrl(Endpoints.USERS_ME_LOGOUT), Request.Method.DELETE);
      RestClient client = new RestClient(this, request, new ResponseCallback() {
        @Override
        public void onResponseReceive(Response response) {
          onLogoutComplete(response);
        }
      });

      getProgressDialog().show(getString(R.string.please_wait));
      client.execute();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Clears local data and returns to the splash screen whatever the server replied, so logout
   * completes locally even on an error response.
   */
  private void onLogoutComplete(Response response) {
    getProgressDialog().dismiss();
    // clear app data and launch splash
    this.getApp().doLogout();
    // finish this activity
    this.finish();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Paired with onStop, so the receiver is registered only while the activity is visible.
    this.registerNetworkChangeReceiver();
  }

  private void registerNetworkChangeReceiver() {
    try {
      // One receiver object is reused across start/stop cycles.
      if (this.networkChangeReceiver == null) {
        this.networkChangeReceiver = new NetworkChangeReceiver();
      }
      IntentFilter filter = new IntentFilter();
      filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
      registerReceiver(this.networkChangeReceiver, filter);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void unRegisterNetworkChangeReceiver() {
    try {
      // unregisterReceiver throws if the receiver is not registered, for example when registration
      // failed in onStart. The catch keeps onStop from crashing.
      unregisterReceiver(this.networkChangeReceiver);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    this.unRegisterNetworkChangeReceiver();
  }

  private NetworkChangeReceiver networkChangeReceiver;

  /**
   * Receives every connectivity broadcast but uploads only when Utils reports a connection, so
   * disconnect events do nothing.
   */
  private class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      try {
        // check if connected to the internet
        if (Utils.checkConnected(BaseActivity.this)) {
          getApp().uploadPendingData();
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Location updates need both conditions: the GPS provider on and fine location granted.
   */
  protected boolean isLocationReady() {
    return this.isLocationEnabled() && this.hasPermission();
  }

  protected boolean isLocationEnabled() {
    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    // Only the GPS provider counts; network-based location alone reports false.
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
  }

  protected boolean hasPermission() {
    return ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  @Override
  public void requestLocationPermission() {
    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQ_LOCATION_PERMISSION);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == REQ_LOCATION_PERMISSION) {
      // an empty result means the request was cancelled
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // The service starts straight away; the GPS setting is not rechecked on this path.
        this.getApp().startCanvassingService();
      } else {
        Alerts.showError(this, getString(R.string.location_permission_denied));
      }
    }
  }

  /**
   * Checks device location settings against App.getLocationRequest, and starts the service at once
   * if they are satisfied. A resolvable failure opens the system dialog, whose result returns to
   * onActivityResult under REQ_LOCATION_TURN_ON. Any other failure leaves the service stopped with
   * no message.
   */
  @Override
  public void requestLocationService() {
    SettingsClient client = LocationServices.getSettingsClient(this);
    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
    builder.addLocationRequest(getApp().getLocationRequest());
    Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

    task.addOnSuccessListener(this, response -> getApp().startCanvassingService());
    task.addOnFailureListener(this, e -> {
      if (e instanceof ResolvableApiException) {
        try {
          // Show the dialog by calling startResolutionForResult(), and check the
          // result in onActivityResult().
          ResolvableApiException resolvable = (ResolvableApiException) e;
          resolvable.startResolutionForResult(this, REQ_LOCATION_TURN_ON);
        } catch (IntentSender.SendIntentException sendEx) {
          // Ignore the error.
        }
      }
    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a confirmed settings dialog starts the service; a cancelled one does nothing.
    // Subclasses that override this method must call super to keep that behaviour, as
    // CitizenSelectActivity does.
    if (requestCode == REQ_LOCATION_TURN_ON) {
      if (resultCode == Activity.RESULT_OK) {
        this.getApp().startCanvassingService();
      }
    }
  }

  @Override
  public void onLocationUpdate() {
    // override on child activities
  }

}
