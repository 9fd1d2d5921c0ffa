package live.vcan.android.model;

/**
 * An electorate of an electoral district. max is the highest polling booth id (0: no limit).
 * toString gives the display label, "id - name" like District.
 */
public class Electorate {
    private int id;
    private int districtId;
    private int max;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDistrictId(int districtId) {
        this.districtId = districtId;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return getId() + " - " + name;
    }
}
