/*
 * Fetches a feed address from the API and shows that page in an embedded web view with JavaScript
 * enabled. onCreate attaches the web view client, then getFeedUrl sends a GET request whose
 * callback hands the response to onFeedUrlDownloadComplete. That method reads data.url from the
 * JSON body and passes it to launchUrl, which loads it into the web view. One progress dialog is
 * opened before the request and stays up through the page load. It is dismissed on a failed
 * request or parse, or when the web view client reports that the page finished or an error.
 */
package live.vcan.android.activities;

import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norbeto.android.restclient.Request;
import com.norbeto.android.restclient.Response;
import com.norbeto.android.restclient.RestClient;
import com.norbeto.android.restclient.callbacks.ResponseCallback;

import live.vcan.android.R;
import live.vcan.android.api.Endpoints;
import live.vcan.android.utils.Alerts;

import org.json.JSONObject;

public class FeedActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed);

        webView = findViewById(R.id.webView);
        // The client is attached before any load so its finish and error callbacks can close the
        // progress dialog opened for this screen.
        webView.setWebViewClient(new Client());
        webView.getSettings().setJavaScriptEnabled(true);

        getFeedUrl();
    }

    private void getFeedUrl() {
        try {
            Request request = new Request(getBaseUrl(Endpoints.FEED_PAGE), Request.Method.GET);
            RestClient restClient = new RestClient(this, request, new ResponseCallback() {
                @Override
                public void onResponseReceive(Response response) {
                    onFeedUrlDownloadComplete(response);
                }
            });
            // The isShowing guard keeps a dialog that is already open from being shown a second
            // time.
            if (!getProgressDialog().isShowing()) {
                getProgressDialog().show(getString(R.string.please_wait));
            }
            restClient.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onFeedUrlDownloadComplete(Response response) {
        if (response.isSuccessful()) {
            try {
                // Expects a body shaped like {"data":{"url":"..."}}. A missing key throws
                // JSONException, and the catch closes the dialog and shows the error.
                JSONObject jResponseRoot = new JSONObject(response.getResponseBody());
                JSONObject jData = jResponseRoot.getJSONObject("data");
                String url = jData.getString("url");
                launchUrl(url);
            } catch (Exception e) {
                getProgressDialog().dismiss();
                e.printStackTrace();
                Alerts.showException(FeedActivity.this, e);
            }
        } else {
            getProgressDialog().dismiss();
            Alerts.showErrorFromResponse(this, response);
        }
    }

    private void launchUrl(String url) {
        // The dialog is normally still open from getFeedUrl, so it stays up until onPageFinished
        // or onReceivedError closes it.
        if (!getProgressDialog().isShowing()) {
            getProgressDialog().show(getString(R.string.please_wait));
        }
        webView.loadUrl(url);
    }

    private class Client extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            getProgressDialog().dismiss();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            getProgressDialog().dismiss();
        }
    }
}
