/*
 * Stand-in for the Wi-Fi camera device that WifiDevice, TcpClient and IpCamera talk to.
 * Plain Java SE, so it runs in a plain JVM and inside Robolectric tests. Loopback only.
 *
 *   UDP 10500 (wildcard address): answers each 55 77 10 00 00 with the device name, to the sender.
 *   TCP 9988 (127.0.0.1): on accept pushes the all-status frame 0x08, answers commands with status
 *       frames 55 77 05 LL_HI LL_LO T PAYLOAD (one write each, spaced GAP_MS apart), and sends the
 *       keep-alive status 0x7f every 2 s unless silent. A new link replaces the old one.
 *   UDP 8989 (127.0.0.1): on 55 77 36 00 00 streams 640x480 JPEG frames (~12 fps) back to the
 *       sender in IpCamera's packets ([0] frame id, [1] last flag, [2] packet count, [3] head flag);
 *       55 77 37 00 00 stops.
 *   RTSP (554) is not served.
 *
 * Run:
 *   javac -d /tmp/wc stubs/wificamera/WifiCamera.java
 *   java -cp /tmp/wc wificamera.WifiCamera [name [model [mask [battery [protocol [keyFunc]]]]]]
 * Defaults: CAM-TEST X7 00000014 55 0x10 2
 *   mask     = 8 hex digits, funcMask[0..3]; 00000014: battery shown, LED and shake controls shown
 *   protocol = 0x00 RTSP or 0x10 MJPEG
 *   keyFunc  = 0..3; 2 (the default) keeps the shake control (the app ties it to key function 2)
 *
 * Tests: new WifiCamera(...).start(); read commands() (each frame the app sent, heartbeats left
 * out, whole frame from 55 77); push with sendStatus / setBattery / setCharging / pressKey;
 * setSilent(true) lets the app's 5 s watchdog fire; stop() when done.
 */
package wificamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import javax.imageio.ImageIO;

public class WifiCamera {
    public static final int DISCOVERY_PORT = 10500;
    public static final int CONTROL_PORT = 9988;
    public static final int MJPEG_PORT = 8989;
    private static final String VERSION = "V1.0,HW1.0";
    private static final int GAP_MS = 50;
    private static final int KEEP_ALIVE_MS = 2000;
    private static final int FRAME_MS = 80;
    private static final int PACKET_DATA = 1480 - 4;

    private final String initName;
    private final String model;
    private final byte[] mask;
    private final int protocol;
    private final int initKeyFunc;
    private volatile String name;
    private volatile String password = "12345678";
    private volatile int led = 0, level = 2, mode = 1, battery, keyFunc;
    private volatile boolean charging, silent, running;
    private final BlockingQueue<byte[]> commands = new LinkedBlockingQueue<>();

    private final Object sendLock = new Object();
    private final List<Thread> threads = new ArrayList<>();
    private DatagramSocket discoverySocket;
    private DatagramSocket mjpegSocket;
    private ServerSocket serverSocket;
    private volatile Socket client;
    private volatile SocketAddress streamTo;
    private volatile long lastSent;

    public WifiCamera() {
        this("CAM-TEST", "X7", new byte[] {0, 0, 0, 0x14}, 55, 0x10);
    }

    public WifiCamera(String name, String model, byte[] mask, int battery, int protocol) {
        this(name, model, mask, battery, protocol, 2);
    }

    public WifiCamera(String name, String model, byte[] mask, int battery, int protocol, int keyFunc) {
        this.initName = this.name = name;
        this.model = model;
        this.mask = mask.clone();
        this.battery = battery;
        this.protocol = protocol;
        this.initKeyFunc = this.keyFunc = keyFunc;
    }

    /** Binds the three sockets and starts the threads; returns once listening. */
    public void start() throws IOException {
        discoverySocket = new DatagramSocket(null);
        discoverySocket.setReuseAddress(true);
        discoverySocket.bind(new InetSocketAddress(DISCOVERY_PORT));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(loopback, CONTROL_PORT));
        mjpegSocket = new DatagramSocket(null);
        mjpegSocket.setReuseAddress(true);
        mjpegSocket.bind(new InetSocketAddress(loopback, MJPEG_PORT));
        running = true;
        spawn("discovery", this::discoveryLoop);
        spawn("accept", this::acceptLoop);
        spawn("keep-alive", this::keepAliveLoop);
        spawn("mjpeg-cmd", this::mjpegCommandLoop);
        spawn("mjpeg-stream", this::mjpegStreamLoop);
    }

    /** Closes every socket and joins every thread. */
    public void stop() {
        running = false;
        streamTo = null;
        close(discoverySocket);
        close(mjpegSocket);
        close(serverSocket);
        close(client);
        List<Thread> all;
        synchronized (threads) {
            all = new ArrayList<>(threads);
        }
        for (Thread t : all) {
            t.interrupt();
            try {
                t.join(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Frames the app sent on TCP 9988 (from 55 77, heartbeats left out), oldest first. */
    public BlockingQueue<byte[]> commands() {
        return commands;
    }

    public boolean isConnected() {
        return client != null;
    }

    public boolean isStreaming() {
        return streamTo != null;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public int getKeyFunc() {
        return keyFunc;
    }

    public int getLed() {
        return led;
    }

    public int getLevel() {
        return level;
    }

    public int getMode() {
        return mode;
    }

    /** Stops (true) or resumes the 0x7f keep-alive; replies and pushed statuses still go out. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setBattery(int battery) {
        this.battery = battery;
        sendStatus(0x03, (byte) battery);
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
        sendStatus(0x07, (byte) (charging ? 1 : 0));
    }

    /** The device's button: key event 0. */
    public void pressKey() {
        sendStatus(0x12, (byte) 0);
    }

    /** Sends 55 77 05 LL_HI LL_LO type payload to the linked app (LL = 1 + payload length). */
    public void sendStatus(int type, byte... payload) {
        byte[] frame = new byte[6 + payload.length];
        frame[0] = 0x55;
        frame[1] = 0x77;
        frame[2] = 0x05;
        frame[3] = (byte) ((payload.length + 1) >> 8);
        frame[4] = (byte) (payload.length + 1);
        frame[5] = (byte) type;
        System.arraycopy(payload, 0, frame, 6, payload.length);
        synchronized (sendLock) {
            Socket s = client;
            if (s == null) {
                return;
            }
            try {
                OutputStream out = s.getOutputStream();
                out.write(frame);
                out.flush();
                lastSent = System.currentTimeMillis();
                // The app takes each TCP read as exactly one frame: keep frames apart.
                Thread.sleep(GAP_MS);
            } catch (IOException e) {
                close(s);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void sendAllStatus() {
        byte[] modelBytes = model.getBytes(StandardCharsets.US_ASCII);
        byte[] p = new byte[10 + modelBytes.length];
        p[0] = (byte) led;
        p[1] = (byte) level;
        p[2] = (byte) mode;
        p[3] = (byte) battery;
        p[4] = (byte) (charging ? 1 : 0);
        System.arraycopy(mask, 0, p, 5, 4);
        p[9] = (byte) protocol;
        System.arraycopy(modelBytes, 0, p, 10, modelBytes.length);
        sendStatus(0x08, p);
    }

    private void discoveryLoop() {
        byte[] buf = new byte[64];
        while (running) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                discoverySocket.receive(in);
                if (in.getLength() >= 3 && buf[0] == 0x55 && buf[1] == 0x77 && buf[2] == 0x10) {
                    byte[] reply = name.getBytes(StandardCharsets.UTF_8);
                    discoverySocket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stop(), or a send that failed: go on while running
            }
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = serverSocket.accept();
                s.setTcpNoDelay(true);
                Socket old = client;
                client = s;
                close(old);
                spawn("control", () -> serve(s));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            sendAllStatus();
            while (running) {
                byte[] head = new byte[5];
                in.readFully(head);
                byte[] frame = new byte[5 + (((head[3] & 0xff) << 8) | (head[4] & 0xff))];
                System.arraycopy(head, 0, frame, 0, 5);
                in.readFully(frame, 5, frame.length - 5);
                handle(frame);
            }
        } catch (IOException e) {
            // link closed
        } finally {
            close(s);
            synchronized (sendLock) {
                if (client == s) {
                    client = null;
                }
            }
        }
    }

    private void handle(byte[] frame) {
        int cmd = frame[2] & 0xff;
        if (cmd == 0x80) {
            return;
        }
        commands.add(frame);
        int value = frame.length > 5 ? frame[5] : 0;
        String text = new String(frame, 5, frame.length - 5, StandardCharsets.UTF_8);
        switch (cmd) {
            case 0x00:
                led = value;
                sendStatus(0x00, (byte) led);
                break;
            case 0x01:
                level = value;
                sendStatus(0x01, (byte) level);
                break;
            case 0x07:
                mode = value;
                sendStatus(0x05, (byte) mode);
                break;
            case 0x08:
                sendStatus(0x06, VERSION.getBytes(StandardCharsets.US_ASCII));
                break;
            case 0x14:
                sendStatus(0x11, (byte) keyFunc);
                break;
            case 0x11:
                name = text;
                sendStatus(0x04, (byte) cmd, (byte) 0);
                break;
            case 0x0e:
                password = text;
                sendStatus(0x04, (byte) cmd, (byte) 0);
                break;
            case 0x13:
                keyFunc = value;
                sendStatus(0x04, (byte) cmd, (byte) 0);
                sendStatus(0x11, (byte) keyFunc);
                break;
            case 0x0d:
                name = initName;
                password = "12345678";
                keyFunc = initKeyFunc;
                sendStatus(0x04, (byte) cmd, (byte) 0);
                break;
            case 0x06:
            case 0x0a:
            case 0x0b:
                sendStatus(0x04, (byte) cmd, (byte) 0);
                break;
            default:
                break;
        }
    }

    private void keepAliveLoop() {
        while (running) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            if (!silent && client != null && System.currentTimeMillis() - lastSent >= KEEP_ALIVE_MS) {
                sendStatus(0x7f, (byte) 0);
            }
        }
    }

    private void mjpegCommandLoop() {
        byte[] buf = new byte[64];
        while (running) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                mjpegSocket.receive(in);
                if (in.getLength() >= 3 && buf[0] == 'U' && buf[1] == 'w') {
                    if (buf[2] == '6') {
                        streamTo = in.getSocketAddress();
                    } else if (buf[2] == '7') {
                        streamTo = null;
                    }
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void mjpegStreamLoop() {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        int count = 0;
        byte id = 0;
        while (running) {
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                return;
            }
            SocketAddress to = streamTo;
            if (to == null) {
                continue;
            }
            try {
                byte[] jpeg = drawFrame(image, count++);
                int packets = (jpeg.length + PACKET_DATA - 1) / PACKET_DATA;
                for (int i = 0; i < packets; i++) {
                    int off = i * PACKET_DATA;
                    int len = Math.min(PACKET_DATA, jpeg.length - off);
                    byte[] p = new byte[4 + len];
                    p[0] = id;
                    p[1] = (byte) (i == packets - 1 ? 1 : 0);
                    p[2] = (byte) (i == packets - 1 ? packets : 0);
                    p[3] = (byte) (i == 0 ? 0 : 1);
                    System.arraycopy(jpeg, off, p, 4, len);
                    mjpegSocket.send(new DatagramPacket(p, p.length, to));
                }
                id++;
            } catch (IOException e) {
                // closed by stop(), or the receiver went away
            }
        }
    }

    /** A blue-grey background with a red square that moves left to right; the caller keeps it < 65 KiB. */
    private static byte[] drawFrame(BufferedImage image, int count) throws IOException {
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x40, 0x60, 0x80));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.RED);
        g.fillRect((count * 8) % (image.getWidth() - 120), 180, 120, 120);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private void spawn(String what, Runnable body) {
        Thread t = new Thread(body, "WifiCamera-" + what);
        t.setDaemon(true);
        synchronized (threads) {
            threads.removeIf(old -> !old.isAlive());
            threads.add(t);
        }
        t.start();
    }

    private static void close(AutoCloseable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                // already closed
            }
        }
    }

    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : "CAM-TEST";
        String model = args.length > 1 ? args[1] : "X7";
        byte[] mask = new byte[4];
        long m = Long.parseLong(args.length > 2 ? args[2] : "00000014", 16);
        for (int i = 0; i < 4; i++) {
            mask[i] = (byte) (m >> (24 - 8 * i));
        }
        int battery = args.length > 3 ? Integer.parseInt(args[3]) : 55;
        int protocol = args.length > 4 ? Integer.decode(args[4]) : 0x10;
        int keyFunc = args.length > 5 ? Integer.parseInt(args[5]) : 2;
        new WifiCamera(name, model, mask, battery, protocol, keyFunc).start();
        System.out.println("WifiCamera \"" + name + "\" (" + model + ") listening: UDP " + DISCOVERY_PORT
                + " discovery, TCP 127.0.0.1:" + CONTROL_PORT + " control, UDP 127.0.0.1:" + MJPEG_PORT + " MJPEG");
        Thread.currentThread().join();
    }
}
