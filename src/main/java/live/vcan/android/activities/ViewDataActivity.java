/*
 * Lists locally stored surveys, showing either all of them or only the pending ones according to
 * two radio buttons, and uploads the pending ones in batches. getData reads the database and
 * switches between the list and an empty-state text, updating a count either way; any radio change
 * reloads it. Submitting moves to the pending view and starts the update/onUpdateComplete loop.
 * Each pass sends one batch and marks the surveys the server returns in success_data as uploaded.
 * Every way out of the loop dismisses the progress dialog.
 */
package live.vcan.android.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.norbeto.android.restclient.Request;
import com.norbeto.android.restclient.Response;
import com.norbeto.android.restclient.RestClient;
import com.norbeto.android.restclient.callbacks.ResponseCallback;

import java.util.List;

import live.vcan.android.R;
import live.vcan.android.adapter.SurveyAdapter;
import live.vcan.android.api.Endpoints;
import live.vcan.android.model.Survey;
import live.vcan.android.utils.Alerts;
import live.vcan.android.utils.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewDataActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private RecyclerView recyclerView;
    private TextView tvCount, tvNoData;
    private RadioButton rbAll, rbPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_data);

        recyclerView = findViewById(R.id.recyclerView);
        tvNoData = findViewById(R.id.tvNoData);
        rbAll = findViewById(R.id.rbAll);
        rbAll.setOnCheckedChangeListener(this);
        rbPending = findViewById(R.id.rbPending);
        rbPending.setOnCheckedChangeListener(this);
        tvCount = findViewById(R.id.tvCount);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        getData();
    }

    private void getData() {

        List<Survey> data;

        // The rbAll state is read at call time, so whichever button is currently checked decides
        // the query.
        if (rbAll.isChecked())
            data = DatabaseHelper.getInstance(this).getSurveys();
        else
            data = DatabaseHelper.getInstance(this).getPendingSurveys();

        // A null result and an empty result are both shown as no data.
        if (data != null && data.size() > 0) {
            SurveyAdapter adapter = new SurveyAdapter(this, data);
            recyclerView.setAdapter(adapter);
            tvNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            tvCount.setText("Count: " + data.size());
        } else {
            // Removing the adapter keeps rows from an earlier query from staying in the hidden
            // list.
            recyclerView.setAdapter(null);

            tvCount.setText("Count: 0");
            tvNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // A change from either radio button reloads the list for the current selection.
        getData();
    }

    public void onClick(View v) {

        // Only the submit view is handled; other clicks are ignored.
        if (v.getId() == R.id.tvSubmit) {
            update();
        }

    }

    /**
     * Sends one batch. On success, onUpdateComplete calls this method again, so batches repeat
     * until nothing is pending, the server takes none of a batch, or an error occurs. The progress
     * dialog stays open across batches and is dismissed only on those paths.
     */
    private void update() {
        // setChecked fires onCheckedChanged only when the state actually changes. The explicit
        // getData covers the case where the pending view was already selected.
        rbPending.setChecked(true);
        getData();

        try {
            // The batch size is decided by getPendingSurveysWithLimit. An empty or null batch ends
            // the loop in the else branch.
            List<Survey> surveyList = getDatabase().getPendingSurveysWithLimit();

            if (surveyList != null && surveyList.size() > 0) {
                Request request = new Request(getBaseUrl(Endpoints.CITIZEN_SURVEY_MANUAL), Request.Method.PUT);
                request.setAllTimeouts(120);

                JSONArray jsonArray = new JSONArray();

                for (Survey survey : surveyList) {
                    JSONObject jsonObject = new JSONObject();
                    // Every value is sent as a JSON string, so index 45 becomes "45" and a
                    // latitude double becomes its String.valueOf text.
                    jsonObject.put("electorate_district_id", String.valueOf(survey.getElectorate_district_id()));
                    jsonObject.put("electorate_id", String.valueOf(survey.getElectorate_id()));
                    jsonObject.put("electorate_pb_id", String.valueOf(survey.getElectorate_polling_booth_id()));
                    jsonObject.put("electorate_pb_index", String.valueOf(survey.getElectorate_polling_booth_index()));

                    jsonObject.put("opinion", String.valueOf(survey.getOpinion()));
                    jsonObject.put("residence", String.valueOf(survey.getResidence()));
                    jsonObject.put("happiness", String.valueOf(survey.getHappiness()));
                    jsonObject.put("need_gov_id", String.valueOf(survey.getNeed_gov_id()));
                    jsonObject.put("special_needs", String.valueOf(survey.getSpecial_needs()));

                    jsonObject.put("latitude", String.valueOf(survey.getLatitude()));
                    jsonObject.put("longitude", String.valueOf(survey.getLongitude()));
                    jsonArray.put(jsonObject);
                }

                request.setJSONArray(jsonArray);

                RestClient client = new RestClient(this, request, new ResponseCallback() {
                    @Override
                    public void onResponseReceive(Response response) {
                        ViewDataActivity.this.onUpdateComplete(response);
                    }
                });

                // The dialog is shown only when it is not already open, so later batches reuse the
                // one opened for the first batch.
                if (!getProgressDialog().isShowing())
                    getProgressDialog().show(getString(R.string.please_wait));
                client.execute();
            } else {
                // No pending surveys are left, so the loop ends and the pending list is redrawn.
                getProgressDialog().dismiss();
                rbPending.setChecked(true);
                getData();
            }
        } catch (Exception e) {
            // Handles failures while building the request or the JSON, such as a JSONException
            // from put. The error is shown and the pending view is refreshed.
            getProgressDialog().dismiss();
            e.printStackTrace();
            Alerts.showException(this, e);
            rbPending.setChecked(true);
            getData();
        }
    }

    private void onUpdateComplete(Response response) {
        if (response.isSuccessful()) {
            try {
                // The body must be an object holding a success_data array. A missing key or a body
                // that is not JSON throws into the catch below.
                JSONArray jsonArray = new JSONObject(response.getResponseBody()).getJSONArray("success_data");

                int count = jsonArray.length();
                for (int i = 0; i < count; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Each entry carries the same four ids as a stored survey. Marking that row as
                    // uploaded keeps it out of the next getPendingSurveysWithLimit call.
                    int electorate_district_id = jsonObject.getInt("electorate_district_id");
                    int electorate_id = jsonObject.getInt("electorate_id");
                    int electorate_pb_id = jsonObject.getInt("electorate_pb_id");
                    int electorate_pb_index = jsonObject.getInt("electorate_pb_index");

                    // mark as submitted
                    getDatabase().updateSurveyStatus(electorate_district_id, electorate_id, electorate_pb_id, electorate_pb_index, DatabaseHelper.STATUS_UPLOAD_SUCCESS);
                }

                // Continues with the next batch, which ends at the empty-list branch. A batch the
                // server took none of ends here, and those surveys stay pending.
                if (count > 0)
                    update();
                else
                    getProgressDialog().dismiss();
            } catch (Exception e) {
                getProgressDialog().dismiss();
                e.printStackTrace();
                Alerts.showException(this, e);
                rbPending.setChecked(true);
                getData();
            }
        } else {
            getProgressDialog().dismiss();

            // Status 429 gets a fixed busy message; every other failure shows the error from the
            // response.
            if (response.getStatusCode() == 429)
                Alerts.showError(this, "Server is busy at the moment. Please try again in few minutes");
            else
                Alerts.showErrorFromResponse(this, response);
            rbPending.setChecked(true);
            getData();
        }
    }
}
