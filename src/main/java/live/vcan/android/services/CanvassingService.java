/*
 * Runs a foreground service that streams device locations from the fused location provider into
 * shared state on the App object while canvassing. onCreate posts the foreground notification
 * first. It then either starts updates or, when GPS is off or fine-location permission is missing,
 * asks each registered LocationUpdateListener to fix that and stops itself. Each delivered
 * location is written to App.lastLocation and lastLocationFetch, shown in the notification, pushed
 * through App.updateCanvasserLocation and announced to the listeners. onDestroy removes the
 * callback, clears that shared state and notifies the listeners once more so they see the cleared
 * location.
 */
package live.vcan.android.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import live.vcan.android.App;
import live.vcan.android.R;
import live.vcan.android.interfaces.LocationUpdateListener;

public class CanvassingService extends Service {
    private static final String NOTIFICATION_CHANNEL_ID = "vCan";
    private static final String NOTIFICATION_CHANNEL_NAME = "vCan";
    private static final String NOTIFICATION_CHANNEL_DESC = "vCan";
    /**
     * Every startForeground call reuses this id, so each update replaces the single ongoing
     * notification instead of adding a new one.
     */
    private static final int NOTIFICATION_ID_1 = 100003;
    private App app;

    private FusedLocationProviderClient fusedLocationClient;
    /**
     * One callback instance is kept so stopLocationUpdates removes exactly the registration that
     * getLocationUpdates made.
     */
    private MyLocationCallback myLocationCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        myLocationCallback = new MyLocationCallback();
        // The service goes to the foreground before any check, so even the path that stops it
        // right away has entered the foreground state first.
        updateNotification("Canvassing started...");
        if (isLocationReady()) {
            getLocationUpdates();
        } else {
            // Permission and GPS are checked separately so listeners get every request that
            // applies; getLocationUpdates instead stops after the permission request.
            if (!hasPermission()) {
                for (LocationUpdateListener listener : getApp().getLocationUpdateListeners()) {
                    listener.requestLocationPermission();
                }
            }
            if (!isLocationEnabled()) {
                for (LocationUpdateListener listener : getApp().getLocationUpdateListeners()) {
                    listener.requestLocationService();
                }
            }
            // Clearing before stopSelf means listeners do not keep a stale position; stopSelf then
            // leads to onDestroy, which clears again and sends onLocationUpdate.
            clearLocation();
            stopSelf();
        }
    }

    /**
     * Casts the Application once and caches it; every caller relies on the application class being
     * App.
     */
    public App getApp() {
        if (app == null) {
            app = (App) getApplication();
        }
        return app;
    }

    /**
     * Builds a notification with the given text and hands it to startForeground. On Android O and
     * later the channel is created first, with its sound set to null so repeated location updates
     * stay silent.
     */
    private void updateNotification(String msg) {
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        notification.setContentTitle(NOTIFICATION_CHANNEL_NAME);
        notification.setContentText(msg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification.setColor(ContextCompat.getColor(this, R.color.colorAccent));
        }
        notification.setSmallIcon(R.drawable.baseline_directions_walk_white_24);

        Notification mFinalNotification = notification.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, importance);
            // Configure the notification channel.
            mChannel.setDescription(NOTIFICATION_CHANNEL_DESC);
            mChannel.setSound(null, null);

            // Creating a channel with an id that already exists does not add a second channel, so
            // this can run on every update.
            notificationManager.createNotificationChannel(mChannel);
        }

        startForeground(NOTIFICATION_ID_1, mFinalNotification);
    }

    private boolean isLocationReady() {
        return ((isLocationEnabled()) && (hasPermission()));
    }

    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts, so a device with network-only location is treated as
        // disabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private boolean hasPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts updates with the App's shared LocationRequest when ready. Otherwise it asks listeners
     * for permission and returns, and asks for the location service only when permission is
     * already granted.
     */
    private void getLocationUpdates() {
        if (isLocationReady()) {
            try {
                fusedLocationClient.requestLocationUpdates(
                        getApp().getLocationRequest(),
                        myLocationCallback,
                        null // Looper
                );
            } catch (SecurityException se) {
                // requestLocationUpdates throws SecurityException when fine-location permission is
                // absent at call time; here the error is only printed and no updates start.
                se.printStackTrace();
            }
        } else {
            if (!hasPermission()) {
                for (LocationUpdateListener listener : getApp().getLocationUpdateListeners()) {
                    listener.requestLocationPermission();
                }
                return;
            }
            if (!isLocationEnabled()) {
                for (LocationUpdateListener listener : getApp().getLocationUpdateListeners()) {
                    listener.requestLocationService();
                }
            }
        }
    }

    private void stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(myLocationCallback);
    }

    @Override
    public void onDestroy() {
        // Removing the callback first stops new results from refilling lastLocation after
        // clearLocation runs.
        stopLocationUpdates();
        clearLocation();
        for (LocationUpdateListener listener : getApp().getLocationUpdateListeners()) {
            listener.onLocationUpdate();
        }
        super.onDestroy();
    }

    private void clearLocation() {
        // A null location together with a zero fetch time marks that no position is known.
        getApp().lastLocation = null;
        getApp().lastLocationFetch = 0L;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then runs its checks again.
        return Service.START_STICKY;
    }

    private void getLastLocation() {

    }

    private class MyLocationCallback extends LocationCallback {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            // Only the first location of the batch is used
            for (Location location : locationResult.getLocations()) {
                // lastLocation is assigned before the notification text is built, because that
                // text reads it back from App.
                getApp().lastLocation = location;
                updateNotification("Canvassing at : " + getApp().lastLocation.getLatitude() + "," + getApp().lastLocation.getLongitude());
                getApp().lastLocationFetch = System.currentTimeMillis();
                getApp().updateCanvasserLocation();
                for (LocationUpdateListener listener : getApp().getLocationUpdateListeners()) {
                    listener.onLocationUpdate();
                }
                break;
            }
        }
    }
}
