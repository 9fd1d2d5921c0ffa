/*
 * Write-only holder for a polling booth: it has only setters, so nothing it stores can be read
 * back through this class.
 */
package live.vcan.android.model;

/**
 * A polling booth of a ward.
 */
public class WardPollingBooth {
    private int id;
    /**
     * The ward, district and local authority ids are stored as given; nothing checks that they
     * agree with each other.
     */
    private int wardId;
    private int districtId;
    private int localAuthorityId;
    private String name;

    public void setId(int id) {
        this.id = id;
    }

    public void setWardId(int wardId) {
        this.wardId = wardId;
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
}
