/*
 * Maps each supported camera model to a numeric code, a display name and a square video
 * resolution, and looks models up by code or by name. The code range decides the connection type:
 * below 0x60 is Wi-Fi, and from 0x60 up to but not including 0x90 is USB. Both lookups scan the
 * constants in declaration order and fall back to UNDEFINE, with an error log, when nothing
 * matches.
 */
package jaldano.femto.com.rtsp;

import android.util.Log;
import android.util.Size;

public enum DeviceMode {
    /**
     * UNDEFINE and HI1080P share code 0; getByValue(0) returns UNDEFINE because it comes first.
     */
    UNDEFINE(0, "undefined", new Size(480, 480)),
    HI1080P(0, "H1080P", new Size(1080, 1080)),
    HI2000P(1, "H2000P", new Size(1080, 1080)),

    QQ480P(0x11, "QQ480P", new Size(480, 480)),
    QQ720P(0x12, "QQ720P", new Size(720, 720)),
    QQ1080P(0x13, "QQ1080P", new Size(1080, 1080)),
    YL480P(0x14, "YL480P", new Size(480, 480)),
    YL720P(0x15, "YL720P", new Size(720, 720)),
    YL1080P(0x16, "YL1080P", new Size(1080, 1080)),
    WQQ480P(0x30, "X3L", new Size(480, 480)),
    WQQ720P(0x31, "X5L", new Size(720, 720)),
    WQQ1080P(0x32, "X7L", new Size(1080, 1080)),
    WYL480P(0x40, "X3", new Size(480, 480)),
    WYL720P(0x41, "X5", new Size(720, 720)),
    WYL1080P(0x42, "X7", new Size(1080, 1080)),

    UQQ480P(0x60, "A3L", new Size(480, 480)),
    UQQ720P(0x61, "A4L", new Size(720, 720)),
    UQQ1080P(0x62, "A6L", new Size(1080, 1080)),
    UQQ2048P(0x63, "A8L", new Size(2048, 2048)),
    UYL480P(0x70, "A3", new Size(480, 480)),
    UYL720P(0x71, "A4", new Size(720, 720)),
    UYL1080P(0x72, "A6", new Size(1080, 1080)),
    UYL2048P(0x73, "A8", new Size(2048, 2048));

    private static final String TAG = "zxdDevMode";

    private int value;
    private String name;
    private Size resolution;

    DeviceMode(int v, String n, Size s) {
        value = v;
        name = n;
        resolution = s;
    }

    /**
     * UNDEFINE (0) also counts as Wi-Fi; for example 0x42 (X7) is Wi-Fi and 0x63 (A8L) is not.
     */
    public boolean isWiFiDev() {
        return value < 0x60;
    }

    /**
     * For example 0x70 (A3) is USB; a code of 0x90 or more is neither USB nor Wi-Fi.
     */
    public boolean isUsbDev() {
        return (value >= 0x60 && value < 0x90);
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public Size getResolution() {
        return resolution;
    }

    /**
     * Setters change the shared constant, so the new value is seen by every user of it and by both
     * lookups.
     */
    public void setValue(int v) {
        value = v;
    }

    public void setName(String n) {
        name = n;
    }

    public void setResolution(Size s) {
        resolution = s;
    }

    public static DeviceMode getByValue(int v) {
        DeviceMode[] values = DeviceMode.values();
        for (DeviceMode value : values) {
            if (value.value == v) {
                return value;
            }
        }
        Log.e(TAG, "invalid mode value: " + v);
        return UNDEFINE;
    }

    /**
     * Compares against the display name, so "X7" finds WYL1080P while "WYL1080P" finds nothing; a
     * null name matches nothing and returns UNDEFINE.
     */
    public static DeviceMode getByName(String n) {
        DeviceMode[] values = DeviceMode.values();
        for (DeviceMode value : values) {
            if (value.name.equals(n)) {
                return value;
            }
        }
        Log.e(TAG, "invalid mode name: " + n);
        return UNDEFINE;
    }
}
