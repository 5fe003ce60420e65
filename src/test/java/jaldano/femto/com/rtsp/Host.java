/*
 * Provides the phone-side setup and user actions that the screen tests share. These are loopback
 * Wi-Fi through Robolectric's WifiManager, an H.264 encoder registered with ShadowMediaCodec plus
 * a shadow that slows its start, taps that run the main looper afterwards, and a polling wait.
 * openMain chains wifiOnLoopback, activity setup and the disclaimer tap in that order. waitFor is
 * the only place here that hands TextureViews their surfaces, so a preview only gets a surface
 * while a test is inside waitFor. dropDevices ends the static Wi-Fi and USB device instances
 * between tests.
 */
package jaldano.femto.com.rtsp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import jaldano.femto.com.rtsp.UVCCamera.UVCDevices;

import static org.robolectric.Shadows.shadowOf;

/** What the phone and its user do around the app in the Robolectric runs: Wi-Fi, taps, time. */
public final class Host {
    private Host() {
    }

    /** The user opens the app on loopback Wi-Fi, agrees to the disclaimer and picks the product (none if < 0). */
    static ActivityController<MainActivity> openMain(int product) {
        // Wi-Fi is switched on before setup, so the activity finds the network when it first
        // starts.
        wifiOnLoopback();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Once setup has run, the disclaimer has to be the newest dialog. Tapping OK also idles
        // the looper, so its effects land before the product tap.
        tapInDialog(R.id.btn_ok);
        if (product >= 0) {
            // performItemClick takes a list position, so product is an index into the list as
            // displayed.
            shadowOf((ListView) main.get().findViewById(R.id.lv_product_list)).performItemClick(product);
        }
        return main;
    }

    /**
     * A closed screen ends only the device it linked (none before that): ends both, so the next run starts
     * clean. True when a Wi-Fi device was left.
     */
    static boolean dropDevices() {
        // Read before onDestory runs, so the result tells whether a Wi-Fi device existed on entry.
        boolean wifiLeft = WifiDevice.getWifiDevice() != null;
        if (wifiLeft) {
            WifiDevice.getWifiDevice().onDestory();
        }
        if (UVCDevices.getUVCDevices() != null) {
            UVCDevices.getUVCDevices().onDestory();
        }
        return wifiLeft;
    }

    /**
     * The phone's H.264 encoder: one 1-byte sample per frame up to 1080x1080, and an empty one for the
     * empty end of stream (needs the Encoder shadow).
     */
    static void h264Encoder() {
        // Input buffers of 1080*1080*3/2 = 1,749,600 bytes hold a whole 4:2:0 frame of that size.
        // Output buffers are 16 bytes, ample for the single byte copied.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1080 * 1080 * 3 / 2, 16, (in, out) -> {
                    // Only the first byte of each input is copied, so an empty input, such as the
                    // end-of-stream buffer, yields an empty output sample.
                    if (in.hasRemaining()) {
                        out.put(in.get());
                    }
                }));
    }

    /**
     * The encoder's output format by buffer index, which Robolectric leaves to native code; like a phone's,
     * the encoder takes a while (300 ms, several preview frames) to start.
     */
    @Implements(MediaCodec.class)
    public static class Encoder extends ShadowMediaCodec {
        /**
         * Robolectric injects the MediaCodec this shadow belongs to, so getOutputFormat can ask
         * it.
         */
        @RealObject
        private MediaCodec real;

        @Implementation
        protected void native_start() {
            try {
                // The sleep blocks whichever thread calls start, as a slow encoder would.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it; the codec then
                // starts anyway.
                Thread.currentThread().interrupt();
            }
            super.native_start();
        }

        @Implementation
        protected MediaFormat getOutputFormat(int index) {
            // Every index gets the codec's current output format, whatever the index.
            return real.getOutputFormat();
        }
    }

    /** Joins the phone to a Wi-Fi network whose DHCP server is this machine (127.0.0.1). */
    static void wifiOnLoopback() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = 0x0100007F;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /**
     * Runs the main looper in step with the clock until the condition holds; false on timeout.
     * Meanwhile it composes the windows as the system's renderer would, which Robolectric lacks.
     */
    static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // The wall clock bounds the wait. Each round advances the looper 50 ms and then really
        // sleeps 50 ms, so background threads also get real time. A 20000 ms timeout allows at
        // most about 400 rounds, keeping looper time roughly in step with real time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Composing after idling means views laid out in this step get their surfaces before
            // the condition is tested.
            for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
                compose(root);
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt counts as a timeout and returns false at once.
                return false;
            }
        }
        return false;
    }

    /** Gives each attached TextureView without one the surface texture a hardware layer would. */
    private static void compose(View view) {
        // Skips views that already have a surface, are not laid out yet (width 0) or have nobody
        // to tell; they are looked at again on the next round. A TextureView is never a ViewGroup,
        // so the search stops there.
        if (view instanceof TextureView && !((TextureView) view).isAvailable() && view.getWidth() > 0
                && ((TextureView) view).getSurfaceTextureListener() != null) {
            TextureView texture = (TextureView) view;
            // false selects the texture's normal, non-single-buffer mode.
            SurfaceTexture surface = new SurfaceTexture(false);
            texture.setSurfaceTexture(surface);
            // The listener is told directly, with the view's current size, as a first layout would
            // tell it.
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                compose(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Taps the view with this id in the newest dialog. */
    static void tapInDialog(int id) {
        // A null dialog or a missing id throws here, failing the test at the tap.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        // idle runs what the click posted to the main looper without moving the clock, so delayed
        // tasks stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Like tapInDialog but on the activity's own views, with no visibility check.
     */
    static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
