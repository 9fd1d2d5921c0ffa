/*
 * Plain holder with one getter and one setter per field; nothing is checked, derived or converted
 * on the way in or out.
 */
package live.vcan.android.model;

/**
 * A member of the signed-in user's team, as the team endpoint lists it.
 */
public class MyTeam {
    private int id;
    /**
     * The strings stay null and id stays 0 until their setters run; nothing here trims or
     * validates them.
     */
    private String first_name;
    private String last_name;
    private String profile_pic;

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
}
