/*
 * Reads the installed app's versionName through PackageManager with only a Context; if the package
 * lookup fails, it logs the error and returns an empty string.
 */
package jaldano.femto.com.rtsp.Utility;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionUtil {
    /**
     * Returns the versionName of the installed package, or "" when it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
