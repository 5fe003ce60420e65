/*
 * Holds a camera's description: function mask, active area size and offset, model code and name,
 * and software version details. UVCDevices fills it by parsing the JSON that the camera returns
 * with Gson, so the field names double as JSON keys. Keys absent from that JSON keep the values
 * set here. When nothing can be read, a freshly constructed instance is used, so these initial
 * values act as the A6L defaults.
 */
package jaldano.femto.com.rtsp.UVCCamera;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DeviceInfo {
    private int funcMask; // 功能配置
    private int xsize; // 真正的x区域大小
    private int ysize;

    private int xoff;   //偏移位置
    private int yoff;

    private int modeInt = 0x62; // 表示硬件信息 A6L
    private String modeString = "A6L";  // 软件信息
    private int versionCode = 1; // 软件信息
    private String versionName = "1.0";
    /**
     * Defaults to the current date at construction, formatted year-month-day, so an instance
     * without device data reports the day it was created.
     */
    private String versionDate = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());

    public int getFuncMask() {
        return funcMask;
    }

    public void setFuncMask(int funcMask) {
        this.funcMask = funcMask;
    }

    public DeviceInfo(){
        // Both sizes default to 432. UVCDevices centres this area in its 640x480 preview, for
        // example (640 - 432) / 2 = 104 pixels in from the left.
        xsize = ysize = 432;    // A6L
    }

    public int getXsize() {
        return xsize;
    }

    public int getYsize() {
        return ysize;
    }

    public void setXsize(int xsize) {
        this.xsize = xsize;
    }

    public void setYsize(int ysize) {
        this.ysize = ysize;
    }

    public int getXoff() {
        return xoff;
    }

    public int getYoff() {
        return yoff;
    }

    public void setXoff(int xoff) {
        this.xoff = xoff;
    }

    public void setYoff(int yoff) {
        this.yoff = yoff;
    }

    public int getModeInt() {
        return modeInt;
    }

    public void setModeInt(int modeInt) {
        this.modeInt = modeInt;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getModeString() {
        return modeString;
    }

    public void setModeString(String modeString) {
        this.modeString = modeString;
    }

    public String getVersionDate() {
        return versionDate;
    }

    public void setVersionDate(String versionDate) {
        this.versionDate = versionDate;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

}
