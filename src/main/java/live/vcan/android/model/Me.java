/*
 * Data holder for the signed-in user's profile, role and assigned area ids. It implements
 * `Serializable` so it can travel as an intent extra. `WaitActivity`, for example, reads it back
 * from the "me" entry of its launching intent. All fields are plain values with getters and
 * setters, and no validation is done.
 */
package live.vcan.android.model;

import java.io.Serializable;

public class Me implements Serializable {
    private int id;
    /**
     * `WaitActivity` shows first and last name on two lines, and the team list joins them with a
     * space. Either being null shows as "null".
     */
    private String first_name;
    private String last_name;
    private String profile_pic;
    /**
     * `WaitActivity` shows the picture only when this flag is true, whatever `profile_pic` holds.
     * Left unset, it is false and the picture view is hidden.
     */
    private boolean profile_pic_valid;
    private String contact_no;
    private String gov_id_type;
    private String gov_id_no;

    /**
     * Area ids are `int` primitives, so an id never set reads as 0 rather than null.
     */
    private int ward_district_id;
    private int local_authority_id;

    private int ward_id;

    private int ward_pb_id;

    private int electorate_district_id;

    private int electorate_id;

    private int electorate_pb_id;

    /**
     * Kept as a free-form string; this class does not check it against a fixed set of values.
     */
    private String role;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getProfile_pic() {
        return profile_pic;
    }

    public void setProfile_pic(String profile_pic) {
        this.profile_pic = profile_pic;
    }

    public boolean isProfile_pic_valid() {
        return profile_pic_valid;
    }

    public void setProfile_pic_valid(boolean profile_pic_valid) {
        this.profile_pic_valid = profile_pic_valid;
    }

    public String getContact_no() {
        return contact_no;
    }

    public void setContact_no(String contact_no) {
        this.contact_no = contact_no;
    }

    public String getGov_id_type() {
        return gov_id_type;
    }

    public void setGov_id_type(String gov_id_type) {
        this.gov_id_type = gov_id_type;
    }

    public String getGov_id_no() {
        return gov_id_no;
    }

    public void setGov_id_no(String gov_id_no) {
        this.gov_id_no = gov_id_no;
    }

    public int getWard_district_id() {
        return ward_district_id;
    }

    public void setWard_district_id(int ward_district_id) {
        this.ward_district_id = ward_district_id;
    }

    public int getLocal_authority_id() {
        return local_authority_id;
    }

    public void setLocal_authority_id(int local_authority_id) {
        this.local_authority_id = local_authority_id;
    }

    public int getWard_id() {
        return ward_id;
    }

    public void setWard_id(int ward_id) {
        this.ward_id = ward_id;
    }

    public int getWard_pb_id() {
        return ward_pb_id;
    }

    public void setWard_pb_id(int ward_pb_id) {
        this.ward_pb_id = ward_pb_id;
    }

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

    public int getElectorate_pb_id() {
        return electorate_pb_id;
    }

    public void setElectorate_pb_id(int electorate_pb_id) {
        this.electorate_pb_id = electorate_pb_id;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

}
