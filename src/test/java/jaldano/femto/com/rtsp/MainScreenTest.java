/*
 * Runs MainActivity under Robolectric and drives it with taps, then checks the screen, the stored
 * preferences, the album files and the database against a WifiCamera served on loopback. Each test
 * builds its state through start, open or connect, which fill the shared camera, controller and
 * activity fields, and end() tears these down after every test. The camera link runs off the main
 * thread, so the checks poll through Host.waitFor with a time limit instead of reading the screen
 * once. view and text only shorten the lookups.
 */
package jaldano.femto.com.rtsp;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

import jaldano.femto.com.rtsp.Utility.PrefUtils;
import jaldano.femto.com.rtsp.Utility.SqlUtil;
import jaldano.femto.com.rtsp.mjpeg.AvcEncoder;
import wificamera.WifiCamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs, run as a user runs them, against the Wi-Fi camera stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-port-hdpi")
public class MainScreenTest {
    /**
     * Matches any text holding at least one CJK Unified Ideograph (U+4E00 to U+9FFF), so the
     * Chinese checks pass without depending on exact translations.
     */
    private static final String CJK = ".*[\\u4e00-\\u9fff].*";
    /**
     * Stays null in tests that never start a camera; end() checks for that before stopping it.
     */
    private WifiCamera camera;
    /**
     * Replaced by each start/open call; a test that destroys the screen itself sets it to null so
     * end() does not destroy it twice.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void phone() {
        Host.wifiOnLoopback();
        // The photo and recording checks read files under Utils.getSDPath, so storage is reported
        // as mounted before every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void end() throws InterruptedException {
        // The screen is closed in lifecycle order before the camera stops.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (camera != null) {
            camera.stop();
        }
        // Closing the screen before the camera linked leaves the Wi-Fi device searching: stop it
        // and let its last search round (2 s) end, so it cannot catch the next test's camera.
        if (Host.dropDevices()) {
            Thread.sleep(2100);
        }
        // Codecs registered during one test are removed so the next test starts without them.
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    @Config(qualifiers = "zh-rCN-w360dp-h720dp-port-hdpi")
    public void firstStartShowsTheDisclaimerOnceInThePhonesLanguage() {
        // start() agrees to nothing, so a first launch must show the disclaimer.
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The zh-rCN qualifier is expected to be stored as the language code "cn".
        assertEquals("cn", PrefUtils.getString("language", "", activity));
        assertTrue(text(dialog.findViewById(R.id.textViewAddWifiTitle)).matches(CJK));
        assertTrue(text(activity.findViewById(R.id.tv_take_photo)).matches(CJK));

        // Reading the details opens the privacy page but, as checked below, leaves the disclaimer
        // open.
        Host.tapInDialog(R.id.btn_detail);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), privacy.getComponent().getClassName());
        WebView page = Robolectric.buildActivity(PrivacyPolicyActivity.class, privacy).setup().get()
                .findViewById(R.id.service_item);
        assertEquals("file:///android_asset/privacy_zh.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(dialog.isShowing());

        Host.tapInDialog(R.id.btn_ok);
        assertFalse(dialog.isShowing());
        controller.pause().stop().destroy();
        // Counts the dialogs shown so far; a relaunch after OK must add none, which proves the
        // disclaimer shows only once.
        int shown = ShadowDialog.getShownDialogs().size();
        start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void anyOtherPhoneLanguageGivesEnglishAndDenyEndsTheApp() {
        start();
        assertEquals("en", PrefUtils.getString("language", "", activity));
        assertEquals("Disclaimer", text(ShadowDialog.getLatestDialog().findViewById(R.id.textViewAddWifiTitle)));
        // "deny" ends the process: the exit is caught here instead of ending the test run.
        int[] exit = {-1};
        // Kept so the finally block can put it back even when the tap throws.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allows every other check, so only the exit is intercepted.
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Records the status before throwing; the throw is what stops the exit from going
                // through.
                exit[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Host.tapInDialog(R.id.btn_cancel);
        } catch (SecurityException expected) {
            // the app asked to end
        } finally {
            System.setSecurityManager(before);
        }
        // Still -1 would mean exit was never called; 0 is the status the app must pass.
        assertEquals(0, exit[0]);
    }

    @Test
    public void wifiProductLinksShowsTheMaskedControlsAndRelinksAfterSilence() throws IOException {
        // battery hidden (funcMask[1] 0x01), brightness text shown (0x04), LED hidden, shake shown (funcMask[3] 0x10)
        connect(new WifiCamera("CAM-TEST", "X7", new byte[]{0, 0x05, 0, 0x10}, 55, 0x10));
        assertEquals("X7", text(activity.findViewById(R.id.tv_dev_mode)));
        assertEquals(View.INVISIBLE, view(R.id.ib_led).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.iv_battery_value).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.tv_led_brightness).getVisibility());
        // the key function reply (0x11, function 2) keeps the shake control; another function hides it
        assertTrue(Host.waitFor(() -> WifiDevice.getWifiDevice().getKeyFunc() == 2, 5000));
        // assertFalse on a wait means the control stayed visible for the whole 500 ms.
        assertFalse(Host.waitFor(() -> view(R.id.ll_shake_ctrl).getVisibility() != View.VISIBLE, 500));
        camera.sendStatus(0x11, (byte) 0);
        assertTrue(Host.waitFor(() -> view(R.id.ll_shake_ctrl).getVisibility() == View.INVISIBLE, 5000));

        // A silent camera must be seen as disconnected within 10 s, and a talking one as relinked.
        camera.setSilent(true);
        assertTrue(waitStatus(R.string.disconnected, 10000));
        camera.setSilent(false);
        assertTrue(waitStatus(R.string.connected, 10000));
        // the camera hangs up: the link drops at once, before a heartbeat write fails (2 s) or the watchdog fires
        camera.stop();
        // The 1500 ms limit is below the 2 s heartbeat, so only the hang-up itself can explain the
        // drop.
        assertTrue(waitStatus(R.string.disconnected, 1500));
    }

    @Test
    public void livePreviewShowsFramesPerSecond() throws IOException {
        open();
        // no camera yet: the spinner waits for frames
        assertTrue(Host.waitFor(() -> view(R.id.pb_loading).getVisibility() == View.VISIBLE, 5000));
        camera = new WifiCamera();
        camera.start();
        TextView fps = activity.findViewById(R.id.tv_video_fps);
        // The leading digit 1 to 9 keeps "0 fps" from passing; 20 s leaves time to find a camera
        // started after the screen.
        assertTrue(Host.waitFor(() -> text(fps).matches("[1-9][0-9]* fps")
                && view(R.id.pb_loading).getVisibility() == View.INVISIBLE, 20000));
        assertTrue(camera.isStreaming());
    }

    @Test
    public void takePhotoSavesAJpegAndShowsTheSnapshot() throws IOException {
        connect(new WifiCamera());
        waitForFrames();
        Host.tap(activity, R.id.ib_take_photo);
        File[] photos = album(".jpg");
        // Exactly one file: one tap must save one photo.
        assertEquals(1, photos.length);
        Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
        assertEquals(1080, photo.getWidth());
        ImageView snapshot = activity.findViewById(R.id.iv_picture);
        // the snapshot was put on screen and shrunk (the animation runs to its end at once here)
        assertTrue(((BitmapDrawable) snapshot.getDrawable()).getBitmap() != null);
        // Scale checked to within 0.01 of 0.2.
        assertEquals(0.2f, snapshot.getScaleX(), 0.01f);
    }

    @Test
    @Config(shadows = Host.Encoder.class)
    public void recordWritesAnMp4AndStoresItsLength() throws IOException {
        Host.h264Encoder();
        connect(new WifiCamera());
        waitForFrames();
        Host.tap(activity, R.id.ib_start_record);
        assertEquals(View.VISIBLE, view(R.id.cl_stop_video_record).getVisibility());
        // The file must exist as soon as recording starts, before any frame is written.
        File video = album(".mp4")[0];
        TextView time = activity.findViewById(R.id.tv_video_record_time);
        // The time is fixed-width "HH:MM:SS", so string order equals time order: "00:00:02" or
        // later means at least 2 s recorded.
        assertTrue(Host.waitFor(() -> video.length() > 0 && text(time).compareTo("00:00:02") >= 0, 8000));
        assertEquals(View.VISIBLE, view(R.id.cl_video_record_time).getVisibility());
        // what the phone's media reader says of the file
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2400");
        Host.tap(activity, R.id.ib_stop_record);
        assertTrue(Host.waitFor(() -> view(R.id.cl_video_record_time).getVisibility() != View.VISIBLE, 5000));
        // With the duration set to 2400 ms, the stored entry for this path is expected to read
        // {"1", "2"}, the second value being whole seconds.
        assertArrayEquals(new String[]{"1", "2"}, SqlUtil.getIns().queryFileData().get(video.getPath()));

        // frames fed faster than they are encoded, then a stop at once: each one reaches the file
        File burst = File.createTempFile("burst", ".mp4");
        // 320x240 frames at 30 per second; the last argument is 5 * 320 * 240.
        AvcEncoder encoder = new AvcEncoder(burst.getPath(), 320, 240, 30, 5 * 320 * 240);
        encoder.StartEncoderThread();
        for (int i = 0; i < 30; i++) {
            encoder.encoderImage(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        }
        encoder.StopThread();
        // The expected length equals the 30 frames fed, so no frame queued before StopThread may
        // be lost.
        assertEquals(30, burst.length());
        // the link drops while recording: the recording ends and is kept, and the start button returns
        Host.tap(activity, R.id.ib_start_record);
        // Two .mp4 files now: the earlier recording plus this one.
        assertTrue(Host.waitFor(() -> album(".mp4").length == 2, 3000));
        camera.stop();
        assertTrue(Host.waitFor(() -> SqlUtil.getIns().queryFileData().size() == 2
                && view(R.id.cl_bottom_view).getVisibility() == View.VISIBLE
                && view(R.id.cl_video_record_time).getVisibility() != View.VISIBLE, 10000));
        // linked again, the user records and leaves the screen: that recording is kept too
        camera = new WifiCamera();
        camera.start();
        assertTrue(waitStatus(R.string.connected, 20000));
        waitForFrames();
        Host.tap(activity, R.id.ib_start_record);
        assertTrue(Host.waitFor(() -> album(".mp4").length == 3, 3000));
        controller.pause().stop().destroy();
        // Cleared so end() does not destroy this screen a second time.
        controller = null;
        // A third database entry proves the recording was kept when the screen closed.
        assertEquals(3, SqlUtil.getIns().queryFileData().size());
    }

    @Test
    public void ledSwitchAndBrightnessBarDriveTheCamerasLed() throws IOException {
        connect(new WifiCamera());
        View led = view(R.id.ib_led);
        Host.tap(activity, R.id.ib_led);
        assertTrue(Host.waitFor(() -> camera.getLed() == 1 && led.isSelected(), 5000));
        // the camera's own status decides the button
        camera.sendStatus(0x00, (byte) 0);
        assertTrue(Host.waitFor(() -> !led.isSelected(), 5000));

        led.performLongClick();
        View bar = view(R.id.sb_led_brightness);
        // The bar must be laid out with a height before the drag, or the touch point would be
        // meaningless.
        assertTrue(Host.waitFor(() -> bar.getVisibility() == View.VISIBLE && bar.getHeight() > 0, 2000));
        // A tap halfway up the bar must set a progress above 1.
        drag(bar, bar.getHeight() / 2f);
        int value = ((android.widget.SeekBar) bar).getProgress();
        assertTrue(value > 1);
        assertTrue(Host.waitFor(() -> camera.getLed() == value && led.isSelected(), 5000));
        byte[] last = null;
        // Walks the whole command list to keep the last, newest frame.
        for (byte[] command : camera.commands()) {
            last = command;
        }
        // The frame must carry the progress as its only payload byte, and the label must show the
        // same number.
        assertArrayEquals(new byte[]{0x55, 0x77, 0x00, 0, 1, (byte) value}, last);
        assertEquals(String.valueOf(value), text(activity.findViewById(R.id.tv_led_brightness)));
    }

    private void start() {
        // setup() runs create, start and resume; the disclaimer is left unanswered.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Starts the app, agrees to the disclaimer and picks the Wi-Fi product. */
    private void open() {
        controller = Host.openMain(0);
        activity = controller.get();
    }

    /** Starts the camera, then opens the app on it and waits for "connected". */
    private void connect(WifiCamera wifiCamera) throws IOException {
        camera = wifiCamera;
        camera.start();
        open();
        // Allows 20 s for the app to find and link the camera.
        assertTrue("the camera did not connect", waitStatus(R.string.connected, 20000));
    }

    private void waitForFrames() {
        assertTrue(Host.waitFor(() -> text(activity.findViewById(R.id.tv_video_fps)).matches("[1-9][0-9]* fps"), 5000));
    }

    private boolean waitStatus(int status, long timeoutMs) {
        return Host.waitFor(() -> text(activity.findViewById(R.id.tv_connect_status))
                .equals(activity.getString(status)), timeoutMs);
    }

    private File[] album(String suffix) {
        // listFiles gives null when the folder does not exist; an empty array lets callers simply
        // check the length.
        File[] files = new File(Utils.getSDPath(activity) + "littlegoosetemp").listFiles((d, n) -> n.endsWith(suffix));
        return files == null ? new File[0] : files;
    }

    /** A finger put down and lifted at this height on the bar. */
    private static void drag(View bar, float y) {
        // Both events share one down time, and the up follows 50 ms later at the same point, so
        // the bar sees one tap at height y.
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }
}
