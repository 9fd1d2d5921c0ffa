package live.vcan.android.model;

/**
 * A local authority of a ward district. toString gives the display label, "id - name".
 */
public class LocalAuthority {
    private int id;
    private int districtId;
    private String name;

    public void setId(int id) {
        this.id = id;
    }

    public void setDistrictId(int districtId) {
        this.districtId = districtId;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return id + " - " + name;
    }
}
