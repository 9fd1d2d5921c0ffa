/*
 * Shows the user's team members fetched from the server and lets the user add or remove one.
 * getMyTeams sends a GET, and onMyTeamsDownloadComplete parses the data array into MyTeam items,
 * showing either the list or the no-members text. Adding opens the register screen for a result
 * and refetches when it returns RESULT_OK. Deleting asks for confirmation, sends a DELETE for the
 * member id, and refetches on success. The completion handlers dismiss the progress dialog opened
 * before each request.
 */
package live.vcan.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norbeto.android.restclient.Request;
import com.norbeto.android.restclient.Response;
import com.norbeto.android.restclient.RestClient;
import com.norbeto.android.restclient.callbacks.ResponseCallback;

import java.util.ArrayList;
import java.util.List;

import live.vcan.android.R;
import live.vcan.android.adapter.MyTeamViewAdapter;
import live.vcan.android.api.Endpoints;
import live.vcan.android.model.MyTeam;
import live.vcan.android.utils.Alerts;
import live.vcan.android.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewTeamActivity extends BaseActivity implements MyTeamViewAdapter.ClickListener {

    /**
     * Request code that links the register screen's result back to onActivityResult; any other
     * code or result leaves the list untouched.
     */
    private static final int REQ_NEW = 58;

    private RecyclerView recyclerView;
    private TextView tvNoMembers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_my_team);

        recyclerView = findViewById(R.id.recyclerView);
        tvNoMembers = findViewById(R.id.tvNoMembers);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        getMyTeams();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful registration triggers a refetch.
        if (requestCode == REQ_NEW && resultCode == RESULT_OK)
            getMyTeams();
    }


    private void getMyTeams() {
        try {
            Request request = new Request(getBaseUrl(Endpoints.USERS_ME_TEAM), Request.Method.GET);

            RestClient client = new RestClient(this, request, new ResponseCallback() {
                @Override
                public void onResponseReceive(Response response) {
                    ViewTeamActivity.this.onMyTeamsDownloadComplete(response);
                }
            });

            // This guard matters because onDeleteComplete calls getMyTeams while the delete dialog
            // is still showing, so that same dialog stays up through the refetch.
            if (!getProgressDialog().isShowing())
                getProgressDialog().show(getString(R.string.please_wait));
            client.execute();

        } catch (Exception e) {
            // When building or executing the request throws, this only logs; no alert is shown and
            // the dialog is not opened.
            e.printStackTrace();
        }
    }

    private void onMyTeamsDownloadComplete(Response response) {
        if (response.isSuccessful()) {
            try {
                JSONObject jsonObject = new JSONObject(response.getResponseBody());
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                List<MyTeam> list = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    MyTeam myTeam = new MyTeam();
                    // getInt and getString throw when a field is missing. That lands in the catch
                    // below, which discards the whole list and shows the exception.
                    JSONObject memberObject = jsonArray.optJSONObject(i);

                    myTeam.setId(memberObject.getInt("id"));
                    myTeam.setFirst_name(memberObject.getString("first_name"));
                    myTeam.setLast_name(memberObject.getString("last_name"));
                    myTeam.setProfile_pic(memberObject.getString("profile_pic"));

                    list.add(myTeam);
                }

                // An empty data array hides the list and shows tvNoMembers instead.
                if (list.size() > 0) {
                    MyTeamViewAdapter adapter = new MyTeamViewAdapter(getApplicationContext(), list, this);
                    recyclerView.setAdapter(adapter);

                    recyclerView.setVisibility(View.VISIBLE);
                    tvNoMembers.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    tvNoMembers.setVisibility(View.VISIBLE);
                }

                // The dialog is dismissed only after the views are updated on success, and inside
                // the catch on failure.
                getProgressDialog().dismiss();

            } catch (Exception e) {
                getProgressDialog().dismiss();
                e.printStackTrace();
                Alerts.showException(this, e);
            }
        } else {
            getProgressDialog().dismiss();
            Alerts.showErrorFromResponse(this, response);
        }
    }

    public void onClick(View view) {

        if (view.getId() == R.id.tvRegisterAnother) {
            // Connectivity is checked before the register screen opens; offline, a message is
            // shown instead.
            if (Utils.checkConnected(this))
                startActivityForResult(new Intent(this, RegisterTeamActivity.class), REQ_NEW);
            else
                Alerts.showError(this, getString(R.string.msg_toast_no_internet));
        }
    }


    @Override
    public void onDeleteClick(int pos, MyTeam myTeam) {

        // The DELETE is sent only if the user confirms; the member id is taken from the clicked
        // item.
        Alerts.showConfirmation(this, getString(R.string.member_delete_confirmation),
                (dialogInterface, which) -> delete(myTeam.getId())
        );

    }

    private void delete(int id) {
        try {
            // The member id is appended straight onto the endpoint string to form the DELETE
            // target.
            Request request = new Request(getBaseUrl(Endpoints.USERS_ME_TEAM_MEMBERS) + id, Request.Method.DELETE);

            RestClient client = new RestClient(this, request, new ResponseCallback() {
                @Override
                public void onResponseReceive(Response response) {
                    ViewTeamActivity.this.onDeleteComplete(response);
                }
            });

            // Unlike getMyTeams, this shows the dialog without checking whether it is already
            // open.
            getProgressDialog().show(getString(R.string.please_wait));
            client.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onDeleteComplete(Response response) {
        // On success the dialog stays open and getMyTeams reuses it, so it is dismissed only after
        // the refetch completes.
        if (response.isSuccessful())
            getMyTeams();
        else {
            getProgressDialog().dismiss();
            Alerts.showErrorFromResponse(this, response);
        }
    }
}
