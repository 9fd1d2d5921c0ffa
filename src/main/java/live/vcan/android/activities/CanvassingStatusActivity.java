/*
 * Screen that fetches canvassing statistics once on creation and shows active canvassers, people
 * canvassed and overall progress as a percentage. The request runs behind the shared progress
 * dialog, and the reply is parsed from its "data" object. Failures of either kind appear as error
 * alerts.
 */
package live.vcan.android.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.norbeto.android.restclient.Request;
import com.norbeto.android.restclient.Response;
import com.norbeto.android.restclient.RestClient;
import com.norbeto.android.restclient.callbacks.ResponseCallback;

import java.text.DecimalFormat;

import live.vcan.android.R;
import live.vcan.android.api.Endpoints;
import live.vcan.android.utils.Alerts;

import org.json.JSONObject;

public class CanvassingStatusActivity extends BaseActivity {

  /**
   * Always two decimals, e.g. 37.5 becomes "37.50". The separator follows the default locale.
   */
  private DecimalFormat decimalFormat = new DecimalFormat("0.00");

  private TextView tvActiveTeams;

  private TextView tvPeopleCanvassed;

  private TextView tvOverallProgress;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_canvassing_status);

    tvActiveTeams = findViewById(R.id.tvActiveTeams);
    tvPeopleCanvassed = findViewById(R.id.tvPeopleCanvassed);
    tvOverallProgress = findViewById(R.id.tvOverallProgress);

    // The views must be bound before this call, since the reply handler writes into them.
    this.getCanvassingStatus();
  }

  private void getCanvassingStatus() {
    try {
      Request request = new Request(getBaseUrl(Endpoints.CANVASSING_STATUS), Request.Method.GET);
      RestClient client = new RestClient(this, request, new ResponseCallback() {
        @Override
        public void onResponseReceive(Response response) {
          onStatusDownloadComplete(response);
        }
      });
      getProgressDialog().show(getString(R.string.please_wait));
      client.execute();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void onStatusDownloadComplete(Response response) {
    // Dismissed first so the dialog closes on success, on an error response and on a parse failure
    // alike.
    getProgressDialog().dismiss();
    if (response.isSuccessful()) {
      try {
        // A missing key or a non-numeric value throws JSONException, which the catch below turns
        // into an alert.
        JSONObject json = new JSONObject(response.getResponseBody()).getJSONObject("data");
        double activeCanvasserCount = json.getDouble("active_canvassers_count");
        double totalCanvasserCount = json.getDouble("total_canvassers_count");
        double canvassedCitizenCount = json.getDouble("canvassed_citizen_count");
        double totalCitizenCount = json.getDouble("total_citizen_count");

        // Counts arrive as doubles and are truncated for display, e.g. 3.0 and 10.0 show as
        // "3/10".
        tvActiveTeams.setText((int) activeCanvasserCount + "/" + (int) totalCanvasserCount);
        tvPeopleCanvassed.setText((int) canvassedCitizenCount + "/" + (int) totalCitizenCount);
        // Share of citizens canvassed: 45 of 120 gives 37.5, shown as "37.50%". A total of zero
        // shows "0.00%" instead of dividing by zero.
        tvOverallProgress.setText(decimalFormat.format(totalCitizenCount > 0 ? (canvassedCitizenCount / totalCitizenCount) * 100 : 0) + "%");
      } catch (Exception ex) {
        ex.printStackTrace();
        Alerts.showException(this, ex);
      }
    } else {
      Alerts.showErrorFromResponse(this, response);
    }
  }

}
