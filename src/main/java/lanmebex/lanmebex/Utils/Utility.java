/*
 * Reads agent settings with resource defaults, supplies request constants and signing times, and
 * offers small checks. Each settings getter reads the private "settings" preferences and uses the
 * resource value only when the key was never stored. Writing a key there therefore overrides the
 * shipped value at once.
 */
package lanmebex.lanmebex.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import lanmebex.lanmebex.R;

/**
 * The agent's settings, the request constants that the servers share, and small checks.
 * The settings ship as resources (res/values/settings.xml); a value stored under the same key in
 * the "settings" shared preferences takes their place.
 */
public class Utility {

    /**
     * The preferences file name; getSettings always opens it in private mode.
     */
    public static final String SETTINGS = "settings";

    /**
     * Signing keys handed out by the getters below. The live-result key is hashed together with a
     * time, as HitAnalyticPopup does.
     */
    private static final String SECRET_KEY = "lanmebex-backoffice-key";
    private static final String SECRET_KEY_LIVE_RESULT = "lanmebex-live-result-key";
    /**
     * The two values for the "type" field of ReprintService's search.
     */
    private static final String TYPE_REPRINT = "reprint";
    private static final String TYPE_DAILY_REPORT = "dailyreport";

    public static boolean isOnline(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no network, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    private static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    public static String getBaseUrl(Context context) {
        return getSettings(context).getString("base_url", context.getString(R.string.setting_base_url));
    }

    public static String getUserID(Context context) {
        return getSettings(context).getString("user_id", context.getString(R.string.setting_user_id));
    }

    public static String getUserPassword(Context context) {
        return getSettings(context).getString("user_password", context.getString(R.string.setting_user_password));
    }

    /**
     * The back office's date format, 1 to 4: 1 and 3 are ddMMyyyy, 2 and 4 yyyyMMdd.
     */
    public static int getFormat(Context context) {
        // A stored int replaces the resource integer.
        return getSettings(context).getInt("format", context.getResources().getInteger(R.integer.setting_format));
    }

    /**
     * Now, in seconds since the epoch.
     */
    public static String getUnixTime() {
        // Integer division drops the milliseconds: 1000000500 ms gives "1000000".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * Now plus 15 seconds, in seconds since the epoch: the time that signs live-result requests.
     */
    public static String getUnixTime2() {
        // The same truncation, then plus 15: 1000000500 ms gives "1000015".
        return String.valueOf(System.currentTimeMillis() / 1000 + 15);
    }

    public static String getSecretKey() {
        return SECRET_KEY;
    }

    public static String getSecretKeyLiveResult() {
        return SECRET_KEY_LIVE_RESULT;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("Utility", "No version name: " + e);
            // On lookup failure the method logs and returns an empty name instead of throwing.
            return "";
        }
    }

    public static String getTypeReprint() {
        return TYPE_REPRINT;
    }

    public static String getTypeDailyReport() {
        return TYPE_DAILY_REPORT;
    }

    public static boolean isEditTextFill(String text) {
        // Blank means null or whitespace only: "  " gives false and " a " gives true.
        return text != null && text.trim().length() > 0;
    }
}
