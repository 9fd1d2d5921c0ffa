/*
 * Shows the signed-in user's assigned region and lets them start canvassing. onCreate resets
 * lastLocationSubmission, uploads pending data, fills the region labels from the local database,
 * and registers this screen for location updates while starting the canvassing service. onDestroy
 * removes the listener and stops the service, so canvassing is tied to this screen's lifetime. The
 * start button opens CitizenSelectActivity only once isLocationReady reports true.
 */
package live.vcan.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import live.vcan.android.R;
import live.vcan.android.model.District;
import live.vcan.android.model.Electorate;
import live.vcan.android.model.LocalAuthority;
import live.vcan.android.model.Me;
import live.vcan.android.model.Ward;
import live.vcan.android.utils.Alerts;

public class StartCanvassActivity extends BaseActivity {

    private TextView tvDistrict;
    private TextView tvLocalAuthority;
    private TextView tvWard;
    private TextView tvElectorate;
    private TextView tvPollingBooth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_canvass);

        tvDistrict = findViewById(R.id.tvDistrict);
        tvLocalAuthority = findViewById(R.id.tvLocalAuthority);
        tvWard = findViewById(R.id.tvWard);
        tvElectorate = findViewById(R.id.tvElectorate);
        tvPollingBooth = findViewById(R.id.tvPollingBooth);

        // This is reset to 0 before the pending upload starts.
        getApp().lastLocationSubmission = 0;
        getApp().uploadPendingData();

        loadData();

        // Registered here and removed in onDestroy, so the App holds this activity only while it
        // exists.
        getApp().addLocationUpdateListener(this);
        getApp().startCanvassingService();
    }

    @Override
    protected void onDestroy() {
        getApp().removeLocationUpdateListener(this);
        getApp().stopCanvassingService();
        super.onDestroy();
    }

    /**
     * The district lookup is outside the inner try blocks, so if it fails, or getMe returns null,
     * the whole load stops with the region alert and the remaining labels keep their layout text.
     * Each later lookup blanks only its own label on failure.
     */
    private void loadData() {
        try {
            Me me = getApp().getMe();

            District district = getDatabase().getElectorateDistrictById(me.getElectorate_district_id());
            tvDistrict.setText(district.toString());

            try {
                // The local authority and ward are looked up by the ward district id, while the
                // district and electorate use the electorate district id.
                LocalAuthority la = getDatabase().getLocalAuthorityById(me.getWard_district_id(), me.getLocal_authority_id());
                tvLocalAuthority.setText(la.toString());
            } catch (Exception e) {
                tvLocalAuthority.setText("");
            }

            try {
                Ward ward = getDatabase().getWardById(me.getWard_district_id(), me.getLocal_authority_id(), me.getWard_id());
                tvWard.setText(ward.toString());
            } catch (Exception e) {
                tvWard.setText("");
            }

            try {
                Electorate electorate = getDatabase().getElectorateById(me.getElectorate_district_id(), me.getElectorate_id());
                tvElectorate.setText(electorate.toString());
            } catch (Exception e) {
                tvElectorate.setText("");
            }

            try {
                // Shows the polling booth id as a raw number; there is no database lookup for it.
                tvPollingBooth.setText(String.valueOf(me.getElectorate_pb_id()));
            } catch (Exception e) {
                tvPollingBooth.setText("");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Alerts.showError(this, getString(R.string.unable_to_load_region_data));
        }
    }

    /**
     * Canvassing cannot start until location is available; the service is started again here
     * before the citizen picker opens.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.tvStartCanvassing) {
            if (!isLocationReady()) {
                Alerts.showError(this, getString(R.string.location_service_not_available));
                return;
            }
            getApp().startCanvassingService();
            Intent i = new Intent(StartCanvassActivity.this, CitizenSelectActivity.class);
            startActivity(i);
        }
    }
}
