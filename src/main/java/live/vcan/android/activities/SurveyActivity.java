/*
 * Records one survey answer set for a single index within the user's polling booth. It loads any
 * answers already stored for that index, lets the user pick answers with selectable buttons, and
 * saves them together with the current location. The answers live in five int fields, where 0
 * means unset. Each click writes a field and then redraws that button group from the field, so the
 * fields, not the views, hold the state. loadData runs once from onCreate, the location text is
 * refreshed through the app's listener while the activity is started, and confirming validates,
 * stores, starts an upload and finishes with RESULT_OK.
 */
package live.vcan.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

import live.vcan.android.R;
import live.vcan.android.model.Me;
import live.vcan.android.model.Survey;
import live.vcan.android.utils.Alerts;
import live.vcan.android.utils.DatabaseHelper;
import live.vcan.android.utils.Utils;

public class SurveyActivity extends BaseActivity {

    /**
     * Selectable rows for the opinion answer (the first seven) and the residence answer (the last
     * four). Their selected state is always rewritten from opinion and residence, never read back.
     */
    private LinearLayout btnSlpp, btnUnp, btnJvp, btnItak, btnMuslim, btnOther, btnNeutral, btnHome, btnTown, btnOversea, btnRip;
    private LinearLayout btnHappy1, btnHappy2, btnHappy3, btnHappy4, btnHappy5;
    private LinearLayout btnDisabled, btnNicNeed;
    private TextView tvSlppId, tvPollingBoothIndex, tvGovId, tvLatitude, tvLongitude;

    /**
     * Opinion code 1 to 7 in button order, from btnSlpp = 1 to btnNeutral = 7. A value of 0 means
     * nothing is chosen, and confirming is rejected unless residence is 4.
     */
    private int opinion = 0;
    /**
     * Residence code: btnHome = 1, btnTown = 2, btnOversea = 3, btnRip = 4. A value of 0 blocks
     * confirming, and 4 waives the opinion and happiness checks.
     */
    private int residence = 0;
    /**
     * Happiness code 1 to 5, matching btnHappy1 to btnHappy5; 0 means unset.
     */
    private int happiness = 0;
    /**
     * need_gov_id and special_needs are 0/1 toggles flipped by btnNicNeed and btnDisabled. They
     * are never validated, so 0 is stored as is.
     */
    private int need_gov_id = 0;
    private int special_needs = 0;

    /**
     * Booth index read from the launching intent. Together with the three ids from getMe it forms
     * the key used to load and save the survey.
     */
    private int pollingBoothIndex;

    /**
     * Fixed eight decimals, so a latitude of 6.9271 shows as 6.92710000.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.00000000");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);

        this.tvSlppId = findViewById(R.id.tvSlppId);
        this.tvPollingBoothIndex = findViewById(R.id.tvPollingBoothIndex);
        this.tvGovId = findViewById(R.id.tvGovId);

        this.btnSlpp = findViewById(R.id.btnSlpp);
        this.btnUnp = findViewById(R.id.btnUnp);
        this.btnJvp = findViewById(R.id.btnJvp);
        this.btnItak = findViewById(R.id.btnItak);
        this.btnMuslim = findViewById(R.id.btnMuslim);
        this.btnOther = findViewById(R.id.btnOther);
        this.btnNeutral = findViewById(R.id.btnNeutral);

        this.btnHome = findViewById(R.id.btnHome);
        this.btnTown = findViewById(R.id.btnTown);
        this.btnOversea = findViewById(R.id.btnOversea);
        this.btnRip = findViewById(R.id.btnRip);

        this.btnHappy1 = findViewById(R.id.btnHappy1);
        this.btnHappy2 = findViewById(R.id.btnHappy2);
        this.btnHappy3 = findViewById(R.id.btnHappy3);
        this.btnHappy4 = findViewById(R.id.btnHappy4);
        this.btnHappy5 = findViewById(R.id.btnHappy5);

        this.btnDisabled = findViewById(R.id.btnDisabled);
        this.btnNicNeed = findViewById(R.id.btnNicNeed);

        this.tvLatitude = findViewById(R.id.tvLatitude);
        this.tvLongitude = findViewById(R.id.tvLongitude);

        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume retries any surveys still waiting for upload.
        getApp().uploadPendingData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration here is paired with removal in onStop, so location callbacks reach this
        // screen only while it is started.
        getApp().addLocationUpdateListener(this);

        getApp().startCanvassingService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getApp().removeLocationUpdateListener(this);
    }

    /**
     * Shows the app's last known fix. If no fix has arrived yet, the latitude view shows the retry
     * message and the longitude view is blanked.
     */
    private void updateLocation() {
        if (getApp().lastLocation != null) {
            tvLatitude.setText(decimalFormat.format(getApp().lastLocation.getLatitude()));
            tvLongitude.setText(decimalFormat.format(getApp().lastLocation.getLongitude()));
        } else {
            tvLatitude.setText(getString(R.string.location_retry_msg));
            tvLongitude.setText("");
        }
    }

    /**
     * Invoked through the app's listener list; super runs first, then both coordinate views are
     * refreshed.
     */
    @Override
    public void onLocationUpdate() {
        super.onLocationUpdate();
        updateLocation();
    }

    private void loadData() {
        Me me = getApp().getMe();
        // Bundle.getInt yields 0 when the key is absent, so a missing extra becomes index 0.
        pollingBoothIndex = getIntent().getExtras().getInt("pollingBoothIndex");
        // The code joins the district id, the letter from Utils.getElectorateLetter, the booth id
        // and the index with slashes. For example, district 3, booth 12 and index 45 give
        // "SLPP/3/<letter>/12/45".
        tvSlppId.setText("SLPP/" + me.getElectorate_district_id() + "/" + Utils.getElectorateLetter(me.getElectorate_id()) + "/" + me.getElectorate_pb_id() + "/" + pollingBoothIndex);
        tvPollingBoothIndex.setText(String.valueOf(pollingBoothIndex));

        // Looks up a saved record with the same four-part key, so reopening an index shows its
        // earlier answers.
        Survey survey = DatabaseHelper.getInstance(this).getSurvey(me.getElectorate_district_id(), me.getElectorate_id(), me.getElectorate_pb_id(), pollingBoothIndex);

        if (survey != null) {
            opinion = survey.getOpinion();
            residence = survey.getResidence();
            happiness = survey.getHappiness();

            special_needs = survey.getSpecial_needs();
            need_gov_id = survey.getNeed_gov_id();

            // Redrawing happens only when a record exists. Without one every field stays 0, and no
            // button in any group is selected.
            updatePartySelection();
            updateResidenceSelection();
            updateHappinessSelection();
            updateSpecialNeed();
        }

        // Runs whether or not a record was found, so the coordinate views are filled as soon as
        // the screen opens.
        updateLocation();
    }

    /**
     * Shared click handler that compares the view id against each button. A single-choice button
     * overwrites its field and redraws its whole group, so a new pick replaces the old one within
     * that group. The two toggle buttons flip between 0 and 1.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.btnSlpp) {
            this.opinion = 1;
            updatePartySelection();
        }

        if (view.getId() == R.id.btnUnp) {
            this.opinion = 2;
            updatePartySelection();
        }

        if (view.getId() == R.id.btnJvp) {
            this.opinion = 3;
            updatePartySelection();
        }

        if (view.getId() == R.id.btnItak) {
            this.opinion = 4;
            updatePartySelection();
        }

        if (view.getId() == R.id.btnMuslim) {
            this.opinion = 5;
            updatePartySelection();
        }

        if (view.getId() == R.id.btnOther) {
            this.opinion = 6;
            updatePartySelection();
        }

        if (view.getId() == R.id.btnNeutral) {
            this.opinion = 7;
            updatePartySelection();
        }

        if (view.getId() == R.id.btnHome) {
            this.residence = 1;
            updateResidenceSelection();
        }

        if (view.getId() == R.id.btnTown) {
            this.residence = 2;
            updateResidenceSelection();
        }

        if (view.getId() == R.id.btnOversea) {
            this.residence = 3;
            updateResidenceSelection();
        }

        if (view.getId() == R.id.btnRip) {
            this.residence = 4;
            updateResidenceSelection();
        }

        if (view.getId() == R.id.btnHappy1) {
            this.happiness = 1;
            updateHappinessSelection();
        }

        if (view.getId() == R.id.btnHappy2) {
            this.happiness = 2;
            updateHappinessSelection();
        }

        if (view.getId() == R.id.btnHappy3) {
            this.happiness = 3;
            updateHappinessSelection();
        }

        if (view.getId() == R.id.btnHappy4) {
            this.happiness = 4;
            updateHappinessSelection();
        }

        if (view.getId() == R.id.btnHappy5) {
            this.happiness = 5;
            updateHappinessSelection();
        }

        if (view.getId() == R.id.btnDisabled) {
            // Tapping twice returns the flag to 0.
            this.special_needs = this.special_needs == 1 ? 0 : 1;
            updateSpecialNeed();
        }

        if (view.getId() == R.id.btnNicNeed) {
            this.need_gov_id = this.need_gov_id == 1 ? 0 : 1;
            updateSpecialNeed();
        }

        // Confirming is the only path that writes anything to the database.
        if (view.getId() == R.id.tvConfirmInformation)
            updateCitizenData();
    }

    /**
     * Clears all seven rows first, then selects the one matching opinion. An opinion of 0, or any
     * value outside 1 to 7, leaves every row unselected.
     */
    private void updatePartySelection() {
        this.btnSlpp.setSelected(false);
        this.btnUnp.setSelected(false);
        this.btnJvp.setSelected(false);
        this.btnItak.setSelected(false);
        this.btnMuslim.setSelected(false);
        this.btnOther.setSelected(false);
        this.btnNeutral.setSelected(false);

        switch (this.opinion) {
            case 1:
                this.btnSlpp.setSelected(true);
                break;
            case 2:
                this.btnUnp.setSelected(true);
                break;
            case 3:
                this.btnJvp.setSelected(true);
                break;
            case 4:
                this.btnItak.setSelected(true);
                break;
            case 5:
                this.btnMuslim.setSelected(true);
                break;
            case 6:
                this.btnOther.setSelected(true);
                break;
            case 7:
                this.btnNeutral.setSelected(true);
                break;
        }
    }

    /**
     * Same clear-then-select pattern for residence; 0 leaves all four rows unselected.
     */
    private void updateResidenceSelection() {
        this.btnHome.setSelected(false);
        this.btnTown.setSelected(false);
        this.btnOversea.setSelected(false);
        this.btnRip.setSelected(false);

        switch (this.residence) {
            case 1:
                this.btnHome.setSelected(true);
                break;

            case 2:
                this.btnTown.setSelected(true);
                break;

            case 3:
                this.btnOversea.setSelected(true);
                break;

            case 4:
                this.btnRip.setSelected(true);
                break;
        }
    }

    /**
     * Same pattern for happiness across five rows; 0 leaves none selected.
     */
    private void updateHappinessSelection() {
        this.btnHappy1.setSelected(false);
        this.btnHappy2.setSelected(false);
        this.btnHappy3.setSelected(false);
        this.btnHappy4.setSelected(false);
        this.btnHappy5.setSelected(false);


        switch (this.happiness) {
            case 1:
                this.btnHappy1.setSelected(true);
                break;

            case 2:
                this.btnHappy2.setSelected(true);
                break;

            case 3:
                this.btnHappy3.setSelected(true);
                break;

            case 4:
                this.btnHappy4.setSelected(true);
                break;

            case 5:
                this.btnHappy5.setSelected(true);
                break;
        }
    }

    /**
     * Sets each toggle's view directly from its 0/1 flag, so both views always match the fields
     * after a load or a click.
     */
    private void updateSpecialNeed() {
        if (this.special_needs == 1)
            this.btnDisabled.setSelected(true);
        else
            this.btnDisabled.setSelected(false);

        if (this.need_gov_id == 1)
            this.btnNicNeed.setSelected(true);
        else
            this.btnNicNeed.setSelected(false);
    }

    /**
     * Checks run in this order: residence, then opinion and happiness for any residence other than
     * 4, then a location fix. The first failure shows its message and returns without saving. For
     * example, residence 4 with opinion 0 and happiness 0 passes straight to the location check
     * and is saved with those zeros.
     */
    private void updateCitizenData() {
        if (residence == 0) {
            Alerts.showError(this, getString(R.string.residence_not_selected));
            return;
        } else if (residence != 4) {
            if (opinion == 0) {
                Alerts.showError(this, getString(R.string.opinion_not_selected));
                return;
            }
            if (happiness == 0) {
                Alerts.showError(this, getString(R.string.happiness_not_selected));
                return;
            }
        }

        // This check applies to every residence value, because latitude and longitude are always
        // copied from lastLocation below.
        if (getApp().lastLocation == null) {
            Alerts.showError(this, getString(R.string.location_not_available));
            return;
        }


        Me me = getApp().getMe();

        // A fresh Survey is built from the current fields plus the same ids and index that
        // loadData used to look up the record.
        Survey survey = new Survey();
        survey.setElectorate_district_id(me.getElectorate_district_id());
        survey.setElectorate_id(me.getElectorate_id());
        survey.setElectorate_polling_booth_id(me.getElectorate_pb_id());
        survey.setElectorate_polling_booth_index(pollingBoothIndex);

        survey.setOpinion(opinion);
        survey.setResidence(residence);
        survey.setHappiness(happiness);
        survey.setNeed_gov_id(need_gov_id);
        survey.setSpecial_needs(special_needs);

        survey.setLatitude(getApp().lastLocation.getLatitude());
        survey.setLongitude(getApp().lastLocation.getLongitude());

        // When addSurvey returns true, an upload is started and the activity finishes with
        // RESULT_OK only from the success dialog's callback. When it returns false, the error is
        // shown and the answers stay on screen for another attempt.
        if (getDatabase().addSurvey(survey)) {
            getApp().uploadPendingData();
            Alerts.showSuccess(this, getString(R.string.survery_data_submission_msg), (dialog, which) -> {
                setResult(RESULT_OK);
                finish();
            });
        } else
            Alerts.showError(this, getString(R.string.survery_data_fail_msg));
    }
}
