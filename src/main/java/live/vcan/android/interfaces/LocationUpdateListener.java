/*
 * Callbacks for location updates and for asking the user to enable location service or permission.
 */
package live.vcan.android.interfaces;

public interface LocationUpdateListener {
    public void onLocationUpdate();

    public void requestLocationService();

    public void requestLocationPermission();
}
