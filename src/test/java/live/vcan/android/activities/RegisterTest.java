/*
 * Walks the registration form that opens from login's Register, for each account type. openForm
 * taps a role, fill types the five text fields and select moves a spinner, with a short settle
 * after the role tap and after each selection. register presses Register, expects the form to
 * finish and a WaitActivity to follow, and the new user comes back as a serialized Me in that
 * screen's intent. The tests check what the server stored for each role, the form's validation
 * messages in field order, and the waiting screen's details and menu.
 */
package live.vcan.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Spinner;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import live.vcan.android.AppTest;
import live.vcan.android.Host;
import live.vcan.android.R;
import live.vcan.android.model.Me;
import live.vcan.android.utils.DatabaseHelper;

import org.junit.Test;

public class RegisterTest extends AppTest {

    /** Opens the register screen from login's Register and picks the account type. */
    private Activity openForm(int roleId) {
        startApp().findViewById(R.id.textViewRegister).performClick();
        // The form is a separate activity, so it is followed, and the role tap is given time to
        // reshape the form.
        Activity form = Host.follow(2);
        form.findViewById(roleId).performClick();
        Host.settle(0.2);
        return form;
    }

    private static void fill(Activity form, String first, String last, String contact, String govId, String booth) {
        type(form, R.id.etFirstName, first);
        type(form, R.id.etLastName, last);
        type(form, R.id.etContactNo, contact);
        type(form, R.id.etGovIdNo, govId);
        type(form, R.id.etPollingBooth, booth);
    }

    private static void select(Activity form, int spinnerId, int position) {
        ((Spinner) form.findViewById(spinnerId)).setSelection(position);
        // Lets the selection reach the app before the next step reads or fills the form.
        Host.settle(0.2);
    }

    /** Presses Register and follows to the waiting screen. */
    private static Activity register(Activity form) {
        form.findViewById(R.id.textViewRegister).performClick();
        Activity wait = Host.follow(10);
        // The alert text goes into the failure message, so a refused form shows why no waiting
        // screen came.
        assertTrue("no waiting screen: " + alert(), wait instanceof WaitActivity);
        assertTrue(form.isFinishing());
        return wait;
    }

    private static Me me(Activity wait) {
        // The new user is read from the intent's Serializable extra me.
        return (Me) wait.getIntent().getSerializableExtra("me");
    }

    @Test
    public void canvasserRegistersWithCompressedPhoto() throws Exception {
        Activity form = openForm(R.id.textViewCanvasser);
        // With the first district left selected, electorate position 1 is electorate 2, which the
        // stored user shows below.
        select(form, R.id.spElectorate, 1);
        // The permissions are granted up front, so the picture tap starts the camera at once
        // without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        form.findViewById(R.id.ivProfilePic).performClick();
        Intent camera = Host.nextStarted();
        answerCamera(form, camera);
        // a second shot, cancelled, keeps the first photo
        form.findViewById(R.id.ivProfilePic).performClick();
        // The cancelled second shot leaves the first photo as the one sent with the form.
        shadowOf(form).receiveResult(Host.nextStarted(), Activity.RESULT_CANCELED, null);
        fill(form, "Ruwan", "Jayasinghe", "0779999999", "901234567v", "120");

        Me me = me(register(form));
        assertEquals("canvasser", me.getRole());
        assertEquals(1, me.getElectorate_district_id());
        assertEquals(2, me.getElectorate_id());
        // The typed booth 120 is stored as the booth id.
        assertEquals(120, me.getElectorate_pb_id());
        // the server kept the uploaded photo: the 1600 px shot compressed to 400 px
        try (InputStream in = new URL(me.getProfile_pic()).openStream()) {
            assertEquals(400, BitmapFactory.decodeStream(in).getWidth());
        }
    }

    @Test
    public void partyMemberRegistersWithTheChosenRegion() {
        Activity form = openForm(R.id.textViewPartyMember);
        // District position 1 and electorate position 1 give district 2 and electorate 2, whose
        // name the form then shows.
        select(form, R.id.spDistrict, 1);
        select(form, R.id.spElectorate, 1);
        assertTrue(Host.visibleTexts(form).contains("2 - Negombo"));
        // A blank id number is allowed, as the validation cases below also show.
        fill(form, "Dilani", "Perera", "0778888888", "", "5");

        Activity wait = register(form);
        Me me = me(wait);
        assertEquals("party_member", me.getRole());
        assertEquals(2, me.getElectorate_district_id());
        assertEquals(2, me.getElectorate_id());
        assertEquals(5, me.getElectorate_pb_id());

        // canvassing starts for the new user without a log-in
        wait.findViewById(R.id.tvStartCanvassing).performClick();
        // The start screen shows the new user's district, electorate and booth straight from the
        // registration.
        Activity start = Host.follow(2);
        assertEquals("2 - Gampaha", text(start, R.id.tvDistrict));
        assertEquals("2 - Negombo", text(start, R.id.tvElectorate));
        assertEquals("5", text(start, R.id.tvPollingBooth));
    }

    @Test
    public void validationRulesAndServerRefusal() {
        // Adds a fourth district with no electorates, used below to show that no booth id is valid
        // there.
        DatabaseHelper.getInstance(app).getWritableDatabase().execSQL("INSERT INTO districts VALUES (?, ?, ?, ?, ?)",
                new Object[]{4, 4, "Kandy", "මහනුවර", "கண்டி"});
        Activity form = openForm(R.id.textViewCanvasser);
        // Each row holds first name, last name, contact, id number and booth, then the expected
        // alert. The checks run in field order, so each row fills the earlier fields correctly and
        // breaks the next one. A contact needs ten digits. An id may be blank, nine digits and a
        // letter such as v or x, or twelve digits. A booth must be from 1 up to the selected
        // electorate's count.
        String[][] cases = {
                {"", "", "", "", "", "First name cannot be blank"},
                {"A", "", "", "", "", "Last name cannot be blank"},
                {"A", "B", "", "", "", "Contact number cannot be blank"},
                {"A", "B", "077123456", "", "", "Contact number not valid"},
                {"A", "B", "07712345678", "", "", "Contact number not valid"},
                {"A", "B", "0771234567", "12345678V", "", "Id number not valid"},
                {"A", "B", "0771234567", "1234567890", "", "Id number not valid"},
                {"A", "B", "0771234567", "12345678AV", "", "Id number not valid"},
                {"A", "B", "0771234567", "12345678901X", "", "Id number not valid"},
                {"A", "B", "0771234567", "123456789x", "", "Please enter valid polling booth id"},
                {"A", "B", "0771234567", "199012345678", "0", "Please enter valid polling booth id"},
                // Colombo North, the first electorate, has at most 60 booths
                {"A", "B", "0771234567", "", "61", "Please enter valid polling booth id"},
        };
        for (String[] c : cases) {
            fill(form, c[0], c[1], c[2], c[3], c[4]);
            form.findViewById(R.id.textViewRegister).performClick();
            // The joined row is the failure message, so the failing case is named.
            assertEquals(String.join("|", c), c[5], alert());
        }
        // Kandy has no electorates, so no booth id is valid there
        pressAlert();
        // Position 3 is the inserted district; position 0 goes back to the first one.
        select(form, R.id.spDistrict, 3);
        type(form, R.id.etPollingBooth, "5");
        form.findViewById(R.id.textViewRegister).performClick();
        assertEquals("Please enter valid polling booth id", alert());
        select(form, R.id.spDistrict, 0);
        type(form, R.id.etPollingBooth, "61");
        // Colombo Central allows 120: the form is sent, and the known contact number is refused
        select(form, R.id.spElectorate, 1);
        form.findViewById(R.id.textViewRegister).performClick();
        // The server's refusal arrives on a background call with its status in parentheses; no
        // screen is started after it.
        assertTrue(Host.waitFor(() -> "The contact number has already been taken. (422)".equals(alert()), 10));
        assertNull(Host.nextStarted());
    }

    @Test
    public void volunteerRegistersAndTheWaitingScreenShowsThem() {
        Activity form = openForm(R.id.textViewVolunteer);
        // The volunteer form hides the region block, and the stored user has district id 0.
        assertEquals(View.GONE, form.findViewById(R.id.layoutRegion).getVisibility());
        fill(form, "Saman", "Kumara", "0707777777", "200012345678", "");
        form.findViewById(R.id.textViewRegister).performClick();
        Activity wait = Host.follow(10);
        Me me = me(wait);
        assertEquals("e_volunteer", me.getRole());
        assertEquals(0, me.getElectorate_district_id());

        assertEquals("Saman\nKumara", text(wait, R.id.tvName));
        assertEquals("0707777777", text(wait, R.id.tvPhone));
        assertEquals("200012345678", text(wait, R.id.tvGovId));
        assertEquals(new SimpleDateFormat("yyyy MMM dd", Locale.getDefault()).format(new Date()), text(wait, R.id.tvDate));
        String time = text(wait, R.id.tvTime);
        assertTrue(time.matches("\\d\\d  :  \\d\\d  :  \\d\\d  (AM|PM)"));
        assertTrue("the clock does not tick", Host.waitFor(() -> !time.equals(text(wait, R.id.tvTime)), 3));

        // My Team opens over the waiting screen and keeps it, while start canvassing finishes it.
        wait.findViewById(R.id.tvMyTeam).performClick();
        assertEquals(ViewTeamActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        assertFalse(wait.isFinishing());
        wait.findViewById(R.id.tvStartCanvassing).performClick();
        assertEquals(StartCanvassActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        assertTrue(wait.isFinishing());
    }
}
