/*
 * Runs one full app start for a person to inspect rather than as a strict check. A WifiCamera
 * server runs for the whole method and is stopped in the finally block. Host.openMain(0) opens
 * MainActivity with product 0 picked, and Host.waitFor pumps the main looper until the status text
 * matches the connected string. The fps wait's result is ignored, so a screen with no frames is
 * still printed and drawn. Only the connection is asserted, and only after the PNG is written, so
 * a failed run still leaves its screenshot.
 */
package jaldano.femto.com.rtsp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

import wificamera.WifiCamera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs MainActivity in Robolectric (the app's host here) with the Wi-Fi camera stand-in
 * on loopback, picks the Wi-Fi product as a user taps it, waits for "connected", prints what the
 * main screen shows and writes target/main-screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-port-hdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        WifiCamera camera = new WifiCamera();
        camera.start();
        try {
            // Set before openMain builds the activity, so any storage check made during setup
            // already sees mounted storage.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            MainActivity activity = Host.openMain(0).get();
            TextView status = activity.findViewById(R.id.tv_connect_status);
            TextView fps = activity.findViewById(R.id.tv_video_fps);
            // The result is kept and only asserted at the end, so the printout and screenshot
            // happen even when the 20 s wait runs out.
            boolean connected = Host.waitFor(() -> status.getText().toString()
                    .equals(activity.getString(R.string.connected)), 20000);
            // Waits up to 5 s more for a nonzero reading such as "12 fps"; the pattern rejects "0
            // fps" and an empty text, and the outcome is not checked.
            Host.waitFor(() -> fps.getText().toString().matches("[1-9][0-9]* fps"), 5000);
            ImageView battery = activity.findViewById(R.id.iv_battery_value);
            // getCreatedFromResId gives the resource id the drawable came from; the print below
            // treats anything not above 0 as no icon.
            int batteryIcon = shadowOf(battery.getDrawable()).getCreatedFromResId();
            System.out.println("connection: " + status.getText());
            System.out.println("model:      " + ((TextView) activity.findViewById(R.id.tv_dev_mode)).getText());
            System.out.println("fps:        " + fps.getText());
            System.out.println("battery:    " + (batteryIcon > 0
                    ? activity.getResources().getResourceEntryName(batteryIcon) : "none"));
            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, and native graphics mode lets draw
            // put real pixels into it.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so a target folder must already exist
            // there or the stream cannot be opened.
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen:     target/main-screen.png");
            assertTrue("the camera did not connect", connected);
        } finally {
            // Stopped in finally, so the camera is shut down even when a wait, the drawing or the
            // file write throws.
            camera.stop();
        }
    }
}
