/*
 * Data holder for one citizen survey answer. It records where the survey was taken (district,
 * electorate, polling booth and position within the booth), the coded answers, optional notes, GPS
 * coordinates and an upload status. It is `Serializable` so it can be passed between components.
 * `SurveyAdapter` builds each row's label from `toString` and its upload state from `status`.
 */
package live.vcan.android.model;

import java.io.Serializable;

import live.vcan.android.utils.Utils;

public class Survey implements Serializable {

    private int electorate_district_id;

    private int electorate_id;

    private int electorate_polling_booth_id;

    private int electorate_polling_booth_index;

    /**
     * `opinion`, `residence`, `happiness`, `need_gov_id` and `special_needs` are stored as `int`
     * codes. Unset answers read as 0.
     */
    private int opinion;

    private int residence;

    private int happiness;

    private int need_gov_id;

    private int special_needs;

    /**
     * This field can be null when no notes were given. The other fields are primitives and default
     * to 0 or 0.0.
     */
    private String special_need_notes;

    /**
     * Latitude and longitude default to 0.0 until set, so a survey that never received a location
     * reports the point 0,0.
     */
    private double latitude;

    private double longitude;

    /**
     * `SurveyAdapter` treats only `DatabaseHelper.STATUS_UPLOAD_SUCCESS` as uploaded. Any other
     * value, including the default 0, displays as pending.
     */
    private int status;

    public int getElectorate_district_id() {
        return electorate_district_id;
    }

    public void setElectorate_district_id(int electorate_district_id) {
        this.electorate_district_id = electorate_district_id;
    }

    public int getElectorate_id() {
        return electorate_id;
    }

    public void setElectorate_id(int electorate_id) {
        this.electorate_id = electorate_id;
    }

    public int getElectorate_polling_booth_id() {
        return electorate_polling_booth_id;
    }

    public void setElectorate_polling_booth_id(int electorate_polling_booth_id) {
        this.electorate_polling_booth_id = electorate_polling_booth_id;
    }

    public int getElectorate_polling_booth_index() {
        return electorate_polling_booth_index;
    }

    public void setElectorate_polling_booth_index(int electorate_polling_booth_index) {
        this.electorate_polling_booth_index = electorate_polling_booth_index;
    }

    public int getOpinion() {
        return opinion;
    }

    public void setOpinion(int opinion) {
        this.opinion = opinion;
    }

    public int getResidence() {
        return residence;
    }

    public void setResidence(int residence) {
        this.residence = residence;
    }

    public int getHappiness() {
        return happiness;
    }

    public void setHappiness(int happiness) {
        this.happiness = happiness;
    }

    public int getNeed_gov_id() {
        return need_gov_id;
    }

    public void setNeed_gov_id(int need_gov_id) {
        this.need_gov_id = need_gov_id;
    }

    public int getSpecial_needs() {
        return special_needs;
    }

    public void setSpecial_needs(int special_needs) {
        this.special_needs = special_needs;
    }

    public String getSpecial_need_notes() {
        return special_need_notes;
    }

    public void setSpecial_need_notes(String special_need_notes) {
        this.special_need_notes = special_need_notes;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Joins four location parts with "/", with the electorate id turned into a letter by
        // `Utils.getElectorateLetter`. For example, district 5, booth 14 and index 7 give "5/" +
        // letter + "/14/7". `SurveyAdapter` prefixes the result with "SLPP/".
        return getElectorate_district_id()
                + "/" + Utils.getElectorateLetter(getElectorate_id())
                + "/" + getElectorate_polling_booth_id()
                + "/" + getElectorate_polling_booth_index();
    }
}
