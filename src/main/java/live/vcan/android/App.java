/*
 * Application subclass that sets up process-wide services at startup and holds state that every
 * activity shares: the signed-in user, the last known location with its fetch and submission
 * times, a cached Settings and a list of location listeners. onCreate starts crash reporting, the
 * database, push notifications and the image loader, and ends by configuring the global REST
 * client. Activities call back into it to log out, upload pending data, post the canvasser's
 * position and start or stop the canvassing service. The location request it builds is also the
 * one BaseActivity checks device settings against.
 */
package live.vcan.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;

import com.norbeto.android.restclient.Header;
import com.norbeto.android.restclient.Request;
import com.norbeto.android.restclient.Response;
import com.norbeto.android.restclient.RestClient;
import com.norbeto.android.restclient.RestClientConfig;
import com.norbeto.android.restclient.callbacks.ResponseCallback;
import com.google.android.gms.location.LocationRequest;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.onesignal.OneSignal;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.List;

import live.vcan.android.activities.SplashActivity;
import live.vcan.android.api.Endpoints;
import live.vcan.android.interfaces.LocationUpdateListener;
import live.vcan.android.model.Me;
import live.vcan.android.services.CanvassingService;
import live.vcan.android.utils.DataUpdater;
import live.vcan.android.utils.DatabaseHelper;
import live.vcan.android.utils.LocaleManager;
import live.vcan.android.utils.Settings;
import live.vcan.android.utils.Utils;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application {

  /**
   * Created lazily by getLocationUpdateListeners. It is a plain ArrayList with no synchronization,
   * so adds and removes should stay on one thread.
   */
  private List<LocationUpdateListener> locationUpdateListeners;
  /**
   * 30 * 1000 = 30000 milliseconds, the update interval used by getLocationRequest.
   */
  public static final long LOCATION_UPDATE_INTERVAL = 30 * 1000;

  /**
   * Guarded by the synchronized setMe/getMe pair and null until setMe runs.
   */
  private Me me;
  /**
   * Read by updateCanvasserLocation. Null means there is no fix yet, and that method then sends
   * nothing.
   */
  public Location lastLocation;
  public long lastLocationFetch = 0;
  public long lastLocationSubmission = 0;

  private Settings settings;

  @Override
  public void onCreate() {
    super.onCreate();

    // initialize Splunk Mint crash reporting
    Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
    Mint.enableLogging(true);

    // initialize the database
    DatabaseHelper.getInstance(this);

    // initialize One Signal Service
    OneSignal.startInit(this)
        .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
        .unsubscribeWhenNotificationsAreDisabled(true)
        .init();

    // initialize UIL (image loader)
    this.initializeUIL();

    // initialize REST client
    this.initializeRestClient();
  }

  /**
   * Configures the ImageLoader singleton once. RGB_565 bitmaps take 2 bytes per pixel instead of
   * 4, memory keeps one decoded size per image, disk cache files are named by MD5 hash, and LIFO
   * loads the most recently requested images first. Worker priority is NORM_PRIORITY - 2 = 3.
   */
  private void initializeUIL() {
    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.getApplicationContext())
        .threadPriority(Thread.NORM_PRIORITY - 2)
        .denyCacheImageMultipleSizesInMemory()
        .defaultDisplayImageOptions(
            new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build()
        )
        .diskCacheFileNameGenerator(new Md5FileNameGenerator())
        .tasksProcessingOrder(QueueProcessingType.LIFO)
        .build();

    // Every later display call relies on this init having run during onCreate.
    ImageLoader.getInstance().init(config);
  }

  /**
   * Sends four region fields of the current user to OneSignal as string tags. setMe must have run
   * first: a null user makes getMe().getContact_no() throw NullPointerException, which the
   * JSONException handler does not catch.
   */
  public void tagUser() {
    try {
      JSONObject tags = new JSONObject();
      tags.put("contact_no", String.valueOf(getMe().getContact_no()));
      tags.put("electorate_district_id", String.valueOf(getMe().getElectorate_district_id()));
      tags.put("electorate_id", String.valueOf(getMe().getElectorate_id()));
      tags.put("electorate_polling_booth_id", String.valueOf(getMe().getElectorate_pb_id()));
      OneSignal.sendTags(tags);
    } catch (JSONException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Builds the static configuration that each RestClient uses. The Authorization header holds the
   * token read at this moment, so a token saved later is sent only after this method runs again.
   * An empty token leaves the header out altogether.
   */
  public void initializeRestClient() {
    Settings settings = new Settings(this);

    RestClientConfig.Builder builder = new RestClientConfig.Builder();
    builder.addHeader(new Header("Content-Type", "application/json"));
    builder.addHeader(new Header("Accept", "application/json;charset=utf-8"));
    builder.addHeader(new Header("X-Client-Platform", "android"));
    builder.addHeader(new Header("X-Client-Version", BuildConfig.VERSION_NAME));
    if (settings.getAccessToken().length() > 0) {
      builder.addHeader(new Header("Authorization", "Bearer " + settings.getAccessToken()));
    }
    builder.setPreCheckConnection(false);
    builder.setAllTimeouts(20);
    RestClientConfig config = builder.build();

    RestClient.setConfig(config);
  }

  /**
   * Synchronized together with getMe so that a user set on one thread is visible to readers on
   * others.
   */
  public synchronized void setMe(Me me) {
    this.me = me;
  }

  public synchronized Me getMe() {
    return this.me;
  }

  /**
   * Local logout wipes stored data, blanks the token, then restarts at the splash screen. NEW_TASK
   * is required to start an activity from the application context, and CLEAR_TASK removes every
   * activity already in the task.
   */
  public void doLogout() {
    // clear the database
    DatabaseHelper.getInstance(this).clearData();
    // clear the access token
    Settings settings = new Settings(this);
    settings.setAccessToken("");

    // launch splash screen
    Intent intent = new Intent(this, SplashActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
  }

  /**
   * Caches one Settings instance on first use. initializeRestClient and doLogout create their own
   * instances instead.
   */
  public Settings getSettings() {
    if (this.settings == null) {
      this.settings = new Settings(this);
    }
    return this.settings;
  }

  @Override
  protected void attachBaseContext(Context base) {
    // Wraps the base context with the locale from LocaleManager so resources resolve in that
    // language from the start.
    super.attachBaseContext(LocaleManager.setLocale(base));
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Reapplies the chosen locale whenever the configuration changes.
    LocaleManager.setLocale(this);
  }

  /**
   * Called by BaseActivity's network receiver whenever the device reports a connection.
   */
  public void uploadPendingData() {
    DataUpdater.getInstance(getApplicationContext()).process(false);
  }

  /**
   * Builds a new request on each call: updates roughly every 30 s, only after moving at least 20
   * m, at high accuracy.
   */
  public LocationRequest getLocationRequest() {
    LocationRequest locationRequest = new LocationRequest();
    locationRequest.setInterval(LOCATION_UPDATE_INTERVAL);
    locationRequest.setSmallestDisplacement(20);
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    return locationRequest;
  }

  /**
   * Posts the last known position to the canvassing update endpoint as form fields and does not
   * wait for the outcome. It returns silently when there is no location or no connection. Any
   * failure while building or starting the request is only printed.
   */
  public void updateCanvasserLocation() {
    if (this.lastLocation == null) {
      // location unavailable
      return;
    }

    if (!Utils.checkConnected(this)) {
      // no internet connection
      return;
    }

    try {
      Request request = new Request(getSettings().getApiBaseUrl() + Endpoints.CANVASSING_UPDATE, Request.Method.POST);
      FormBody.Builder formData = new FormBody.Builder();
      // addEncoded sends the text unchanged. String.valueOf on a double yields only digits, a dot,
      // a minus sign or an exponent, e.g. "-33.8688", none of which need escaping.
      formData.addEncoded("latitude", String.valueOf(this.lastLocation.getLatitude()));
      formData.addEncoded("longitude", String.valueOf(this.lastLocation.getLongitude()));
      request.setFormBody(formData.build());

      // The empty callback discards the reply, so a rejected update is neither retried nor
      // reported.
      RestClient client = new RestClient(this, request, new ResponseCallback() {
        @Override
        public void onResponseReceive(Response response) {
          // we don't need to handle response
        }
      });

      client.execute();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * On Android 8.0 (API 26) and later the service is started with startForegroundService, after
   * which it has to call startForeground itself.
   */
  public void startCanvassingService() {
    Intent intent = new Intent(this, CanvassingService.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startForegroundService(intent);
    } else {
      startService(intent);
    }
  }

  public void stopCanvassingService() {
    stopService(new Intent(this, CanvassingService.class));
  }

  public List<LocationUpdateListener> getLocationUpdateListeners() {
    if (this.locationUpdateListeners == null) {
      this.locationUpdateListeners = new ArrayList<>();
    }
    return this.locationUpdateListeners;
  }

  /**
   * A listener already in the list (by equals) is ignored, so repeated onStart calls do not
   * register it twice.
   */
  public void addLocationUpdateListener(LocationUpdateListener listener) {
    if (!this.getLocationUpdateListeners().contains(listener)) {
      this.getLocationUpdateListeners().add(listener);
    }
  }

  /**
   * Removing a listener that was never added does nothing.
   */
  public void removeLocationUpdateListener(LocationUpdateListener listener) {
    this.getLocationUpdateListeners().remove(listener);
  }

  /**
   * Only prints the stack trace.
   */
  public static void logException(Exception e) {
    e.printStackTrace();
  }

}
