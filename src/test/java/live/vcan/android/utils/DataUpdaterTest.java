package live.vcan.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import live.vcan.android.AppTest;
import live.vcan.android.Host;

import org.junit.Test;

public class DataUpdaterTest extends AppTest {

    private long withStatus(int status) {
        return DatabaseHelper.getInstance(app).getSurveys().stream().filter(s -> s.getStatus() == status).count();
    }

    @Test
    public void newSurveysGoUpInBatchesOfAHundredAtMostOnceAMinute() {
        Activity profile = login(CANVASSER, CANVASSER_PASSWORD);
        addSurveys(1, 101);
        app.uploadPendingData();
        assertEquals(100, withStatus(3));
        assertEquals(1, withStatus(1));
        assertTrue(Host.waitFor(() -> withStatus(2) == 100, 5));
        long answered = System.currentTimeMillis();

        // Within the minute neither another call nor a network change sends the rest.
        addSurveys(102, 102);
        app.uploadPendingData();
        profile.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.settle(2);
        assertEquals(2, withStatus(1));

        // A minute on (DataUpdater reads the wall clock), a network change reaching the open
        // screen sends them.
        Host.waitFor(() -> System.currentTimeMillis() - answered > 60_000, 90);
        profile.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Host.waitFor(() -> withStatus(2) == 102, 5));
    }
}
