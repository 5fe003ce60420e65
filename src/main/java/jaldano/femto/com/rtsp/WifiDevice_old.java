/*
 * Keeps one shared link to a Wi-Fi device. A background loop broadcasts a UDP discovery request
 * every two seconds until a reply gives the device's address, and then starts a TcpClient on a
 * thread pool. That client reports back through onResult, which tracks the connected flag and
 * parses status frames into cached fields, rebroadcasting each parsed status as an Intent. A
 * one-second timer restarts the search after more than five ticks without TCP traffic, and a
 * network-change receiver restarts it when the phone leaves the device's subnet. Getters read the
 * cached fields, and setters send command frames through the client.
 */
package jaldano.femto.com.rtsp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.util.Log;

import jaldano.femto.com.rtsp.Utility.WifiUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.sql.Date;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WifiDevice_old implements TcpClient.ResultListener {

	private static final String TAG = "zxdWifiDevice";
	/**
	 * Four capability bytes copied from bytes [11..14] of an all-status frame; they stay zero
	 * until such a frame arrives.
	 */
	private byte[] funcMask = new byte[4];

	/**
	 * A cached pool gives each TcpClient its own worker thread.
	 */
	private ExecutorService exec = Executors.newCachedThreadPool();

	private Context mContext = null;
	
	/**
	 * Volatile so the double-checked creation in getmWifiDeviceInstance publishes a fully built
	 * instance.
	 */
	private static volatile WifiDevice_old mWifiDevice = null;  
	private TimerTask task;
	private Timer timer;
	/**
	 * Watchdog ticks since the last TCP success or data event; onResult resets it and the timer
	 * task increments it.
	 */
	private int tcpNoDataCnt;

	private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {  
			String action=intent.getAction();
			if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
				// Only a device that was found can be lost, so changes before discovery are
				// ignored.
				if(devFounded == false)
					return;
                String service_ip = WifiUtil.getServiceIp(context);
				Log.i(TAG, "network change to " + service_ip);
				// search again when the phone left the device's subnet
				if(service_ip==null || !service_ip.startsWith(devIpAddr.substring(0, devIpAddr.lastIndexOf('.') + 1))){
                    devFounded = false;
					createSearcDeviceThread(context);
				}
			}
		}
	};

	private int brightness;
	private int devHardVersion = 0;
	private int workMode = 0;
	private int shakeMode = 0;
	private int shakeLevel = 0;
	private int elecQuanPercent = 0;
	private boolean devConnected = false;
	private boolean ledOn = false;
	private boolean inCharging = false;
	private boolean devFounded = false;
	private boolean devExit = false;
	private String devSoftVersion = "";
	private String devName = "";
	private String devPwd = "";
	private String devIpAddr = "";
	private String devModel = "";
	private boolean inDevSearching = false;
    private TcpClient tcpClient = null;
	
	/**
	 * Registers the network receiver, starts the first search and starts the watchdog timer.
	 */
	private WifiDevice_old(Context context) {
		mContext = context;
		
		mContext.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		createSearcDeviceThread(mContext);
		
		checkConnectStatus();
	}
	
	/**
	 * Setting devExit ends the search loop and makes searchDevice and connectDevice return at
	 * once; the receiver and timer stay active, but the timer does nothing while devFounded is
	 * false.
	 */
	public void disconnect(){
        if(tcpClient != null){
            tcpClient.closeSelf();
            tcpClient = null;
        }
		devFounded = false;
		devConnected = false;
		devExit = true;
	}
	
	/**
	 * The first call builds the instance from the application context; later calls clear devExit
	 * and restart the search, undoing an earlier disconnect.
	 */
	public static WifiDevice_old getmWifiDeviceInstance(Context context){
		if(mWifiDevice == null){
			synchronized (WifiDevice_old.class) {
				if(mWifiDevice == null)
					mWifiDevice = new WifiDevice_old(context.getApplicationContext());
			}
		}else{
			mWifiDevice.devExit = false;
			mWifiDevice.createSearcDeviceThread(context);
		}
		return mWifiDevice;
	}
	
	/**
	 * inDevSearching stops a second loop from starting while one runs; the loop ends once a device
	 * is found or devExit is set, and then clears the flag.
	 */
	private void createSearcDeviceThread(final Context context){
		if(devFounded == false && inDevSearching == false) {
			inDevSearching = true;
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					Log.i(TAG, "createSearcDeviceThread");
					while(devFounded == false && devExit == false){
						// Each round is padded to at least two seconds: a round that takes 500 ms
						// sleeps 1500 ms, while a full 2000 ms receive timeout adds no sleep.
						Date start = new Date(System.currentTimeMillis());
						Log.i(TAG, "search device");
						searchDevice(context);
						// The connection is attempted in the same round as the reply; the loop
						// then exits, so whether it succeeded is learned later through onResult.
						if(devFounded == true && devConnected == false){
							Log.i(TAG, "connect device");
							connectDevice(context);
						}
						Date end = new Date(System.currentTimeMillis());
						long msec = end.getTime() - start.getTime();
						if(msec < 2000){
							try {
								Thread.sleep(2000 - msec);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					inDevSearching = false;

				}
			}).start();
		}
	}

	// broadcasts a discovery request on the local subnet and waits for the device's reply
	private void searchDevice(Context context){
		if(devFounded || devExit) return;
        if(!WifiUtil.isWiFiConnected(context))
            return;
		String service_ip = WifiUtil.getServiceIp(context);
		if(service_ip==null) {
			Log.e(TAG, "get null service ip");
			return;
		}
		String service_prefix = service_ip.substring(0, service_ip.lastIndexOf('.'));
		// The request holds two header bytes, the get-device command and a two-byte payload length
		// of zero.
		byte[] requestData = { SockConstant.CMD_HEAD_H, SockConstant.CMD_HEAD_L, SockConstant.CMD_GET_DEV, 0x00, 0x00};
		service_prefix += ".255";
		// The socket binds the fixed receive port and is closed by try-with-resources after one
		// exchange.
		try (DatagramSocket clientUDPSocket = new DatagramSocket(SockConstant.udpRxPort)) {
			InetAddress broadcastAddress = InetAddress.getByName(service_prefix);
			DatagramPacket udpSendPack = new DatagramPacket(requestData, requestData.length, broadcastAddress, SockConstant.udpTxPort);
			clientUDPSocket.send(udpSendPack);
			byte[] data = new byte[64];
			DatagramPacket packet = new DatagramPacket(data, data.length);
			try {
				// Waits up to two seconds for the first datagram; its payload becomes the device
				// name and its sender becomes the device IP.
				clientUDPSocket.setSoTimeout(2000);
				clientUDPSocket.receive(packet);
				String new_name = new String(data, 0, packet.getLength());
				String new_ip = packet.getAddress().getHostAddress();

				devIpAddr = new_ip;
				devName = new_name;
				devFounded = true;
				// A reply from the device's own AP address means soft-AP mode; any other address
				// means station mode.
				if(devIpAddr.equals(SockConstant.WIFI_AP_IP))
					workMode = SockConstant.MODE_SOFTAP;
				else
					workMode = SockConstant.MODE_STA;
				Log.i(TAG, "get dev:" + new_name + ", " + new_ip + ", " + devName);
	        } catch (SocketTimeoutException e) {
				// A timeout leaves devFounded false, so the search loop sends another request.
				e.printStackTrace();
			}
	    } catch (Exception e) {
	    	e.printStackTrace();
		}
	}

	@Override
	public void onResult(String cmd, String msg, byte[] data) {
		// Only devConnected is cleared and devFounded stays true, so recovery comes from the
		// watchdog timer and not from the search loop.
		if(cmd.equals(SockConstant.TCP_ERROR)){ //lost dev
			devConnected = false;
			Log.e(TAG, "device connect failed: " + msg);
		} else if(cmd.equals(SockConstant.TCP_SUCC)){ //connect
			devConnected = true;
			tcpNoDataCnt = 0;
			Log.i(TAG, "device connected");
		}else if(cmd.equals(SockConstant.TCP_DATA)){//data from device
			tcpNoDataCnt = 0;
			tcpRxDataProcess(data);
		}

	}

	/**
	 * The task first runs after one second and then every second, and it counts only while a
	 * device is found. On expiry it resets the link state, broadcasts the connection loss, closes
	 * the client and restarts the search.
	 */
	private void checkConnectStatus(){
		tcpNoDataCnt = 0;
		if(timer == null)
			timer = new Timer();
		if(task == null){
			task = new TimerTask() {
				@Override
				public void run() {
					if(devFounded == true){
						tcpNoDataCnt += 1;
						// With no traffic, the count runs 1 to 6 and the sixth tick trips, which
						// is about six seconds of silence.
						if(tcpNoDataCnt > 5){
							tcpNoDataCnt = 0;
							devConnected = false;
							devFounded = false;
							// Clearing the version makes the next getDevSoftVersion call request
							// it from the device again.
							devSoftVersion = "";
							Intent intent = new Intent(DataMsgConstant.INTENT_ACTION_DEV);
							intent.putExtra(DataMsgConstant.DAT_FROM_DEV, SockConstant.STATUS_OF_CON_LOST);
							mContext.sendBroadcast(intent);
							Log.i(TAG, "lost lost");
							if(tcpClient != null){
								tcpClient.closeSelf();
							}
							createSearcDeviceThread(mContext);
						}
					}
				}
			};
		}
		timer.schedule(task, 1000, 1000);
	}
	
	private void connectDevice(Context context){
		if(devConnected == true || devFounded == false || devExit == true) return;
		if(tcpClient != null){
			tcpClient.closeSelf();
			// Polls every 100 ms and gives up after 21 polls (about 2.1 s); the client is then
			// replaced whether or not the old one has closed.
			int i = 0;
			while(tcpClient.isConnectClosed() == false){
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
				i++;
				if(i > 20){
					Log.e(TAG, "wait close tcp error");
					break;
				}
			}
			tcpClient = new TcpClient(devIpAddr, SockConstant.tcpPort, this);
		}else{
            tcpClient = new TcpClient(devIpAddr, SockConstant.tcpPort, this);
		}
	    // The new client gets this object as its ResultListener, so its events arrive in onResult.
	    exec.execute(tcpClient);
	}	
	
	/**
	 * Frame layout: [0..1] header, [2] command, [3..4] big-endian payload length, [5] status type,
	 * [6..] values. Only status-update frames are parsed, and a frame too short for its type is
	 * dropped without a broadcast.
	 */
	private void tcpRxDataProcess(byte[] data){
		Log.i(TAG, "get tcp data:" + data.length);
		if(data.length < SockConstant.CMD_HEAD_LEN) return;
		boolean commit = false;
		if(data[0]==SockConstant.CMD_HEAD_H && data[1]==SockConstant.CMD_HEAD_L){
			int cmd = data[2];
			if(cmd == SockConstant.CMD_UPDATE_STATUS){
				int len = data[3]&0xFF;
				// For example, the bytes 0x00 and 0x0F give len 15.
				len = (len << 8) | (data[4]&0xFF);
				if(len > 0){
					// A nonzero length can still come with a frame that has no type byte, so the
					// real array length is checked.
					if(data.length < 6){
						Log.e(TAG, "status data too short: " + data.length);
						return;
					}
					byte statusType = data[5];
					Intent intent = new Intent(DataMsgConstant.INTENT_ACTION_DEV);
					intent.putExtra(DataMsgConstant.DAT_FROM_DEV, statusType);
					switch(statusType){
					case SockConstant.STATUS_OF_LED:
						if(data.length < 7) break;
						brightness = data[6];
						// The LED counts as on whenever the brightness is nonzero.
						ledOn = data[6] != 0;
						commit = true;
						break;
					case SockConstant.STATUS_OF_SHAKE_LEVEL:
						if(data.length < 7) break;
						shakeLevel = data[6];
						commit = true;
						break;
					case SockConstant.STATUS_OF_BATVAL:
						if(data.length < 7) break;
                        elecQuanPercent = data[6];
						commit = true;
						break;
					case SockConstant.STATUS_OF_CMD_RES:
						if(data.length < 8) break;
						Log.i(TAG, "get response of " + data[6] + "(" + data[7] + ")");
						// Byte [6] is the command being answered and [7] its result; both go into
						// the broadcast.
						byte res_cmd = data[6];
						byte last_res = data[7];
						intent.putExtra(DataMsgConstant.DEV_RESPONSECMD, res_cmd);
						intent.putExtra(DataMsgConstant.DEV_RESPONSERES, (int)last_res);
						commit = true;
						break;
					case SockConstant.STATUS_OF_SHAKE_MODE:
						if(data.length < 7) break;
						shakeMode = data[6];
						commit = true;
						break;
					case SockConstant.STATUS_OF_DEV_VERSION:
						// Copies from [6] up to index len+6 exclusive, clipped to the frame
						// length; commas become line breaks.
						byte[] version = Arrays.copyOfRange(data, 6, Math.min(len + 6, data.length));
						devSoftVersion = (new String(version)).replace(',', '\n');
						commit = true;
						break;
					case SockConstant.STATUS_OF_CHARGE:
						if(data.length < 7) break;
						if(data[6] == 0)
							inCharging = false;
						else
							inCharging = true;
						commit = true;
						break;
					case SockConstant.STATUS_OF_ALL:
						// Layout: [6] brightness, [7] shake level, [8] shake mode, [9] battery
						// percent, [10] charging flag, [11..14] function mask, optional [15]
						// hardware flags and [16..] model string.
						if(data.length < 15) break;
						shakeLevel = data[7];
						shakeMode = data[8];
						elecQuanPercent = data[9];
						inCharging = (data[10]==0 ? false: true);
						funcMask[0] = data[11];
						funcMask[1] = data[12];
						funcMask[2] = data[13];
						funcMask[3] = data[14];
						brightness = data[6];
						ledOn = data[6] != 0;
						if(len > 10 && data.length > 15){
							// When bit 0x10 of [15] is set, the result is hardware version 1 and
							// the 720P model string; a clear bit or a missing byte gives version 0
							// and the 1080P string.
							if((data[15] & 0x10) == 0x10){
								devHardVersion = 1;
								devModel = "QQ720P";
							}else{
								devHardVersion = 0;
								devModel = "QQ1080P";
							}
						}else{
							devHardVersion = 0;
							devModel = "QQ1080P";
						}
						// The model string runs from [16] to len+5, exclusive, the end of the payload
						// (len counts the type byte). For example, len 14 copies [16..18].
						if(len > 11 && data.length > 16)
							devModel = new String(Arrays.copyOfRange(data, 16, Math.min(len + 6 - 1, data.length)));
						Log.i(TAG, "get status of all with len: " + len + "cmode:" + devModel);
						commit = true;
						break;
					case SockConstant.STATUS_OF_NULL:
						// ignored, nothing is broadcast
						break;
						default:
							Log.e(TAG, "get unknown status:" + statusType);
							break;
					}
					// Only recognised types whose frames are long enough set commit, so unknown
					// types send nothing.
					if(commit == true)
						mContext.sendBroadcast(intent);
				}else{
					Log.e(TAG, "status len should not be 0");
					return;
				}
			}else{
				// Commands other than status updates are logged and ignored.
				Log.e(TAG, "get dev cmd :" + cmd);
				return;
			}
		}else{
			Log.e(TAG, "get unkonwn tcp data:" + data[0] + ", " + data[0]);
			return;
		}
		
		
	}
	
	public boolean isLedOn() {
		return ledOn;
	}
	
	public boolean isBrightnessFuncEnable() {
		return false;
	}
	
	public boolean isShakeFuncEnable() {
		// Shake support is a bit in the last mask byte.
		if((funcMask[3] & SockConstant.FUNC_MASK_BIT_SHAKE) == 0)
			return false;
		else
			return true;
	}
	
	public boolean isDevConnected() {
		return devConnected;
	}
	
	public boolean isInCharging() {
		return inCharging;
	}
	
	public int getLedBrightness() {
		return brightness;
	}
	
	public int getDevHardVersion() {
		return devHardVersion;
	}
	
	public int getElecQuanPercent() {
        Log.i(TAG, "get quant: " + elecQuanPercent);
		return elecQuanPercent;
	}
	
	public int getShakeLevel() {
		return shakeLevel;
	}
	
	public int getShakeMode() {
		return shakeMode;
	}

	public int getWorkMode() {
		return workMode;
	}

	public String getDevIpAddr() {
		return devIpAddr;
	}
	
	public String getDevModel() {
		return devModel;
	}
	
	public String getDevName() {
		return devName;
	}

	public String getDevPwd() {
		// With no cached password, this asks the device and returns null. No reply is stored here,
		// so devPwd changes only through setDevPwd.
		if(devPwd == null || devPwd.equals("")){
			if(tcpClient != null)
				tcpClient.sendCmd(SockConstant.CMD_GET_DEV_PWD, null, 0);
			return null;
		}
		return devPwd;
	}
	
	public String getDevSoftVersion() {
		// With no cached version, this requests it and returns null; a later STATUS_OF_DEV_VERSION
		// frame fills the field, so callers must ask again.
		if(devSoftVersion == null || devSoftVersion.equals("")){
			if(tcpClient != null)
				tcpClient.sendCmd(SockConstant.CMD_GET_DEV_VERSION, null, 0);
			return null;
		}
		return devSoftVersion;
	}
	
	public void setDevName(String name) {
		if(devConnected == false || tcpClient == null) return;
		Log.i(TAG, "set dev name:" + name);
		byte[] nameBytes = name.getBytes();
		tcpClient.sendCmd(SockConstant.CMD_SET_DEV_NAME, nameBytes, nameBytes.length);
	}

	public void setDevPwd(String pwd) {
		if(devConnected == false) return;
		// Cached before sending, so getDevPwd returns it even if the device never acknowledges.
		devPwd = pwd;
		if(tcpClient != null) {
			byte[] pwdBytes = pwd.getBytes();
			tcpClient.sendCmd(SockConstant.CMD_SET_DEV_PWD, pwdBytes, pwdBytes.length);
		}
	}
	
	public void setLedStatus(boolean status) {
		// Skipped when the cached state already matches; the cache changes only when the device
		// reports back.
		if(devConnected == false || tcpClient == null || ledOn == status) return;
		byte on = (byte)(status?1:0);
		tcpClient.sendCmd(SockConstant.CMD_SET_LED, new byte[]{on}, 1);
	}

	public void setLedBrightness(int val) {
		if(devConnected == false || tcpClient == null || brightness == val) return;
		// Uses the LED command with the raw value; the byte cast keeps the low 8 bits, so 300 is
		// sent as 44.
		tcpClient.sendCmd(SockConstant.CMD_SET_LED, new byte[]{(byte) val}, 1);
	}
	
	public void setShakeLevel(int level) {
		if(devConnected == false || tcpClient == null || shakeLevel == level) return;
		tcpClient.sendCmd(SockConstant.CMD_SET_SHAKE_LEVEL, new byte[]{(byte) level}, 1);
	}

	public void setShakeMode(int mode) {
		if(devConnected == false || tcpClient == null || shakeMode == mode) return;
		tcpClient.sendCmd(SockConstant.CMD_SET_SHAKE_MODE, new byte[]{(byte) mode}, 1);
	}
	
	public void setWorkMode2Sta(String ssid, String pwd) {
		if(tcpClient == null) return;
		// The SSID and password travel in one payload, separated by a newline.
		String res = ssid + '\n' + pwd;
		byte[] data = res.getBytes();
		tcpClient.sendCmd(SockConstant.CMD_SET_DEV_WIFI_2_STA, data, data.length);
	}
	
	public void setWorkMode2AP() {
		// Not sent while already in soft-AP mode.
		if(tcpClient == null || workMode == SockConstant.MODE_SOFTAP) return;
		tcpClient.sendCmd(SockConstant.CMD_SET_DEV_WIFI_2_AP, null, 0);
	}

	public void shutDownDev() {
		if(tcpClient == null) return;
		tcpClient.sendCmd(SockConstant.CMD_SHUTDOWN_DEV, null, 0);
	}
	
	public void resetDev() {
		if(tcpClient == null) return;
		// The reset payload is two fixed bytes.
		tcpClient.sendCmd(SockConstant.CMD_RESET_DEV, new byte[]{(byte) 0xAA, (byte)0xBB}, 2);
	}
	
}
