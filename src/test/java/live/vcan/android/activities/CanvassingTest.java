/*
 * Drives the canvassing flow under Robolectric. A logged-in canvasser opens the start screen,
 * which shows the region, uploads pending surveys and queues a start of CanvassingService. The
 * tests then create that service by hand from the queued intent, because Robolectric never runs a
 * requested service on its own. Work on background calls and location fixes is awaited with
 * Host.waitFor or Host.follow, which poll while the main looper runs. Whether
 * getNextStartedService holds an intent is how the tests see that a permission or GPS answer
 * restarted the service.
 */
package live.vcan.android.activities;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import java.util.Arrays;

import live.vcan.android.AppTest;
import live.vcan.android.Host;
import live.vcan.android.R;
import live.vcan.android.services.CanvassingService;
import live.vcan.android.utils.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class CanvassingTest extends AppTest {

    @Test
    public void startCanvassingShowsTheRegionsUploadsPendingSurveysAndNeedsLocation() {
        Activity profile = login(CANVASSER, CANVASSER_PASSWORD);
        addSurveys(5, 5);

        Activity start = startCanvassing(profile);
        // The start screen lists the stored district, local authority, ward, electorate and booth
        // of the logged-in canvasser, in that order.
        assertEquals(Arrays.asList("1 - Colombo", "1 - Colombo Municipal Council", "2 - Modara", "2 - Colombo Central", "12"),
                Arrays.asList(text(start, R.id.tvDistrict), text(start, R.id.tvLocalAuthority), text(start, R.id.tvWard),
                        text(start, R.id.tvElectorate), text(start, R.id.tvPollingBooth)));
        // The upload runs on a background call, so this polls for up to 10 seconds until the
        // survey found by these four keys reaches STATUS_UPLOAD_SUCCESS.
        assertTrue("pending survey uploaded",
                Host.waitFor(() -> DatabaseHelper.getInstance(app).getSurvey(1, 2, 12, 5).getStatus() == DatabaseHelper.STATUS_UPLOAD_SUCCESS, 10));
        // Only the queued request is checked here; the service itself is not created in this test.
        assertEquals(CanvassingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With no permission granted and GPS not readied, the first tap gives the not-available
        // alert; after locationReady the same tap leads on to CitizenSelectActivity.
        start.findViewById(R.id.tvStartCanvassing).performClick();
        assertEquals(app.getString(R.string.location_service_not_available), alert());
        pressAlert();
        locationReady();
        start.findViewById(R.id.tvStartCanvassing).performClick();
        assertTrue(Host.follow(5) instanceof CitizenSelectActivity);
    }

    @Test
    public void theServiceTracksFixesForTheServerAndTheListeningScreen() {
        // Location is readied before login, so the tap on start canvassing goes straight on to the
        // citizen screen.
        locationReady();
        Activity start = startCanvassing(login(CANVASSER, CANVASSER_PASSWORD));
        start.findViewById(R.id.tvStartCanvassing).performClick();
        Activity citizens = Host.follow(5);
        citizens.findViewById(R.id.tvConfirmIndexNo).performClick();
        Activity survey = Host.follow(5);

        // The service is created only once the survey screen is up, so a fix can be seen in that
        // screen's latitude field.
        ServiceController<CanvassingService> service = createService();
        assertEquals("Canvassing started...", notificationText(service));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(6.9271);
        fix.setLongitude(79.8612);
        fix.setTime(System.currentTimeMillis());
        // The fix goes through the shadow LocationManager of the application; the app stores it in
        // lastLocation, so the test waits for it before reading.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        assertTrue(Host.waitFor(() -> app.lastLocation != null, 2));
        assertEquals(6.9271, app.lastLocation.getLatitude(), 0);
        assertEquals("Canvassing at : 6.9271,79.8612", notificationText(service));
        // The latitude is shown with eight decimals: 6.9271 becomes 6.92710000.
        assertEquals("6.92710000", text(survey, R.id.tvLatitude));
        // up to 20 looks at the progress screen, for the POST to land first
        assertTrue("this canvasser counted as active", Host.waitFor(() -> "1/2".equals(activeTeams()), 0.2));

        // Destroying the service clears lastLocation and puts the retry message back in the survey
        // screen's latitude field.
        service.destroy();
        assertNull(app.lastLocation);
        assertEquals(app.getString(R.string.location_retry_msg), text(survey, R.id.tvLatitude));
    }

    @Test
    public void missingPermissionOrGpsIsAskedOfTheScreenWhoseAnswerRestartsTheService() {
        // Location is not readied here, so creating the service makes it ask the start screen for
        // ACCESS_FINE_LOCATION; GPS is on, so no settings request is made.
        BaseActivity start = startCanvassing(login(CANVASSER, CANVASSER_PASSWORD));
        createService();
        String[] asked = shadowOf(start).getLastRequestedPermission().requestedPermissions;
        int code = shadowOf(start).getLastRequestedPermission().requestCode;
        assertEquals(Arrays.asList(ACCESS_FINE_LOCATION), Arrays.asList(asked));
        assertNull("GPS is on: no settings asked", shadowOf(start).getLastIntentSenderRequest());

        // The callback is called directly with the recorded request code; a denial gives the
        // denied alert and queues no new start of the service.
        start.onRequestPermissionsResult(code, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.location_permission_denied), alert());
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // The permission is granted before the GRANTED answer, so the screen's restart of the
        // service finds it held and queues a new start, which createService below relies on.
        start.onRequestPermissionsResult(code, asked, new int[]{PackageManager.PERMISSION_GRANTED});

        // Robolectric keeps the GPS switch per LocationManager; on a device it is one for all.
        for (Context context : new Context[]{app, start}) {
            shadowOf(context.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        }
        createService();
        // With GPS off, the service asks the screen for an intent-sender request and the location
        // settings screen is started; a RESULT_OK answer with that request code queues the service
        // again.
        assertTrue(Host.waitFor(() -> shadowOf(start).getLastIntentSenderRequest() != null, 2));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Host.nextStarted().getAction());
        start.onActivityResult(shadowOf(start).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Returns the start screen as BaseActivity so the tests can call its permission and result
     * callbacks directly.
     */
    private BaseActivity startCanvassing(Activity profile) {
        profile.findViewById(R.id.tvStartCanvassing).performClick();
        Activity start = Host.follow(5);
        assertTrue(start instanceof StartCanvassActivity);
        return (BaseActivity) start;
    }

    /**
     * Turns GPS on only in the application's LocationManager, the same one the fix in the service
     * test is sent through.
     */
    private void locationReady() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Creates the service the app asked for, as the system would; drops its repeated requests. */
    private ServiceController<CanvassingService> createService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("the app started no service", intent);
        // Drains any further requests, so a later getNextStartedService check sees only requests
        // made after this call.
        while (shadowOf(app).getNextStartedService() != null) {
            // the same service asked for again
        }
        // startCommand is given no flags and start id 1.
        return Robolectric.buildService(CanvassingService.class, intent).create().startCommand(0, 1);
    }

    private static String notificationText(ServiceController<CanvassingService> service) {
        // Reads the text of the last foreground notification, which the service changes from the
        // started message to the coordinates of each fix.
        return shadowOf(service.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private String activeTeams() {
        // Launches a fresh progress screen on each call and waits up to 5 seconds for the count to
        // contain a slash, so the caller reads a loaded value such as 1/2.
        Activity status = Host.launch(CanvassingStatusActivity.class, new Intent());
        Host.waitFor(() -> text(status, R.id.tvActiveTeams).contains("/"), 5);
        return text(status, R.id.tvActiveTeams);
    }
}
