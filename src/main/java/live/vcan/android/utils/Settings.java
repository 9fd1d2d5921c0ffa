/*
 * Wraps one private SharedPreferences file holding the access token, profile data, language,
 * database version and API host. Each setter writes with commit, which completes the write before
 * returning, and each getter falls back to a default when its key is unset.
 */
package live.vcan.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;

public class Settings {

    private Context context;
    private final String PREF_NAME = "live.vcan.android.utils.settings.a";

    public Settings(Context context) {
        this.context = context;
    }

    private SharedPreferences getPref() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    void setDatabaseVersion(String version) {
        getPref().edit().putString("DatabaseVersion", version).commit();
    }

    String getDatabaseVersion() {
        // Returns "NA" when no version has been stored.
        return getPref().getString("DatabaseVersion", "NA");
    }

    public void setAccessToken(String accessToken) {
        getPref().edit().putString("AccessToken", accessToken).commit();
    }

    public String getAccessToken() {
        return getPref().getString("AccessToken", "");
    }

    void setLanguage(String language) {
        getPref().edit().putString("Language", language).commit();
    }

    public String getLanguage() {
        // English is the default when no language has been stored.
        return getPref().getString("Language", "en");
    }

    public void setProfileData(String profileData) {
        getPref().edit().putString("ProfileData", profileData).commit();
    }

    public String getProfileData() {
        return getPref().getString("ProfileData", "");
    }

    private String getApiHost(){
        return getPref().getString("ApiHost1", "");
    }

    public void setApiHost(String host){
        getPref().edit().putString("ApiHost1", host).commit();
    }

    /**
     * A stored host is used only when it is non-empty and fully matches Patterns.WEB_URL.
     * Otherwise, for instance when nothing is stored or the value contains spaces, the built-in
     * default base URL is returned.
     */
    public String getApiBaseUrl() {
        String host = getApiHost();
        if ((host != null) && (host.length() > 0) && (Patterns.WEB_URL.matcher(host).matches())) {
            return host;
        }
        return "https://api.production.example";
    }
}
