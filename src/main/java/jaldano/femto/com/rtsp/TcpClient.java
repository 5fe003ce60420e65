/*
 * Connects with a 1 s read timeout, so the read loop wakes at least once a second to recheck isRun
 * after closeSelf. Once connected, a heartbeat thread sends a 0x80 command frame every 2 s while
 * isRun holds. Byte frames go out through sendBytes, one new thread per send, and text goes out
 * through send on a cached pool via a PrintWriter on the same socket stream. When the loop ends,
 * run closes the streams, reports TCP_CLOSED and sets isConnectClosed, which callers can poll.
 */
package jaldano.femto.com.rtsp;

import android.text.TextUtils;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runnable that connects on the caller's thread, then blocks reading until closeSelf is called,
 * the server closes or an I/O error occurs. All results go to the listener as "suc", "err" or "dat".
 */
public class TcpClient implements Runnable {
    private String TAG = "zxdTcpClient";

    private String serverIP;
    private int serverPort;
    private ResultListener resultListener;

    private PrintWriter pw;
    private OutputStream outputStream;
    /**
     * Set true only after a successful connect and cleared by closeSelf; the reader, heartbeat and
     * caller threads all read it, hence volatile.
     */
    private volatile boolean isRun = false;
    /**
     * False while run is working and true after a connect failure or after run's cleanup, so a
     * poller can tell when the thread is done.
     */
    private volatile boolean isConnectClosed = false;
    /**
     * Stops createBeatenThread from starting a second heartbeat while one is still looping.
     */
    private boolean isBeatenAlive = false;   //心跳线程
    /**
     * Reused for every read; onServiceData copies the valid bytes, so the listener's array is not
     * overwritten by later reads.
     */
    private byte[] buff = new byte[1024];    //接收buff
    private ExecutorService exec = Executors.newCachedThreadPool();

    public TcpClient(String ip, int port, ResultListener rl) {
        resultListener = rl;
        serverIP = ip;
        serverPort = port;
    }

    /**
     * Only clears the flag: the reader sees it within about 1 s because of the read timeout, and
     * the heartbeat within its 2 s sleep.
     */
    public void closeSelf() {
        isRun = false;
    }

    public boolean isConnectClosed(){
        return isConnectClosed;
    }

    public void sendBytes(final byte[] sendData) {
        // Null until run has connected, so a send before that, or after a failed connect, reports
        // "out is null" and also clears isRun.
        if (outputStream == null) {
            closeSelf();
            onFailResult("out is null");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    outputStream.write(sendData, 0, sendData.length);
                    outputStream.flush();
                } catch (IOException e) {
                    onFailResult(e.toString());
                    Log.e(TAG, "UnknownHostException:" + e.toString());
                }
            }
        }).start();

    }

    /**
     * Same frame as SocketService.sendCmd: for the heartbeat, cmd 0x80 with length 0 and null data
     * gives the 5 bytes 'U','w',0x80,0,0.
     */
    public void sendCmd(byte cmd, byte[] data, int length){
        byte[] bmsg = new byte[length+5];     //head(2B)+cmd(1B)+len(2B)+data(nB)
        bmsg[0] = 'U';
        bmsg[1] = 'w';
        bmsg[2] = cmd;
        bmsg[3] = (byte) (length>>8);
        bmsg[4] = (byte) length;
        int i=0;
        while (i<length){
            bmsg[i+5] = data[i];
            i++;
        }
        sendBytes(bmsg);
    }

    /**
     * The checks run on the pool thread, so an empty message or missing writer is reported to the
     * listener asynchronously, not returned to the caller.
     */
    public void send(final String msg) {// 数据要通过线程发送到网络
        exec.execute(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(msg)) {
                    onFailResult("msg is empty");
                    return;
                }
                if (pw == null) {
                    onFailResult("out is null");
                    return;
                }
                pw.print(msg);
                pw.flush();
            }
        });
    }

    private void onFailResult(String err){
        if (resultListener != null){
            resultListener.onResult(SockConstant.TCP_ERROR, err, null);
        }
    }

    private void onSucResult(String suc){
        if (resultListener != null){
            resultListener.onResult(SockConstant.TCP_SUCC, suc,null);
        }
    }

    private void onServiceData(byte[] buff, int len){
        if (resultListener != null && len > 0){
            resultListener.onResult(SockConstant.TCP_DATA, null,
                    Arrays.copyOfRange(buff, 0, len));
        }
    }

    @Override
    public void run() {
        // A second run on the same object while connected returns at once; run itself blocks its
        // calling thread until the loop ends.
        if (isRun) {
            Log.e(TAG, "tcp is running");
            return;
        }

        Log.i(TAG, "tcp socket run @ " + serverIP + ":" + serverPort);
        isConnectClosed = false;
        Socket sk;
        InputStream is;
        DataInputStream dis;

        try {
            sk = new Socket(serverIP, serverPort);
            // An idle read then throws SocketTimeoutException every second; the loop catches it
            // and continues, so isRun gets rechecked.
            sk.setSoTimeout(1000); //设置阻塞时间  (设置阻塞)
            pw = new PrintWriter(sk.getOutputStream(), true);
            is = sk.getInputStream();
            outputStream = sk.getOutputStream();
            dis = new DataInputStream(is);

            if (sk.isConnected()) {
                isRun = true;
                onSucResult("连接服务器成功");
            } else {
                onFailResult("连接服务器失败");
            }

        } catch (UnknownHostException e) {
            Log.e(TAG, "UnknownHostException:" + e.toString());
            onFailResult(SockConstant.TCP_CONN_ERR);
            isConnectClosed = true;
            return;
        } catch (IOException e) {
            Log.e(TAG, "IOException:" + e.toString());
            onFailResult(SockConstant.TCP_CONN_ERR);
            isConnectClosed = true;
            return;
        }

        createBeatenThread();

        while (isRun) {
            try {
                // Read returns -1 at end of stream: the server has closed, so the loop ends as on
                // an error. onServiceData ignores len 0.
                int len = dis.read(buff);
                if (len < 0) {
                    closeSelf();
                    break;
                }
                onServiceData(buff, len);

            } catch (SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                e.printStackTrace();
                closeSelf();
                break;
            }
        }
        // The close notice goes out through onFailResult, so the listener sees it with status
        // TCP_ERROR; if any close throws, the notice is skipped.
        try {
            pw.close();
            is.close();
            dis.close();
            sk.close();
            onFailResult(SockConstant.TCP_CLOSED);
        } catch (IOException e) {
            e.printStackTrace();
        }

        isConnectClosed = true;
        Log.e(TAG, "run end----");
    }

    private void createBeatenThread(){
        // Called after isRun is set, so a failed connect never starts a heartbeat.
        if (!isRun) return;
        if (isBeatenAlive) return;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Set inside the new thread, so a second call made right after t.start can still
                // pass the check above.
                isBeatenAlive = true;
                while (isRun){
                    sendCmd((byte) -128, null, 0);        //心跳包：0x80
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
                isBeatenAlive = false;
            }
        });
        t.start();
    }

    public interface ResultListener{
        void onResult(String status, String mes, byte[] data);
    }
}
