/*
 * Plain data holder for a district's ids and name. Its `toString` is used for display.
 */
package live.vcan.android.model;

public class District {
    private int electorate_district_Id;
    private String name;

    /**
     * This field is not part of the `toString` text.
     */
    private int ward_district_id;

    public int getWard_district_id() {
        return ward_district_id;
    }

    public void setWard_district_id(int ward_district_id) {
        this.ward_district_id = ward_district_id;
    }

    public int getElectorate_district_Id() {
        return electorate_district_Id;
    }

    public void setElectorate_district_Id(int electorate_district_Id) {
        this.electorate_district_Id = electorate_district_Id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // For example, id 12 with name "North" gives "12 - North".
        return getElectorate_district_Id() + " - " + getName();
    }
}
