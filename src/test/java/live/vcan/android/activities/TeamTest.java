/*
 * Covers the team screens: the member list fetched from the server, deleting only after the
 * confirmation's yes, and the add-member form with its photo and field checks. Members are created
 * directly on the server with a multipart POST under the logged-in canvasser's token, so the list
 * reflects what the server holds. Shadows record activities started for result instead of running
 * them, so the add test launches the form itself and hands its result back to the team screen,
 * then expects the list to reload.
 */
package live.vcan.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import live.vcan.android.AppTest;
import live.vcan.android.Host;
import live.vcan.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class TeamTest extends AppTest {

    @Test
    public void myTeamListsMembersAndDeletesOnlyAfterYes() throws Exception {
        Activity profile = login(CANVASSER, CANVASSER_PASSWORD);
        Activity team = openMyTeam(profile);
        // The dialog closing marks the end of the load; an empty team shows the no-members text
        // and hides the list.
        assertTrue(Host.waitFor(() -> !((ViewTeamActivity) team).getProgressDialog().isShowing(), 5));
        assertEquals(View.VISIBLE, team.findViewById(R.id.tvNoMembers).getVisibility());
        assertEquals(View.GONE, team.findViewById(R.id.recyclerView).getVisibility());

        addMemberOnServer("Anil", "Silva");
        addMemberOnServer("Bala", "Kumar");
        // The screen is opened again so that a fresh fetch sees the two new members.
        Activity list = openMyTeam(profile);
        // Once one name shows, the whole response is drawn, so the other is checked without
        // waiting.
        assertTrue(Host.waitFor(() -> Host.visibleTexts(list).contains("Bala Kumar"), 5));
        assertTrue(Host.visibleTexts(list).contains("Anil Silva"));

        RecyclerView rows = list.findViewById(R.id.recyclerView);
        rows.getChildAt(0).findViewById(R.id.ivDelete).performClick();
        assertEquals(list.getString(R.string.member_delete_confirmation), alert());
        // Tapping no must keep the member; the 1 s settle gives any request time to finish before
        // the check.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvNo).performClick();
        Host.settle(1);
        assertTrue(Host.visibleTexts(list).contains("Anil Silva"));

        rows.getChildAt(0).findViewById(R.id.ivDelete).performClick();
        // Pressing the alert's button confirms, and the first row, Anil, must disappear while Bala
        // stays.
        pressAlert();
        assertTrue(Host.waitFor(() -> !Host.visibleTexts(list).contains("Anil Silva"), 5));
        assertTrue(Host.visibleTexts(list).contains("Bala Kumar"));
    }

    @Test
    public void addMemberChecksTheFormPostsAndTheListReloads() throws Exception {
        Activity team = openMyTeam(login(CANVASSER, CANVASSER_PASSWORD));
        team.findViewById(R.id.tvRegisterAnother).performClick();
        // The form was started for result; it is launched from the same intent, which is reused
        // when the result is handed back.
        IntentForResult started = shadowOf(team).getNextStartedActivityForResult();
        RegisterTeamActivity form = Host.launch(RegisterTeamActivity.class, started.intent);

        form.findViewById(R.id.tvRegister).performClick();
        // The photo is checked before any text field.
        assertEquals("Photo required", alert());

        // With camera and storage granted, tapping the photo starts the capture intent instead of
        // a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        form.findViewById(R.id.ivProfilePic).performClick();
        IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // a cancelled camera leaves no photo
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        form.findViewById(R.id.tvRegister).performClick();
        assertEquals("Photo required", alert());
        form.findViewById(R.id.ivProfilePic).performClick();
        camera = shadowOf(form).getNextStartedActivityForResult();
        answerCamera(form, camera.intent);

        // Each step fills all four fields, then gives the expected alert; a 9-digit number fails
        // the format check, while the 10-digit one passes on to the NIC check.
        String[][] steps = {
                {"", "", "", "", "First Name cannot be blank"},
                {"Anil", "", "", "", "Name cannot be blank"},
                {"Anil", "Silva", "", "", "Contact number cannot be blank"},
                {"Anil", "Silva", "077123456", "", "Contact number not valid"},
                {"Anil", "Silva", "0771234560", "", "NIC cannot be blank"},
        };
        for (String[] step : steps) {
            fill(form, step);
            form.findViewById(R.id.tvRegister).performClick();
            assertEquals(step[4], alert());
        }

        // fill reads only indices 0 to 3, so the expected-message column can be left out.
        fill(form, new String[] {"Anil", "Silva", "0771234560", "901234567V"});
        form.findViewById(R.id.tvRegister).performClick();
        // Up to 10 s is allowed, since the post includes the photo.
        assertTrue(Host.waitFor(() -> "Anil Silva was added to your team".equals(alert()), 10));
        pressAlert();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertTrue(form.isFinishing());

        // The form's code and data go back to the team screen under the request intent, as the
        // system would deliver them.
        shadowOf(team).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(Host.waitFor(() -> Host.visibleTexts(team).contains("Anil Silva"), 5));
        assertEquals(View.GONE, team.findViewById(R.id.tvNoMembers).getVisibility());
    }

    private static Activity openMyTeam(Activity profile) {
        profile.findViewById(R.id.tvMyTeam).performClick();
        Activity team = Host.follow(5);
        assertTrue(team instanceof ViewTeamActivity);
        return team;
    }

    private static void fill(Activity form, String[] values) {
        // The id order matches the value columns: first name, last name, mobile, NIC.
        int[] ids = {R.id.etFirstName, R.id.etLastName, R.id.etMobileNumber, R.id.etNic};
        for (int i = 0; i < ids.length; i++) {
            type(form, ids[i], values[i]);
        }
    }

    /** Adds a member through the server's own POST users/me/team, as another device would. */
    private void addMemberOnServer(String first, String last) throws Exception {
        StringBuilder body = new StringBuilder();
        // Every member gets the same contact number and ID number; only the names differ.
        String[][] fields = {{"first_name", first}, {"last_name", last}, {"primary_contact_no", "0770000000"}, {"gov_id_no", "900000000V"}};
        for (String[] f : fields) {
            // Each part is the boundary, a Content-Disposition header naming the field, a blank
            // line, the value and CRLF, for example "--b\r\nContent-Disposition: form-data;
            // name=\"first_name\"\r\n\r\nAnil\r\n".
            body.append("--b\r\nContent-Disposition: form-data; name=\"").append(f[0]).append("\"\r\n\r\n").append(f[1]).append("\r\n");
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api/v2/users/me/team").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The token saved by login ties the new members to the logged-in canvasser's team.
        c.setRequestProperty("Authorization", "Bearer " + app.getSettings().getAccessToken());
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        // The closing boundary "--b--" ends the body before it is sent.
        c.getOutputStream().write(body.append("--b--\r\n").toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }
}
