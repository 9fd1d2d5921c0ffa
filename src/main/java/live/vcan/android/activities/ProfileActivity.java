/*
 * Shows the signed-in user's profile, a live clock and menu entries chosen by role, and lets the
 * user replace the profile photo. loadData reads the app's current user, fills the text views and
 * decides which of five menu entries are visible. The roles canvasser, party_member and
 * e_volunteer each get their own set, and any other role sees none. The clock is driven by a Timer
 * started in onResume and stopped in onPause. Tapping the picture leads through permission checks
 * to a camera capture, or a gallery pick, whose file path is kept in originalImagePath and saved
 * across instance-state restore. updatePhoto compresses and uploads that file as multipart, and
 * onUpdateComplete stores the returned profile and reruns loadData.
 */
package live.vcan.android.activities;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.norbeto.android.restclient.Request;
import com.norbeto.android.restclient.Response;
import com.norbeto.android.restclient.RestClient;
import com.norbeto.android.restclient.callbacks.ResponseCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import live.vcan.android.R;
import live.vcan.android.api.Endpoints;
import live.vcan.android.model.Me;
import live.vcan.android.utils.Alerts;
import live.vcan.android.utils.FileChooser;
import live.vcan.android.utils.JSONParser;
import live.vcan.android.utils.Utils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {

    private CircleImageView ivProfilePic;
    private TextView tvName, tvPhone, tvGovId, tvDate, tvTime,
    tvActivityFeed, tvStartCanvassing, tvCanvassingProgress, tvPendingData, tvMyTeam;
    /**
     * The pattern pads each field with spaces, for example 09:05:07 PM shows as "09  :  05  :  07
     * PM". No locale is passed, so the default locale's am/pm marker is used, and updateClock
     * upper-cases the result.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh  :  mm  :  ss  a");

    /**
     * This field is null while the clock is stopped and is replaced on every resume.
     */
    private Timer timer;


// Camera and gallery intent
    private static final int REQ_PERM_CAMERA = 21;
    /**
     * The 2x codes come back through onRequestPermissionsResult and the 3x codes through
     * onActivityResult. Each code must stay distinct within its own callback.
     */
    private static final int REQ_PERM_STORAGE = 22;
    private static final int REQ_CAMERA = 31;
    private static final int REQ_GALLERY = 32;

    // Original image path
    private String originalImagePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        ivProfilePic = findViewById(R.id.ivProfilePic);
        tvName = findViewById(R.id.tvName);
        tvPhone = findViewById(R.id.tvPhone);
        tvGovId = findViewById(R.id.tvGovId);
        tvDate = findViewById(R.id.tvDate);
        tvTime = findViewById(R.id.tvTime);

        tvMyTeam = findViewById(R.id.tvMyTeam);
        tvActivityFeed = findViewById(R.id.tvActivityFeed);
        tvStartCanvassing = findViewById(R.id.tvStartCanvassing);
        tvCanvassingProgress = findViewById(R.id.tvCanvassingProgress);
        tvPendingData = findViewById(R.id.tvPendingData);

        loadData();
    }

    private void loadData(){
        try {
            // Any failure in this outer block, such as a null user or role, shows the exception
            // with a dialog button that logs the user out.
            Me me = getApp().getMe();

            // Image loading is wrapped on its own so that a failure there does not stop the text
            // fields from being filled.
            try {
                if(me.getProfile_pic()!=null && me.getProfile_pic().length()>0)
                    ImageLoader.getInstance().displayImage(me.getProfile_pic(), ivProfilePic);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // First and last name are placed on two lines. With last name "" the text "Ann\n"
            // trims to "Ann".
            tvName.setText((me.getFirst_name() + "\n" + me.getLast_name()).trim());
            tvPhone.setText(me.getContact_no());
            tvGovId.setText(me.getGov_id_no());
            // The date is formatted once per loadData call, and only tvTime is updated by the
            // timer.
            tvDate.setText(new SimpleDateFormat("yyyy MMM dd", Locale.getDefault()).format(new Date()));

            // Role matching ignores case. A canvasser gets My Team, Start Canvassing and Pending
            // Data, a party_member gets Canvassing Progress, and an e_volunteer gets Activity
            // Feed.
            if(me.getRole().equalsIgnoreCase("canvasser")){
                tvActivityFeed.setVisibility(View.GONE);
                tvCanvassingProgress.setVisibility(View.GONE);

                tvMyTeam.setVisibility(View.VISIBLE);
                tvStartCanvassing.setVisibility(View.VISIBLE);
                tvPendingData.setVisibility(View.VISIBLE);

            } else if(me.getRole().equalsIgnoreCase("party_member")){
                tvActivityFeed.setVisibility(View.GONE);
                tvCanvassingProgress.setVisibility(View.VISIBLE);

                tvMyTeam.setVisibility(View.GONE);
                tvStartCanvassing.setVisibility(View.GONE);
                tvPendingData.setVisibility(View.GONE);
            } else if(me.getRole().equalsIgnoreCase("e_volunteer")){
                tvActivityFeed.setVisibility(View.VISIBLE);
                tvCanvassingProgress.setVisibility(View.GONE);

                tvMyTeam.setVisibility(View.GONE);
                tvStartCanvassing.setVisibility(View.GONE);
                tvPendingData.setVisibility(View.GONE);
            } else {
                tvActivityFeed.setVisibility(View.GONE);
                tvCanvassingProgress.setVisibility(View.GONE);

                tvMyTeam.setVisibility(View.GONE);
                tvStartCanvassing.setVisibility(View.GONE);
                tvPendingData.setVisibility(View.GONE);
            }


        } catch (Exception e) {
            Alerts.showException(ProfileActivity.this, e, (dialog, which) -> getApp().doLogout());
        }
    }

    private boolean validate(){
        // The validity flag comes from the parsed user. The photo tap on ivProfilePic skips this
        // check, so a user with an invalid picture can still replace it.
        if(!getApp().getMe().isProfile_pic_valid()){
            Alerts.showAlert(this, getString(R.string.invalid_profile_pic_message));
            return false;
        }
        return true;
    }

    public void onClick(View v) {
        if (v.getId() == R.id.tvMyTeam) {
            // For the screens that need the network, connectivity is checked before validate.
            // Start Canvassing and Pending Data open without a connectivity check, and Pending
            // Data also skips validate.
            if (!Utils.checkConnected(this)) {
                Alerts.showError(this, getString(R.string.msg_toast_no_internet));
                return;
            }
            if (validate())
                startActivity(new Intent(ProfileActivity.this, ViewTeamActivity.class));
        }
        if (v.getId() == R.id.tvStartCanvassing) {

            if (validate())
                startActivity(new Intent(ProfileActivity.this, StartCanvassActivity.class));
        }
        if (v.getId() == R.id.tvCanvassingProgress) {
            if (!Utils.checkConnected(this)) {
                Alerts.showError(this, getString(R.string.msg_toast_no_internet));
                return;
            }

            if (validate())
                startActivity(new Intent(ProfileActivity.this, CanvassingStatusActivity.class));
        }
        if (v.getId() == R.id.tvPendingData) {

            startActivity(new Intent(ProfileActivity.this, ViewDataActivity.class));
        }
        if (v.getId() == R.id.tvActivityFeed) {
            if (!Utils.checkConnected(this)) {
                Alerts.showError(this, getString(R.string.msg_toast_no_internet));
                return;
            }
            if (validate())
                startActivity(new Intent(ProfileActivity.this, FeedActivity.class));
        }
        if (v.getId() == R.id.ivProfilePic) {
            if (!Utils.checkConnected(this)) {
                Alerts.showError(this, getString(R.string.msg_toast_no_internet));
                return;
            }

            // Only the camera path is started from here. The gallery result branch in
            // onActivityResult is reached through chooseFromLibrary.
            checkCameraPermissions();
        }
    }

    private void startTimer() {
        // Stopping first means calling startTimer twice still leaves a single running timer.
        stopTimer();
        timer = new Timer();
        // The first tick comes after one second, so updateClock is also called directly to fill
        // the label straight away.
        timer.scheduleAtFixedRate(new Clock(), 1000, 1000);
        updateClock();
    }

    private void stopTimer() {
        if (timer != null) {
            // cancel drops any pending ticks. The field is set to null whether or not a timer
            // existed.
            timer.purge();
            timer.cancel();
        }
        timer = null;
    }

    private class Clock extends TimerTask {
        @Override
        public void run() {
            // TimerTask runs on the timer's background thread, so the view update is posted to the
            // UI thread.
            runOnUiThread(() -> updateClock());
        }
    }

    private void updateClock() {
        try {
            tvTime.setText(simpleDateFormat.format(new Date()).toUpperCase());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopTimer();
    }



    // Permissions started
    private void checkCameraPermissions() {
        // A camera capture needs both the camera and write-storage permissions. They are requested
        // together under REQ_PERM_CAMERA.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            startCameraIntent();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_PERM_CAMERA);
        }
    }

    private void checkGalleryPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_PERM_STORAGE);
        } else {
            chooseFromLibrary();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQ_PERM_CAMERA:
                // Only the first grant result is checked, which for REQ_PERM_CAMERA is CAMERA.
                // startCameraIntent re-checks both permissions and shows permission_denied if
                // storage was refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCameraIntent();
                } else {

                    Alerts.showError(ProfileActivity.this, getString(R.string.permission_denied));
                }
                break;
            case REQ_PERM_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    chooseFromLibrary();
                } else {
                    Alerts.showError(ProfileActivity.this, getString(R.string.permission_denied));
                }
                break;
        }
    }

    private void startCameraIntent() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Alerts.showError(this, getString(R.string.permission_denied));
            return;
        }

        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The prefix has the form "JPEG_yyyyMMdd_HHmmss_". createTempFile appends its own
            // unique part and ".jpg", so two captures in the same second still get separate files.
            String imageFileName = "JPEG_" + (new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())) + "_";

            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
            // The path is stored before the camera starts so onActivityResult can find the file.
            // onSaveInstanceState keeps it if this activity is recreated while the camera app is
            // open.
            originalImagePath = imageFile.getAbsolutePath();
            // The authority is the package name plus ".provider" and must match the FileProvider
            // authority the app declares.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", imageFile);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.putExtra("return-data", false);

            // On API 21 and below, read and write access to the URI is granted to the camera app
            // explicitly through ClipData and the grant flags.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                intent.setClipData(ClipData.newRawUri("", uri));
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivityForResult(intent, REQ_CAMERA);
        } catch (Exception e) {
            e.printStackTrace();
            Alerts.showError(this, getString(R.string.unable_to_start_camera_application));
        }
    }

    private void chooseFromLibrary() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Alerts.showError(this, getString(R.string.permission_denied));
            return;
        }
        // Any picker that returns an image can answer this request. Its content URI is turned into
        // a file path by FileChooser in onActivityResult.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        startActivityForResult(i, REQ_GALLERY);
    }

    // Permissions ended


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch (requestCode) {
            case REQ_CAMERA:
                if (resultCode == RESULT_OK) {
                    // The camera writes into the file at originalImagePath. The returned intent is
                    // not read.
                    updatePhoto();
                }
                break;
            case REQ_GALLERY:
                if (resultCode == RESULT_OK) {
                    try {
                        // If no path comes back, new File(null) throws NullPointerException, which
                        // is caught and reported as unable_to_open_file.
                        String path = FileChooser.getPath(this, imageReturnedIntent.getData());
                        originalImagePath = new File(path).getAbsolutePath();
                        updatePhoto();
                    } catch (Exception e) {
                        Alerts.showError(this, getString(R.string.unable_to_open_file));
                    }
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            if (originalImagePath != null) {
                // Under the key "profilePicturePath" the pending capture path survives recreation
                // of the activity while the camera is in front.
                outState.putString("profilePicturePath", originalImagePath);
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            // When the key is absent, the field keeps its current value, which starts as an empty
            // string.
            if(savedInstanceState.containsKey("profilePicturePath")) {
                originalImagePath = savedInstanceState.getString("profilePicturePath");
            }
        } catch (Exception ignore) {
        }
    }

    private File getCompressImage(File file) {
        try {
            if (file.exists()) {
                // Scales the image to fit within 400 by 400 and writes a quality-80 JPEG into the
                // "compressed" folder of the external cache. If the file is missing or compression
                // throws, the original file is returned, so the upload goes ahead uncompressed.
                return new Compressor(this)
                        .setMaxWidth(400)
                        .setMaxHeight(400)
                        .setQuality(80)
                        .setCompressFormat(Bitmap.CompressFormat.JPEG)
                        .setDestinationDirectoryPath(new File(getExternalCacheDir(), "compressed").getAbsolutePath())
                        .compressToFile(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }


    private void updatePhoto() {
        File file = new File(originalImagePath);
        // An empty path gives a File that is not a file, so the flow stops here with "Photo
        // required".
        if (!file.isFile() || !file.exists()) {
            Alerts.showError(this, "Photo required");
            return;
        }

        // The dialog opens before compression, which runs synchronously on this thread before the
        // request is built.
        getProgressDialog().show(getString(R.string.please_wait));
        File compressedImage = getCompressImage(new File(originalImagePath));
        try {
            Request request = new Request(getBaseUrl(Endpoints.USERS_ME_PHOTO), Request.Method.POST);
            request.setAllTimeouts(300);

            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
            multipartBuilder.setType(MultipartBody.FORM);

            if (compressedImage.exists()) {
                // The extension is the text after the last dot, for example "x_123.jpg" gives
                // "jpg" and then "image/jpeg". If no MIME type is known for it, type is null and
                // the call below throws into the catch.
                String[] nameSplit = compressedImage.getName().split("\\.");
                String ext = nameSplit[(nameSplit.length - 1)];
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

                if (type.toLowerCase(Locale.getDefault()).contains("image")) {
                    // The file is sent under the part name "profile_pic", with the current
                    // milliseconds prefixed to the file name, for example "1700000000000_x.jpg".
                    multipartBuilder.addFormDataPart("profile_pic", System.currentTimeMillis() + "_"
                                    + compressedImage.getName(), RequestBody.create(MediaType.parse(type),
                            compressedImage));
                }
            }

            // If no part was added, OkHttp's build throws IllegalStateException, which the catch
            // reports.
            MultipartBody multipartBody = multipartBuilder.build();
            request.setMultipartBody(multipartBody);

            RestClient restClient = new RestClient(this, request, new ResponseCallback() {
                @Override
                public void onResponseReceive(Response response) {
                    onUpdateComplete(response);
                }
            });
            restClient.execute();
        } catch (Exception e) {
            getProgressDialog().dismiss();
            e.printStackTrace();
            Alerts.showException(ProfileActivity.this, e);
        }
    }

    private void onUpdateComplete(Response response) {
        if (response.isSuccessful()) {
            try {
                // Saving to the settings
                getApp().getSettings().setProfileData(response.getResponseBody());

                // Getting value from the settings and updating the global user
                JSONObject jResponseRoot = new JSONObject(getApp().getSettings().getProfileData());
                // The stored root object is parsed as the new current user, the same way as after
                // login.
                getApp().setMe(JSONParser.parseUser(jResponseRoot));

                // Load data again
                getProgressDialog().dismiss();
                // loadData redraws the picture, texts and role-based entries from the updated
                // user.
                loadData();
            } catch (Exception e) {
                getProgressDialog().dismiss();
                e.printStackTrace();
                Alerts.showException(ProfileActivity.this, e);
            }
        } else {
            getProgressDialog().dismiss();
            Alerts.showErrorFromResponse(this, response);
        }
    }

}
