package live.vcan.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean checkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The letter of an electorate in the reference code SLPP/district/letter/booth/index: electorate
     * 1 is "A", 2 is "B", and so on.
     */
    public static String getElectorateLetter(int electorateId) {
        return String.valueOf((char) ('A' + electorateId - 1));
    }
}
