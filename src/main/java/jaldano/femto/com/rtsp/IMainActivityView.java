/*
 * Display operations a main screen implements so other code can drive it. They cover connection
 * prompts, device readings such as shake level, fps and battery, recording and LED controls,
 * warnings, and the video texture. Most are show or hide calls, several taking a boolean that
 * picks between the two.
 */
package jaldano.femto.com.rtsp;

import android.graphics.Bitmap;

public interface IMainActivityView {
    /**
     * The ssid is the network name to show in the prompt.
     */
    void showTipsToConnectDev(String ssid);
    void showConnectStatus(boolean connected);

    void showDevShakeLevel(int shakeLevel);

    void showDevModename(String devMode);

    void showVideoFps(int fps);

    void showDevShakeMode(int shakeMode);

    void showRecordingTime(long currentRecordingTime);

    void showRecordingUi(boolean recordingUi);

    void hiddenRecordingTime();

    void showBatteryWarn();

    void hiddenBatteryWarn();

    void showShutDownWarn();

    void hiddenShutDownWarn();

    void showLedStatus(boolean ledStatus);

    void hiddenLedUi(boolean hidden);

    /**
     * A single call both sets the value and shows or hides the control.
     */
    void showLedBrightnessSeekbar(int brightness, boolean show);

    void showLedBrightnessTv(int brightness, boolean show);

    void showNoDevFoundWarn(boolean show);

    void showBatteryCharging();

    void hiddenBatteryUi(boolean hidden);

    void hiddenShakeCtrlUi(boolean hidden);

    void showTextGotoWifiSettings(boolean show);

    void showVideoWaitPb(boolean show);

    void restartTextureView();

    void setTextureRotain(float textureRotation);

    void showTakePhotoAnimate(Bitmap bmp);

    void showConnectOverTimeNotify();

    void keepScreenOn();

    void showBatteryValue(int value);
}
