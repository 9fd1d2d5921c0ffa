package live.vcan.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import live.vcan.android.AppTest;
import live.vcan.android.Host;
import live.vcan.android.model.Survey;

import org.junit.Test;

public class DataUpdaterTest extends AppTest {

    private void addSurveys(int from, int to) {
        for (int index = from; index <= to; index++) {
            Survey survey = new Survey();
            survey.setElectorate_district_id(1);
            survey.setElectorate_id(2);
            survey.setElectorate_polling_booth_id(12);
            survey.setElectorate_polling_booth_index(index);
            survey.setResidence(1);
            survey.setOpinion(2);
            survey.setHappiness(3);
            survey.setLatitude(6.9);
            survey.setLongitude(79.85);
            assertTrue(DatabaseHelper.getInstance(app).addSurvey(survey));
        }
    }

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
