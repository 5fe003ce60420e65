/*
 * Keeps one TCP connection to the ip and port taken from the start intent, for clients bound in
 * the same process through SocketBinder. A client sets a listener and calls initSocket. The
 * connect thread then connects, and on success starts a receive thread and a heartbeat timer.
 * Connect failures, heartbeat failures and onDestroy all go through releaseSocket. It tears
 * everything down and, while reconnecting is allowed, starts a new attempt, up to
 * RECONNECT_MAX_CNT in a row. The socket, streams, timer, task and retry counter are plain fields
 * shared by the connect, receive, send and timer threads and the caller.
 */
package jaldano.femto.com.rtsp;

import android.app.Service;
import android.content.Intent;
import android.net.Network;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import jaldano.femto.com.rtsp.Utility.WifiUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;

public class SocketService extends Service {
    private String TAG = "socket";
    /**
     * Set only by onStartCommand and read by the connect thread, so the service must be started
     * with both extras before initSocket runs.
     */
    private String ip;
    private String port;
    /**
     * Null means no attempt or connection is active; initSocket starts only when this is null, and
     * releaseSocket closes it and sets it back to null.
     */
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Heartbeat timer; releaseSocket cancels it and sets it to null, and createBeatenThread builds
     * a new one for the next connection.
     */
    private Timer timer = new Timer();
    private TimerTask task;

    /**
     * Worked through releaseSocket: reconnectCnt goes 0→1 and 1→2, and each of those releases
     * retries. The third release without a success in between takes it to 3 > 2, so the counter
     * resets and the service stops retrying.
     */
    private static final int RECONNECT_MAX_CNT = 2;    //最大重连次数

    /**
     * Together with socket, it guards initSocket against starting a second connect thread;
     * releaseSocket clears it so the next attempt can start.
     */
    private Thread connectThread;
    private SocketBinder sockerBinder = new SocketBinder();
    private SocketServiceListener socketServiceListener;
    /**
     * Cleared by stopService and onDestroy and not set back to true in this class, so after either
     * one releaseSocket never reconnects again.
     */
    private boolean isReConnect = true;
    private int reconnectCnt = 0;        //重连次数计数

    /**
     * Bound to the main looper so toastMsg posts run on the UI thread, whichever worker thread
     * calls it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());


    /**
     * Runs on the receive thread, so the listener's onServiceData is called off the main thread
     * with a fresh buffer and the count of valid bytes.
     */
    private void onSocketDataRecieve(byte[] data, int len) {
        Log.i(TAG,"onSocketDataRecieve: "+len);
        if (socketServiceListener != null){
            socketServiceListener.onServiceData(data, len);
        }
    }

    /**
     * Reports CONNET_LOST to the listener; called from the connect, receive and send threads, so
     * the listener must accept calls from any of them.
     */
    private void onSocketConnectFailed(String errmes){
        if (socketServiceListener != null){
            socketServiceListener.onServiceConnect(SockConstant.CONNET_LOST, errmes);
        }
    }

    //连接成功
    private void onSocketConnectSuccess(String str){
        Log.i(TAG,"onSocketConnectSuccess: "+socketServiceListener);
        if (socketServiceListener != null){
            socketServiceListener.onServiceConnect(SockConstant.CONNET_SUCCESS, str);
        }
    }

    /**
     * A single listener field: setting a new one replaces the old, and events raised before it is
     * set are dropped.
     */
    public void setSocketServiceListener(SocketServiceListener lis){
        Log.i(TAG,"setSocketServiceListener: "+lis);
        socketServiceListener = lis;
    }

    public interface SocketServiceListener{
        public void onServiceConnect(String status, String message);
        public void onServiceData(byte[] data, int len);
        public void onServiceStop();
    }


    /**
     * Hands back the service object itself, which only works for clients in the same process as
     * the service.
     */
    public class SocketBinder extends Binder{
        public SocketService getService(){
            return SocketService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sockerBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //获取ip和端口
        if(intent == null){
            Log.e(TAG,"onStartCommand null intent");
        }
        else{
            ip = intent.getStringExtra(SockConstant.INTENT_IP);
            port = intent.getStringExtra(SockConstant.INTENT_PORT);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Socket.isConnected stays true once a connect has succeeded, even after the peer closes, so
     * this reports whether the current socket ever connected, not whether the link is alive.
     */
    public boolean isSocketConnected(){
        if(socket != null && socket.isConnected()){
            return true;
        }
        return false;
    }

    //停止服务
    private void stopService(){
        isReConnect = false;
        if (socketServiceListener != null){
            socketServiceListener.onServiceStop();
        }
        Log.i(TAG,"stop Service");
    }

    /**
     * Ignored while a socket or connect thread exists, so a second call during an attempt or a
     * live connection does nothing until releaseSocket has cleared both.
     */
    public void initSocket(){
        if(socket == null && connectThread == null){
            connectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    socket = new Socket();
                    // On API 29 and later, if WifiUtil holds a Network, the socket is bound to it
                    // so the connect goes over that network. If binding throws, the listener gets
                    // UNSUPPORT_AUTE_CONN, but the connect below is still tried.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Network mNet = WifiUtil.getIns().getmNetWork();
                        if (mNet!=null) {
                            Log.i(TAG,"netid: "+WifiUtil.getIns().getmWifiManager().getConnectionInfo().getNetworkId());

                            try {
                                mNet.bindSocket(socket);
                            } catch (Exception e) {
                                e.printStackTrace();
                                onSocketConnectFailed(SockConstant.UNSUPPORT_AUTE_CONN);
                            }
                        }
                    }

                    try {
                        //超时连接，超时则抛SocketTimeoutException
                        Log.i(TAG,"connect to "+ip+":"+port);
                        // Waits at most 5000 ms; a timeout arrives as SocketTimeoutException and
                        // is handled in the catch below.
                        socket.connect(new InetSocketAddress(ip, Integer.valueOf(port)),5000);
                        if (socket.isConnected()) {
                            // A success clears the retry count, so a later drop gets the full
                            // RECONNECT_MAX_CNT retries again.
                            reconnectCnt = 0;       //reset
                            Log.i(TAG,"connect success");
                            onSocketConnectSuccess(null);
                            creatRecieveDataThread();
                            createBeatenThread();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Timeout and any other error release at once and count as a retry. No
                        // route stops for good. Refused retries after 5 s.
                        if (e instanceof SocketTimeoutException) {
                            Log.e(TAG,"tcp connected overtime,ip:"+ip+", port:"+port);
                            releaseSocket();
                        }
                        else if (e instanceof NoRouteToHostException) {
                            toastMsg("该地址不存在，请检查");
                            Log.e(TAG,"该地址不存在，请检查");
                            // stopService must run before releaseSocket: it clears isReConnect, so
                            // the release does not start another attempt.
                            stopService();//地址错误，关闭服务
                            releaseSocket();
                        }
                        else if (e instanceof ConnectException) {
                            Log.e(TAG,"连接异常或被拒绝，请检查");
                            // This is a local timer, separate from the heartbeat timer field. That
                            // way, releasing the heartbeat timer does not cancel this delayed
                            // retry. The task ends the timer's thread once it has run.
                            final Timer timer = new Timer();
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    timer.cancel();
                                    releaseSocket();
                                }
                            };
                            timer.schedule(task, 5000);//5s后执行
                        }
                        else {
                            releaseSocket();
                        }
                    }
                }
            });
            connectThread.start();
        }
    }

    private void toastMsg(String msg) {
        handler.post(new Runnable() {

            @Override
            public void run() {
            }
        });
    }

    //接收消息的线程
    private void creatRecieveDataThread(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each read gets a fresh buffer, so data handed to the listener is not overwritten
                // by the next read. Only chunks of at least 5 bytes that start with 'U','w' are
                // passed on; all other chunks are dropped. The loop keeps the socket it started
                // with, as releaseSocket may clear the field from the heartbeat thread.
                Socket sk = socket;
                // On a closed socket, read throws instead of isConnected turning false, so the
                // loop ends through the catch or the end-of-stream break.
                while (sk != null && sk.isConnected()) {

                    try {
                        byte[] buff = new byte[2048];
                        // Writes the shared inputStream field on each pass; releaseSocket does not
                        // close it, because closing the socket closes its streams.
                        inputStream = sk.getInputStream();
                        if (inputStream != null) {
                            int len = inputStream.read(buff);  //读取收到的消息
                            if (len < 0) {  // the device closed the connection
                                onSocketConnectFailed("end of stream");
                                break;
                            }
                            // The length check makes sure the 2-byte header and at least the cmd
                            // and 2-byte length that sendCmd writes are present before the header
                            // bytes are compared.
                            if (len>= 5 && buff[0] == 'U' & buff[1] == 'w'){
                                onSocketDataRecieve(buff, len);
                            }
                        }
                    } catch (IOException e) {
                        // Reports the loss but does not call releaseSocket; teardown and reconnect
                        // come from the heartbeat task's error path or from onDestroy.
                        onSocketConnectFailed(e.getMessage());
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Frame layout is 'U','w', cmd, the length as 2 big-endian bytes, then the payload. For length
     * 300 (0x012C), bytes 3 and 4 are 1 and 0x2C. Lengths over 65535 keep only their low 16 bits
     * in the header. data needs at least length bytes and may be null only when length is 0.
     */
    public void sendCmd(byte cmd, byte[] data, int length){
        byte[] bmsg = new byte[length+5];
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

        sendData(bmsg);
    }

    private void sendData(final byte[] data) {
        // Takes a snapshot of the socket so a release on another thread cannot swap it between the
        // check and the write.
        final Socket sk = socket;
        if (sk != null && sk.isConnected()) {
            // Each send gets its own thread, so the order on the wire of sends made close together
            // is not guaranteed.
            new Thread(new Runnable() {// 必须异步处理否则报错
                @Override
                public void run() {
                    try {
                        outputStream = sk.getOutputStream();
                        if (outputStream != null) {
                            outputStream.write(data);
                            outputStream.flush();
                        }
                    } catch (IOException e) {
                        // A failed write is reported to the listener but does not close the socket
                        // or start a reconnect.
                        onSocketConnectFailed(e.getMessage());
                        e.printStackTrace();
                    }
                }
            }).start();

        } else {
            toastMsg("socket连接错误,请重试");
        }
    }

    //心跳线程
    private void createBeatenThread(){
        if(timer == null){
            timer = new Timer();
        }
        if (task == null){
            task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Reads the socket field, not a snapshot: once it has been released this
                        // throws NullPointerException, which the catch turns into another release.
                        outputStream = socket.getOutputStream();
                        byte[] bmsg = new byte[3];
                        bmsg[0] = 'U';
                        bmsg[1] = 'w';
                        // The heartbeat is a 3-byte frame, 'U','w',0xFF, with no length field,
                        // unlike sendCmd frames.
                        bmsg[2] = (byte)-1;
                        outputStream.write(bmsg);
                        outputStream.flush();
                    } catch (Exception e) {
                        Log.e(TAG,"连接断开，正在重连");
                        // Runs on the timer's own thread. releaseSocket cancels this timer from
                        // inside its task, and a retry then starts from here.
                        releaseSocket();
                        e.printStackTrace();
                    }
                }
            };
        }

        //延迟2500ms，间隔5000ms
        timer.schedule(task,2500,5000);
    }

    //释放资源
    private void releaseSocket(){
        if(task != null){
            task.cancel();
            task = null;
        }
        if (timer != null){
            // purge drops cancelled tasks from the queue, and cancel ends the timer's thread; a
            // cancelled Timer cannot be reused, so it is set to null for createBeatenThread to
            // rebuild.
            timer.purge();
            timer.cancel();
            timer = null;
        }

        if(outputStream != null){
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            outputStream = null;
        }
        if(socket != null){
            try {
                socket.close();
            } catch (IOException e) {
            }
            socket = null;
        }
        if(connectThread != null){
            connectThread = null;
        }

        //重连
        if (isReConnect){
            if (++reconnectCnt > RECONNECT_MAX_CNT){
                reconnectCnt = 0;
                stopService();                //rm service when cnt > max cnt
            }
            else initSocket();               //重连

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG,"socket onDestroy");
        // Cleared before releaseSocket so that tearing down on destroy does not start another
        // connection.
        isReConnect = false;
        releaseSocket();
    }
}
