/*
 * Checks main-screen controls end to end. Each test opens MainActivity through Host and connects
 * either to a WifiCamera server on loopback or to a USB camera registered with Robolectric's
 * UsbManager. It then acts as a user with taps, swipes and dialogs, and waits with Host.waitFor
 * until the camera's recorded state and the screen agree. Two shadows apply to every test:
 * PictureTextureView counts the frames drawn through lockCanvas, which assertLive uses to tell a
 * running picture from a frozen one, and Host.Encoder delays encoder start. setUp and tearDown
 * clear the static devices and registered codecs, so each test starts from nothing.
 */
package jaldano.femto.com.rtsp;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jaldano.femto.com.rtsp.mjpeg.IpCamera;
import wificamera.WifiCamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Main screen jobs 7-12 of issue 5: shake mode and level, battery, the camera's key, the floating
 * window, the USB product, and the buttons that leave the screen. Runs MainActivity as a user
 * does, with the Wi-Fi camera stand-in on loopback or a USB camera on Robolectric's UsbManager.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-port-hdpi", shadows = {MainControlsTest.PictureTextureView.class, Host.Encoder.class})
public class MainControlsTest {
    // Indexed by the mode number the camera reports, 0 to 5, so MODE_TEXTS[mode] is the text the
    // screen should show.
    private static final int[] MODE_TEXTS = {R.string.Continuousvibration, R.string.Highfrequencyvibration,
            R.string.Lowfrequencyvibration, R.string.Frequencyconversionvibration, R.string.Linearvibration,
            R.string.Novibration};
    // Indexed by level minus one because levels run 1 to 4; level 2, for example, maps to index 1,
    // llow.
    private static final int[] LEVEL_ICONS = {R.drawable.lslight, R.drawable.llow, R.drawable.lmid, R.drawable.lhigh};
    // The broadcast action that allowUsb looks up a pending intent for, to tell whether the app
    // has asked for USB access.
    private static final String USB_PERMISSION = "com.serenegiant.usb.USBMonitor.USB_PERMISSION";

    // Set by connectWifi or by a test itself and stopped in tearDown; it stays null in the USB
    // tests.
    private WifiCamera camera;
    // Set to null once a test destroys the activity itself, so tearDown does not destroy it a
    // second time.
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * What a TextureView shows here: the frames the app draws through lockCanvas, counted
     * (Robolectric's TextureView has no surface to draw on).
     */
    @Implements(TextureView.class)
    public static class PictureTextureView extends ShadowTextureView {
        @RealObject
        private TextureView real;
        /**
         * volatile because the count is written wherever the app draws and read by the test
         * thread.
         */
        volatile int frames;

        @Implementation
        protected Canvas lockCanvas(Rect dirty) {
            // Without a surface there is no canvas, as with a real TextureView, and such calls are
            // not counted. In these tests the surface comes from Host.waitFor.
            if (!real.isAvailable()) {
                return null;
            }
            frames++;
            // Each call gets a fresh bitmap of at least 1x1, since createBitmap rejects a zero
            // size before layout; whatever is drawn on it is discarded.
            return new Canvas(Bitmap.createBitmap(Math.max(1, real.getWidth()), Math.max(1, real.getHeight()),
                    Bitmap.Config.ARGB_8888));
        }
    }

    /** The phone: storage mounted, an H.264 encoder (one 1-byte sample per frame up to 1080x1080). */
    @Before
    public void setUp() {
        // Devices left by an earlier test in the same process are ended first, because their
        // instances are static.
        Host.dropDevices();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.h264Encoder();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The activity goes through pause, stop and destroy before the camera stops, the same
            // order as a user leaving the screen.
            controller.pause().stop().destroy();
        }
        if (camera != null) {
            camera.stop();
        }
        Host.dropDevices();
        // Removes the encoder that setUp registered, so the next test adds it afresh.
        ShadowMediaCodec.clearCodecs();
    }

    /** Opens the main screen on Wi-Fi to loopback and accepts the notice; picks the product unless < 0. */
    private void open(int product) {
        controller = Host.openMain(product);
        activity = controller.get();
    }

    /** Starts the camera, picks the Wi-Fi product and waits for the live picture. */
    private void connectWifi(WifiCamera wifiCamera) throws Exception {
        camera = wifiCamera;
        camera.start();
        // The camera is already listening when the Wi-Fi product at index 0 is picked and the
        // screen first tries to connect.
        open(0);
        waitPreview();
    }

    private void waitPreview() {
        // Allows 20 s for the link, then 5 s for a nonzero fps text, which shows that frames are
        // arriving.
        assertTrue("not connected", Host.waitFor(() -> text(R.id.tv_connect_status)
                .equals(activity.getString(R.string.connected)), 20000));
        assertTrue("no frames", Host.waitFor(() -> text(R.id.tv_video_fps).matches("[1-9][0-9]* fps"), 5000));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a view the user can see. */
    private void tap(View view) {
        // Fails if the view is hidden, so a test cannot tap something the user could not touch.
        assertTrue(view.isShown());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int id) {
        tap(activity.findViewById(id));
    }

    private void swipe(float x1, float y1, float x2, float y2) {
        // All events share the down time t. The five moves are 20 ms apart in equal fifths of the
        // distance, and the up comes at t+100. For example, 400 to 100 moves x through 340, 280,
        // 220, 160 and 100.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 5; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera is in this mode and level, and the screen shows both. */
    private void assertShake(int mode, int level) {
        TextView modeTv = activity.findViewById(R.id.tv_shake_mode);
        ImageView levelIv = activity.findViewById(R.id.iv_shake_level);
        // The failure message holds the mode and level read before the wait starts. The check
        // passes only when the camera holds the mode and level and the text and icon both match,
        // all within 3 s.
        assertTrue("mode " + camera.getMode() + " level " + camera.getLevel(), Host.waitFor(() ->
                camera.getMode() == mode && camera.getLevel() == level
                        && modeTv.getText().toString().equals(activity.getString(MODE_TEXTS[mode]))
                        && levelIv.getDrawable() != null
                        && shadowOf(levelIv.getDrawable()).getCreatedFromResId() == LEVEL_ICONS[level - 1], 3000));
    }

    /** The next command the camera got, skipping the key-function question sent on connect. */
    private byte[] nextCommand() throws InterruptedException {
        // The command byte sits at index 2 of each frame, as assertCommand lays out, and frames
        // with 0x14 there are skipped. Returns null when nothing arrives within 1 s.
        byte[] frame = camera.commands().poll(1, TimeUnit.SECONDS);
        while (frame != null && frame[2] == 0x14) {
            frame = camera.commands().poll(1, TimeUnit.SECONDS);
        }
        return frame;
    }

    private int batteryIcon() {
        Drawable d = ((ImageView) activity.findViewById(R.id.iv_battery_value)).getDrawable();
        // 0 for no drawable, which never equals a real resource id.
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    private void assertBattery(int icon, String warning) {
        View warn = activity.findViewById(R.id.cl_battery_warn);
        // With no warning expected, the banner must only not be VISIBLE, so GONE and INVISIBLE
        // both pass. Otherwise it must be visible with exactly this text.
        assertTrue(Host.waitFor(() -> batteryIcon() == icon && (warning == null
                ? warn.getVisibility() != View.VISIBLE
                : warn.getVisibility() == View.VISIBLE && text(R.id.tv_battery_warn).equals(warning)), 3000));
    }

    /** The battery icon is the charge picture Glide loaded (amber at 30 % across, as in charge.png). */
    private boolean showsCharge() {
        Drawable d = ((ImageView) activity.findViewById(R.id.iv_battery_value)).getDrawable();
        if (!(d instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // Samples x = width*14/48 at mid-height; on a 48-pixel-wide bitmap that is pixel 14, about
        // 29 % across. The pixel passes when red is within 16 of 0xff, green within 16 of 0xc1 and
        // blue is under 32.
        int c = b.getPixel(b.getWidth() * 14 / 48, b.getHeight() / 2);
        return Math.abs((c >> 16 & 0xff) - 0xff) < 16 && Math.abs((c >> 8 & 0xff) - 0xc1) < 16 && (c & 0xff) < 32;
    }

    private static int framesOn(TextureView view) {
        // Works only because PictureTextureView is the TextureView shadow configured for this
        // class.
        return ((PictureTextureView) Shadow.extract(view)).frames;
    }

    private TextureView mainTexture() {
        return findTexture(activity.findViewById(R.id.rl_video));
    }

    // Depth-first search; the first TextureView found wins, and null means none exists.
    private static TextureView findTexture(View view) {
        if (view instanceof TextureView) {
            return (TextureView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextureView t = findTexture(((ViewGroup) view).getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    // Searches every attached window root, so the floating window is found wherever it was added;
    // null when no root holds cl_float_window.
    private static View overlay() {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.findViewById(R.id.cl_float_window) != null) {
                return root;
            }
        }
        return null;
    }

    /** The texture shows a picture that keeps coming. */
    private static void assertLive(TextureView view) {
        int before = framesOn(view);
        // Needs more than two new frames within 5 s, for example going from 10 to 13, so one stray
        // draw is not taken for a live picture.
        assertTrue(Host.waitFor(() -> framesOn(view) > before + 2, 5000));
    }

    private File[] media(String suffix) {
        // Only non-empty files count, so a file that was created but not yet written is ignored. A
        // missing folder yields an empty array instead of null.
        File[] files = new File(Utils.getSDPath(activity) + "littlegoosetemp")
                .listFiles((dir, name) -> name.endsWith(suffix) && new File(dir, name).length() > 0);
        return files == null ? new File[0] : files;
    }

    private static void assertCommand(byte[] frame, int cmd, int value) {
        // Expects the whole six-byte frame: 0x55 and 0x77, the command, 0, 1 and then the value.
        assertArrayEquals(new byte[]{0x55, 0x77, (byte) cmd, 0, 1, (byte) value}, frame);
    }

    // Job 7: the popup and swipes set the shake mode and level on the camera and the screen shows them.
    @Test
    public void shakeModeAndLevelFromPopupAndSwipes() throws Exception {
        connectWifi(new WifiCamera());
        // The camera starts in mode 1 at level 2, so the popup must open with mod_hfreq and
        // level_low checked.
        assertShake(1, 2);
        tap(R.id.ll_shake_ctrl);
        View popup = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(((RadioButton) popup.findViewById(R.id.mod_hfreq)).isChecked());
        assertTrue(((RadioButton) popup.findViewById(R.id.level_low)).isChecked());
        // A mode tap sends command 0x07 with the mode number (3 for mod_vfreq), and a level tap
        // sends 0x01 with the level.
        tap(popup.findViewById(R.id.mod_vfreq));
        assertCommand(nextCommand(), 0x07, 3);
        tap(popup.findViewById(R.id.level_mid));
        assertCommand(nextCommand(), 0x01, 3);
        assertShake(3, 3);
        // A right-to-left swipe steps the mode down (3 to 2) and an upward swipe steps the level
        // up (3 to 4). The two reverse swipes that follow undo both, back to 3 and 3.
        swipe(400, 500, 100, 500);
        assertShake(2, 3);
        swipe(270, 700, 270, 300);
        assertShake(2, 4);
        swipe(100, 500, 400, 500);
        swipe(270, 300, 270, 700);
        assertShake(3, 3);
        // a mode outside 0..5 from the camera: the popup still opens, with no mode checked
        camera.sendStatus(0x05, (byte) 0xFF);
        // A mode of 0xFF from the camera leaves the device's shake mode at -1.
        assertTrue(Host.waitFor(() -> WifiDevice.getWifiDevice().getShakeMode() == -1, 3000));
        tap(R.id.ll_shake_ctrl);
        popup = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // -1 from getCheckedRadioButtonId means no button in the group is checked.
        assertEquals(-1, ((RadioGroup) popup.findViewById(R.id.rgp_smod)).getCheckedRadioButtonId());
    }

    // Swipes wrap round at both ends of the modes and the levels.
    @Test
    public void swipesWrapRound() throws Exception {
        connectWifi(new WifiCamera());
        // Mode 5 and level 4 are the last of their ranges. The forward swipes must therefore wrap
        // to mode 0 and level 1, and the backward ones back to 5 and 4.
        camera.sendStatus(0x05, (byte) 5);
        camera.sendStatus(0x01, (byte) 4);
        ImageView levelIv = activity.findViewById(R.id.iv_shake_level);
        // Only the screen is checked here, since these values came from the camera itself.
        assertTrue(Host.waitFor(() -> text(R.id.tv_shake_mode).equals(activity.getString(MODE_TEXTS[5]))
                && shadowOf(levelIv.getDrawable()).getCreatedFromResId() == R.drawable.lhigh, 3000));
        swipe(100, 500, 400, 500);
        swipe(270, 700, 270, 300);
        assertShake(0, 1);
        swipe(400, 500, 100, 500);
        swipe(270, 300, 270, 700);
        assertShake(5, 4);
    }

    // Job 8: battery icon, low and shutdown warnings, charging icon.
    @Test
    public void batteryLevelWarningsAndCharging() throws Exception {
        connectWifi(new WifiCamera());
        // At the camera's starting charge the screen shows batterylevel2 and no warning. At 15 it
        // shows the charging warning and at 3 the shutdown warning, both with batterylevel0.
        assertBattery(R.mipmap.batterylevel2, null);
        camera.setBattery(15);
        assertBattery(R.mipmap.batterylevel0, activity.getString(R.string.lowbatterychargingwarning));
        camera.setBattery(3);
        assertBattery(R.mipmap.batterylevel0, activity.getString(R.string.lowbatteryshutdownwarning));
        // Tapping the banner hides it entirely (GONE).
        tap(R.id.cl_battery_warn);
        assertEquals(View.GONE, activity.findViewById(R.id.cl_battery_warn).getVisibility());
        camera.setCharging(true);
        assertTrue(Host.waitFor(this::showsCharge, 5000));
        camera.setCharging(false);
        // With charging off, the charge of 3 still stands, so the level icon and shutdown warning
        // return even though the banner was dismissed.
        assertBattery(R.mipmap.batterylevel0, activity.getString(R.string.lowbatteryshutdownwarning));
    }

    // Icon steps and warnings at exactly 100, 20 and 5; a level report while charging keeps the charge icon.
    @Test
    public void batteryThresholds() throws Exception {
        connectWifi(new WifiCamera());
        camera.setBattery(100);
        // 100 gives the top icon. 20 is level 1 with no warning, although 15 warned. 5 still gives
        // the charging warning rather than the shutdown one that 3 gave.
        assertBattery(R.mipmap.batterylevel5, null);
        camera.setBattery(20);
        assertBattery(R.mipmap.batterylevel1, null);
        camera.setBattery(5);
        assertBattery(R.mipmap.batterylevel0, activity.getString(R.string.lowbatterychargingwarning));
        camera.setCharging(true);
        assertTrue(Host.waitFor(this::showsCharge, 5000));
        camera.setBattery(80);
        // A wait that never succeeds works as a 500 ms pause with the looper running, giving the
        // level report time to arrive before the icon is checked once.
        Host.waitFor(() -> false, 500);
        assertTrue(showsCharge());
    }

    // Job 9: the camera's key records with key function 3 and takes a photo with key function 2.
    @Test
    public void cameraKeyRecordsAndTakesPhotos() throws Exception {
        connectWifi(new WifiCamera("CAM-TEST", "X7", new byte[]{0, 0, 0, 0x14}, 55, 0x10, 3));
        View stopBar = activity.findViewById(R.id.cl_stop_video_record);
        // The first press starts recording. The record time is compared as text, which orders
        // correctly because the format has fixed width.
        camera.pressKey();
        assertTrue(Host.waitFor(() -> stopBar.getVisibility() == View.VISIBLE
                && text(R.id.tv_video_record_time).compareTo("00:00:01") >= 0, 5000));
        // Records one more second before the second press stops it.
        Host.waitFor(() -> false, 1000);
        camera.pressKey();
        // Stopping must leave exactly one non-empty mp4.
        assertTrue(Host.waitFor(() -> stopBar.getVisibility() == View.GONE && media(".mp4").length == 1, 5000));
        // Waiting until ll_shake_ctrl is shown gives the screen time to act on the 0x11 report
        // before the key is pressed again.
        camera.sendStatus(0x11, (byte) 2);
        assertTrue(Host.waitFor(() -> activity.findViewById(R.id.ll_shake_ctrl).isShown(), 3000));
        camera.pressKey();
        assertTrue(Host.waitFor(() -> media(".jpg").length == 1, 5000));
    }

    // Job 10: the floating window, refused then allowed; closed by its own button and by the icon.
    @Test
    public void floatingWindow() throws Exception {
        connectWifi(new WifiCamera());
        // With overlays refused, the icon sends the user to the overlay permission page and adds
        // no window.
        ShadowSettings.setCanDrawOverlays(false);
        tap(R.id.iv_float_window);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, page.getAction());
        assertNull(overlay());
        ShadowSettings.setCanDrawOverlays(true);
        tap(R.id.iv_float_window);
        View window = overlay();
        assertNotNull(window);
        // A short pause so the new window's views are laid out and get a surface before its
        // texture is looked for.
        Host.waitFor(() -> false, 300);
        TextureView floating = findTexture(window);
        assertLive(floating);
        // The window is tapped first, then its close button, which tap requires to be shown.
        tap(window);
        tap(window.findViewById(R.id.iv_close));
        assertNull(overlay());
        // After closing, the floating texture may count at most one more frame while the main
        // texture keeps running.
        int stopped = framesOn(floating);
        assertLive(mainTexture());
        assertTrue(framesOn(floating) <= stopped + 1);
        // The icon toggles: the first tap opens the window and the second closes it.
        tap(R.id.iv_float_window);
        assertNotNull(overlay());
        tap(R.id.iv_float_window);
        assertNull(overlay());
        assertLive(mainTexture());
    }

    /** Plugs a USB camera in (no access yet) and lets the app use the camera. */
    private UsbDevice plugUsbCamera() {
        Application app = RuntimeEnvironment.getApplication();
        // Camera permission is granted up front, so only USB access stands between the app and the
        // device.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0c45, 0x6366, 0xef, 2, 1, "Maker",
                "USB Camera", "1.00", new UsbConfiguration[0], "0001", false, false, false, false, true)
                .build(new IUsbSerialReader.Default());
        // Registered without access (false), so the app has to ask for it.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
        return device;
    }

    /** The user allows the app's request for the USB camera, as the system dialog answers it. */
    private void allowUsb(UsbDevice device) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PendingIntent[] asked = new PendingIntent[1];
        // A pending broadcast for USB_PERMISSION exists only once the app has asked.
        // FLAG_NO_CREATE looks it up without creating one, and request code 0 and the action must
        // match the app's for the lookup to find it.
        assertTrue("USB access not asked", Host.waitFor(() -> (asked[0] = PendingIntent.getBroadcast(app, 0,
                new Intent(USB_PERMISSION), PendingIntent.FLAG_NO_CREATE)) != null, 5000));
        // Access is granted in UsbManager before the answer is sent, so any check made on receipt
        // already sees it.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        // Sending the app's own pending intent with the device and granted=true filled in delivers
        // the reply the system dialog would.
        asked[0].send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }

    // Job 11: the USB product finds the camera, asks access, connects, previews, takes a photo and records.
    @Test
    public void usbProductPreviewsTakesPhotoAndRecords() throws Exception {
        UsbDevice device = plugUsbCamera();
        open(1);
        allowUsb(device);
        waitPreview();
        tap(R.id.ib_take_photo);
        assertTrue(Host.waitFor(() -> media(".jpg").length == 1, 5000));
        tap(R.id.ib_start_record);
        // The record time must reach 00:00:02 or later, and the picture must still be running
        // while recording.
        assertTrue(Host.waitFor(() -> text(R.id.tv_video_record_time).compareTo("00:00:02") >= 0, 5000));
        assertPictureRuns();
        // the encoder writes one byte a frame: frames reach the file
        assertTrue(Host.waitFor(() -> media(".mp4").length == 1 && media(".mp4")[0].length() >= 10, 5000));
        tap(R.id.ib_stop_record);
        assertPictureRuns();
        // Stopping still leaves exactly one mp4, and the preview keeps running.
        assertEquals(1, media(".mp4").length);
    }

    /** The next fps tick counts frames: the picture still runs. */
    private void assertPictureRuns() {
        ((TextView) activity.findViewById(R.id.tv_video_fps)).setText("");
        // Blanking the text first means only a fresh fps update can match, and it must show at
        // least 1 fps within 3 s.
        assertTrue("picture stopped", Host.waitFor(() -> text(R.id.tv_video_fps).matches("[1-9][0-9]* fps"), 3000));
    }

    // The USB camera connects again after the screen was closed and opened anew in the same process.
    @Test
    public void usbCameraAfterScreenReopened() throws Exception {
        UsbDevice device = plugUsbCamera();
        open(1);
        allowUsb(device);
        waitPreview();
        // The second screen gets no allowUsb, so the access already granted in UsbManager must be
        // reused.
        controller.pause().stop().destroy();
        open(1);
        waitPreview();
    }

    // Leaving the screen after the link dropped ends the picture receiver: no camera is asked for pictures later,
    // and no frame is handed on once the receiver has closed.
    @Test
    public void leavingAfterLinkLossEndsThePicture() throws Exception {
        connectWifi(new WifiCamera());
        camera.stop();
        // Stopping the camera drops the link, and the screen must show disconnected within 5 s
        // before it is closed.
        assertTrue(Host.waitFor(() -> text(R.id.tv_connect_status).equals(activity.getString(R.string.disconnected)), 5000));
        controller.pause().stop().destroy();
        // Cleared so tearDown does not destroy the activity twice.
        controller = null;
        // nor does the screen's once-a-second monitor go on
        ((TextView) activity.findViewById(R.id.tv_video_fps)).setText("");
        // A fresh camera server: if anything from the closed screen were still running, it would
        // ask this camera for pictures within 3 s.
        camera = new WifiCamera();
        camera.start();
        assertFalse(Host.waitFor(camera::isStreaming, 3000));
        // The blanked fps text staying empty shows that no later tick wrote to it.
        assertEquals("", text(R.id.tv_video_fps));

        // a frame still being handed on when the receiver closes is done before close returns
        AtomicBoolean inFrame = new AtomicBoolean();
        // The frame handler marks itself busy for 300 ms, so close is likely to be called while a
        // frame is in progress.
        IpCamera receiver = new IpCamera(data -> {
            inFrame.set(true);
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            inFrame.set(false);
        });
        receiver.open("127.0.0.1", WifiCamera.MJPEG_PORT);
        assertTrue(Host.waitFor(inFrame::get, 5000));
        // If close returned before the running handler finished, inFrame would still be true here.
        receiver.close();
        assertFalse(inFrame.get());
    }

    // Job 12: album, manual and settings open their screens; the Wi-Fi guide opens Wi-Fi settings;
    // back twice within 3 s leaves.
    @Test
    public void buttonsOpenScreensAndBackTwiceLeaves() {
        // With no product picked, the album and manual buttons are used first. Product 0 is then
        // picked to reach the album and settings buttons.
        open(-1);
        tap(R.id.rb_album);
        // getNextStartedActivity takes the next started intent off Robolectric's queue, so taps
        // and checks must stay in the same order.
        assertEquals(PhotoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap(R.id.rb_manual);
        assertEquals(ManualActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf((ListView) activity.findViewById(R.id.lv_product_list)).performItemClick(0);
        tap(R.id.ib_photo_album);
        assertEquals(PhotoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap(R.id.ib_settings);
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        View guide = activity.findViewById(R.id.tr_conwifidev_guide);
        // The guide may not show at once, so it is awaited for up to 3 s.
        assertTrue(Host.waitFor(guide::isShown, 3000));
        tap(guide);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exitClickOnceMore), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // 3.1 s of looper time goes past the 3 s window, so the next back counts as a first press
        // again. reset clears the toast record, so the hint seen next is really a new toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        ShadowToast.reset();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exitClickOnceMore), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // 2.5 s later is within 3 s of the previous press, so this back finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
