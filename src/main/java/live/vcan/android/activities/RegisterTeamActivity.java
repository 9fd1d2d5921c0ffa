/*
 * Collects a team member's photo and personal details and posts them as a multipart form to the
 * team endpoint. Tapping the profile picture runs checkCameraPermissions and then
 * startCameraIntent, which makes a temp file for the camera to fill. onActivityResult then copies
 * that path into originalImagePath, and previewImage shows it. A second route,
 * checkGalleryPermissions then chooseFromLibrary, sets the same field from a picked content URI
 * resolved by FileChooser. Tapping register runs validate, then register, which compresses the
 * photo, builds the form and passes the server reply to onRegistrationComplete. Both path fields
 * are saved and restored with the instance state, so a camera result that arrives after the
 * activity is rebuilt still finds its file.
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
import android.widget.EditText;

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

import live.vcan.android.R;
import live.vcan.android.api.Endpoints;
import live.vcan.android.utils.Alerts;
import live.vcan.android.utils.FileChooser;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class RegisterTeamActivity extends BaseActivity {

    /**
     * Acts as both the photo preview and the click target that starts the camera flow in onClick.
     */
    private CircleImageView ivProfilePic;
    private EditText etFirstName;
    private EditText etLastName;
    private EditText etMobileNumber;
    private EditText etMobileNumberTwo;
    private EditText etNic;
    private EditText etAddress;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; they are kept apart
     * from the permission codes below.
     */
    private static final int REQ_CAMERA = 31;
    private static final int REQ_GALLERY = 32;

    /**
     * Request codes for runtime permission prompts, matched in onRequestPermissionsResult.
     */
    private static final int REQ_PERM_CAMERA = 21;
    private static final int REQ_PERM_STORAGE = 22;

    /**
     * Path of the photo to upload; it starts empty, so validate and previewImage find no file
     * until a camera or gallery result sets it.
     */
    private String originalImagePath = "";
    /** The file the camera writes to; it becomes the photo only when the camera returns OK. */
    private String cameraImagePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_myteam);

        ivProfilePic = findViewById(R.id.ivProfilePic);
        etFirstName = findViewById(R.id.etFirstName);
        etLastName = findViewById(R.id.etLastName);
        etMobileNumber = findViewById(R.id.etMobileNumber);
        etMobileNumberTwo = findViewById(R.id.etMobileNumberTwo);
        etNic = findViewById(R.id.etNic);
        etAddress = findViewById(R.id.etAddress);
    }

    /**
     * The camera needs storage permission as well because it writes into a file; if either one is
     * missing, both are asked for together under REQ_PERM_CAMERA.
     */
    private void checkCameraPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            startCameraIntent();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_PERM_CAMERA);
        }
    }

    private void checkGalleryPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_PERM_STORAGE);
        } else {
            chooseFromLibrary();
        }
    }

    /**
     * Only grantResults[0] is checked, which for the camera prompt is the CAMERA result; a
     * still-missing storage grant is caught by the permission recheck inside startCameraIntent,
     * which then shows the denied alert.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQ_PERM_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCameraIntent();
                } else {
                    Alerts.showError(this, getString(R.string.permission_denied));
                }
                break;
            case REQ_PERM_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    chooseFromLibrary();
                } else {
                    Alerts.showError(this, getString(R.string.permission_denied));
                }
                break;
        }
    }

    /**
     * Rechecks both permissions because it is also reached from the permission callback, where
     * only the first grant was looked at.
     */
    private void startCameraIntent() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            try {
                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The timestamp only prefixes the name; createTempFile adds its own unique part,
                // so two shots in the same second still get separate files.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String imageFileName = "JPEG_" + timeStamp + "_";
                // The file goes in the app-specific pictures directory; getUriForFile throws if no
                // provider with this authority covers that directory, and the catch below turns
                // that into the camera error alert.
                File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                File image = File.createTempFile(imageFileName, ".jpg", storageDir);
                // Stored before the camera starts so onActivityResult and onSaveInstanceState can
                // reach the file, which has no content until the camera returns OK.
                this.cameraImagePath = image.getAbsolutePath();

                Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".provider", image);
                i.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Asks the camera not to send a bitmap back in the result, since the image is
                // taken from the EXTRA_OUTPUT file instead.
                i.putExtra("return-data", false);

                // Older platforms need the URI grant passed explicitly through the clip data
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    i.setClipData(ClipData.newRawUri("", photoURI));
                    i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                startActivityForResult(i, REQ_CAMERA);
            } catch (Exception e) {
                e.printStackTrace();
                Alerts.showError(this, getString(R.string.unable_to_start_camera_application));
            }
        } else {
            Alerts.showError(this, getString(R.string.permission_denied));
        }
    }

    /**
     * ACTION_GET_CONTENT hands back a content URI, not a file path, and onActivityResult resolves
     * it through FileChooser.
     */
    private void chooseFromLibrary() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Alerts.showError(this, getString(R.string.permission_denied));
            return;
        }

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        startActivityForResult(i, REQ_GALLERY);
    }

    /**
     * A cancelled or failed result leaves originalImagePath unchanged, so any photo picked earlier
     * stays selected and previewed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQ_CAMERA) {
            if (resultCode == RESULT_OK) {
                // The camera has already written to cameraImagePath, so the result data is not
                // read.
                originalImagePath = cameraImagePath;
                previewImage();
            }
        }

        if (requestCode == REQ_GALLERY) {
            if (resultCode == RESULT_OK) {
                try {
                    // A null data intent or an unresolvable URI throws here, and any such
                    // exception is shown as unable_to_open_file.
                    String path = FileChooser.getPath(this, data.getData());
                    File f = new File(path);
                    originalImagePath = f.getAbsolutePath();
                    previewImage();
                } catch (Exception e) {
                    Alerts.showError(this, getString(R.string.unable_to_open_file));
                }
            }
        }
    }

    /**
     * cameraImagePath is saved because the activity can be recreated while the camera app is in
     * front, and the temp path would otherwise be lost before the result comes back.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            if (originalImagePath != null) outState.putString("profilePicturePath", originalImagePath);
            outState.putString("cameraImagePath", cameraImagePath);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            if (savedInstanceState.containsKey("profilePicturePath")) {
                originalImagePath = savedInstanceState.getString("profilePicturePath");
            }
            cameraImagePath = savedInstanceState.getString("cameraImagePath", "");
        } catch (Exception e) {
        }
        previewImage();
    }

    /**
     * Does nothing when the path names no existing file, for example while it is still empty;
     * display errors are only printed.
     */
    private void previewImage() {
        File f = new File(originalImagePath);
        if (f.isFile() && f.exists()) {
            try {
                ImageLoader.getInstance().displayImage("file://" + f.getAbsolutePath(), ivProfilePic);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resizes to fit within 400 by 400 at JPEG quality 80 and writes into the "compressed" folder
     * of the external cache; on a missing file or any failure the input file is returned, so the
     * upload goes ahead with the uncompressed photo.
     */
    private File getCompressImage(File file) {
        try {
            if (file.exists()) {
                return new Compressor(this).setMaxWidth(400).setMaxHeight(400).setQuality(80)
                        .setCompressFormat(Bitmap.CompressFormat.JPEG)
                        .setDestinationDirectoryPath(new File(getExternalCacheDir(), "compressed").getAbsolutePath())
                        .compressToFile(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Checks run in a fixed order and stop at the first failure, showing its message; for example,
     * with a photo and a 9-character first number the user sees "Contact number not valid". The
     * second number and the address are never checked.
     */
    private void validate(){
        File f = new File(originalImagePath);
        if (!(f.isFile() && f.exists())) {
            Alerts.showError(this, "Photo required");
            return;
        }

        if (etFirstName.getText().length() == 0) {
            Alerts.showError(this, "First Name cannot be blank");
            return;
        }

        if (etLastName.getText().length() == 0) {
            Alerts.showError(this, "Name cannot be blank");
            return;
        }

        if (etMobileNumber.getText().length() == 0) {
            Alerts.showError(this, "Contact number cannot be blank");
            return;
        }

        // Only the character count is checked: exactly 10 passes, so "0771234567" is accepted, and
        // so are 10 characters that are not digits.
        if (etMobileNumber.getText().length() != 10) {
            Alerts.showError(this, "Contact number not valid");
            return;
        }

        if (etNic.getText().length() == 0) {
            Alerts.showError(this, "NIC cannot be blank");
            return;
        }

        register();
    }

    /**
     * The progress dialog stays up until onRegistrationComplete, or the catch below, dismisses it.
     */
    private void register() {
        getProgressDialog().show(getString(R.string.please_wait));

        File compressedImage = getCompressImage(new File(originalImagePath));

        try {
            Request request = new Request(getBaseUrl(Endpoints.USERS_ME_TEAM), Request.Method.POST);

            MultipartBody.Builder requestBody = new MultipartBody.Builder();
            requestBody.setType(MultipartBody.FORM);

            try {
                // The photo part is added only when the file's last dot-suffix maps to an image
                // MIME type; for "IMG_1.jpg" the suffix "jpg" gives image/jpeg. An unknown suffix
                // gives a null type, and the exception is swallowed, so the form is then sent
                // without a photo.
                if (compressedImage.exists()) {
                    String[] nameSplit = compressedImage.getName().split("\\.");
                    String extension = nameSplit[nameSplit.length - 1];
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if (mimeType.toLowerCase(Locale.getDefault()).contains("image")) {
                        // The upload name is prefixed with the current time in milliseconds, such
                        // as "1700000000000_IMG_1.jpg".
                        requestBody.addFormDataPart("profile_pic", System.currentTimeMillis() + "_" + compressedImage.getName(), RequestBody.create(MediaType.parse(mimeType), compressedImage));
                    }
                }
            } catch (Exception e) {
            }

            requestBody.addFormDataPart("first_name", etFirstName.getText().toString());
            requestBody.addFormDataPart("last_name", etLastName.getText().toString());
            requestBody.addFormDataPart("primary_contact_no", etMobileNumber.getText().toString());
            requestBody.addFormDataPart("secondary_contact_no", etMobileNumberTwo.getText().toString());
            // The ID type is always sent as "nic", whatever is typed in etNic.
            requestBody.addFormDataPart("gov_id_type", "nic");
            requestBody.addFormDataPart("gov_id_no", etNic.getText().toString());
            requestBody.addFormDataPart("address", etAddress.getText().toString());

            request.setMultipartBody(requestBody.build());
            // The reply reaches onRegistrationComplete through this callback rather than returning
            // here.
            new RestClient(this, request, new ResponseCallback() {
                @Override
                public void onResponseReceive(Response response) {
                    onRegistrationComplete(response);
                }
            }).execute();
        } catch (Exception e) {
            getProgressDialog().dismiss();
            e.printStackTrace();
            Alerts.showException(this, e);
        }
    }

    /**
     * A success reply must be JSON with a "message" string; if it is not, the exception alert is
     * shown and the screen stays open. Confirming the success dialog reports RESULT_OK to the
     * caller and closes the screen.
     */
    private void onRegistrationComplete(Response response) {
        getProgressDialog().dismiss();

        if (response.isSuccessful()) {
            try {
                JSONObject json = new JSONObject(response.getResponseBody());
                Alerts.showSuccess(this, json.getString("message"), (dialog, which) -> {
                    setResult(RESULT_OK);
                    finish();
                });
            } catch (Exception e) {
                e.printStackTrace();
                Alerts.showException(this, e);
            }
        } else {
            Alerts.showErrorFromResponse(this, response);
        }
    }

    /**
     * A register tap starts validation and a photo tap starts the camera flow; other views are
     * ignored.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.tvRegister) {
            validate();
        }

        if (v.getId() == R.id.ivProfilePic) {
            checkCameraPermissions();
        }
    }
}
