/*
 * Signs a user in with phone number and password, then downloads the profile and opens the profile
 * screen. onClick dispatches by view id: the login entry runs validate, which rejects empty fields
 * before login posts both as form fields. On success, onLoginComplete stores the access token and
 * reinitialises the app's REST client before getProfile runs. onProfileDownloadComplete then saves
 * the profile body, parses the user into the app and moves on to ProfileActivity. One progress
 * dialog opened in login spans both requests and is dismissed on any failure or just before the
 * hand-off. The language entries store a locale and relaunch the app through SplashActivity.
 */
package live.vcan.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norbeto.android.restclient.Request;
import com.norbeto.android.restclient.Response;
import com.norbeto.android.restclient.RestClient;
import com.norbeto.android.restclient.callbacks.ResponseCallback;

import live.vcan.android.App;
import live.vcan.android.BuildConfig;
import live.vcan.android.R;
import live.vcan.android.api.Endpoints;
import live.vcan.android.utils.Alerts;
import live.vcan.android.utils.JSONParser;
import live.vcan.android.utils.LocaleManager;
import live.vcan.android.utils.Settings;

import okhttp3.FormBody;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    private EditText editTextPhoneNumber, editTextPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Long-pressing the logo shows the configured API base URL as a toast. Returning false
        // leaves the long click unconsumed.
        findViewById(R.id.logo).setOnLongClickListener(view -> {
            Toast.makeText(LoginActivity.this, getSettings().getApiBaseUrl(), Toast.LENGTH_LONG).show();
            return false;
        });

        editTextPhoneNumber = findViewById(R.id.editTextPhoneNumber);
        editTextPassword = findViewById(R.id.editTextPassword);

        TextView tvVersion = findViewById(R.id.tvVersion);
        // For example, VERSION_NAME "1.2" and VERSION_CODE 5 give "v1.2 (5)".
        tvVersion.setText("v" + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
    }

    private void login() {
        try {
            Request request = new Request(getBaseUrl(Endpoints.CANVASSER_LOGIN), Request.Method.POST);
            FormBody.Builder params = new FormBody.Builder();
            // The typed text is sent as is, without trimming, so any leading or trailing spaces
            // are posted too.
            params.add("contact_no", String.valueOf(editTextPhoneNumber.getText()));
            params.add("password", String.valueOf(editTextPassword.getText()));
            request.setFormBody(params.build());

            RestClient restClient = new RestClient(this, request, new ResponseCallback() {
                @Override
                public void onResponseReceive(Response response) {
                    onLoginComplete(response);
                }
            });
            // On success the dialog is not dismissed here. It stays open through onLoginComplete
            // and getProfile until the profile arrives or a step fails.
            getProgressDialog().show(getString(R.string.please_wait));
            restClient.execute();
        } catch (Exception e) {
            App.logException(e);
            getProgressDialog().dismiss();
            e.printStackTrace();
            Alerts.showException(LoginActivity.this, e);
        }
    }

    private void onLoginComplete(Response response) {
        if (response.isSuccessful()) {
            try {
                JSONObject jResponseRoot = new JSONObject(response.getResponseBody());
                JSONObject jData = jResponseRoot.getJSONObject("data");
                String access_token = jData.getString("access_token");
                // The token is stored before the REST client is reinitialised and before the
                // profile request is made, and those three steps run in that order.
                new Settings(LoginActivity.this).setAccessToken(access_token);
                getApp().initializeRestClient();
                getProfile();
            } catch (Exception e) {
                App.logException(e);
                getProgressDialog().dismiss();
                e.printStackTrace();
                Alerts.showException(LoginActivity.this, e);
            }
        } else {
            getProgressDialog().dismiss();
            Alerts.showErrorFromResponse(this, response);
        }
    }

    private void getProfile() {
        try {
            Request request = new Request(getBaseUrl(Endpoints.USERS_ME), Request.Method.GET);
            RestClient restClient = new RestClient(this, request, new ResponseCallback() {
                @Override
                public void onResponseReceive(Response response) {
                    onProfileDownloadComplete(response);
                }
            });
            // No dialog is shown here, because the one opened in login is still up.
            restClient.execute();
        } catch (Exception e) {
            getProgressDialog().dismiss();
            e.printStackTrace();
            Alerts.showException(LoginActivity.this, e);
        }
    }

    private void onProfileDownloadComplete(Response response) {
        if (response.isSuccessful()) {
            try {
                // Saving to the settings
                getApp().getSettings().setProfileData(response.getResponseBody());

                // Getting value from the settings and updating the global user
                JSONObject jResponseRoot = new JSONObject(getApp().getSettings().getProfileData());
                // The whole stored root object, not a "data" child, is given to the parser.
                getApp().setMe(JSONParser.parseUser(jResponseRoot));

                // Tagging with user information
                getApp().tagUser();
                getProgressDialog().dismiss();

                // showProfileActivity finishes this activity, so Back from the profile screen does
                // not return to login.
                showProfileActivity();
            } catch (Exception e) {
                getProgressDialog().dismiss();
                e.printStackTrace();
                Alerts.showException(LoginActivity.this, e);
            }
        } else {
            getProgressDialog().dismiss();
            Alerts.showErrorFromResponse(this, response);
        }
    }

    private void validate() {
        // Only emptiness is checked. The phone number format is not validated on the device.
        if (editTextPhoneNumber.getText().length() == 0) {
            Alerts.showError(this, getString(R.string.mobile_cannot_be_blank));
        } else if (editTextPassword.getText().length() == 0) {
            Alerts.showError(this, getString(R.string.password_cannot_be_blank));
        } else {
            login();
        }
    }

    /**
     * Each id is tested in its own if. A view has a single id, so at most one branch runs per
     * click.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.textViewRegister) {
            startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
        }
        if (v.getId() == R.id.textViewLogin) {
            validate();
        }
        if (v.getId() == R.id.tvEnglish) {
            // Each language button stores the locale code ("en", "si" or "ta") and then restarts,
            // so screens are created again after the change.
            LocaleManager.setNewLocale(this, "en");
            restart();
        }
        if (v.getId() == R.id.tvSinhala) {
            LocaleManager.setNewLocale(this, "si");
            restart();
        }
        if (v.getId() == R.id.tvTamil) {
            LocaleManager.setNewLocale(this, "ta");
            restart();
        }
    }

    private void restart(){
        // Starting SplashActivity and finishing this one means the login screen is rebuilt from
        // the splash flow rather than kept in the back stack.
        startActivity(new Intent(LoginActivity.this, SplashActivity.class));
        finish();
    }

    // View activities
    private void showProfileActivity() {
        startActivity(new Intent(LoginActivity.this, ProfileActivity.class));
        finish();
    }
}
