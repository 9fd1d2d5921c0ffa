/*
 * Uploads locally saved surveys to the server in batches, at most one run at a time and no more
 * than one upload per minute. process reads new surveys from DatabaseHelper, marks each as
 * upload-attempted and sends them as a JSON array in a PUT request. onUpdateComplete then marks as
 * uploaded each survey that the server lists under "success_data". The processing flag guards
 * against overlapping runs, and lastUpdate, set when a response arrives, drives the one-minute
 * throttle.
 */
package live.vcan.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.norbeto.android.restclient.Request;
import com.norbeto.android.restclient.Response;
import com.norbeto.android.restclient.RestClient;
import com.norbeto.android.restclient.callbacks.ResponseCallback;

import java.util.List;

import live.vcan.android.api.Endpoints;
import live.vcan.android.model.Survey;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataUpdater {

    /**
     * The single instance holds only the application context taken in the constructor.
     */
    @SuppressLint("StaticFieldLeak")
    private static DataUpdater dataUpdater;
    private Context context;
    /**
     * True while a run is in progress; each shown path that ends a run resets it to false.
     */
    private boolean processing = false;
    /**
     * Starting at zero lets the first call pass the one-minute check.
     */
    private long lastUpdate = 0;

    private DataUpdater(Context context) {
        this.context = context.getApplicationContext();
    }
    
    public static DataUpdater getInstance(Context context){
        if(dataUpdater == null) {
            dataUpdater = new DataUpdater(context);
        }
        return dataUpdater;
    }

    /**
     * Passing true lets a call continue while processing is still set; this is how
     * onUpdateComplete re-enters.
     */
    public void process(boolean finishedProcessing) {
        if (!finishedProcessing & processing) {
            return;
        }
        // With lastUpdate at 100000 ms, a call at 130000 ms sees 30000 < 60000 and returns, while
        // a call at 160000 ms proceeds.
        if (System.currentTimeMillis() - lastUpdate < (60 * 1000)) {
            processing = false;
            return;
        }
        Log.d("Rest", "Data Updater");
        processing = true;
        try {
            List<Survey> surveys = DatabaseHelper.getInstance(context).getNewSurveysWithLimit();
            if (surveys != null && surveys.size() > 0) {
                Request request = new Request(new Settings(context).getApiBaseUrl() + Endpoints.CITIZEN_SURVEY_AUTO, Request.Method.PUT);
                JSONArray postData = new JSONArray();
                for (Survey survey : surveys) {
                    JSONObject data = new JSONObject();
                    data.put("electorate_district_id", String.valueOf(survey.getElectorate_district_id()));
                    data.put("electorate_id", String.valueOf(survey.getElectorate_id()));
                    data.put("electorate_pb_id", String.valueOf(survey.getElectorate_polling_booth_id()));
                    data.put("electorate_pb_index", String.valueOf(survey.getElectorate_polling_booth_index()));
                    data.put("opinion", String.valueOf(survey.getOpinion()));
                    data.put("residence", String.valueOf(survey.getResidence()));
                    data.put("happiness", String.valueOf(survey.getHappiness()));
                    data.put("need_gov_id", String.valueOf(survey.getNeed_gov_id()));
                    data.put("special_needs", String.valueOf(survey.getSpecial_needs()));
                    data.put("latitude", String.valueOf(survey.getLatitude()));
                    data.put("longitude", String.valueOf(survey.getLongitude()));
                    postData.put(data);
                    // Each survey is marked upload-attempted as it is added, before any reply;
                    // only a successful response later moves it to uploaded.
                    DatabaseHelper.getInstance(context).updateSurveyStatus(survey.getElectorate_district_id(), survey.getElectorate_id(), survey.getElectorate_polling_booth_id(), survey.getElectorate_polling_booth_index(), DatabaseHelper.STATUS_UPLOAD_ATTEMPTED);
                }
                request.setJSONArray(postData);
                new RestClient(context, request, new ResponseCallback() {
                    @Override
                    public void onResponseReceive(Response response) {
                        onUpdateComplete(response);
                    }
                }).execute();
            } else {
                processing = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            processing = false;
        }
    }

    private void onUpdateComplete(Response response) {
        // lastUpdate is set on every response, successful or not, so failed uploads are throttled
        // too.
        lastUpdate = System.currentTimeMillis();
        if (response.isSuccessful()) {
            try {
                JSONObject data = new JSONObject(response.getResponseBody());
                JSONArray successData = data.getJSONArray("success_data");
                int length = successData.length();
                for (int i = 0; i < length; i++) {
                    JSONObject surveyData = successData.getJSONObject(i);
                    int electorate_district_id = surveyData.getInt("electorate_district_id");
                    int electorate_id = surveyData.getInt("electorate_id");
                    int electorate_pb_id = surveyData.getInt("electorate_pb_id");
                    int electorate_pb_index = surveyData.getInt("electorate_pb_index");
                    // Surveys are matched by the same four ids that were sent with each one.
                    DatabaseHelper.getInstance(context).updateSurveyStatus(electorate_district_id,electorate_id, electorate_pb_id, electorate_pb_index, DatabaseHelper.STATUS_UPLOAD_SUCCESS);
                }
                // Because lastUpdate was just set, this call hits the one-minute check and only
                // clears processing; the next batch is sent by a later process call.
                process(true);
            } catch (Exception e) {
                e.printStackTrace();
                processing = false;
            }
        } else {
            processing = false;
        }

    }
}
