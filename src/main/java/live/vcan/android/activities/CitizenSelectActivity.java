/*
 * Screen where a canvasser picks the next citizen by index within their polling booth. It shows
 * the user's district, local authority, ward, electorate and booth from the local database. It
 * also builds a live ID string from those region fields plus the typed index. Confirming the index
 * opens SurveyActivity for that number, and a successful survey moves the index on by one. While
 * started, the screen registers for location updates and starts the canvassing service.
 */
package live.vcan.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import live.vcan.android.R;
import live.vcan.android.model.District;
import live.vcan.android.model.Electorate;
import live.vcan.android.model.LocalAuthority;
import live.vcan.android.model.Me;
import live.vcan.android.model.Ward;
import live.vcan.android.utils.Alerts;
import live.vcan.android.utils.Utils;

public class CitizenSelectActivity extends BaseActivity {

  /**
   * Request code for SurveyActivity. It stays distinct from BaseActivity's 60 and 61 because
   * results for all of them pass through onActivityResult.
   */
  private static final int REQ_SURVEY = 55;

  /**
   * Loaded from App in loadData. While it is null, updateSlppId fails quietly and leaves the ID
   * text unchanged.
   */
  private Me me;

  private TextView tvSlppId;

  private TextView tvDistrict;

  private TextView tvLocalAuthority;

  private TextView tvWard;

  private TextView tvElectorate;

  private TextView tvPollingBooth;

  private EditText etPollingBoothIndex;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_citizen_select);

    tvSlppId = findViewById(R.id.tvSlppId);
    tvDistrict = findViewById(R.id.tvDistrict);
    tvLocalAuthority = findViewById(R.id.tvLocalAuthority);
    tvWard = findViewById(R.id.tvWard);
    tvElectorate = findViewById(R.id.tvElectorate);
    tvPollingBooth = findViewById(R.id.tvPollingBooth);
    etPollingBoothIndex = findViewById(R.id.etPollingBoothIndex);
    // Set before the text watcher is attached, so updateSlppId does not run while me is still
    // null. loadData refreshes the ID at its end.
    etPollingBoothIndex.setText("1");

    etPollingBoothIndex.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Rebuilds the ID on every keystroke, including the programmatic edits in
        // onActivityResult.
        updateSlppId();
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    // The keyboard's Done action hides the keyboard and opens the survey, the same as the confirm
    // button. Returning true consumes the event.
    etPollingBoothIndex.setOnEditorActionListener((v, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        getCitizenData();
        return true;
      }
      return false;
    });

    this.loadData();
  }

  /**
   * Builds "SLPP/district/letter/booth/index" from the user's region fields and the typed index.
   * For example, district 5, booth 12 and index 3 give "SLPP/5/<letter>/12/3", and an empty field
   * puts "?" in the last slot. Any exception, such as a null me, is printed and the previous text
   * stays.
   */
  private void updateSlppId() {
    try {
      String slppId;
      if (etPollingBoothIndex.getText().length() > 0) {
        slppId = "SLPP/" + me.getElectorate_district_id() + "/"
            + Utils.getElectorateLetter(me.getElectorate_id()) + "/" + me.getElectorate_pb_id() + "/" + etPollingBoothIndex.getText().toString();
      } else {
        slppId = "SLPP/" + me.getElectorate_district_id() + "/"
            + Utils.getElectorateLetter(me.getElectorate_id()) + "/" + me.getElectorate_pb_id() + "/" + "?";
      }
      tvSlppId.setText(slppId);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Runs on every start, so returning from the survey registers the listener again (a duplicate is
   * ignored) and asks for the service again.
   */
  @Override
  protected void onStart() {
    super.onStart();
    // register to location updates
    this.getApp().addLocationUpdateListener(this);
    // start canvassing service
    this.getApp().startCanvassingService();
  }

  @Override
  protected void onStop() {
    // Only the listener is removed; the canvassing service keeps running after this screen stops.
    super.onStop();
    // unregister from location updates
    this.getApp().removeLocationUpdateListener(this);
  }

  /**
   * Fills the region labels from the signed-in user. If the district read fails, including when
   * the user is null, the remaining lookups are skipped and one alert is shown. The other lookups
   * each blank only their own label on failure. The ID is refreshed in every case.
   */
  private void loadData() {
    try {
      me = this.getApp().getMe();

      // District information
      District district = this.getDatabase().getElectorateDistrictById(me.getElectorate_district_id());
      tvDistrict.setText(district.toString());

      // Local authority information
      try {
        // Local authority and ward are keyed by the ward's district, while district and electorate
        // use the electorate district.
        LocalAuthority localAuthority = this.getDatabase().getLocalAuthorityById(me.getWard_district_id(), me.getLocal_authority_id());
        tvLocalAuthority.setText(localAuthority.toString());
      } catch (Exception ex) {
        tvLocalAuthority.setText("");
      }

      // Ward information
      try {
        Ward ward = this.getDatabase().getWardById(me.getWard_district_id(), me.getLocal_authority_id(), me.getWard_id());
        tvWard.setText(ward.toString());
      } catch (Exception ex) {
        tvWard.setText("");
      }

      // Electorate information
      try {
        Electorate electorate = this.getDatabase().getElectorateById(me.getElectorate_district_id(), me.getElectorate_id());
        tvElectorate.setText(electorate.toString());
      } catch (Exception ex) {
        tvElectorate.setText("");
      }

      // Polling Booth information
      try {
        tvPollingBooth.setText(String.valueOf(me.getElectorate_pb_id()));
      } catch (Exception ex) {
        tvPollingBooth.setText("");
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      Alerts.showError(this, getString(R.string.unable_to_load_region_data));
    }

    this.updateSlppId();
  }

  /**
   * Click handler that reacts only to the confirm button; other views fall through.
   */
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.tvConfirmIndexNo:
        getCitizenData();
        break;
    }
  }

  private void getCitizenData() {
    // A blank index shows an error. Otherwise the number goes to SurveyActivity as the int extra
    // "pollingBoothIndex".
    if (etPollingBoothIndex.getText().length() == 0) {
      Alerts.showError(this, getString(R.string.polling_booth_index_cannot_be_blank));
    } else {
      int pbIndexNo = Integer.parseInt(etPollingBoothIndex.getText().toString());

      // Closes any dialog still showing before this screen is left for the survey.
      getProgressDialog().dismiss();
      Intent intent = new Intent(this, SurveyActivity.class);
      intent.putExtra("pollingBoothIndex", pbIndexNo);
      startActivityForResult(intent, REQ_SURVEY);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == REQ_SURVEY) {
      // Only a successful survey advances the index, e.g. "7" becomes 8. It is parsed as a long
      // here although it was sent as an int.
      if (resultCode == RESULT_OK) {
        try {
          long pollingBoothIndex = Long.parseLong(etPollingBoothIndex.getText().toString()) + 1;
          // Clearing and then appending leaves the cursor after the new number. Each edit fires
          // the watcher, so the ID briefly ends in "?" before showing the new index.
          etPollingBoothIndex.setText("");
          etPollingBoothIndex.append(String.valueOf(pollingBoothIndex));
        } catch (Exception ex) {
          // Text that does not parse clears the field, and the ID then ends in "?".
          etPollingBoothIndex.setText("");
        }
      }
    }
  }
}
