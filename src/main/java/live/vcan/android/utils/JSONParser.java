/*
 * Converts a user JSON object from the API into a Me model. Optional text fields default to an
 * empty string, and is_profile_pic_valid defaults to false, when absent or null. The fields id,
 * contact_no and gov_id_no and a non-empty regions array are required: a missing one makes the
 * org.json getter throw, and the exception propagates to the caller.
 */
package live.vcan.android.utils;

import live.vcan.android.model.Me;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONParser {
    public static Me parseUser(JSONObject jObject) throws Exception {
        Me me = new Me();
        me.setId(jObject.getInt("id"));
        if (jObject.has("first_name") && !jObject.isNull("first_name")) {
            me.setFirst_name(jObject.getString("first_name"));
        } else {
            me.setFirst_name("");
        }
        if (jObject.has("last_name") && !jObject.isNull("last_name")) {
            me.setLast_name(jObject.getString("last_name"));
        } else {
            me.setLast_name("");
        }
        me.setContact_no(jObject.getString("contact_no"));
        if (jObject.has("profile_pic") && !jObject.isNull("profile_pic")) {
            me.setProfile_pic(jObject.getString("profile_pic"));
        } else {
            me.setProfile_pic("");
        }
        if (jObject.has("is_profile_pic_valid") && !jObject.isNull("is_profile_pic_valid")) {
            me.setProfile_pic_valid(jObject.getBoolean("is_profile_pic_valid"));
        } else {
            me.setProfile_pic_valid(false);
        }
        if (jObject.has("gov_id_type") && !jObject.isNull("gov_id_type")) {
            me.setGov_id_type(jObject.getString("gov_id_type"));
        } else {
            me.setGov_id_type("");
        }
        me.setGov_id_no(jObject.getString("gov_id_no"));
        // Only the first region is read; every ward, electorate and role field comes from it, and
        // an empty array throws.
        JSONArray regionArray = jObject.getJSONArray("regions");
        JSONObject region = regionArray.getJSONObject(0);
        me.setWard_district_id(region.getInt("ward_district_id"));
        me.setLocal_authority_id(region.getInt("local_authority_id"));
        me.setWard_id(region.getInt("ward_id"));
        me.setWard_pb_id(region.getInt("ward_pb_id"));
        me.setElectorate_district_id(region.getInt("electorate_district_id"));
        me.setElectorate_id(region.getInt("electorate_id"));
        me.setElectorate_pb_id(region.getInt("electorate_pb_id"));
        me.setRole(region.getString("role"));
        return me;
    }
}
