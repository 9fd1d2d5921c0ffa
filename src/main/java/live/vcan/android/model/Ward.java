package live.vcan.android.model;

/**
 * A ward of a local authority. toString gives the display label, "id - name".
 */
public class Ward {
    private int id;
    private int districtId;
    private int localAuthorityId;
    private String name;

    public void setId(int id) {
        this.id = id;
    }

    public void setDistrictId(int districtId) {
        this.districtId = districtId;
    }

    public void setLocalAuthorityId(int localAuthorityId) {
        this.localAuthorityId = localAuthorityId;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return id + " - " + name;
    }
}
