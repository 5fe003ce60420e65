/*
 * Checks whether the app may draw over other apps and, on request, opens the system page for this
 * package. A false result stays false even if the user grants it there; only a later call sees the
 * grant.
 */
package jaldano.femto.com.rtsp.Utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class PermissionManagerUtils {
    /**
     * Returns true when the app may draw overlay windows. Otherwise, when request is true, opens
     * the system page where the user can allow it, and returns false.
     */
    public static boolean requestDrawOverlaysPermission(Context context, boolean request) {
        if (Settings.canDrawOverlays(context)) {
            return true;
        }
        if (request) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
            if (!(context instanceof Activity)) {
                // Starting an activity from a non-Activity context requires NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
        return false;
    }
}
