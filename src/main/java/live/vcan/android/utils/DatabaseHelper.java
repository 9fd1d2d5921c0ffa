/*
 * Manages a SQLite database that ships as an app asset, plus a surveys table the app writes to. On
 * construction, the helper first checks for an openable file at DB_PATH + DB_NAME. If there is
 * none, it creates an empty database, closes it, overwrites it with the asset and stores the app's
 * version code through Settings. The region lookups (districts, local authorities, wards, polling
 * booths and electorates) read the bundled tables, pick the name_si, name_ta or name_en column
 * from the Settings language, close the shared connection when done and return null on any error.
 * Surveys are keyed by four electorate columns and carry a status that addSurvey resets to new,
 * updateSurveyStatus changes and the pending queries filter on.
 */
package live.vcan.android.utils;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import live.vcan.android.model.District;
import live.vcan.android.model.Electorate;
import live.vcan.android.model.LocalAuthority;
import live.vcan.android.model.Survey;
import live.vcan.android.model.Ward;
import live.vcan.android.model.WardPollingBooth;

/**
 * Database Helper
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The one shared instance handed out by getInstance. It is created on the first call and kept
     * for the life of the process, so it holds the Context given on that first call.
     */
    private static DatabaseHelper databaseHelper;

    /**
     * The directory SQLiteOpenHelper uses for DB_NAME, taken from the context in the constructor.
     * checkDataBase and copyDataBase work on this path, while the query methods open the file
     * through the helper.
     */
    @SuppressLint("SdCardPath")
    private static String DB_PATH = "/data/data/live.vcan.android/databases/";
    /**
     * Used twice: as the asset name copyDataBase reads and as the database file name passed to
     * SQLiteOpenHelper. The bundled file and the opened file must therefore share this name.
     */
    private static String DB_NAME = "vcan.db";
    /**
     * Kept after construction for the package lookup in createDataBase and the asset manager in
     * copyDataBase.
     */
    private final Context context;

    /**
     * Values of the surveys.status column. addSurvey writes STATUS_NEW_RECORD on both insert and
     * update, and updateSurveyStatus can write any value. The pending queries compare against the
     * literals 1 and 2, which match STATUS_NEW_RECORD and STATUS_UPLOAD_SUCCESS, so changing these
     * numbers means changing those where clauses too.
     */
    public static final int STATUS_NEW_RECORD = 1;
    public static final int STATUS_UPLOAD_SUCCESS = 2;
    public static final int STATUS_UPLOAD_ATTEMPTED = 3;

    /**
     * Supplies the language code that chooses the name column in every region lookup, and stores
     * the version string recorded after an asset copy.
     */
    private Settings settings;

    /**
     * Passes schema version 16 to SQLiteOpenHelper, then runs createDataBase. Exceptions from
     * createDataBase are printed and dropped. The Error thrown when the asset copy fails is not an
     * Exception, so it passes through this catch and the constructor fails.
     */
    public DatabaseHelper(Context context)
    {
        super(context, DB_NAME, null, 16);
        this.context = context;
        // getDatabasePath returns the full file path; getParent drops the file name and the slash
        // is added back. For example ".../databases/vcan.db" gives ".../databases/". This must
        // happen before createDataBase, because checkDataBase and copyDataBase build their path
        // from DB_PATH.
        DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";

        // Assigned before createDataBase runs, because copyDataBase records the version through
        // it.
        settings = new Settings(context);

        try {
            createDataBase();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the helper on the first call only. Later calls return that same object whatever
     * context they pass.
     */
    public static DatabaseHelper getInstance(Context context) {

        if (databaseHelper == null) {

            databaseHelper = new DatabaseHelper(context);

        }
        return databaseHelper;
    }

    /**
     * Returns the installed package's versionCode, or 1 when the package lookup fails or anything
     * else throws. createDataBase turns this into the version string that copyDataBase stores.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 1;

        try {

            PackageInfo packageInfo = null;
            try {
                // Flags 0 asks for basic package info only, which is enough to read versionCode.
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (packageInfo != null) {
                versionCode = packageInfo.versionCode;
            }

            return versionCode;

        } catch (Exception e) {
            versionCode = 1;
        }

        return versionCode;
    }


    /**
     * Called once per helper from the constructor. Only the presence of an openable file decides
     * whether to copy. The version code is computed up front but only recorded, not compared here,
     * so an existing file is kept even after the app's version code changes.
     */
    public void createDataBase() throws Exception {

        boolean dbExist = checkDataBase();
        String currentDbVersion = String.valueOf(getVersionCode(context));

        if (!dbExist) {

            // Opening through the helper creates the databases directory and an empty file,
            // running onCreate on it, so the FileOutputStream in copyDataBase has a directory to
            // write into. Closing straight after releases the helper's connection before the file
            // is overwritten.
            this.getReadableDatabase();
            this.close();

            try {

                copyDataBase(currentDbVersion);

            } catch (IOException e) {

                // Wrapping the IOException in an Error keeps the constructor's catch (Exception)
                // from swallowing it, so the helper is not built when the copy fails.
                throw new Error("Error copying database");
            }
        }

    }

    /**
     * Returns true only if a file exists at DB_PATH + DB_NAME and opens read-only. Without the
     * create flag, a missing file makes openDatabase throw, which is printed and yields false. The
     * probe connection is closed at once so it does not hold the file.
     */
    private boolean checkDataBase() {

        SQLiteDatabase checkDB = null;

        try {

            checkDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null,
                    SQLiteDatabase.OPEN_READONLY);

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (checkDB != null) {
            checkDB.close();
        }
        return checkDB != null;
    }

    // Copies the bundled database from the assets over the app's database file
    private void copyDataBase(String currentDbVersion) throws IOException {

        // The asset is opened before the output stream, so a missing asset throws before the
        // existing file is truncated.
        InputStream myInput = context.getAssets().open(DB_NAME);

        String outFileName = DB_PATH + DB_NAME;

        // FileOutputStream truncates any file already at this path, so the empty database created
        // by createDataBase is fully replaced.
        OutputStream myOutput = new FileOutputStream(outFileName);

        try {
            // Copies in 1 KB chunks until read returns -1 at end of stream. For example, a
            // 2500-byte asset read fully each time goes over as 1024, 1024 and 452 bytes. The > 0
            // test also stops on 0, which read only returns for an empty buffer.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
        } finally {
            myOutput.close();
            myInput.close();
        }

        try{

            // Records the version code this copy was made for. A failure here is ignored, so a
            // settings error does not fail a copy that has already been written.
            settings.setDatabaseVersion(currentDbVersion);

        } catch (Exception e){

        }

    }

    /**
     * Creates only the surveys table; the region tables come from the asset copy. IF NOT EXISTS
     * lets onUpgrade call this again without touching existing rows. The table has no key:
     * addSurvey leaves id unset, and rows are matched on the four electorate columns instead.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // dynamic data
        db.execSQL("CREATE TABLE IF NOT EXISTS surveys (" +
                "id INTEGER, " +
                "electorate_district_id INTEGER, " +
                "electorate_id INTEGER, " +
                "electorate_polling_booth_id INTEGER, " +
                "electorate_polling_booth_index INTEGER, " +
                "opinion INTEGER, " +
                "residence INTEGER, " +
                "happiness INTEGER, " +
                "need_gov_id INTEGER, " +
                "special_needs INTEGER, " +
                "special_need_notes TEXT, " +
                "latitude REAL, " +
                "longitude REAL, " +
                "status INTEGER" +
                ")"
        );

    }


    /**
     * When the helper opens a file whose stored version is below 16 (for example 15), it lands
     * here and just re-runs onCreate. surveys is then created if absent and otherwise kept with
     * its rows. No columns are added or changed, and the region tables are not refreshed from the
     * asset.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * Reads every row of districts into District objects. The name comes from name_si, name_ta or
     * name_en according to the language setting, and any other code falls back to name_en. Returns
     * an empty list for an empty table and null if anything inside the try throws.
     * getReadableDatabase sits outside the try, so a failure to open propagates to the caller.
     */
    public List<District> getDistricts(){

        SQLiteDatabase db = this.getReadableDatabase();
        try{

            List<District> districts = new ArrayList<>();

            Cursor cursor = db.query("districts", null, null,
                    null, null, null, null);

            while (cursor.moveToNext()) {
                District district = new District();
                district.setWard_district_id(cursor.getInt(cursor.getColumnIndex("ward_district_id")));
                district.setElectorate_district_Id(cursor.getInt(cursor.getColumnIndex("electorate_district_id")));
                // The comparison ignores case, so a setting of "SI" or "si" both read name_si.
                if(settings.getLanguage().equalsIgnoreCase("si")){
                    district.setName(cursor.getString(cursor.getColumnIndex("name_si")));
                } else if(settings.getLanguage().equalsIgnoreCase("ta")){
                    district.setName(cursor.getString(cursor.getColumnIndex("name_ta")));
                } else {
                    district.setName(cursor.getString(cursor.getColumnIndex("name_en")));
                }

                districts.add(district);
            }

            cursor.close();
            // Closing shuts the helper's shared connection; the next getReadableDatabase call
            // reopens it. The finally block closes again and ignores any exception from that
            // second call, and the same pattern ends every read method below.
            db.close();
            return districts;

        } catch (Exception e){

        } finally {
            try {
                db.close();
            } catch (Exception e) {
            }
        }

        return null;

    }

    /**
     * Looks a district up by its electorate_district_id, not by ward_district_id. Only the first
     * matching row is used, and null comes back both when nothing matches and when a read throws.
     */
    public District getElectorateDistrictById(int districtId){

        SQLiteDatabase db = this.getReadableDatabase();
        try{

            // The int is concatenated into the where clause, so districtId 7 gives the selection
            // "electorate_district_id = 7".
            Cursor cursor = db.query("districts", null, "electorate_district_id = " + districtId,
                    null, null, null, null);

            District district = null;

            if (cursor.moveToNext()) {
                district = new District();
                district.setWard_district_id(cursor.getInt(cursor.getColumnIndex("ward_district_id")));
                district.setElectorate_district_Id(cursor.getInt(cursor.getColumnIndex("electorate_district_id")));
                if(settings.getLanguage().equalsIgnoreCase("si")){
                    district.setName(cursor.getString(cursor.getColumnIndex("name_si")));
                } else if(settings.getLanguage().equalsIgnoreCase("ta")){
                    district.setName(cursor.getString(cursor.getColumnIndex("name_ta")));
                } else {
                    district.setName(cursor.getString(cursor.getColumnIndex("name_en")));
                }

            }

            cursor.close();
            db.close();
            return district;

        } catch (Exception e){

        } finally {
            try {
                db.close();
            } catch (Exception e) {
            }
        }

        return null;

    }


    /**
     * Lists the local authorities whose district_id equals districtId, each named by the language
     * setting. Returns an empty list when none match and null on error.
     */
    public List<LocalAuthority> getLocalAuthorities(int districtId){

        SQLiteDatabase db = this.getReadableDatabase();
        try{

            List<LocalAuthority> localAuthorities = new ArrayList<>();

            Cursor cursor = db.query("local_authorities", null, "district_id = " + districtId,
                    null, null, null, null);

            while (cursor.moveToNext()) {
                LocalAuthority localAuthority = new LocalAuthority();
                // The object's id comes from local_authority_id, the value that
                // getLocalAuthorityById and getWards take as localAuthorityId.
                localAuthority.setId(cursor.getInt(cursor.getColumnIndex("local_authority_id")));
                localAuthority.setDistrictId(cursor.getInt(cursor.getColumnIndex("district_id")));
                if(settings.getLanguage().equalsIgnoreCase("si")){
                    localAuthority.setName(cursor.getString(cursor.getColumnIndex("name_si")));
                } else if(settings.getLanguage().equalsIgnoreCase("ta")){
                    localAuthority.setName(cursor.getString(cursor.getColumnIndex("name_ta")));
                } else {
                    localAuthority.setName(cursor.getString(cursor.getColumnIndex("name_en")));
                }

                localAuthorities.add(localAuthority);
            }

            cursor.close();
            db.close();
            return localAuthorities;

        } catch (Exception e){

        } finally {
            try {
                db.close();
            } catch (Exception e) {
            }
        }

        return null;

    }

    /**
     * Both ids must match; districtId 2 and localAuthorityId 14 give "district_id = 2 and
     * local_authority_id = 14". Returns the first match, or null when none matches or a read
     * throws.
     */
    public LocalAuthority getLocalAuthorityById(int districtId, int localAuthorityId){

        SQLiteDatabase db = this.getReadableDatabase();
        try{


            LocalAuthority localAuthority = null;

            Cursor cursor = db.query("local_authorities", null, "district_id = " + districtId + " and local_authority_id = " + localAuthorityId ,
                    null, null, null, null);

            if (cursor.moveToNext()) {
                localAuthority = new LocalAuthority();
                localAuthority.setId(cursor.getInt(cursor.getColumnIndex("local_authority_id")));
                localAuthority.setDistrictId(cursor.getInt(cursor.getColumnIndex("district_id")));
                if(settings.getLanguage().equalsIgnoreCase("si")){
                    localAuthority.setName(cursor.getString(cursor.getColumnIndex("name_si")));
                } else if(settings.getLanguage().equalsIgnoreCase("ta")){
                    localAuthority.setName(cursor.getString(cursor.getColumnIndex("name_ta")));
                } else {
                    localAuthority.setName(cursor.getString(cursor.getColumnIndex("name_en")));
                }

            }

            cursor.close();
            db.close();
            return localAuthority;

        } catch (Exception e){

        } finally {
            try {
                db.close();
            } catch (Exception e) {
            }
        }

        return null;

    }

    /**
     * Lists the wards under one local authority, filtering on district_id and local_authority_id
     * together. Returns an empty list when none match and null on error.
     */
    public List<Ward> getWards(int districtId, int localAuthorityId){

        SQLiteDatabase db = this.getReadableDatabase();
        try{

            List<Ward> wards = new ArrayList<>();

            Cursor cursor = db.query("wards", null, "district_id = " + districtId + " and local_authority_id = " + localAuthorityId,
                    null, null, null, null);

            while (cursor.moveToNext()) {
                Ward ward = new Ward();
                // The ward's id comes from ward_id, the value getWardById and getWardPollingBooths
                // take as wardId.
                ward.setId((cursor.getInt(cursor.getColumnIndex("ward_id"))));
                ward.setDistrictId(cursor.getInt(cursor.getColumnIndex("district_id")));
                ward.setLocalAuthorityId(cursor.getInt(cursor.getColumnIndex("local_authority_id")));
                if(settings.getLanguage().equalsIgnoreCase("si")){
                    ward.setName(cursor.getString(cursor.getColumnIndex("name_si")));
                } else if(settings.getLanguage().equalsIgnoreCase("ta")){
                    ward.setName(cursor.getString(cursor.getColumnIndex("name_ta")));
                } else {
                    ward.setName(cursor.getString(cursor.getColumnIndex("name_en")));
                }

                wards.add(ward);
            }

            cursor.close();
            db.close();
            return wards;

        } catch (Exception e){

        } finally {
            try {
                db.close();
            } catch (Exception e) {
            }
        }

        return null;

    }

    /**
     * All three ids must match. Returns the first such ward, or null when there is none or a read
     * fails.
     */
    public Ward getWardById(int districtId, int localAuthorityId, int wardId){

        SQLiteDatabase db = this.getReadableDatabase();
        try{

            Ward ward = null;

            Cursor cursor = db.query("wards", null, "district_id = " + districtId + " and local_authority_id = " + localAuthorityId +
                    " and ward_id = " + wardId, null, null, null, null);

            if (cursor.moveToNext()) {
                ward = new Ward();
                ward.setId((cursor.getInt(cursor.getColumnIndex("ward_id"))));
                ward.setDistrictId(cursor.getInt(cursor.getColumnIndex("district_id")));
                ward.setLocalAuthorityId(cursor.getInt(cursor.getColumnIndex("local_authority_id")));
                if(settings.getLanguage().equalsIgnoreCase("si")){
                    ward.setName(cursor.getString(cursor.getColumnIndex("name_si")));
                } else if(settings.getLanguage().equalsIgnoreCase("ta")){
                    ward.setName(cursor.getString(cursor.getColumnIndex("name_ta")));
                } else {
                    ward.setName(cursor.getString(cursor.getColumnIndex("name_en")));
                }

            }

            cursor.close();
            db.close();
            return ward;

        } catch (Exception e){

        } finally {
            try {
                db.close();
            } catch (Exception e) {
            }
        }

        return null;

    }


    /**
     * Returns the polling booths of one ward, selected by district, local authority and ward ids
     * together. Each booth's id comes from polling_booth_id.
     */
    public List<WardPollingBooth> getWardPollingBooths(int districtId, int localAuthorityId, int wardId){

        SQLiteDatabase db = this.getReadableDatabase();
        try{

            List<WardPollingBooth> wardPollingBooths = new ArrayList<>();

            Cursor cursor = db.query("ward_polling_booths", null, "district_id = " + districtId + " and local_authority_id = " +
                            localAuthorityId + " and ward_id = " + wardId,
                    null, null, null, null);

            while (cursor.moveToNext()) {
                WardPollingBooth wardPollingBooth = new WardPollingBooth();
                wardPollingBooth.setId(cursor.getInt(cursor.getColumnIndex("polling_booth_id")));
                wardPollingBooth.setWardId(cursor.getInt(cursor.getColumnIndex("ward_id")));
                wardPollingBooth.setDistrictId(cursor.getInt(cursor.getColumnIndex("district_id")));
                wardPollingBooth.setLocalAuthorityId(cursor.getInt(cursor.getColumnIndex("local_authority_id")));
                if(settings.getLanguage().equalsIgnoreCase("si")){
                    wardPollingBooth.setName(cursor.getString(cursor.getColumnIndex("name_si")));
                } else if(settings.getLanguage().equalsIgnoreCase("ta")){
                    wardPollingBooth.setName(cursor.getString(cursor.getColumnIndex("name_ta")));
                } else {
                    wardPollingBooth.setName(cursor.getString(cursor.getColumnIndex("name_en")));
                }

                wardPollingBooths.add(wardPollingBooth);
            }

            cursor.close();
            db.close();
            return wardPollingBooths;

        } catch (Exception e){

        } finally {
            try {
                db.close();
            } catch (Exception e) {
            }
        }

        return null;

    }

    /**
     * Single-booth form of getWardPollingBooths, with polling_booth_id added to the where clause.
     * Returns the first match or null.
     */
    public WardPollingBooth getWardPollingBoothById(int districtId, int localAuthorityId, int wardId, int pollingBoothId){

        SQLiteDatabase db = this.getReadableDatabase();
        try{

            WardPollingBooth wardPollingBooth = null;

            Cursor cursor = db.query("ward_polling_booths", null, "district_id = " + districtId + " and local_authority_id = " +
                            localAuthorityId + " and ward_id = " + wardId + " and polling_booth_id = " + pollingBoothId,
                    null, null, null, null);

            if (cursor.moveToNext()) {
                wardPollingBooth = new WardPollingBooth();
                wardPollingBooth.setId((cursor.getInt(cursor.getColumnIndex("polling_booth_id"))));
                wardPollingBooth.setWardId(cursor.getInt(cursor.getColumnIndex("ward_id")));
                wardPollingBooth.setDistrictId(cursor.getInt(cursor.getColumnIndex("district_id")));
                wardPollingBooth.setLocalAuthorityId(cursor.getInt(cursor.getColumnIndex("local_authority_id")));
                if(settings.getLanguage().equalsIgnoreCase("si")){
                    wardPollingBooth.setName(cursor.getString(cursor.getColumnIndex("name_si")));
                } else if(settings.getLanguage().equalsIgnoreCase("ta")){
                    wardPollingBooth.setName(cursor.getString(cursor.getColumnIndex("name_ta")));
                } else {
                    wardPollingBooth.setName(cursor.getString(cursor.getColumnIndex("name_en")));
                }

            }

            cursor.close();
            db.close();
            return wardPollingBooth;

        } catch (Exception e){

        } finally {
            try {
                db.close();
            } catch (Exception e) {
            }
        }

        return null;

    }

    /**
     * Lists the electorates of a district. Besides id and name, each one carries max_booths
     * through setMax.
     */
    public List<Electorate> getElectorates(int districtId){

        SQLiteDatabase db = this.getReadableDatabase();
        try{

            List<Electorate> electorates = new ArrayList<>();

            Cursor cursor = db.query("electorates", null, "district_id = " + districtId,
                    null, null, null, null);

            while (cursor.moveToNext()) {
                Electorate electorate = new Electorate();
                electorate.setId(cursor.getInt(cursor.getColumnIndex("electorate_id")));
                electorate.setDistrictId(cursor.getInt(cursor.getColumnIndex("district_id")));
                // A NULL in max_booths reads as 0 through getInt.
                electorate.setMax(cursor.getInt(cursor.getColumnIndex("max_booths")));
                if(settings.getLanguage().equalsIgnoreCase("si")){
                    electorate.setName(cursor.getString(cursor.getColumnIndex("name_si")));
                } else if(settings.getLanguage().equalsIgnoreCase("ta")){
                    electorate.setName(cursor.getString(cursor.getColumnIndex("name_ta")));
                } else {
                    electorate.setName(cursor.getString(cursor.getColumnIndex("name_en")));
                }

                electorates.add(electorate);
            }

            cursor.close();
            db.close();
            return electorates;

        } catch (Exception e){

        } finally {
            try {
                db.close();
            } catch (Exception e) {
            }
        }

        return null;

    }

    /**
     * Matches district_id and electorate_id together and returns the first row as an Electorate,
     * including max_booths, or null.
     */
    public Electorate getElectorateById(int districtId, int electorateId){

        SQLiteDatabase db = this.getReadableDatabase();
        try{

            Electorate electorate = null;

            Cursor cursor = db.query("electorates", null, "district_id = " + districtId + " and electorate_id = " + electorateId,
                    null, null, null, null);

            if (cursor.moveToNext()) {
                electorate = new Electorate();
                electorate.setId(cursor.getInt(cursor.getColumnIndex("electorate_id")));
                electorate.setDistrictId(cursor.getInt(cursor.getColumnIndex("district_id")));
                electorate.setMax(cursor.getInt(cursor.getColumnIndex("max_booths")));
                if(settings.getLanguage().equalsIgnoreCase("si")){
                    electorate.setName(cursor.getString(cursor.getColumnIndex("name_si")));
                } else if(settings.getLanguage().equalsIgnoreCase("ta")){
                    electorate.setName(cursor.getString(cursor.getColumnIndex("name_ta")));
                } else {
                    electorate.setName(cursor.getString(cursor.getColumnIndex("name_en")));
                }

            }

            cursor.close();
            db.close();
            return electorate;

        } catch (Exception e){

        } finally {
            try {
                db.close();
            } catch (Exception e) {
            }
        }

        return null;

    }

    /**
     * Upserts a survey keyed by district, electorate, booth id and booth index, with surveyExists
     * choosing between insert and update. Both paths set status to STATUS_NEW_RECORD, so re-saving
     * an already uploaded survey marks it for upload again. Returns true when nothing throws; the
     * row id from insert and the count from update are not checked. The write connection is left
     * open.
     */
    public boolean addSurvey(Survey survey){

        try{

            boolean surveyExists = surveyExists(survey);

            // The id column is never put, so inserted rows hold NULL there.
            ContentValues contentValues = new ContentValues();
            contentValues.put("electorate_district_id", survey.getElectorate_district_id());
            contentValues.put("electorate_id", survey.getElectorate_id());
            contentValues.put("electorate_polling_booth_id", survey.getElectorate_polling_booth_id());
            contentValues.put("electorate_polling_booth_index", survey.getElectorate_polling_booth_index());
            contentValues.put("opinion", survey.getOpinion());
            contentValues.put("residence", survey.getResidence());
            contentValues.put("happiness", survey.getHappiness());
            contentValues.put("need_gov_id", survey.getNeed_gov_id());
            contentValues.put("special_needs", survey.getSpecial_needs());
            contentValues.put("special_need_notes", survey.getSpecial_need_notes());
            contentValues.put("latitude", survey.getLatitude());
            contentValues.put("longitude", survey.getLongitude());

            if(!surveyExists){

                SQLiteDatabase databaseWrite = this.getWritableDatabase();
                contentValues.put("status", STATUS_NEW_RECORD);
                databaseWrite.insert("surveys", null, contentValues);

            } else {

                SQLiteDatabase databaseWrite = this.getWritableDatabase();
                contentValues.put("status", STATUS_NEW_RECORD);

                // Same four-column key as surveyExists, and every matching row is updated. Ids 5,
                // 3, 12 and index 0 give "electorate_district_id = 5 and electorate_id = 3 and
                // electorate_polling_booth_id = 12 and electorate_polling_booth_index = 0".
                String where = "electorate_district_id = " + survey.getElectorate_district_id() + " and electorate_id = " +
                        survey.getElectorate_id() + " and electorate_polling_booth_id = " + survey.getElectorate_polling_booth_id()
                        + " and electorate_polling_booth_index = " + survey.getElectorate_polling_booth_index();

                databaseWrite.update("surveys", contentValues, where, null);
            }

            return true;

        } catch (Exception e){
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Reports whether any surveys row has the same four key values. A failed query returns false,
     * which sends addSurvey down the insert path. The readable database is not closed here, so
     * addSurvey's following getWritableDatabase can reuse that connection.
     */
    private synchronized boolean surveyExists(Survey survey) {

        boolean exists = false;

        try{

            SQLiteDatabase databaseRead = this.getReadableDatabase();

            String where = "electorate_district_id = " + survey.getElectorate_district_id() + " and electorate_id = " +
                    survey.getElectorate_id() + " and electorate_polling_booth_id = " + survey.getElectorate_polling_booth_id()
                    + " and electorate_polling_booth_index = " + survey.getElectorate_polling_booth_index();

            Cursor cursor = databaseRead.rawQuery("select * from surveys where " + where, null);

            // The body runs at most once; one row is enough to answer true.
            while (cursor.moveToNext()) {

                exists = true;
                break;

            }
            cursor.close();

            return exists;

        } catch (Exception e){
            return exists;
        }
    }

    /**
     * Loads the first survey whose four key values match, including its status. Returns null when
     * none matches or a read throws. The id column is not read back.
     */
    public Survey getSurvey(int district_id, int electorate_id, int polling_booth, int index){

        SQLiteDatabase db = this.getReadableDatabase();
        try{

            Survey survey = null;

            Cursor cursor = db.query("surveys", null, "electorate_district_id = " + district_id + " and electorate_id = " + electorate_id +
                    " and electorate_polling_booth_id = " + polling_booth + " and electorate_polling_booth_index = " + index, null, null, null, null);

            if (cursor.moveToNext()) {
                survey = new Survey();
                survey.setElectorate_district_id(cursor.getInt(cursor.getColumnIndex("electorate_district_id")));
                survey.setElectorate_id(cursor.getInt(cursor.getColumnIndex("electorate_id")));
                survey.setElectorate_polling_booth_id(cursor.getInt(cursor.getColumnIndex("electorate_polling_booth_id")));
                survey.setElectorate_polling_booth_index(cursor.getInt(cursor.getColumnIndex("electorate_polling_booth_index")));
                survey.setOpinion(cursor.getInt(cursor.getColumnIndex("opinion")));
                survey.setResidence(cursor.getInt(cursor.getColumnIndex("residence")));
                survey.setHappiness(cursor.getInt(cursor.getColumnIndex("happiness")));
                survey.setNeed_gov_id(cursor.getInt(cursor.getColumnIndex("need_gov_id")));
                survey.setSpecial_needs(cursor.getInt(cursor.getColumnIndex("special_needs")));
                survey.setSpecial_need_notes(cursor.getString(cursor.getColumnIndex("special_need_notes")));
                survey.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                survey.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                survey.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            }

            cursor.close();
            db.close();

            return survey;

        } catch (Exception e){

        } finally {
            try {
                db.close();
            } catch (Exception e) {
            }
        }

        return null;

    }

    /**
     * Returns every survey whose status is not 2 (STATUS_UPLOAD_SUCCESS), so new and attempted
     * records come back together. A row with NULL status is left out, because NULL != 2 is not
     * true in SQL. Returns an empty list when nothing is pending and null on error.
     */
    public List<Survey> getPendingSurveys(){

        SQLiteDatabase db = this.getReadableDatabase();
        try{

            List<Survey> surveys = new ArrayList<>();

            Cursor cursor = db.query("surveys", null, "status != 2", null, null, null, null);

            while (cursor.moveToNext()) {
                Survey survey = new Survey();
                survey.setElectorate_district_id(cursor.getInt(cursor.getColumnIndex("electorate_district_id")));
                survey.setElectorate_id(cursor.getInt(cursor.getColumnIndex("electorate_id")));
                survey.setElectorate_polling_booth_id(cursor.getInt(cursor.getColumnIndex("electorate_polling_booth_id")));
                survey.setElectorate_polling_booth_index(cursor.getInt(cursor.getColumnIndex("electorate_polling_booth_index")));
                survey.setOpinion(cursor.getInt(cursor.getColumnIndex("opinion")));
                survey.setResidence(cursor.getInt(cursor.getColumnIndex("residence")));
                survey.setHappiness(cursor.getInt(cursor.getColumnIndex("happiness")));
                survey.setNeed_gov_id(cursor.getInt(cursor.getColumnIndex("need_gov_id")));
                survey.setSpecial_needs(cursor.getInt(cursor.getColumnIndex("special_needs")));
                survey.setSpecial_need_notes(cursor.getString(cursor.getColumnIndex("special_need_notes")));
                survey.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                survey.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                survey.setStatus(cursor.getInt(cursor.getColumnIndex("status")));

                surveys.add(survey);
            }

            cursor.close();
            db.close();

            return surveys;

        } catch (Exception e){
            e.printStackTrace();
        } finally {
            try {
                db.close();
            } catch (Exception e) {
            }
        }

        return null;

    }

    /**
     * Returns at most 100 surveys with status 1 (STATUS_NEW_RECORD), skipping attempted ones;
     * SQLite accepts == as equality. There is no ORDER BY, so when more than 100 rows match,
     * SQLite decides which come back.
     */
    public List<Survey> getNewSurveysWithLimit(){

        SQLiteDatabase db = this.getReadableDatabase();
        try{

            List<Survey> surveys = new ArrayList<>();

            // The eighth argument is the LIMIT clause, passed as a string.
            Cursor cursor = db.query("surveys", null, "status == 1", null, null, null, null, "100");

            while (cursor.moveToNext()) {
                Survey survey = new Survey();
                survey.setElectorate_district_id(cursor.getInt(cursor.getColumnIndex("electorate_district_id")));
                survey.setElectorate_id(cursor.getInt(cursor.getColumnIndex("electorate_id")));
                survey.setElectorate_polling_booth_id(cursor.getInt(cursor.getColumnIndex("electorate_polling_booth_id")));
                survey.setElectorate_polling_booth_index(cursor.getInt(cursor.getColumnIndex("electorate_polling_booth_index")));
                survey.setOpinion(cursor.getInt(cursor.getColumnIndex("opinion")));
                survey.setResidence(cursor.getInt(cursor.getColumnIndex("residence")));
                survey.setHappiness(cursor.getInt(cursor.getColumnIndex("happiness")));
                survey.setNeed_gov_id(cursor.getInt(cursor.getColumnIndex("need_gov_id")));
                survey.setSpecial_needs(cursor.getInt(cursor.getColumnIndex("special_needs")));
                survey.setSpecial_need_notes(cursor.getString(cursor.getColumnIndex("special_need_notes")));
                survey.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                survey.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                survey.setStatus(cursor.getInt(cursor.getColumnIndex("status")));

                surveys.add(survey);
            }

            cursor.close();
            db.close();

            return surveys;

        } catch (Exception e){
            e.printStackTrace();
        } finally {
            try {
                db.close();
            } catch (Exception e) {
            }
        }

        return null;

    }

    /**
     * Same filter as getPendingSurveys, capped at 100 rows. A caller working through a backlog has
     * to change statuses, for example with updateSurveyStatus, or the same rows can be returned
     * again.
     */
    public List<Survey> getPendingSurveysWithLimit(){

        SQLiteDatabase db = this.getReadableDatabase();
        try{

            List<Survey> surveys = new ArrayList<>();

            Cursor cursor = db.query("surveys", null, "status != 2", null, null, null, null, "100");

            while (cursor.moveToNext()) {
                Survey survey = new Survey();
                survey.setElectorate_district_id(cursor.getInt(cursor.getColumnIndex("electorate_district_id")));
                survey.setElectorate_id(cursor.getInt(cursor.getColumnIndex("electorate_id")));
                survey.setElectorate_polling_booth_id(cursor.getInt(cursor.getColumnIndex("electorate_polling_booth_id")));
                survey.setElectorate_polling_booth_index(cursor.getInt(cursor.getColumnIndex("electorate_polling_booth_index")));
                survey.setOpinion(cursor.getInt(cursor.getColumnIndex("opinion")));
                survey.setResidence(cursor.getInt(cursor.getColumnIndex("residence")));
                survey.setHappiness(cursor.getInt(cursor.getColumnIndex("happiness")));
                survey.setNeed_gov_id(cursor.getInt(cursor.getColumnIndex("need_gov_id")));
                survey.setSpecial_needs(cursor.getInt(cursor.getColumnIndex("special_needs")));
                survey.setSpecial_need_notes(cursor.getString(cursor.getColumnIndex("special_need_notes")));
                survey.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                survey.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                survey.setStatus(cursor.getInt(cursor.getColumnIndex("status")));

                surveys.add(survey);
            }

            cursor.close();
            db.close();

            return surveys;

        } catch (Exception e){
            e.printStackTrace();
        } finally {
            try {
                db.close();
            } catch (Exception e) {
            }
        }

        return null;

    }

    /**
     * Returns all stored surveys regardless of status, in no set order. Returns an empty list when
     * the table is empty and null on error.
     */
    public List<Survey> getSurveys(){

        SQLiteDatabase db = this.getReadableDatabase();
        try{

            List<Survey> surveys = new ArrayList<>();

            Cursor cursor = db.query("surveys", null, null, null, null, null, null);

            while (cursor.moveToNext()) {
                Survey survey = new Survey();
                survey.setElectorate_district_id(cursor.getInt(cursor.getColumnIndex("electorate_district_id")));
                survey.setElectorate_id(cursor.getInt(cursor.getColumnIndex("electorate_id")));
                survey.setElectorate_polling_booth_id(cursor.getInt(cursor.getColumnIndex("electorate_polling_booth_id")));
                survey.setElectorate_polling_booth_index(cursor.getInt(cursor.getColumnIndex("electorate_polling_booth_index")));
                survey.setOpinion(cursor.getInt(cursor.getColumnIndex("opinion")));
                survey.setResidence(cursor.getInt(cursor.getColumnIndex("residence")));
                survey.setHappiness(cursor.getInt(cursor.getColumnIndex("happiness")));
                survey.setNeed_gov_id(cursor.getInt(cursor.getColumnIndex("need_gov_id")));
                survey.setSpecial_needs(cursor.getInt(cursor.getColumnIndex("special_needs")));
                survey.setSpecial_need_notes(cursor.getString(cursor.getColumnIndex("special_need_notes")));
                survey.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                survey.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                survey.setStatus(cursor.getInt(cursor.getColumnIndex("status")));

                surveys.add(survey);
            }

            cursor.close();
            db.close();

            return surveys;

        } catch (Exception e){
            e.printStackTrace();
        } finally {
            try {
                db.close();
            } catch (Exception e) {
            }
        }

        return null;

    }

    /**
     * Sets the status column on every survey matching the four key values. Returns true whenever
     * no exception is thrown, including when no row matches. The writable connection is left open.
     */
    public boolean updateSurveyStatus(int district_id, int electorate_id, int polling_booth,
                                  int index, int status){

        try{

            ContentValues contentValues = new ContentValues();
            contentValues.put("status", status);

            String where = "electorate_district_id = " + district_id + " and electorate_id = " + electorate_id +
                    " and electorate_polling_booth_id = " + polling_booth + " and electorate_polling_booth_index = " + index;

            // update returns the number of rows changed; that count is discarded here.
            getWritableDatabase().update("surveys", contentValues, where, null);

            return true;

        } catch (Exception e){
            e.printStackTrace();

            return false;
        }

    }

    /**
     * Deletes the stored surveys. The bundled region tables stay.
     */
    public boolean clearData(){

        try{

            // A null where clause removes every row, including surveys whose status shows they
            // were never uploaded.
            getWritableDatabase().delete("surveys", null, null);

            return true;

        } catch (Exception e){
            e.printStackTrace();

            return false;
        }
    }
}
