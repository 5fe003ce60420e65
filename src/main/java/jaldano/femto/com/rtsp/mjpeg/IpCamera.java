package jaldano.femto.com.rtsp.mjpeg;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Receives JPEG frames from a camera over UDP, rebuilds them from packets, and hands each complete
 * frame to the callback.
 */
public class IpCamera {
    private String TAG = "BEKEN_ZXD";
    private boolean isIpcameraOn = false;
    private int jpgLen = 0, jpgId = 0, jpgPaketCnt = 0,  m_TolFramPerIntv = 0;
    private volatile DatagramSocket mUdpSocket ;
    private byte[] jpgBuf;
    private String mIpAddr;
    private int mPort;
    private boolean isPause = false;
    private ipcameraCallback ipcallback;
    private volatile boolean recieveThreadStarted = false;
    // One thread at most, ending when idle: commands go out in the order they were sent.
    private final ThreadPoolExecutor mCommandSender = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    public interface ipcameraCallback {
        void onJpgRecieved(byte[] data);
    }

    public IpCamera(ipcameraCallback callback) {
        isIpcameraOn = false;
        // Maximum frame size; any larger frame is discarded in checkJpegData.
        jpgBuf = new byte[65 * 1024];
        this.ipcallback = callback;
        Log.i(TAG, "create ipcamera");
    }

    public boolean isIpcameraOn() {
        return isIpcameraOn;
    }

    /**
     * Sends the 5-byte command on the command thread, after those sent before it, since Android
     * forbids network calls on the main thread. A third byte of '6' starts the stream and '7'
     * stops it.
     */
    private void openMjepg(boolean isOpen) {
        if(null == mUdpSocket) {
            Log.e(TAG, "stop image but udp socket null");
            return;
        }
        mCommandSender.execute(() -> {
            try {
                //1.open mjpeg: Uw6,
                //2.stop mjpeg: Uw7,
                byte[] start_jpg = new byte[]{'U', 'w', '6', 0x00, 0x00};
                if(!isOpen) {
                    start_jpg[2] = '7';
                }
                InetAddress ipAddress = InetAddress.getByName(mIpAddr);
                DatagramPacket startPacket = new DatagramPacket(start_jpg, start_jpg.length, ipAddress, mPort);
                mUdpSocket.send(startPacket);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    public boolean open(String ip, int port) {
        Log.i(TAG, "open camera");
        try {
            // Releases any earlier socket, so the old receive thread sees null and exits.
            close();
            mIpAddr = ip;
            mPort = port;
            mUdpSocket = new DatagramSocket();
            startGetUdpDataThread();
            openMjepg(true);
            isIpcameraOn = true;
        } catch(Exception ex){
            ex.printStackTrace();
        }
        // False if opening failed.
        return isIpcameraOn;
    }

    public void pause() {
        isPause = true;
        openMjepg(false);
    }

    public void resume() {
        isPause = false;
        openMjepg(true);
    }

    private void startGetUdpDataThread(){
        if (recieveThreadStarted) {
            Log.e(TAG, "already started get upd data thread");
            return;
        }
        // Set before the thread starts; the thread clears it when it ends.
        recieveThreadStarted = true;
        new Thread(() -> {
            // Datagrams longer than 1480 bytes are truncated to this buffer.
            byte[] buf = new byte[1480];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            int try_timer_cnt = 0;
            // The loop ends when close() sets the socket to null.
            while (mUdpSocket != null) {
                try {
                    mUdpSocket.setSoTimeout(2000);
                    mUdpSocket.receive(packet);
                    handleDate(packet.getData(), packet.getLength());
                    try_timer_cnt = 0;
                } catch (SocketTimeoutException ex) {
                    // while paused, timeouts are expected and do not count
                    if (!isPause) {
                        Log.i(TAG, "get udp over time, restart mjpeg");
                        // Seven timeouts in a row, about 14 s with no data, end the thread; any
                        // received packet resets the count.
                        if (try_timer_cnt++ > 5) {
                            break;
                        }
                        openMjepg(false);
                        openMjepg(true);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "mUdpSocket recieve error");
                    ex.printStackTrace();
                }
            }
            recieveThreadStarted = false;
            Log.i(TAG, "udp recieved thread out");
        }).start();
    }

    public void close() {
        // Sends the stop command, then sleeps 10 ms so it can go out before the socket closes, and
        // waits for the receive thread to end.
        if (isIpcameraOn && mUdpSocket != null) {
            openMjepg(false);
            try {
                Thread.sleep(10);
            } catch (Exception ex) {
            }
            mUdpSocket.close();
            mUdpSocket = null;
            // The receive thread sees null and ends: no frame is handed on after this, and the
            // next open starts a thread of its own.
            while (recieveThreadStarted) {
                try {
                    Thread.sleep(1);
                } catch (Exception ex) {
                }
            }
            Log.i(TAG, "udp socket closed");
        }
        isIpcameraOn = false;
    }

    private void handleDate(byte[] data, int len) {
        checkJpegData(data, len);
    }

    private void checkJpegData(byte[] data, int Len) {
        if(Len < 4) return;
        // packet header: frame id, last-packet flag, packet count, head flag
        int tmpPakdId = data[0],  tmpPakdFlag = data[1], tmpPakdCnt = data[2], headFlag = data[3];
        int jpgStart = 4, dataLen = Len - jpgStart;
        // A new id means the previous frame was incomplete, so its partial data is dropped.
        if(jpgId != tmpPakdId) {
            Log.i(TAG, String.format(Locale.getDefault(), "lost. cid:%d, gid:%d, gcnt:%d", jpgId, tmpPakdId, jpgPaketCnt));
            jpgId = tmpPakdId;
            jpgLen = 0;
            jpgPaketCnt = 0;
        }
        // An oversized frame is discarded whole and the expected id is reset to 0.
        if(jpgLen + dataLen > jpgBuf.length) {
            Log.i(TAG, "get jpg len too long: " + (jpgLen + dataLen));
            jpgLen = 0;
            jpgPaketCnt = 0;
            jpgId = 0;
            return;
        }
        // The first packet of a frame should begin with 0xFF, the JPEG marker prefix; a mismatch
        // is only logged.
        if(0 == headFlag && 0 == jpgLen) {
            if(data[4] != (byte) 0xFF) {
                Log.e(TAG, "err jpg head: " + data[4]);
            }
        }
        System.arraycopy(data, jpgStart, jpgBuf, jpgLen, dataLen);
        jpgLen += dataLen;
        jpgPaketCnt += 1;
        // On the last packet a frame is delivered only if all of its counted packets arrived;
        // either way the next id is expected.
        if((tmpPakdFlag != 0))  {
            m_TolFramPerIntv += 1;
            //deliver complete jpg
            if(jpgPaketCnt == tmpPakdCnt) {
                if(null != ipcallback){
                    // Copied because jpgBuf is reused for the next frame.
                    ipcallback.onJpgRecieved(Arrays.copyOfRange(jpgBuf,0, jpgLen));
                }
            }
            //start new jpg
            jpgLen = 0;
            jpgId += 1;
            jpgPaketCnt = 0;
        }
    }
}
