/*
 * Holds the cached state of one camera device and passes its events to a single listener. Code
 * that talks to the hardware fills the fields through the setters and then calls setConnected,
 * onDevDataRecieved or onVideoFrameRecieved. The listener reads the fields back through the
 * getters, so each setter must run before the event that reports it. Feature queries test bits in
 * the four-byte funcMask. The command methods (connect, preview, recording, setDev…) have empty
 * bodies here; the presenter stores WifiDevice and UVCDevices objects in VideoDevice references,
 * so those are subtypes.
 */
package jaldano.femto.com.rtsp;

import android.view.TextureView;

public class VideoDevice {
    private static final String TAG = "zxdVideoDevice";
    /**
     * Stays null until setDeviceMode is called; onDisconnected leaves it unchanged.
     */
    private DeviceMode deviceMode; //模式

    /**
     * 功能掩码
     */
    private byte[] funcMask = new byte[4];
    /**
     * Only one listener is held: setOnDeviceConnectListener replaces it, and null turns every
     * notification off.
     */
    private DeviceConnectListener deviceConnectListener = null;
    private boolean isConnected = false;
    private boolean isLedOn = false;
    private boolean isInCharging = false;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int brightness = 0; //亮度

    private int elecQuanPercent = 0;//电量
    private int shakeMode = 0;//防抖动条纹模式
    private int shakeLevel = 0;//防抖等级
    private int hardVersion = 0;//硬件版本
    private String modeName = "";//模式名称
    /**
     * -1 means not yet known; the presenter's key handler sends any value outside 0–3, including
     * -1, to getDevKeyFunc.
     */
    private int keyFunc = -1;//按钮功能

    private String ipAddress = "";//IP地址
    private String name = "";//设备名称
    /**
     * Starts null, unlike the other strings, and onDisconnected does not clear it.
     */
    private String password;//设备密码
    private String softVersion = "";//软件版本
    private int networkMode;//网络模式
    private int streamMediaProtocol = 0x0;// 0x0 がデフォルト

    public enum ShakeMode{
        CONT, HFREQ, LFREQ, VFREQ, LINE, OFF, MAX
    }
    public enum ShakeLevel{
        OFF, SLIGHT, LOW, MID, HIGH, MAX
    }

    /**
     * Each callback is invoked synchronously from the matching method of this class, on the
     * caller's thread.
     */
    public interface DeviceConnectListener {
        void onDeviceConnected();

        void onDeviceDisConnected();

        /**
         * Receives the raw message; the presenter reads byte 0 as the status kind and byte 1 as a
         * key value, and takes everything else from the getters.
         */
        void onDeviceStatusChange(byte[] data);

        void onVideoFrameRecieved();
    }

    /**
     * 尝试连接设备
     */
    public void connect() {
    }

    /**
     * 再次连接设备
     */
    public void reconnect() {
    }

    public void disconnect() {
    }

    /**
     * Resets the cached readings to their construction values, with keyFunc back to -1, but keeps
     * funcMask, password, networkMode and deviceMode and notifies no listener; setConnected(false)
     * is the call that notifies.
     */
    public void onDisconnected() {
        isConnected = false;
        isLedOn = false;
        isInCharging = false;
        videoWidth = 0;
        videoHeight = 0;
        brightness = 0; //亮度

        elecQuanPercent = 0;//电量
        shakeMode = 0;//防抖动条纹模式
        shakeLevel = 0;//防抖等级
        hardVersion = 0;//硬件版本
        modeName = "";//模式名称
        keyFunc = -1;//按钮功能

        ipAddress = "";//IP地址
        name = "";//设备名称
        softVersion = "";//软件版本
        streamMediaProtocol = 0;
    }

    public void setOnDeviceConnectListener(DeviceConnectListener listener) {
        this.deviceConnectListener = listener;
    }

    /**
     * The presenter counts these calls and reads and clears the count once a second as the frame
     * rate.
     */
    public void onVideoFrameRecieved() {
        if (deviceConnectListener != null)
            deviceConnectListener.onVideoFrameRecieved();
    }

    /**
     * Fields changed by the message must be stored before this call, since the listener reads them
     * through the getters rather than from data.
     */
    public void onDevDataRecieved(byte[] data) {
        if (deviceConnectListener != null)
            deviceConnectListener.onDeviceStatusChange(data);
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public String getSoftVersion() {
        return softVersion;
    }

    public String getName() {
        return name;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public boolean isLedOn() {
        return isLedOn;
    }

    public boolean isInCharging() {
        return isInCharging;
    }

    /**
     * Returns the internal array, not a copy, so writes by the caller change the feature queries
     * below.
     */
    public byte[] getFuncMask() {
        return funcMask;
    }

    public void setPreviewSurface(TextureView textureView) {
    }

    public void startPreview(TextureView textureView) {
    }

    public void stopPreview() {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    public void onDestory() {
    }

    public void takePhoto(String photoPath) {
    }

    public void startVideoRecord(String videoPath, int width, int height, int fps) {
    }

    public void stopVideoRecord() {
    }

    public void shutDownDev() {
    }

    public void getDevSoftVersion() {

    }

    public void resetDev() {
    }

    public int getBrightness() {
        return brightness;
    }

    public int getElecQuanPercent() {
        return elecQuanPercent;
    }

    public int getHardVersion() {
        return hardVersion;
    }

    public int getNetworkMode() {
        return networkMode;
    }

    public int getShakeLevel() {
        return shakeLevel;
    }

    public int getShakeMode() {
        return shakeMode;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getModeName() {
        return modeName;
    }

    public int getStreamMediaProtocol() {
        return streamMediaProtocol;
    }

    public void setStreamMediaProtocol(int streamMediaProtocol) {
        this.streamMediaProtocol = streamMediaProtocol;
    }

    public String getPassword() {
        return password;
    }

    /**
     * 是否可以使用车灯
     */
    public boolean isLedFuncEnable() {
        // Tests bit 0x04 of byte 3; for example a byte of 0x05 gives true and 0x01 gives false.
        return (funcMask[3] & 0x4) != 0;
    }

    /**
     * 是否可以设置按键功能
     *
     * @return ture 表示可以
     */
    public boolean isKeyFuncSetFuncEnable() {
        // Always false, whatever funcMask holds.
        return false;
    }

    /**
     * 是否可以开启防抖功能
     *
     * @return true表示可以开启防抖功能
     */
    public boolean isShakeFuncEnable() {
        return (funcMask[3] & SockConstant.FUNC_MASK_BIT_SHAKE) != 0;
    }

    /**
     * Sets or clears only the shake bit of byte 3 and leaves the other bits; the compound
     * operators narrow the int result back to byte.
     */
    public void setShakeFuncEnbale(boolean enable) {
        if (enable) {
            funcMask[3] |= SockConstant.FUNC_MASK_BIT_SHAKE;
        } else {
            funcMask[3] &= ~SockConstant.FUNC_MASK_BIT_SHAKE;
        }
    }

    /**
     * 空域掩码字节二的的第三位值为1激活圆形显示模式.
     *
     * @return ture 表示可以激活圆形显示模式
     */
    public boolean isImageCircle() {
        return (funcMask[2] & 0x04) != 0;
    }

    /**
     * 是否可以获取电池电量
     */
    public boolean isBatteryFuncEnable() {
        // Inverted sense: a clear bit 0x01 in byte 1 means the battery reading is available. With
        // byte 1 = 0x05, bit 0x01 is set so this gives false, while bit 0x04 makes
        // isLedBrightnessSetFuncEnable true.
        return (funcMask[1] & 0x1) == 0;
    }

    public boolean isLedBrightnessSetFuncEnable(){
        return (funcMask[1] & 0x4) != 0;
    }

    public void setDevName(String name) {
    }

    public void setDevPassword(String pwd) {
    }

    public void setDevNetworkMode(int networkMode, String[] wifiInfo) {
    }

    public void setDevShakeMode(int mode) {
    }

    public void setDevShakeLevel(int level) {
    }

    public void setDevBrightness(int brightness) {
    }

    public void setDevLedStatus(boolean status) {
    }

    public void setDevKeyFunc(int func){
    }

    public void getDevKeyFunc() {

    }

    /**
     * The presenter's key handler reads this value: 0 and 1 do nothing, 2 takes a photo and 3
     * toggles recording.
     */
    public void setKeyFunc(int keyFunc) {
        this.keyFunc = keyFunc;
    }
    public int getKeyFunc() {
        return keyFunc;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setNetworkMode(int networkMode) {
        this.networkMode = networkMode;
    }

    public void setShakeMode(int shakeMode) {
        this.shakeMode = shakeMode;
    }

    public void setShakeLevel(int shakeLevel) {
        this.shakeLevel = shakeLevel;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public void setLedOn(boolean ledOn) {
        isLedOn = ledOn;
    }

    /**
     * Stores the flag before notifying, so a listener that calls isConnected sees the new value;
     * any state the listener shows on connect has to be set before this call.
     */
    public void setConnected(boolean connected) {
        isConnected = connected;
        if(deviceConnectListener != null){
            if(connected)
                deviceConnectListener.onDeviceConnected();
            else
                deviceConnectListener.onDeviceDisConnected();
        }
    }

    public void setSoftVersion(String softVersion) {
        this.softVersion = softVersion;
    }

    public void setElecQuanPercent(int elecQuanPercent) {
        this.elecQuanPercent = elecQuanPercent;
    }

    /**
     * Copies the first four bytes into the existing array, so arrays returned earlier by
     * getFuncMask see the change; a shorter array throws ArrayIndexOutOfBoundsException and extra
     * bytes are ignored.
     */
    public void setFuncMask(byte[] funcMask) {
        for (int i = 0; i < this.funcMask.length; i++) {
            this.funcMask[i] = funcMask[i];
        }
    }

    public void setHardVersion(int hardVersion) {
        this.hardVersion = hardVersion;
    }

    public void setInCharging(boolean inCharging) {
        isInCharging = inCharging;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setModeName(String modeName) {
        this.modeName = modeName;
    }

    public DeviceMode getDeviceMode() {
        return deviceMode;
    }

    public void setDeviceMode(DeviceMode deviceMode) {
        this.deviceMode = deviceMode;
    }
}
