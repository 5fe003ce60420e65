package gdut.bsx.share2;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Stand-in for the Share2 library's FileUtil (not served here): the content Uri of a file through
 * the app's FileProvider (authority package name + ".fileprovider").
 */
public class FileUtil {

    /** type (MIME, may be null) is not needed to build the Uri. */
    public static Uri getFileUri(Context context, String type, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
