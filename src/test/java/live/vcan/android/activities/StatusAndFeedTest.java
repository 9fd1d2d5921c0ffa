/*
 * Checks the canvassing-status screen and the activity feed against the local API server. The
 * progress test first seeds the server over raw HTTP as another device would: it logs the
 * canvasser in, uploads two surveys and reports a position. It then logs in a second account and
 * reads the counts its status screen draws. The feed test checks that the web view loads the
 * server's /feed URL and that the progress dialog stays up until the page reports it has finished.
 */
package live.vcan.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import live.vcan.android.AppTest;
import live.vcan.android.Host;
import live.vcan.android.R;

import org.json.JSONObject;
import org.junit.Test;

public class StatusAndFeedTest extends AppTest {

    @Test
    public void progressShowsTheServersCounts() throws Exception {
        // Login takes a form body, and the token sits under data.access_token in the JSON reply.
        String token = new JSONObject(api("POST", "login", null, "application/x-www-form-urlencoded",
                "contact_no=" + CANVASSER + "&password=" + CANVASSER_PASSWORD)).getJSONObject("data").getString("access_token");
        // The object is left open so each entry appends its own booth index and closing brace;
        // indexes 1 and 2 make two distinct surveys.
        String survey = "{\"electorate_district_id\":1,\"electorate_id\":2,\"electorate_pb_id\":12,\"electorate_pb_index\":";
        // The resulting body is
        // "[{...,\"electorate_pb_index\":1},{...,\"electorate_pb_index\":2}]".
        api("PUT", "citizens/surveys-bulk/auto", token, "application/json", "[" + survey + "1}," + survey + "2}]");
        api("POST", "canvassers/me/update-canvassing", token, "application/x-www-form-urlencoded", "latitude=6.9&longitude=79.86");

        Activity profile = login("0712345678", "party123");
        profile.findViewById(R.id.tvCanvassingProgress).performClick();
        Activity status = Host.follow(5);
        assertTrue(status instanceof CanvassingStatusActivity);
        // The "%" suffix marks that the server's counts have arrived, so the exact values are read
        // only after it.
        assertTrue(Host.waitFor(() -> text(status, R.id.tvOverallProgress).endsWith("%"), 5));
        assertEquals("1/2", text(status, R.id.tvActiveTeams));
        assertEquals("2/1000", text(status, R.id.tvPeopleCanvassed));
        // Two people out of 1000 is 0.2 percent, shown with two decimals as "0.20%".
        assertEquals("0.20%", text(status, R.id.tvOverallProgress));
        assertFalse(((BaseActivity) status).getProgressDialog().isShowing());
    }

    @Test
    public void feedLoadsTheUrlFromTheServer() {
        Activity profile = login("0751234567", "volunteer123");
        profile.findViewById(R.id.tvActivityFeed).performClick();
        Activity feed = Host.follow(5);
        assertTrue(feed instanceof FeedActivity);
        WebView webView = feed.findViewById(R.id.webView);
        String url = server.baseUrl() + "/feed";
        // The shadow records the URL handed to loadUrl, so polling it shows when the activity has
        // asked for the feed.
        assertTrue(Host.waitFor(() -> url.equals(shadowOf(webView).getLastLoadedUrl()), 5));
        assertTrue(((BaseActivity) feed).getProgressDialog().isShowing());
        // The page-finished callback is invoked by hand because the shadow WebView loads nothing;
        // the dialog must close on it.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertFalse(((BaseActivity) feed).getProgressDialog().isShowing());
    }

    /** A call to the server's API as another device would make it; returns the body. */
    private String api(String method, String path, String token, String type, String body) throws Exception {
        // Every path is relative to /api/v2/ on the running server.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api/v2/" + path).openConnection();
        c.setRequestMethod(method);
        // A null token sends no Authorization header, as the login call needs.
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        c.setRequestProperty("Content-Type", type);
        // Output is enabled because every call, PUT included, carries a body.
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // Anything but 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
