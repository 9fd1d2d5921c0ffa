package live.vcan.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import campaign.api.ApiServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import live.vcan.android.activities.SplashActivity;
import live.vcan.android.model.Survey;
import live.vcan.android.utils.Alerts;
import live.vcan.android.utils.DataUpdater;
import live.vcan.android.utils.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's tests: a fresh API server stand-in on a free loopback port that remote config
 * points at, the app as Robolectric starts it, and the steps a person takes on its screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    public static final String CANVASSER = "0771234567";
    public static final String CANVASSER_PASSWORD = "canvass123";

    protected ApiServer server;
    protected App app;

    @Before
    public void startServer() throws Exception {
        // The app's singletons outlive a Robolectric test, while each test gets a new app and
        // data folder: start them afresh as a new process would.
        setStatic(DatabaseHelper.class, "databaseHelper", null);
        setStatic(DataUpdater.class, "dataUpdater", null);
        setStatic(Alerts.class, "alertDialog", null);
        // FileProvider keeps the folders of the first test's app.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        server = ApiServer.start(0, new File("stubs/campaign/api/seed.json"));
        System.setProperty("remoteconfig.prod_api_android", server.baseUrl());
        app = (App) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the app at its launcher screen and follows it to the screen it opens. */
    protected Activity startApp() {
        Host.launch(SplashActivity.class, new Intent());
        Activity next = Host.follow(5);
        assertNotNull("the splash screen opened nothing", next);
        return next;
    }

    /** Starts the app and logs in through the login screen; returns the screen login opens. */
    protected Activity login(String phone, String password) {
        Activity login = startApp();
        type(login, R.id.editTextPhoneNumber, phone);
        type(login, R.id.editTextPassword, password);
        login.findViewById(R.id.textViewLogin).performClick();
        return Host.follow(5);
    }

    /** Answers the camera as it would: a 1600 px square JPEG at EXTRA_OUTPUT, then RESULT_OK. */
    protected void answerCamera(Activity screen, Intent camera) throws IOException {
        try (OutputStream out = app.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(1600, 1600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent());
    }

    /** Stores surveys of the seeded canvasser's booth (1/2/12) with indexes from..to, as the survey screen does. */
    protected void addSurveys(int from, int to) {
        for (int index = from; index <= to; index++) {
            Survey survey = new Survey();
            survey.setElectorate_district_id(1);
            survey.setElectorate_id(2);
            survey.setElectorate_polling_booth_id(12);
            survey.setElectorate_polling_booth_index(index);
            survey.setResidence(4);
            survey.setLatitude(6.9);
            survey.setLongitude(79.85);
            assertTrue(DatabaseHelper.getInstance(app).addSurvey(survey));
        }
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the alert the app shows (Alerts), or null when none is showing. */
    protected static String alert() {
        Dialog dialog = alertDialog();
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.textViewMessage)).getText().toString() : null;
    }

    /** Presses the alert's button (OK, Yes: the one the app acts on). */
    protected static void pressAlert() {
        Dialog dialog = alertDialog();
        View button = dialog.findViewById(R.id.tvOK);
        (button != null ? button : dialog.findViewById(R.id.tvYes)).performClick();
    }

    private static Dialog alertDialog() {
        try {
            Field field = Alerts.class.getDeclaredField("alertDialog");
            field.setAccessible(true);
            return (Dialog) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
