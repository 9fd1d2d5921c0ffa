/*
 * Tests the pending-data screen, which lists stored surveys, filters all or only pending, and
 * submits the pending ones. The first test submits in batches to the normal server. A second
 * server starts from a seed allowing zero bulk requests a minute, to bring up the busy message. A
 * bare JDK HttpServer that answers every request with an empty success_data list checks that a
 * submit stops with the row still pending. Rows are read only after a forced layout, so the
 * RecyclerView has children to inspect.
 */
package live.vcan.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.view.View;

import campaign.api.ApiServer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import live.vcan.android.AppTest;
import live.vcan.android.Host;
import live.vcan.android.R;
import live.vcan.android.utils.DatabaseHelper;

import org.junit.Test;

public class ViewDataTest extends AppTest {

    private static Activity openData(Activity profile) {
        profile.findViewById(R.id.tvPendingData).performClick();
        // Follows the screen started by the pending-data tap, waiting up to 2 s.
        return Host.follow(2);
    }

    /** The reference label and status of a row of the list as drawn. */
    private static String row(Activity data, int position) {
        RecyclerView list = data.findViewById(R.id.recyclerView);
        // No window draws the list, so measuring and laying it out at 1000 by 2000 px creates row
        // views; without this, getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        // Position is the index among laid-out children, which matches the list position only for
        // rows at the top.
        View row = list.getChildAt(position);
        return text(row, R.id.tvSlppId) + " " + text(row, R.id.tvStatus);
    }

    /**
     * Reads a text view inside a row view rather than inside the activity.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsAllOrPendingAndSubmitsPendingInBatchesUntilNoneIsLeft() {
        Activity profile = login(CANVASSER, CANVASSER_PASSWORD);
        // Index 4 alone is added and uploaded first, so the list holds one uploaded row.
        addSurveys(4, 4);
        app.uploadPendingData();
        assertTrue(Host.waitFor(() -> DatabaseHelper.getInstance(app).getPendingSurveys().isEmpty(), 5));
        // Indexes 5 to 105 are 101 pending surveys, for a total of 102 with index 4.
        addSurveys(5, 105);

        Activity data = openData(profile);
        assertEquals("Count: 102", text(data, R.id.tvCount));
        assertEquals("SLPP/1/B/12/4 UPLOADED", row(data, 0));
        assertEquals("SLPP/1/B/12/5 PENDING", row(data, 1));
        data.findViewById(R.id.rbPending).performClick();
        assertEquals("Count: 101", text(data, R.id.tvCount));
        assertEquals("SLPP/1/B/12/5 PENDING", row(data, 0));

        // 101 pending surveys take two batches of at most 100.
        data.findViewById(R.id.tvSubmit).performClick();
        // Up to 10 s allows both batches: 100, then 1.
        assertTrue(Host.waitFor(() -> text(data, R.id.tvCount).equals("Count: 0"), 10));
        // A submit that succeeds raises no alert.
        assertNull(alert());
        data.findViewById(R.id.rbAll).performClick();
        assertEquals("Count: 102", text(data, R.id.tvCount));
        // Index 5 now shows as uploaded alongside index 4.
        assertEquals("SLPP/1/B/12/5 UPLOADED", row(data, 1));
    }

    @Test
    public void aBusyServerLeavesThemPending() throws Exception {
        Path seed = Files.createTempFile("seed", ".json");
        // Dropping the seed's bulk limit from 30 to 0 makes the server refuse every bulk submit.
        Files.write(seed, new String(Files.readAllBytes(Paths.get("stubs/campaign/api/seed.json")), "UTF-8")
                .replace("\"bulk_requests_per_minute\": 30", "\"bulk_requests_per_minute\": 0").getBytes("UTF-8"));
        ApiServer busy = ApiServer.start(0, seed.toFile());
        try {
            // The app is pointed at the busy server before login, so every call goes there.
            System.setProperty("remoteconfig.prod_api_android", busy.baseUrl());
            Activity profile = login(CANVASSER, CANVASSER_PASSWORD);
            addSurveys(4, 4);
            Activity data = openData(profile);
            data.findViewById(R.id.tvSubmit).performClick();
            assertTrue(Host.waitFor(() -> alert() != null, 5));
            assertEquals("Server is busy at the moment. Please try again in few minutes", alert());
            // The refused survey stays pending, so the count remains 1.
            assertEquals("Count: 1", text(data, R.id.tvCount));
            assertEquals("SLPP/1/B/12/4 PENDING", row(data, 0));
        } finally {
            // Stopping the server and deleting the seed run even when an assertion fails.
            busy.stop();
            Files.delete(seed);
        }
    }

    @Test
    public void aServerThatTakesNoneOfABatchEndsTheSubmit() throws Exception {
        HttpServer takesNone = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 200 with an empty success_data list, so no survey in a batch is
        // accepted.
        takesNone.createContext("/", exchange -> {
            byte[] body = "{\"success_data\": []}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        takesNone.start();
        try {
            Activity profile = login(CANVASSER, CANVASSER_PASSWORD);
            addSurveys(4, 4);
            Activity data = openData(profile);
            // The host is switched only after login and opening the screen, so just the submit
            // reaches this server.
            app.getSettings().setApiHost("http://127.0.0.1:" + takesNone.getAddress().getPort());
            data.findViewById(R.id.tvSubmit).performClick();
            // The dialog closing shows the submit stopped even though no survey was taken.
            assertTrue(Host.waitFor(() -> !((ViewDataActivity) data).getProgressDialog().isShowing(), 5));
            assertEquals("SLPP/1/B/12/4 PENDING", row(data, 0));
        } finally {
            // Zero means stop without waiting for exchanges to finish.
            takesNone.stop(0);
        }
    }
}
