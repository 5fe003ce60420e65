/*
 * Finds a camera device on the local Wi-Fi by UDP broadcast, keeps a TCP command link to it, and
 * shows its video either as an RTSP stream or as MJPEG frames drawn onto a TextureView. A single
 * instance, made by getmWifiDeviceInstance, registers a receiver for network changes and rescan
 * requests, then starts a background search loop and a one-second watchdog timer. The search loop
 * broadcasts a query, records the responder's address and name, and calls connectDevice, whose
 * TcpClient reports back through onResult; tcpRxDataProcess turns received frames into device
 * state and local broadcasts. The flags devFounded, devConnected, devExit and inDevSearching are
 * shared by the receiver, the search thread, the timer and the TCP callbacks, and they decide when
 * searching restarts. Preview, photo and recording calls need the link to be up and, for drawing,
 * a surface set through startPreview or setPreviewSurface.
 */
package jaldano.femto.com.rtsp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jaldano.femto.com.rtsp.Utility.ImageUtils;
import jaldano.femto.com.rtsp.Utility.SqlUtil;
import jaldano.femto.com.rtsp.Utility.WifiUtil;
import jaldano.femto.com.rtsp.mjpeg.AvcEncoder;
import jaldano.femto.com.rtsp.mjpeg.IpCamera;

import com.euhat.rtsp.euhatrtsplib.EuhatRtspPlayer;
import com.euhat.rtsp.euhatrtsplib.IFrameStreamCallback;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements TcpClient.ResultListener so the TCP client calls onResult on connect success, on
 * failure and for each received packet.
 */
public class WifiDevice extends VideoDevice implements TcpClient.ResultListener{
    private static final String TAG = "zxdWifiDevice";
    /**
     * Volatile so the double-checked creation in getmWifiDeviceInstance hands other threads a
     * fully built instance; onDestory sets it back to null so the next call builds a new one.
     */
    private volatile static WifiDevice mWifiDevice;
    /**
     * Cached pool that runs each TcpClient; connectDevice submits a fresh client every time it
     * connects.
     */
    private ExecutorService exec = Executors.newCachedThreadPool();
    private Context mContext;
    /**
     * Registered in the constructor for both network-state changes and the app's device intent
     * action. The watchdog's lost-link broadcast uses the same action, but this receiver ignores
     * it because it only acts on the RESCAN type.
     */
    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // DeviceNotFoundMainActivity asks for a new search.
            if (DataMsgConstant.INTENT_ACTION_DEV.equals(action) && "RESCAN".equals(intent.getStringExtra(DataMsgConstant.TYPE))) {
                reconnect();
                return;
            }

            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
            {
                // Only a network change after a device was found matters here; while nothing is
                // found the search loop is already running.
                if(devFounded == false){
                    return;
                }
                try {
                    String serviceIp = WifiUtil.getServiceIp(context);
                    Log.i(TAG, "network change to " + serviceIp);
                    if (serviceIp == null || (serviceIp.startsWith(getIpAddress().substring(0, getIpAddress().lastIndexOf('.') + 1)) == false)) {
                        devFounded = false;
                        createSearcDeviceThread(context);
                    }
                }catch (Exception e){
                    Log.e(TAG, "wifi BroadcastReceiver error");
                    e.printStackTrace();
                }

            }
        }
    };;
    /**
     * devConnected is set by onResult on TCP success and devFounded by a search reply. devExit
     * stops the search loop and blocks connectDevice until reconnect clears it. inDevSearching
     * keeps a second search thread from starting.
     */
    private boolean devConnected = false;
    private boolean devFounded = false;
    private boolean devExit = false;
    private boolean inDevSearching = false;
    private TcpClient tcpClient = null;
    /**
     * Watchdog counter: the timer task raises it each second, and every TCP success or data
     * callback resets it to zero.
     */
    private int tcpNoDataCnt;
    private Timer timer;
    private TimerTask task;

    /**
     * Builds the single instance with the application context on the first call. Later calls only
     * ask for a new search, which does nothing while a device is already found or a search is
     * running.
     */
    public static WifiDevice getmWifiDeviceInstance(Context context){
        if(mWifiDevice == null){
            synchronized (WifiDevice.class){
                if(mWifiDevice == null){
                    mWifiDevice = new WifiDevice(context.getApplicationContext());
                }
            }
        }else {
            mWifiDevice.createSearcDeviceThread(context);
        }
        return mWifiDevice;
    }
    public static WifiDevice getWifiDevice(){
        return mWifiDevice;
    }
    /**
     * Registers the receiver, starts the first search and starts the watchdog; the timer runs for
     * the life of the instance until onDestory cancels it.
     */
    private WifiDevice(Context context){
        mContext = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(DataMsgConstant.INTENT_ACTION_DEV);
        context.registerReceiver(wifiReceiver, filter);
        createSearcDeviceThread(context);
        checkConnectStatus();
    }
    /**
     * Both flags are checked, and inDevSearching is set on the calling thread before the thread
     * starts, so repeated calls from the receiver, the watchdog or onResume do not launch parallel
     * loops.
     */
    private void createSearcDeviceThread(final Context context){
        if(!devFounded && !inDevSearching){
            devExit = false;
            inDevSearching = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "createSearcDeviceThread");
                    // Loops until a device answers or devExit is set. A device that is found but
                    // not yet connected gets connectDevice on the same pass, and devFounded then
                    // ends the loop.
                    while(devFounded == false && !devExit) {
                        Date beginTime = new Date(System.currentTimeMillis());
                        searchDevice(context);
                        if(devFounded == true && devConnected == false){
                            Log.i(TAG, "connect device");
                            connectDevice(context);
                        }
                        Date currentTime = new Date(System.currentTimeMillis());
                        // Each pass lasts at least 2000 ms: a reply after 500 ms leads to a 1500
                        // ms sleep, while a receive timeout already takes about 2000 ms and sleeps
                        // little or not at all.
                        long adjust =  currentTime.getTime() - beginTime.getTime();
                        if(adjust < 2000){
                            try {
                                Thread.sleep(2000 - adjust);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                    // Cleared only when the loop ends, which lets the next createSearcDeviceThread
                    // call start a new one.
                    inDevSearching = false;
                }
            }).start();

        }
    }
    /**
     * One search attempt: sends a query to the subnet broadcast address and waits up to 2000 ms
     * for the first reply, which becomes the device's address and name.
     */
    private void searchDevice(Context context){
        if(devFounded || devExit){
            Log.e(TAG, "no need search device:"+ devFounded);
            return;
        }
        String serviceIp = WifiUtil.getServiceIp(context);
        if(serviceIp ==  null){
            Log.e(TAG, "get null service ip");
            return;
        }
        String broadcastIp = serviceIp.substring(0, serviceIp.lastIndexOf('.')) + ".255";
        try (DatagramSocket socket = new DatagramSocket(null)) {
            Log.i(TAG, "search device");
            // setReuseAddress takes effect only before bind, and each attempt opens a new socket
            // on the same fixed receive port.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(SockConstant.udpRxPort));
            InetAddress devAddress = InetAddress.getByName(broadcastIp);
            // Query packet: the two header bytes, the get-device command, then two zero bytes.
            byte[] buf = new byte[5];//"Uw"
            buf[0] = 'U';
            buf[1] = 'w';
            buf[2] = SockConstant.CMD_GET_DEV;
            buf[3] = buf[4] = 0;
            DatagramPacket packet = new DatagramPacket(buf, buf.length, devAddress, SockConstant.udpTxPort);
            socket.send(packet);
            byte[] inbuf = new byte[64];
            DatagramPacket inpacket = new DatagramPacket(inbuf, inbuf.length);
            try {
                socket.setSoTimeout(2000);
                socket.receive(inpacket);
                // The reply payload, up to 64 bytes, is taken as the device name using the
                // platform default charset; the sender's address becomes the device IP.
                String devName = new String(inbuf, 0, inpacket.getLength());
                setIpAddress(inpacket.getAddress().getHostAddress());
                setName(devName);
                devFounded = true;
                // A device at the fixed access-point address is treated as soft-AP mode, and any
                // other address as station mode.
                if(getIpAddress().equals(SockConstant.WIFI_AP_IP)){
                    setNetworkMode(SockConstant.MODE_SOFTAP);
                }else {
                    setNetworkMode(SockConstant.MODE_STA);
                }
                Log.i(TAG, "get dev:" + devName + ", " + getIpAddress() + ", " + getName());
            }catch (SocketTimeoutException es){
                Log.e(TAG, "search dev timeout");
            }
        }catch (Exception e){
            Log.e(TAG, "DatagramSocket Error");
            e.printStackTrace();
        }
    }
    @Override
    public void onResume(){
        // When linked, only a protocol value of 16 with an MJPEG receiver present resumes
        // anything. Otherwise searching restarts, unless disconnect has set devExit.
        if (mWifiDevice != null && mWifiDevice.isDevConnected()) {
            // The MJPEG receiver exists once the preview has started.
            if(mWifiDevice.getStreamMediaProtocol() == 16 && mIpCmaera != null){
                mIpCmaera.resume();
            }else if(mWifiDevice.getStreamMediaProtocol() == 0){

            }

        }else if(devExit == false){
            createSearcDeviceThread(mContext);
        }

    }
    @Override
    public void onStop() {
        // Mirrors onResume: protocol 16 closes the MJPEG receiver on stop, while protocol 0 leaves
        // the RTSP player as it is.
        if (mWifiDevice != null && mWifiDevice.isDevConnected()) {
            if(mWifiDevice.getStreamMediaProtocol() == 16){
                mIpCmaera.close();
            }else if(mWifiDevice.getStreamMediaProtocol() == 0){

            }
        }
    }
    @Override
    public void disconnect() {
        // Closes and drops the TCP client and clears both state flags. Setting devExit ends any
        // running search loop at its next check and makes connectDevice refuse until reconnect.
        if(tcpClient != null) {
            tcpClient.closeSelf();
            tcpClient = null;
        }
        devFounded = false;
        devConnected = false;
        devExit = true;
    }
    @Override
    public void onDestory() {
        // Ends the picture too: the screen's texture may go after the link has already dropped.
        stopPreview();
        disconnect();
        mContext.unregisterReceiver(wifiReceiver);
        timer.cancel();
        // After this the instance is spent; clearing the singleton field makes
        // getmWifiDeviceInstance build a new one with a fresh receiver and timer.
        mWifiDevice = null;
    }
    @Override
    public void reconnect(){
        mWifiDevice.devExit = false;
        mWifiDevice.createSearcDeviceThread(mContext);
    }
    @Override
    public void onResult(String cmd, String reason, byte[] data) {
        if(cmd.equals(SockConstant.TCP_ERROR)){
            devConnected = false;
            setConnected(false);
            Log.e(TAG, "device connect failed: " + reason);
        }else if(cmd.equals(SockConstant.TCP_SUCC)){
            devConnected = true;
            tcpNoDataCnt = 0;
            Log.i(TAG, "device connected");
        }else if(cmd.equals(SockConstant.TCP_DATA)) {
            // Any incoming packet counts as a sign of life for the watchdog.
            tcpNoDataCnt = 0;
            tcpRxDataProcess(data);
        }
    }
    /**
     * Counts seconds without TCP success or data while a device is found. The task runs every 1000
     * ms after a 1000 ms delay, and on the sixth tick without a reset (count above 5) it declares
     * the link lost.
     */
    private void checkConnectStatus(){
        tcpNoDataCnt = 0;
        if(timer == null)
            timer = new Timer();
        if(task == null) {
            task = new TimerTask() {
                @Override
                public void run() {
                    if(devFounded == true) {
                        tcpNoDataCnt++;
                        if (tcpNoDataCnt > 5) {
                            tcpNoDataCnt = 0;
                            devConnected = false;
                            devFounded = false;
                            // The lost-link notice goes out as a global broadcast, unlike the
                            // status updates from tcpRxDataProcess, which use
                            // LocalBroadcastManager.
                            Intent intent = new Intent(DataMsgConstant.INTENT_ACTION_DEV);
                            intent.putExtra(DataMsgConstant.DAT_FROM_DEV, SockConstant.STATUS_OF_CON_LOST);
                            setConnected(false);
                            mContext.sendBroadcast(intent);
                            Log.i(TAG, "lost lost");
                            if (tcpClient != null)
                                tcpClient.closeSelf();
                            // devFounded was cleared above, so this starts a fresh search instead
                            // of being skipped.
                            createSearcDeviceThread(mContext);
                        }
                    }
                }
            };
        }
        timer.schedule(task,1000, 1000);
    }
    /**
     * Skips when already connected, when nothing is found, or after disconnect. An old client is
     * closed first and polled every 100 ms until it reports closed, giving up after 21 polls
     * (about 2.1 s). A new client for the found IP then runs on the pool, and its result arrives
     * through onResult.
     */
    private void connectDevice(Context context){
        if(devConnected == true || devFounded == false || devExit)
            return;

        if(tcpClient != null){
            TcpClient closingClient = tcpClient;
            closingClient.closeSelf();
            int wait_to_close = 0;
            while (!closingClient.isConnectClosed()) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {

                }
                wait_to_close++;
                if(wait_to_close > 20){
                    Log.e(TAG, "wait close tcp error");
                    break;
                }
            }
            tcpClient = new TcpClient(getIpAddress(), SockConstant.tcpPort, this);
        }else {
            tcpClient = new TcpClient(getIpAddress(), SockConstant.tcpPort, this);
        }
        exec.execute(tcpClient);
    }
    /**
     * Frame layout: bytes 0 and 1 are the header, byte 2 the command flag, bytes 3-4 a big-endian
     * length, byte 5 the status type, and bytes from 6 on its payload. As the copies below assume,
     * the length counts the status-type byte plus the payload.
     */
    private void tcpRxDataProcess(byte[] data){
        if(data.length < SockConstant.CMD_HEAD_LEN) return;
        boolean needResponseUi = false;
        if((data[0] == SockConstant.CMD_HEAD_H) && (data[1] == SockConstant.CMD_HEAD_L)) {
            int len = 0;
            byte flag = data[2];
            if(flag == SockConstant.CMD_UPDATE_STATUS){//get status
                // High byte first, with sign bits masked off: data[3]=0x01 and data[4]=0x02 give
                // 258.
                len = (data[3]&0xff) << 8;
                len |= data[4] & 0xff;
                if(len == 0){
                    Log.e(TAG, "status len should not be 0");
                    return;
                }
                byte statusType = data[5];
                Intent intent = new Intent(DataMsgConstant.INTENT_ACTION_DEV);
                intent.putExtra(DataMsgConstant.DAT_FROM_DEV, statusType);
                switch (statusType){
                    case SockConstant.STATUS_OF_LED://get led
                        // A value above 1 is also kept as the brightness; 0 means off and any
                        // other value means on. setDevLedStatus sends the kept brightness back
                        // when switching on.
                        if(data[6] > 1){
                            setBrightness(data[6]);
                        }
                        if(data[6] != 0){
                            setLedOn(true);
                        }else {
                            setLedOn(false);
                        }
                        needResponseUi = true;
                        break;
                    case SockConstant.STATUS_OF_SHAKE_LEVEL://get shake lvl
                        setShakeLevel(data[6]);
                        needResponseUi = true;
                        break;
                    case SockConstant.STATUS_OF_BATVAL://get battery
                        setElecQuanPercent(data[6]);
                        needResponseUi = true;
                        break;
                    case SockConstant.STATUS_OF_CMD_RES://get response of cmd
                        Log.i(TAG, "get response of " + data[6] + "(" + data[7] + ")");
                        byte responseCmd = data[6];
                        byte responseRes = data[7];
                        intent.putExtra(DataMsgConstant.DEV_RESPONSECMD, responseCmd);
                        intent.putExtra(DataMsgConstant.DEV_RESPONSERES, (int)responseRes);
                        needResponseUi = true;
                        break;
                    case SockConstant.STATUS_OF_SHAKE_MODE://get shake mode
                        setShakeMode(data[6]);
                        needResponseUi = true;
                        break;
                    case SockConstant.STATUS_OF_DEV_VERSION://get soft version
                        // Copies len-1 bytes, from index 6 up to but not including 5+len; with len
                        // 6 that is bytes 6 to 10. Commas become line breaks for display.
                        byte[] versionBytes = Arrays.copyOfRange(data, 6, 5+len);
                        String version = new String(versionBytes);
                        version = version.replace(',', '\n');
                        setSoftVersion(version);
                        needResponseUi = true;
                        break;
                    case SockConstant.STATUS_OF_CHARGE://get battery info
                        if(data[6] != 0){
                            setInCharging(true);
                        }else {
                            setInCharging(false);
                        }
                        needResponseUi = true;
                        break;
                    case SockConstant.STATUS_OF_ALL://get all status
                        if(data[6]!=0) {
                            setLedOn(true);
                        }else {
                            setLedOn(false);
                        }
                        setShakeLevel(data[7]);
                        setShakeMode(data[8]);
                        setElecQuanPercent(data[9]);
                        if(data[10] != 0)
                            setInCharging(true);
                        else {
                            setInCharging(false);
                        }
                        // Bytes 11-14 form the function mask. The stream protocol and the mode
                        // name are read only when len shows they were sent.
                        setFuncMask(Arrays.copyOfRange(data, 11, 15));
                        setBrightness(data[6]);
                        if(len > 10){
                            // Only the high four bits are kept: a byte 0x12 gives 16, and a byte
                            // 0x05 gives 0, which startPreview treats as RTSP.
                            setStreamMediaProtocol(data[15] & 0xf0);
                        }
                        if(len > 11){
                            // The mode name runs from index 16 up to 5+len, exclusive; with len 14
                            // that is bytes 16 to 18.
                            String modeString = new String(Arrays.copyOfRange(data, 16, 6+len-1));
                            setModeName(modeString);
                        }
                        // The device mode is looked up from the mode name, so the resolution used
                        // by photos and recording follows this packet. A full-status packet also
                        // marks the device connected and asks for its key function.
                        setDeviceMode(DeviceMode.getByName(getModeName()));
                        setConnected(true);
                        getDevKeyFunc();
                        Log.i(TAG, "get status of all with len: "+len+"cmode:"+getModeName());
                        needResponseUi = true;
                        break;

                    case SockConstant.STATUS_OF_DEV_KEY_FUNC://get dev function
                        Log.i(TAG, "get dev func: "+data[6]);
                        setKeyFunc(data[6]);
                        boolean isShakeFunc = false;
                        if(data[6] == 2)
                            isShakeFunc = true;
                        setShakeFuncEnbale(isShakeFunc);
                        needResponseUi = true;
                        break;

                    case SockConstant.STATUS_OF_DEV_KEY_EVENT:
                        Log.i(TAG, "get dev key event: "+data[6] + "(" + getKeyFunc() + ")");
                        needResponseUi = true;
                        break;
                    case SockConstant.STATUS_OF_NULL:
                        break;
                    default:
                        Log.e(TAG, "get unknown status:"+statusType);
                        break;
                }
                // Only the status types that set needResponseUi reach the UI. For every status
                // frame, known or not, the bytes from the status type on are passed to
                // onDevDataRecieved.
                if(needResponseUi)
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                byte[] realBuf = Arrays.copyOfRange(data, 5, data.length);
                onDevDataRecieved(realBuf);
            }else {
                Log.e(TAG, "get dev cmd :"+data[2]);
            }
        }else {
            Log.e(TAG, "get unkonwn tcp data:"+data[0] + ", "+data[0]);
        }

    }
    public boolean isDevConnected(){
        return devConnected;
    }

    @Override
    public void setDevName(String newName) {
        // Commands are sent only once onResult has marked the link up; the name is encoded as
        // UTF-8.
        if(devConnected && tcpClient != null){
            byte[] bytes = newName.getBytes(StandardCharsets.UTF_8);
            Log.i(TAG, "set dev name:"+newName + ", " + bytes.length);
            tcpClient.sendCmd(SockConstant.CMD_SET_DEV_NAME, bytes, bytes.length);
        }
    }
    @Override
    public void setDevPassword(String newPassword) {
        if(devConnected && tcpClient != null){
            byte[] bytes = newPassword.getBytes(StandardCharsets.UTF_8);
            tcpClient.sendCmd(SockConstant.CMD_SET_DEV_PWD, bytes, bytes.length);
        }
    }

    @Override
    public void setDevLedStatus(boolean ledStatus) {
        if(devConnected && tcpClient != null){
            // Does nothing when the cached state already matches. Switching on sends the stored
            // brightness when it is above 1, otherwise 1; switching off sends 0.
            if(isLedOn() == ledStatus)
                return;
            byte[] payload = new byte[1];
            payload[0] = (byte) (ledStatus == true ? 1:0);
            if(ledStatus == true && getBrightness() > 1)
                payload[0] = (byte)getBrightness();
            tcpClient.sendCmd(SockConstant.CMD_SET_LED, payload, payload.length);
        }
    }

    @Override
    public void setDevBrightness(int brightness) {
        if(devConnected && tcpClient != null){
            // Brightness shares the LED command: the single byte carries the level, cast down to a
            // byte.
            if(getBrightness() == brightness)
                return;
            byte[] payload = new byte[1];
            payload[0] = (byte) brightness;
            tcpClient.sendCmd(SockConstant.CMD_SET_LED, payload, payload.length);
        }
    }

    @Override
    public void setDevShakeLevel(int level) {
        if(devConnected && tcpClient != null){
            // Skips when the cached level already matches. The cache is not changed here; only the
            // device's status reply updates it.
            if(getShakeLevel() == level)
                return;
            byte[] payload = new byte[1];
            payload[0] = (byte) level;
            tcpClient.sendCmd(SockConstant.CMD_SET_SHAKE_LEVEL, payload, payload.length);
        }
    }

    @Override
    public void setDevShakeMode(int mode) {
        if(devConnected && tcpClient != null){
            if(getShakeMode() == mode)
                return;
            byte[] payload = new byte[1];
            payload[0] = (byte) mode;
            tcpClient.sendCmd(SockConstant.CMD_SET_SHAKE_MODE, payload, payload.length);
        }
    }

    @Override
    public void setDevNetworkMode(int mode, String[] wifiInfo) {
        // Unlike the other setters, this checks only for a client, not devConnected. Station mode
        // sends the two wifiInfo entries joined by a newline in the platform charset; AP mode is
        // requested only when the device is not already in it.
        if(tcpClient != null){
            if(mode == SockConstant.MODE_STA){
                String wifiInfoString = wifiInfo[0] + '\n' + wifiInfo[1];
                byte[] wifiInfoBytes = wifiInfoString.getBytes();
                tcpClient.sendCmd(SockConstant.CMD_SET_DEV_WIFI_2_STA, wifiInfoBytes, wifiInfoBytes.length);
            }else if(mode == SockConstant.MODE_SOFTAP){
                if(getNetworkMode() != mode)
                    tcpClient.sendCmd(SockConstant.CMD_SET_DEV_WIFI_2_AP, null, 0);
            }
        }
    }

    @Override
    public void shutDownDev() {
        if(tcpClient != null){
            tcpClient.sendCmd(SockConstant.CMD_SHUTDOWN_DEV, null, 0);
        }
    }

    @Override
    public void resetDev() {
        if(tcpClient != null) {
            // The two fixed bytes go as the reset payload, and the cached key function is set to
            // -1 until the device reports it again.
            tcpClient.sendCmd(SockConstant.CMD_RESET_DEV, new byte[] {(byte)0xaa, (byte)0xbb}, 2);
            setKeyFunc(-1);
        }
    }

    @Override
    public void setDevKeyFunc(int mode) {
        if(tcpClient != null) {
            tcpClient.sendCmd(SockConstant.CMD_SET_DEV_KEY_FUNC, new byte[] {(byte)mode}, 1);
        }
    }

    @Override
    public void getDevKeyFunc() {
        if(tcpClient != null) {
            tcpClient.sendCmd(SockConstant.CMD_GET_DEV_KEY_FUNC, null, 0);
        }
    }

    /***************************************life y c l e controll*************************************/
    private EuhatRtspPlayer mRtspPlayer;
    private AvcEncoder mAvcEncoder;
    private TextureView mPreviewSurface;
    private boolean isStartRecording;
    private String mRecordFilename;
    private IpCamera mIpCmaera;

    @Override
    public void startPreview(TextureView textureView) {
        // Surface writes take the same lock as drawBitmap, so a frame is never drawn while the
        // surface is swapped; a null view keeps the previous surface.
        synchronized (this) {
            if (textureView != null) {
                mPreviewSurface = textureView;
            }
        }
        // Any running stream is closed first. Then protocol 0 opens RTSP, and any other value
        // opens the MJPEG receiver.
        if(mRtspPlayer != null){
            closeRtspStream();
        }
        if(mIpCmaera != null){
            closeIpcamera();
        }
        if(mWifiDevice.getStreamMediaProtocol() == 0){
            startRtspPlay();
        }else if(mWifiDevice.getStreamMediaProtocol() != 0) {
            startMjpegPlay();
        }
    }

    @Override
    public void stopPreview() {
        // Clearing the surface under the lock makes pending drawBitmap threads return without
        // drawing.
        synchronized (this) {
            if (mPreviewSurface != null) {
                mPreviewSurface = null;
            }
        }
        if (mRtspPlayer != null) {
            closeRtspStream();
        }
        if (mIpCmaera != null) {
            closeIpcamera();
        }
    }

    @Override
    public void takePhoto(String fileFullPath) {
        // The bitmap is sized to the device mode's resolution, and TextureView.getBitmap scales
        // the current frame into it. The circle mask is added only when the device's image is not
        // already circular.
        if(mPreviewSurface != null){
            Size softSize = getVideoSoftResulation();
            Bitmap previewBmp = Bitmap.createBitmap(softSize.getWidth(), softSize.getHeight(), Bitmap.Config.ARGB_8888);
            if(previewBmp == null) {
                Log.e(TAG, "get null bitmap");
                return;
            }
            mPreviewSurface.getBitmap(previewBmp);
            if(!mWifiDevice.isImageCircle()){
                previewBmp = ImageUtils.drawCircleView(previewBmp);
                Log.i(TAG, "image not circle, draw circle");
            }
            ImageUtils.saveBitmapInFile(fileFullPath, previewBmp);
        }
    }

    @Override
    public void startVideoRecord(String fileFullPath, int width, int height, int fps) {
        // Starts once per recording, and only while linked. Non-RTSP streams get an AvcEncoder
        // sized to the mode resolution, with a last argument of 5 × width × height (640×480 gives
        // 1,536,000); the MJPEG frame callback feeds it. RTSP recording is handed to the player.
        if(mWifiDevice != null && mWifiDevice.isDevConnected() && isStartRecording == false) {
            mRecordFilename = fileFullPath;
            if (mWifiDevice.getStreamMediaProtocol() != 0) {
                Size softSize = getVideoSoftResulation();
                int newHeight = softSize.getHeight();
                int newWidth = softSize.getWidth();
                mAvcEncoder = new AvcEncoder(fileFullPath,
                        newWidth,
                        newHeight,
                        fps, 5 * newHeight * newWidth);
                mAvcEncoder.StartEncoderThread();
            }else if(mWifiDevice.getStreamMediaProtocol() == 0){
                mRtspPlayer.startRecording(fileFullPath);
            }
            isStartRecording = true;
        }
    }

    @Override
    public void stopVideoRecord() {
        // Stops whichever recorders exist, then reads the file's duration and stores it with the
        // file name through SqlUtil.
        isStartRecording = false;
        if(mAvcEncoder != null){
            mAvcEncoder.StopThread();
        }
        if(mRtspPlayer != null){
            mRtspPlayer.stopRecording();
        }
        int duration = ImageUtils.getLocalVideoDuration(mRecordFilename);
        SqlUtil.getIns().insertFileData(mRecordFilename, String.valueOf(duration));
    }

    @Override
    public void getDevSoftVersion() {
        if(devConnected && tcpClient != null) {
            tcpClient.sendCmd(SockConstant.CMD_GET_DEV_VERSION, null, 0);
        }
    }

    @Override
    public void setPreviewSurface(TextureView textureView) {
        // Swaps the surface under the same lock as drawBitmap and, for RTSP, points the player at
        // a new Surface built from the view's texture.
        synchronized (this) {
            mPreviewSurface = textureView;
            if(mRtspPlayer != null){
                Log.i(TAG, "surface w:"+mPreviewSurface.getWidth() + ", h: " + mPreviewSurface.getHeight());
                mRtspPlayer.setPreviewDisplay(new Surface(mPreviewSurface.getSurfaceTexture()));
            }
        }
    }
    private Size getVideoSoftResulation(){
        DeviceMode deviceMode = mWifiDevice.getDeviceMode();
        return deviceMode.getResolution();
    }
    private void startRtspPlay() {
        String address = "rtsp://" + mWifiDevice.getIpAddress()+":554/live.sdp";
        openRtspStream(address);
    }

    /**
     * Reuses the player if one exists. The display surface is set and preview started before open,
     * so mPreviewSurface must be set by then. Each frame callback copies the player's video size
     * into the device and signals a received frame.
     */
    private void openRtspStream(String address) {
        if (mRtspPlayer == null) {
            mRtspPlayer = new EuhatRtspPlayer();
        }
        mRtspPlayer.setPreviewDisplay(new Surface(mPreviewSurface.getSurfaceTexture()));
        mRtspPlayer.startPreview();
        mRtspPlayer.open(address, 8000, 0, 5000, 30, 100);
        mRtspPlayer.setFrameStreamCallback(new IFrameStreamCallback() {
            @Override
            public void onFrameStream(ByteBuffer buf, int bSize) {
                mWifiDevice.setVideoWidth(mRtspPlayer.getVideoWidth());
                mWifiDevice.setVideoHeight(mRtspPlayer.getVideoHeight());
                mWifiDevice.onVideoFrameRecieved();
            }
        });
    }

    /**
     * Destroys the player and drops it, so the next openRtspStream builds a new one.
     */
    private void closeRtspStream() {
        if (mRtspPlayer != null) {
            mRtspPlayer.destroy();
            mRtspPlayer = null;
        }
    }

    private void startMjpegPlay(){
        openIpcamera();
    }
    /**
     * Creates the MJPEG receiver once and reuses it; the device's MJPEG port is opened only when
     * the receiver is not already on.
     */
    private void openIpcamera(){
        if(mIpCmaera == null) {
            mIpCmaera = new IpCamera(data -> {
                // Each payload is decoded with BitmapFactory; a frame that fails to decode is
                // dropped and does not count as received.
                Bitmap drawBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if(drawBitmap == null) {
                    Log.e(TAG, "get null bitmap");
                    return;
                }
                drawBitmap(drawBitmap);
                mWifiDevice.setVideoWidth(drawBitmap.getWidth());
                mWifiDevice.setVideoHeight(drawBitmap.getHeight());
                // While recording, frames whose size differs from the mode resolution are scaled
                // to it, so every frame matches the encoder's size; they are then circle-masked
                // before encoding.
                if (isStartRecording == true) {
                    Size softSize = getVideoSoftResulation();
                    if (drawBitmap.getWidth() != softSize.getWidth() || drawBitmap.getHeight() != softSize.getHeight()) {
                        drawBitmap = ImageUtils.bitmapCenterScale(drawBitmap, softSize.getWidth(), softSize.getHeight());
                    }
                    drawBitmap = ImageUtils.drawCircleView(drawBitmap);
                    mAvcEncoder.encoderImage(drawBitmap);
                }
                mWifiDevice.onVideoFrameRecieved();
            });
        }
        Log.i(TAG, "openIpcamera: "+ mIpCmaera.isIpcameraOn());
        if(!mIpCmaera.isIpcameraOn()) {
            mIpCmaera.open(getIpAddress(), SockConstant.mjpegPort);
        }
    }
    private void closeIpcamera(){
        if (mIpCmaera != null) {
            mIpCmaera.close();
        }
    }
    /**
     * Each frame is drawn on its own thread while holding the instance lock, so it waits for
     * surface changes and skips drawing once the surface is null. The image is stretched to the
     * view's full size, and unlockCanvasAndPost runs in finally so a failed draw still releases
     * the canvas.
     */
    private void drawBitmap(Bitmap picture){
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (WifiDevice.this){
                    if(mPreviewSurface == null)
                        return;

                    Rect dst;
                    Canvas canvas = null;
                    try{
                        dst= new Rect(0,0, mPreviewSurface.getWidth(), mPreviewSurface.getHeight());//画布的大小
                        canvas = mPreviewSurface.lockCanvas();
                        if(canvas != null){
                            Paint paint = new Paint();
                            try {
                                canvas.drawBitmap(picture,null, dst, paint);
                            }catch (Exception e){
                                e.printStackTrace();
                            }finally {
                                mPreviewSurface.unlockCanvasAndPost(canvas);
                            }
                        }else {
                            Log.e(TAG, "canvas null");
                        }

                    }catch (Exception e){
                        Log.e(TAG, "canvas error");
                        if(canvas != null && mPreviewSurface != null)
                            mPreviewSurface.unlockCanvasAndPost(canvas);
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
}
