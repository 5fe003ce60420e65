/*
 * Robolectric tests, with native graphics so that bitmap pixels and drawn views can be read back,
 * that pin down the helpers in Utility: image masking, cropping and size lookup, the video table
 * in SqlUtil, the service ip, chained input dialogs, vertical seek-bar touch, the
 * overlay-permission request and the animated progress bar. Each test uses the activity from setUp
 * and, where files are involved, paths under the folder setUp names. Small helpers do the repeated
 * work: band builds a striped source bitmap, confirm answers the newest input dialog, and idle and
 * filled step the main looper frame by frame and then sample the drawn bar.
 */
package jaldano.femto.com.rtsp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jaldano.femto.com.rtsp.Utility.ImageUtils;
import jaldano.femto.com.rtsp.Utility.MyDialog;
import jaldano.femto.com.rtsp.Utility.PermissionManagerUtils;
import jaldano.femto.com.rtsp.Utility.ProgressBarView1;
import jaldano.femto.com.rtsp.Utility.SqlUtil;
import jaldano.femto.com.rtsp.Utility.VerticalSeekbar;
import jaldano.femto.com.rtsp.Utility.WifiUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules and error paths of the Utility classes that the screen jobs rest on but do not take. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilityTest {
    private Activity activity;
    private File dir;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only a path is built here; nothing is created on disk, so each test that writes must
        // create the folders, either itself or through the helper it calls.
        dir = new File(activity.getExternalFilesDir(null), "littlegoosetemp");
    }

    @Test
    public void circleMaskCropAndFileInfo() {
        Bitmap src = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.RED);
        Bitmap circle = ImageUtils.drawCircleView(src);
        assertEquals(40, circle.getWidth());
        assertEquals(20, circle.getHeight());
        // The corner is outside the mask, so it is expected to be black rather than the red source
        // colour.
        assertEquals(Color.BLACK, circle.getPixel(0, 0));
        // With a 40x20 source, the inscribed circle has radius 10 and is centred at (20,10). The
        // point (4,10) is 16 from that centre, so it lies outside the circle, although an ellipse
        // filling the whole 40x20 box would cover it.
        assertEquals(Color.BLACK, circle.getPixel(4, 10)); // the circle is inscribed, not an ellipse
        assertEquals(Color.RED, circle.getPixel(20, 10));
        // A null bitmap must give null back rather than throw.
        assertNull(ImageUtils.drawCircleView(null));

        // The middle half of the long side is red then blue, its ends green: a centred crop shows no green.
        for (Bitmap band : new Bitmap[]{band(40, 20), band(20, 40)}) {
            // For the 40x20 band, if the short side is scaled from 20 to 10, the long side becomes
            // 20 and the centred 10 keep source columns 10 to 29. These are red (10 to 19) and
            // then blue (20 to 29), so the result shows red on the left, blue on the right and no
            // green.
            Bitmap out = ImageUtils.bitmapCenterScale(band, 10, 10);
            assertEquals(10, out.getWidth());
            assertEquals(10, out.getHeight());
            boolean wide = band.getWidth() > band.getHeight();
            assertEquals(Color.RED, wide ? out.getPixel(1, 5) : out.getPixel(5, 1));
            assertEquals(Color.BLUE, wide ? out.getPixel(8, 5) : out.getPixel(5, 8));
        }

        // Both folders below dir are missing, so the save is expected to create the parent folders
        // itself.
        String jpg = new File(dir, "new/folder/a.jpg").getPath();
        assertTrue(ImageUtils.saveBitmapInFile(jpg, src));
        assertEquals(new Size(40, 20), ImageUtils.getFileResolution(jpg));
        String missing = new File(dir, "missing.jpg").getPath();
        // A file that does not exist gives a 0x0 size, not an exception.
        assertEquals(new Size(0, 0), ImageUtils.getFileResolution(missing));

        String mp4 = new File(dir, "v.mp4").getPath();
        // The shadow keys this metadata by path, so no real mp4 file is needed.
        ShadowMediaMetadataRetriever.addMetadata(mp4, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addMetadata(mp4, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1080");
        ShadowMediaMetadataRetriever.addMetadata(mp4, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        // The duration is stored as "5000" ms and is expected back as 5, that is, in whole
        // seconds.
        assertEquals(5, ImageUtils.getLocalVideoDuration(mp4));
        // For a video path, the size is expected to come from the retriever's width and height
        // keys rather than from decoding an image.
        assertEquals(new Size(1080, 720), ImageUtils.getFileResolution(mp4));
        // An unknown path and a null path both give a duration of 0.
        assertEquals(0, ImageUtils.getLocalVideoDuration(new File(dir, "missing.mp4").getPath()));
        assertEquals(0, ImageUtils.getLocalVideoDuration(null));
    }

    private static Bitmap band(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int len = Math.max(w, h);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int t = w > h ? x : y;
                b.setPixel(x, y, t < len / 4 || t >= len * 3 / 4 ? Color.GREEN : t < len / 2 ? Color.RED : Color.BLUE);
            }
        }
        return b;
    }

    @Test
    public void videoRowsAreKeptReplacedAndDeletedWithTheirFiles() throws Exception {
        // SqlUtil is reached through getIns and must be given a context through initSql before any
        // insert or query.
        SqlUtil sql = SqlUtil.getIns();
        sql.initSql(activity);
        // mkdirs must return true, so the folder has to be absent when this test starts.
        assertTrue(dir.mkdirs());
        // The apostrophe in the file name is what checks that insert, query and delete still find
        // this row.
        File quoted = new File(dir, "it's.mp4");
        File other = new File(dir, "b.mp4");
        File rowless = new File(dir, "c.jpg");
        for (File f : new File[]{quoted, other, rowless}) {
            assertTrue(f.createNewFile());
        }
        sql.insertFileData(quoted.getPath(), "5");
        // A second insert for the same path replaces the value rather than adding a row, so two
        // rows remain and this one holds "7".
        sql.insertFileData(quoted.getPath(), "7");
        sql.insertFileData(other.getPath(), "3");
        // A null path is refused with -1 and adds no row, which the size check of 2 below also
        // confirms.
        assertEquals(-1, sql.insertFileData(null, "1"));
        Map<String, String[]> rows = sql.queryFileData();
        assertEquals(2, rows.size());
        // In each row array, index 0 is the row id that deletePhoto takes and index 1 is the value
        // given to insertFileData.
        assertEquals("7", rows.get(quoted.getPath())[1]);
        assertEquals("3", rows.get(other.getPath())[1]);

        // Deleting by row id must remove both the row and the file on disk.
        sql.deletePhoto(rows.get(quoted.getPath())[0], quoted.getPath());
        sql.deletePhoto("-1", rowless.getPath()); // the album's id for a file without a row
        assertFalse(quoted.exists());
        assertFalse(rowless.exists());
        assertTrue(other.exists());
        // Only the untouched file's row is left, so the query must return exactly that one path.
        assertEquals(Arrays.asList(other.getPath()), new ArrayList<>(sql.queryFileData().keySet()));
    }

    @Test
    public void serviceIpIsTheDhcpServerOnlyOnWifi() {
        // The test relies on Host.wifiOnLoopback to give a Wi-Fi state in which the expected
        // service ip is 127.0.0.1.
        Host.wifiOnLoopback();
        assertEquals("127.0.0.1", WifiUtil.getServiceIp(activity));
        ((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Once Wi-Fi is switched off through WifiManager, no ip is returned at all.
        assertNull(WifiUtil.getServiceIp(activity));
    }

    @Test
    public void inputBoxesFollowTheAnswers() {
        String[] labels = {"a", "b", "c"};
        List<String> given = new ArrayList<>();
        int[] answers = {1, 2, -1};
        // The callback's return value chooses what happens next. Its n-th call returns
        // answers[n-1], and that count runs across both dialogs below, so the second dialog's only
        // answer is -1.
        MyDialog.showInputBox(activity, labels, 0, (tag, value) -> {
            given.add(tag + "=" + value);
            return answers[given.size() - 1];
        });
        confirm("x");                                   // answer 1 → labels[2]
        assertEquals("c", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        confirm("y");                                   // answer 2 → past the end: closes
        int shown = ShadowDialog.getShownDialogs().size();
        MyDialog.showInputBox(activity, labels, 1, (tag, value) -> {
            given.add(tag + "=" + value);
            return answers[given.size() - 1];
        });
        confirm("z");                                   // answer -1 → closes
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        // Each entry is the label of the box that was answered plus the text typed into it, listed
        // in the order the boxes were confirmed.
        assertEquals(Arrays.asList("a=x", "c=y", "b=z"), given);
    }

    private static void confirm(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((FrameLayout) shadowOf(dialog).getView()).getChildAt(0)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the posted work lets the next dialog appear before getLatestAlertDialog is read
        // again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void verticalDragSetsProgressFromTheBottomAsUser() {
        VerticalSeekbar bar = new VerticalSeekbar(activity);
        // With no padding, the whole 200 px height is the track, which makes the progress
        // arithmetic exact.
        bar.setPadding(0, 0, 0, 0);
        bar.setMax(100);
        // This progress is set before the listener is attached, so it never shows up in seen.
        bar.setProgress(30);
        bar.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 40, 200);
        List<String> seen = new ArrayList<>();
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                seen.add(progress + (fromUser ? " user" : ""));
            }

            public void onStartTrackingTouch(SeekBar s) {
                seen.add("start");
            }

            public void onStopTrackingTouch(SeekBar s) {
                seen.add("stop");
            }
        });
        long t = SystemClock.uptimeMillis();
        bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 250, 0)); // below the bar: 0
        // The point y=50 is 150 px above the bottom of the 200 px track, and 150/200 of max 100
        // gives 75.
        bar.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 20, 50, 0)); // 3/4 up
        // The UP event lies at the same point as the last move, so it adds only "stop" and no
        // further progress change.
        bar.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 20, 50, 0));
        assertEquals(75, bar.getProgress());
        // Every change made by a drag is reported with fromUser true, and the down event at y=250
        // is clamped to 0 rather than being ignored.
        assertEquals(Arrays.asList("start", "0 user", "75 user", "stop"), seen);
    }

    @Test
    public void overlayPermissionOpensTheSystemPageWhenMissing() {
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(PermissionManagerUtils.requestDrawOverlaysPermission(activity, true));
        // getNextStartedActivity removes what it returns, so null here means the granted case
        // started no settings page.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(PermissionManagerUtils.requestDrawOverlaysPermission(activity, true));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, page.getAction());
        // The settings page has to be aimed at this app through a package: URI.
        assertEquals("package:" + activity.getPackageName(), page.getDataString());
    }

    @Test
    public void progressBarMovesOverTheTickAndClears() {
        // While the choreographer is paused, each 16 ms idle step runs a single frame, so the fill
        // can be caught part of the way through its move.
        ShadowChoreographer.setPaused(true);             // a frame per 16 ms, not all at once
        ProgressBarView1 bar = new ProgressBarView1(activity);
        bar.setMax(100);
        // Layout is called without measure, which is enough to give the bar a 200x20 size for
        // drawing.
        bar.layout(0, 0, 200, 20);
        bar.setProgress(100);
        idle(1250);
        // About 1.26 s in, the fill should have passed x=40 of 200 but not yet reached x=160.
        assertTrue(filled(bar, 40));
        assertFalse(filled(bar, 160));
        idle(1500);
        assertTrue(filled(bar, 190));
        bar.clearProgress();
        // clearProgress must empty the bar at once, without waiting for any frames.
        assertFalse(filled(bar, 20));
        bar.setProgress(100);
        idle(1250);
        bar.clearProgress();                            // stops the running move too
        idle(1500);
        // The second move is cleared part way through; because the bar is still empty 1.5 s later,
        // the move must have been cancelled rather than left running.
        assertFalse(filled(bar, 20));
    }

    /** Lets ms pass frame by frame. */
    private static void idle(long ms) {
        // The loop runs ceil(ms/16) steps, so the time can overshoot: 1250 ms gives 79 steps,
        // which is 1264 ms.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static boolean filled(View bar, int x) {
        // The view is drawn into a fresh bitmap of its own size, and row 10 is the middle of the
        // 20 px height.
        Bitmap b = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(b));
        // Only this exact colour counts as filled.
        return b.getPixel(x, 10) == Color.rgb(0x21, 0x96, 0xF3);
    }
}
