/*
 * Static bitmap and media-file helpers with no shared state. The drawing helpers always return a
 * new ARGB_8888 bitmap and only read the source. The metadata helpers open a
 * MediaMetadataRetriever and release it in finally through release, even when reading fails.
 * downloadFile2Local copies files into the shared gallery through copyToGallery, which registers
 * each file with MediaStore and streams its bytes through copy.
 */
package jaldano.femto.com.rtsp.Utility;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Size;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {

    /**
     * Returns a copy of src, same size, with everything outside the centred inscribed circle
     * painted black. null gives null.
     */
    public static Bitmap drawCircleView(Bitmap src) {
        if (src == null) {
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // Black comes first; the circle painted next leaves black only outside it.
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader paints src at its own coordinates, so the circle shows exactly the source
        // pixels under it.
        paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Radius is half the shorter side: a 200×100 source gets a radius-50 circle centred at
        // (100, 50), touching the top and bottom.
        canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, paint);
        return out;
    }

    /**
     * Returns a w×h bitmap holding src scaled uniformly to cover it, centred and cropped.
     */
    public static Bitmap bitmapCenterScale(Bitmap src, int w, int h) {
        // Taking the larger ratio makes both sides cover the target: 400×300 into 200×200 gives
        // scale max(0.5, 0.667)=0.667, so the image is about 267×200 and is shifted left by about
        // 33 px.
        float scale = Math.max((float) w / src.getWidth(), (float) h / src.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // postTranslate applies after the scale, so the offsets are in target pixels.
        matrix.postTranslate((w - src.getWidth() * scale) / 2f, (h - src.getHeight() * scale) / 2f);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(src, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /**
     * Writes the bitmap as JPEG, making the parent folder first. Returns false on failure.
     */
    public static boolean saveBitmapInFile(String path, Bitmap bitmap) {
        if (path == null || bitmap == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 is the highest JPEG quality; compress returns false when encoding fails,
            // and that result is passed on.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the length of a local video in whole seconds, or 0 when it cannot be read.
     */
    public static int getLocalVideoDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Adding 500 ms before dividing rounds to the nearest second: 2499 ms gives 2, 2500
            // gives 3. A missing duration makes parseLong throw, which ends in 0.
            return (int) ((Long.parseLong(ms) + 500) / 1000);
        } catch (Exception e) {
            return 0;
        } finally {
            release(retriever);
        }
    }

    /**
     * Returns the width and height of an image or an mp4 video, Size(0, 0) when unknown.
     */
    public static Size getFileResolution(String path) {
        if (path == null) {
            return new Size(0, 0);
        }
        // Videos are recognised by ".mp4" anywhere in the path; everything else goes through the
        // image decoder.
        if (path.contains(".mp4")) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                int w = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int h = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                return new Size(w, h);
            } catch (Exception e) {
                return new Size(0, 0);
            } finally {
                release(retriever);
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so no pixel memory is used; on failure outWidth and
        // outHeight are -1, which the next lines clamp to 0.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new Size(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }

    /**
     * Catching here keeps a failure while releasing, which runs in finally, from replacing the
     * value being returned.
     */
    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each file into the shared gallery: mp4 files to Movies, the rest to Pictures.
     * Returns true when every file was copied. The third parameter is not used.
     */
    public static boolean downloadFile2Local(Context context, String[] paths, Object unused) {
        boolean allCopied = true;
        // A failing file does not stop the rest; it only turns the result false.
        for (String path : paths) {
            try {
                copyToGallery(context, new File(path));
            } catch (Exception e) {
                e.printStackTrace();
                allCopied = false;
            }
        }
        return allCopied;
    }

    private static void copyToGallery(Context context, File file) throws IOException {
        // Uses the same ".mp4" substring test as getFileResolution, choosing the MIME type, folder
        // and collection together.
        boolean video = file.getName().contains(".mp4");
        String mimeType = video ? "video/mp4" : "image/jpeg";
        String dirName = video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
        Uri collection = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 RELATIVE_PATH places the entry under Movies or Pictures, and the app
            // writes through the content URI instead of a file path.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
            Uri uri = resolver.insert(collection, values);
            if (uri == null) {
                throw new IOException("MediaStore insert failed for " + file);
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                if (out == null) {
                    throw new IOException("cannot open " + uri);
                }
                copy(file, out);
            } catch (IOException e) {
                // A failed copy deletes the half-made entry, then rethrows so downloadFile2Local
                // counts the failure.
                resolver.delete(uri, null, null);
                throw e;
            }
        } else {
            // Before API 29 the file is written straight into the public folder, overwriting one
            // of the same name, then registered through the DATA column.
            File dir = Environment.getExternalStoragePublicDirectory(dirName);
            dir.mkdirs();
            File target = new File(dir, file.getName());
            try (OutputStream out = new FileOutputStream(target)) {
                copy(file, out);
            }
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            resolver.insert(collection, values);
        }
    }

    private static void copy(File src, OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            // With a non-empty buffer a file stream's read returns at least one byte or -1, so the
            // loop ends only at end of file.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
