/*
 * Runs a two-step registration screen. The user first picks a role, then fills in a form. For
 * canvasser and party member the form also shows a region section: district and electorate
 * spinners filled from the local database, plus a polling booth id. An optional profile photo is
 * taken with the camera, which writes to a temp file shared through a FileProvider. Both photo
 * paths survive activity recreation through the saved instance state. On register, the fields are
 * checked in order and the first failure stops the flow; otherwise the photo is compressed and
 * sent with all fields as one multipart POST, and a successful reply becomes the current user
 * before moving on to the waiting screen.
 */
package live.vcan.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.List;
import java.util.Locale;

import live.vcan.android.BuildConfig;
import live.vcan.android.R;
import live.vcan.android.api.Endpoints;
import live.vcan.android.model.District;
import live.vcan.android.model.Electorate;
import live.vcan.android.model.Me;
import live.vcan.android.utils.Alerts;
import live.vcan.android.utils.DatabaseHelper;
import live.vcan.android.utils.FileChooser;
import live.vcan.android.utils.JSONParser;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements TextWatcher{

    /**
     * Permission request codes (21, 22) come back through onRequestPermissionsResult, and activity
     * codes (31, 32) come back through onActivityResult. Each callback switches on its own group
     * of codes.
     */
    private static final int REQ_PERM_CAMERA = 21;
    private static final int REQ_PERM_STORAGE = 22;
    private static final int REQ_CAMERA = 31;
    private static final int REQ_GALLERY = 32;

    private ScrollView scrollViewAccountType, scrollViewForm;
    private CircleImageView ivProfilePic;
    private EditText etFirstName, etLastName, etContactNo, etGovIdNo, etPollingBooth;
    private LinearLayout layoutRegion;
    private Spinner spDistrict, spElectorate;

    /**
     * Path of the photo to upload, where an empty string means no photo. In that case register()
     * builds File(""), which does not exist, so no profile_pic part is added.
     */
    private String originalImagePath = "";
    /** The file the camera writes to; it becomes the photo only when the camera returns OK. */
    private String cameraImagePath = "";
    /**
     * An empty string means no role is chosen yet, and changeUi shows the account-type picker.
     * onClick sets it to "e_volunteer", "canvasser" or "party_member", and all checks compare it
     * case-insensitively.
     */
    private String role = "";

    private int ward_district_id = -1, local_authority_id = -1, ward_id = -1, ward_pb_id = -1;
    /**
     * Preselection targets for the spinners, where -1 means no target. selectElectorate sets
     * electorate_id back to -1 after one use, and writes electorate_pb_id into the booth field
     * once before clearing it.
     */
    private int electorate_district_id = -1, electorate_id = -1, electorate_pb_id = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, or they would all return
        // null.
        setContentView(R.layout.activity_register);

        scrollViewAccountType = findViewById(R.id.scrollViewAccountType);
        scrollViewForm = findViewById(R.id.scrollViewForm);

        ivProfilePic = findViewById(R.id.ivProfilePic);

        etFirstName = findViewById(R.id.etFirstName);
        etLastName = findViewById(R.id.etLastName);
        etContactNo = findViewById(R.id.etContactNo);
        etGovIdNo = findViewById(R.id.etGovIdNo);
        etGovIdNo.addTextChangedListener(this);
        etPollingBooth = findViewById(R.id.etPollingBooth);

        layoutRegion = findViewById(R.id.layoutRegion);

        spDistrict = findViewById(R.id.spDistrict);
        spElectorate = findViewById(R.id.spElectorate);

        TextView tvVersion = findViewById(R.id.tvVersion);
        // Builds the version label from the build constants; for example, name 1.2 and code 5 give
        // "v1.2 (5)".
        tvVersion.setText("v" + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");

        // role is still the empty string here, and it is not restored from the bundle, so a new or
        // recreated screen opens on the account-type picker.
        changeUi();
    }

    /**
     * Switches between the picker and the form according to role. For canvasser and party_member
     * it shows the region section and rebuilds the spinners on every call. A role string outside
     * these cases leaves the views unchanged.
     */
    private void changeUi() {
        if (role.equalsIgnoreCase("")) {
            scrollViewAccountType.setVisibility(View.VISIBLE);
            scrollViewForm.setVisibility(View.GONE);
        } else if (role.equalsIgnoreCase("e_volunteer")) {
            layoutRegion.setVisibility(View.GONE);

            scrollViewAccountType.setVisibility(View.GONE);
            scrollViewForm.setVisibility(View.VISIBLE);
        } else if (role.equalsIgnoreCase("canvasser")) {
            layoutRegion.setVisibility(View.VISIBLE);

            scrollViewAccountType.setVisibility(View.GONE);
            scrollViewForm.setVisibility(View.VISIBLE);
            setupSpinners();
        } else if (role.equalsIgnoreCase("party_member")) {
            layoutRegion.setVisibility(View.VISIBLE);

            scrollViewAccountType.setVisibility(View.GONE);
            scrollViewForm.setVisibility(View.VISIBLE);
            setupSpinners();
        }
    }

    /**
     * Only the district spinner gets an adapter here. The electorate spinner is filled by
     * districtOnItemSelectedListener once a district selection is reported to it.
     */
    private void setupSpinners() {

        List<District> districts = DatabaseHelper.getInstance(this).getDistricts();
        ArrayAdapter dataAdapter = new ArrayAdapter(this, R.layout.spinner_item, districts);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        spDistrict.setAdapter(dataAdapter);

        spDistrict.setOnItemSelectedListener(districtOnItemSelectedListener);
        selectDistrict();
    }

    /**
     * If the selected district already matches electorate_district_id, it moves straight on to the
     * electorate. Otherwise it searches for the first matching index and selects it, which fires
     * the listener, which refills the electorates and then calls selectElectorate. For example, a
     * target found at index 3 leads to setSelection(3). With no match the selection stays as it
     * is, and errors such as a missing adapter are only logged.
     */
    private void selectDistrict() {
        District d = (District) spDistrict.getSelectedItem();
        if (d != null && d.getElectorate_district_Id() == electorate_district_id) {
            selectElectorate();
        } else {
            try {
                int pos = -1;
                for (int n = 0, N = spDistrict.getAdapter().getCount(); n < N; n++) {
                    District district = (District) spDistrict.getAdapter().getItem(n);
                    if (electorate_district_id == district.getElectorate_district_Id()) {
                        pos = n;
                        break;
                    }
                }
                if (pos != -1) {
                    spDistrict.setSelection(pos);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Searches the electorate adapter linearly for electorate_id. It then clears the booth field,
     * so changing district empties it. It also consumes electorate_id so a later district change
     * does not reselect it. If the spinner has no adapter, getAdapter() is null, the exception is
     * caught, and the booth field is left untouched.
     */
    private void selectElectorate() {
        try {
            int pos = -1;
            for (int n = 0, N = spElectorate.getAdapter().getCount(); n < N; n++) {
                Electorate e = (Electorate) spElectorate.getAdapter().getItem(n);
                if (electorate_id == e.getId()) {
                    pos = n;
                    break;
                }
            }
            if (pos != -1) {
                spElectorate.setSelection(pos);
            }
            etPollingBooth.setText("");
            electorate_id = -1;
            if (electorate_pb_id != -1) {
                etPollingBooth.setText(String.valueOf(electorate_pb_id));
                electorate_pb_id = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads electorates for the chosen district using the district's electorate district id. An
     * empty list, an exception, or nothing selected all leave the electorate spinner without an
     * adapter. getSelectedItem then returns null, which validate rejects for canvasser and
     * register sends as 0 for party_member.
     */
    private AdapterView.OnItemSelectedListener districtOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            try {
                District district = (District) spDistrict.getSelectedItem();
                DatabaseHelper db = DatabaseHelper.getInstance(RegisterActivity.this);
                List<Electorate> electorates = db.getElectorates(district.getElectorate_district_Id());

                if (electorates.size() > 0) {
                    ArrayAdapter dataAdapter = new ArrayAdapter(RegisterActivity.this, R.layout.spinner_item, electorates);
                    dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
                    spElectorate.setAdapter(dataAdapter);
                } else {
                    spElectorate.setAdapter(null);
                }
                selectElectorate();

            } catch (Exception exp) {
                spElectorate.setAdapter(null);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            spElectorate.setAdapter(null);
        }
    };

    /**
     * Dispatches on the clicked view's id. The ids are distinct, so at most one branch runs. The
     * three role views move from the picker to the form, the photo starts the camera permission
     * flow, and the register view runs validation.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.textViewVolunteer) {
            role = "e_volunteer";
            changeUi();
        }

        if (v.getId() == R.id.textViewCanvasser) {
            role = "canvasser";
            changeUi();
        }

        if (v.getId() == R.id.textViewPartyMember) {
            role = "party_member";
            changeUi();
        }

        if (v.getId() == R.id.ivProfilePic) {
            checkCameraPermissions();
        }

        if (v.getId() == R.id.textViewRegister) {
            validate();
        }

        if (v.getId() == R.id.tvViewAgreement) {
            // If no app can handle ACTION_VIEW for this Uri, startActivity throws; the exception
            // is logged and nothing is shown to the user.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.agreement.example/NDA"));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The camera writes its picture to a file, so both camera and storage permission are needed.
     * If either is missing, both are requested together under REQ_PERM_CAMERA.
     */
    private void checkCameraPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, REQ_PERM_CAMERA);
        } else {
            startCameraIntent();
        }
    }

    private void checkGalleryPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, REQ_PERM_STORAGE);
        } else {
            chooseFromLibrary();
        }
    }

    /**
     * Only grantResults[0] is examined, which is CAMERA for REQ_PERM_CAMERA. startCameraIntent
     * then re-checks both permissions and shows permission_denied if storage was refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQ_PERM_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCameraIntent();
                } else {
                    Alerts.showError(this, getString(R.string.permission_denied));
                }
                break;
            }
            case REQ_PERM_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    chooseFromLibrary();
                } else {
                    Alerts.showError(this, getString(R.string.permission_denied));
                }
                break;
            }
        }
    }

    private void startCameraIntent() {
        // This check is repeated because startCameraIntent is also reached from the permission
        // callback, not only after checkCameraPermissions has passed.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Alerts.showError(this, getString(R.string.permission_denied));
            return;
        }

        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // The name has the form "JPEG_" plus the current time as yyyyMMdd_HHmmss plus "_".
            // createTempFile appends a unique part and ".jpg", so repeated shots do not overwrite
            // each other.
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File image = File.createTempFile(imageFileName, ".jpg", storageDir);
            // The path is stored before the camera starts. This lets onActivityResult find the
            // file, even after recreation, since onRestoreInstanceState reads it back from the
            // bundle.
            cameraImagePath = image.getAbsolutePath();

            // The authority must equal a provider declared for package name plus ".provider".
            // Otherwise getUriForFile throws, and the catch below shows
            // unable_to_start_camera_application.
            Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".provider", image);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            intent.putExtra("return-data", false);

            // On API levels up to Lollipop the output Uri is also put in ClipData, with read and
            // write grant flags, so the camera app is given access to the provider Uri.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                intent.setClipData(ClipData.newRawUri("", photoURI));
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

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQ_GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // The temp file becomes the photo only on RESULT_OK, so a cancelled capture keeps the
        // previous photo. The result intent is not read, because the image went to EXTRA_OUTPUT.
        if (requestCode == REQ_CAMERA && resultCode == Activity.RESULT_OK) {
            originalImagePath = cameraImagePath;
            previewImage();
        }
        if (requestCode == REQ_GALLERY && resultCode == Activity.RESULT_OK) {
            try {
                // FileChooser turns the content Uri into a file path. If it yields null, new
                // File(null) throws NullPointerException, which is caught and reported as
                // unable_to_open_file.
                String path = FileChooser.getPath(this, intent.getData());
                File f = new File(path);
                originalImagePath = f.getAbsolutePath();
                previewImage();
            } catch (Exception e) {
                Alerts.showError(this, getString(R.string.unable_to_open_file));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        // Both paths are saved. A camera result that arrives after the activity was destroyed and
        // recreated still finds its temp file this way.
        super.onSaveInstanceState(outBundle);
        try {
            if (originalImagePath != null) {
                outBundle.putString("profilePicturePath", originalImagePath);
            }
            outBundle.putString("cameraImagePath", cameraImagePath);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            // If the key is missing, the current path is kept. A missing camera path becomes ""
            // rather than null.
            if (savedInstanceState.containsKey("profilePicturePath")) {
                originalImagePath = savedInstanceState.getString("profilePicturePath");
            }
            cameraImagePath = savedInstanceState.getString("cameraImagePath", "");
        } catch (Exception e) {
        }
        // Re-shows the restored photo, since the rebuilt image view starts without it.
        previewImage();
    }

    private void previewImage() {
        File file = new File(originalImagePath);
        if (file.isFile() && file.exists()) {
            try {
                ImageLoader.getInstance().displayImage("file://" + file.getAbsolutePath(), ivProfilePic);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shrinks the photo to fit within 400 by 400 as a JPEG at quality 80, writing it to a
     * "compressed" folder under the external cache. If the file is missing or compression throws,
     * the original file is returned, so the caller always gets a File.
     */
    private File getCompressImage(File file) {
        try {
            if (file.exists()) {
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


    /**
     * Checks the fields in a fixed order and shows only the first failing message. All checks must
     * pass before the keyboard is hidden and register() runs.
     */
    private void validate() {

        if (etFirstName.getText().length() == 0) {
            Alerts.showError(this, "First name cannot be blank");
            return;
        }

        if (etLastName.getText().length() == 0) {
            Alerts.showError(this, "Last name cannot be blank");
            return;
        }

        if (etContactNo.getText().length() == 0) {
            Alerts.showError(this, "Contact number cannot be blank");
            return;
        }

        // Only the length is checked here: exactly 10 characters is accepted, and any other length
        // is rejected.
        if (etContactNo.getText().length() != 10) {
            Alerts.showError(this, "Contact number not valid");
            return;
        }

        // The government id is optional. When given, it is trimmed and upper-cased, then must be
        // 12 digits, or 9 digits followed by V or X. For example, "123456789v" becomes
        // "123456789V" and passes, while an 11-character id is rejected. register() sends the
        // trimmed text without upper-casing.
        if (etGovIdNo.getText().length() > 0) {
            String id = etGovIdNo.getText().toString().toUpperCase().trim();
            if (id.length() == 12) {
                if (!TextUtils.isDigitsOnly(id)) {
                    Alerts.showError(this, "Id number not valid");
                    return;
                }
            } else if (id.length() == 10) {
                // old format: nine digits followed by V or X
                if (TextUtils.isDigitsOnly(id.substring(0, 9)) && (id.endsWith("V") || id.endsWith("X"))) {

                } else {
                    Alerts.showError(this, "Id number not valid");
                    return;
                }
            } else {
                Alerts.showError(this, "Id number not valid");
                return;
            }
        }

        // The booth id is required only for canvasser. Empty or non-numeric text leaves pb_id at 0
        // and is rejected, as are negative numbers.
        if (role.equalsIgnoreCase("canvasser")) {
            int pb_id = 0;
            try {
                pb_id = Integer.parseInt(etPollingBooth.getText().toString());
            } catch (NumberFormatException e) {

            }
            if (pb_id <= 0) {
                Alerts.showError(this, "Please enter valid polling booth id");
                return;
            }

            Electorate e = (Electorate) spElectorate.getSelectedItem();
            // A district with no electorates leaves none selected, and no booth id is valid then.
            // A max of 0 means no upper bound; with max 120, booth 121 is rejected and 120 passes.
            if (e == null || (e.getMax() > 0 && pb_id > e.getMax())) {
                Alerts.showError(this, "Please enter valid polling booth id");
                return;
            }
        }

        try {
            // getCurrentFocus() can be null, and the resulting exception is swallowed, so
            // registration still proceeds with the keyboard open.
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {

        }

        register();
    }

    private void register() {

        // The progress dialog shown here must be dismissed on every path. This happens either in
        // the catch below or in onRegistrationComplete.
        getProgressDialog().show(getString(R.string.please_wait));

        File sourceFile = new File(originalImagePath);
        // Compression runs synchronously here, before the request is built, and falls back to the
        // source file on failure.
        File compressedFile = getCompressImage(sourceFile);

        try {

            Request request = new Request(getBaseUrl(Endpoints.CANVASSER_REGISTER), Request.Method.POST);
            MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
            multipartBodyBuilder.setType(MultipartBody.FORM);

            request.setAllTimeouts(60);

            try {
                if (compressedFile.exists()) {
                    String fileName = compressedFile.getName();
                    // The extension is the last dot-separated segment, so "x.jpg" gives "jpg". A
                    // name with no dot yields the whole name. If MimeTypeMap returns null,
                    // toLowerCase throws, the inner catch swallows it, and the photo is left out.
                    String extension = fileName.split("\\.")[fileName.split("\\.").length - 1];
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                    try {
                        if (mimeType.toLowerCase(Locale.getDefault()).contains("image")) {
                            // The time in milliseconds is prefixed to the upload name, giving for
                            // example "<millis>_x.jpg". The file on disk is not renamed.
                            fileName = System.currentTimeMillis() + "_" + compressedFile.getName();
                            RequestBody body = RequestBody.create(MediaType.parse(mimeType), compressedFile);
                            multipartBodyBuilder.addFormDataPart("profile_pic", fileName, body);
                            request.setAllTimeouts(60);
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }

            multipartBodyBuilder.addFormDataPart("first_name", etFirstName.getText().toString().trim());
            multipartBodyBuilder.addFormDataPart("last_name", etLastName.getText().toString().trim());
            multipartBodyBuilder.addFormDataPart("contact_no", etContactNo.getText().toString());
            // The id type is always sent as "nic", whichever of the two id formats passed
            // validation.
            multipartBodyBuilder.addFormDataPart("gov_id_type", "nic");
            multipartBodyBuilder.addFormDataPart("gov_id_no", etGovIdNo.getText().toString().trim());
            multipartBodyBuilder.addFormDataPart("account_type", role);

            District district = (District) spDistrict.getSelectedItem();
            Electorate electorate = (Electorate) spElectorate.getSelectedItem();

            // Every role sends all four region fields. e_volunteer sends 0 for each, because its
            // form has no region section.
            if (role.equalsIgnoreCase("e_volunteer")) {
                multipartBodyBuilder.addFormDataPart("ward_district_id", String.valueOf(0));
                multipartBodyBuilder.addFormDataPart("electorate_district_id", String.valueOf(0));
                multipartBodyBuilder.addFormDataPart("electorate_id", String.valueOf(0));
                multipartBodyBuilder.addFormDataPart("electorate_pb_id", String.valueOf(0));
            } else if (role.equalsIgnoreCase("canvasser")) {
                // For canvasser, validate has already required a selected electorate and a
                // positive numeric booth id, so getId and this parse see values that passed those
                // checks.
                multipartBodyBuilder.addFormDataPart("ward_district_id", String.valueOf(district.getWard_district_id()));
                multipartBodyBuilder.addFormDataPart("electorate_district_id", String.valueOf(district.getElectorate_district_Id()));
                multipartBodyBuilder.addFormDataPart("electorate_id", String.valueOf(electorate.getId()));
                multipartBodyBuilder.addFormDataPart("electorate_pb_id", String.valueOf(Integer.parseInt(etPollingBooth.getText().toString())));
            } else if (role.equalsIgnoreCase("party_member")) {

                // For party_member the region is optional. A missing district or electorate
                // becomes 0, and booth text that does not parse is sent as 0.
                if (district != null) {
                    multipartBodyBuilder.addFormDataPart("ward_district_id", String.valueOf(district.getWard_district_id()));
                    multipartBodyBuilder.addFormDataPart("electorate_district_id", String.valueOf(district.getElectorate_district_Id()));
                } else {
                    multipartBodyBuilder.addFormDataPart("ward_district_id", String.valueOf(0));
                    multipartBodyBuilder.addFormDataPart("electorate_district_id", String.valueOf(0));
                }

                if (electorate != null) {
                    multipartBodyBuilder.addFormDataPart("electorate_id", String.valueOf(electorate.getId()));
                } else {
                    multipartBodyBuilder.addFormDataPart("electorate_id", String.valueOf(0));
                }

                int pb_id = 0;
                try {
                    pb_id = Integer.parseInt(etPollingBooth.getText().toString());
                } catch (Exception e) {
                }

                multipartBodyBuilder.addFormDataPart("electorate_pb_id", String.valueOf(pb_id));

            }

            request.setMultipartBody(multipartBodyBuilder.build());
            // RestClient runs the prepared request and passes its Response to this callback, which
            // forwards it to onRegistrationComplete.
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
     * The dialog is dismissed first whatever the outcome. On success the body's "data" object is
     * parsed into Me, stored on the app, and passed as extra "me" to WaitActivity. finish()
     * removes this screen from the back stack. A parse failure shows the exception and keeps the
     * user here. A failed response goes to showErrorFromResponse.
     */
    private void onRegistrationComplete(Response response) {
        getProgressDialog().dismiss();

        if (response.isSuccessful()) {
            try {
                String success = getString(R.string.registration_successful);
                Toast.makeText(this, success, Toast.LENGTH_SHORT).show();

                JSONObject data = new JSONObject(response.getResponseBody()).getJSONObject("data");
                Me me = JSONParser.parseUser(data);
                getApp().setMe(me);
                Intent intent = new Intent(RegisterActivity.this, WaitActivity.class);
                intent.putExtra("me", me);

                startActivity(intent);
                finish();

            } catch (Exception e) {
                getProgressDialog().dismiss();
                e.printStackTrace();
                Alerts.showException(this, e);
            }
        } else {
            Alerts.showErrorFromResponse(this, response);
        }
    }

    /**
     * These three callbacks are required by TextWatcher and receive etGovIdNo's edits. They do
     * nothing, so the id is read only when register is tapped.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
