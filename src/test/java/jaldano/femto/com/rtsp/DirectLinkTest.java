/*
 * Exercises two link classes with no activity involved. SocketService is built with Robolectric's
 * service controller and given start intents by hand. WifiDevice_old is reached through its static
 * getter and talks to a WifiCamera server on loopback. The first test puts listener callbacks in a
 * blocking queue so each expected status can be awaited with a timeout, in order. The second polls
 * through Host.waitFor, which also runs the main looper.
 */
package jaldano.femto.com.rtsp;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import wificamera.WifiCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Wi-Fi link classes that no screen starts (SocketService, WifiDevice_old), driven directly on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DirectLinkTest {
    @Test
    public void socketServiceConnectsAfterAWrongAddressAndReportsAHangUp() throws Exception {
        // Port 0 picks any free port, and a backlog of 1 is enough for the one connection
        // accepted. The 3 s accept timeout makes a connect that never arrives fail the test
        // instead of hanging it.
        try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            device.setSoTimeout(3000);
            SocketService service = Robolectric.buildService(SocketService.class).create().get();
            // A thread-safe queue carries the callbacks to the test thread in the order they
            // arrive; poll returns null on timeout, which then fails assertEquals.
            BlockingQueue<String> events = new LinkedBlockingQueue<>();
            service.setSocketServiceListener(new SocketService.SocketServiceListener() {
                public void onServiceConnect(String status, String message) {
                    events.add(status);
                }

                public void onServiceData(byte[] data, int len) {
                }

                public void onServiceStop() {
                    events.add("stop");
                }
            });
            // the loopback broadcast address takes no connection: after its retries the service stops, its connect thread ends
            connect(service, "127.255.255.255", device.getLocalPort());
            assertEquals("stop", events.poll(3, TimeUnit.SECONDS));
            // Gives the ended connect thread time to finish before the second start, so the two
            // attempts do not overlap.
            Thread.sleep(300);
            connect(service, "127.0.0.1", device.getLocalPort());
            // Accepting and at once closing the socket both completes the service's connect and
            // hangs up on it, so connectSucccess and then connectLost are expected.
            device.accept().close();
            assertEquals("connectSucccess", events.poll(3, TimeUnit.SECONDS));
            // the hang-up shows at once, not when a heartbeat write fails (from 2.5 s on)
            assertEquals("connectLost", events.poll(1500, TimeUnit.MILLISECONDS));
            // Called directly because the service was only created through the controller. It ends
            // the service while the server socket is still open.
            service.onDestroy();
        }
    }

    @Test
    public void oldWifiDeviceTurnsTheLedOnAndOffAgain() throws Exception {
        // Loopback Wi-Fi and an active, connected Wi-Fi network are both set up before the device
        // is created, so it starts out on a network reported as Wi-Fi.
        Host.wifiOnLoopback();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        WifiCamera camera = new WifiCamera();
        camera.start();
        // Obtained only after the camera server has started, so its connection attempts find
        // something listening.
        WifiDevice_old device = WifiDevice_old.getmWifiDeviceInstance(app);
        try {
            assertTrue(Host.waitFor(device::isDevConnected, 20000));
            device.setLedStatus(true);
            // The LED counts as on only when the camera has recorded 1 and the device's own state
            // also reports on, so both ends of the exchange are checked.
            assertTrue(Host.waitFor(() -> camera.getLed() == 1 && device.isLedOn(), 5000));
            device.setLedStatus(false);
            // For off, only the camera's side is checked.
            assertTrue(Host.waitFor(() -> camera.getLed() == 0, 5000));
        } finally {
            // Device first, then camera, both in finally, so a failed wait still releases them.
            device.disconnect();
            camera.stop();
        }
    }

    /**
     * Delivers the address and port the way a start intent would, with the port as text, then
     * calls initSocket directly to begin connecting. The flags 0 and start id 1 are fixed values
     * that these tests never inspect.
     */
    private static void connect(SocketService service, String ip, int port) {
        service.onStartCommand(new Intent().putExtra("intentIp", ip).putExtra("intentPort", String.valueOf(port)), 0, 1);
        service.initSocket();
    }
}
