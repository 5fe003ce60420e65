/*
 * Drives a main screen view from a camera device. The constructor registers one listener with the
 * Wi-Fi or USB device singleton and keeps a plain VideoDevice, never connected, in mVideoDev until
 * onDeviceConnected swaps in the device that reports a link. A one-second loop on mHandler shows
 * the frame rate, a waiting spinner and the no-device warning, using the frames counted since the
 * last tick. A separate Timer shows recording seconds. Device status messages become view updates
 * built from the device's cached fields, and onDestroy must be called to stop the loop.
 */
package jaldano.femto.com.rtsp;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.TextureView;

import jaldano.femto.com.rtsp.UVCCamera.UVCDevices;
import jaldano.femto.com.rtsp.Utility.ImageUtils;
import jaldano.femto.com.rtsp.Utility.PrefUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Links the UI to whichever device connects. Every device call is guarded by isConnected, so calls
 * made before a connection do nothing; only stopRecording also ends a recording whose device has gone.
 */
public class VideoShowPresenter {
    private final String TAG = "zxdVp";

    private TextureView mTextureView;
    private WifiDevice mWifiDev;
    private UVCDevices mUVCDev;
    /**
     * Holds the constructor's unconnected VideoDevice until the first connection, then the
     * connected device; it is not set back after a disconnect.
     */
    private VideoDevice mVideoDev;
    private Context mContext;

    /**
     * Guards startRecording against a second start and lets stopRecording act only once per
     * recording.
     */
    private boolean mInRecording;
    private long mRecordTime;
    private Timer mTimer;
    private Handler mHandler;
    /**
     * Counts frames received since the last monitor tick; the monitor shows and then clears it, so
     * it reads as frames per second.
     */
    private int mFps;
    /**
     * Counts consecutive monitor ticks without a connection.
     */
    private int devLostTimeCnt;
    /**
     * Makes alertGotoWifiSettings show its tip at most once per presenter.
     */
    private boolean connectWifiTipsAlreadyShow;


    private IMainActivityView mIMainView;

    /**
     * Before the first connection this returns the constructor's VideoDevice, whose isConnected
     * stays false.
     */
    public VideoDevice getmVideoDev(){ return mVideoDev; }






    /**
     * Must be built on a thread with a Looper, because initTimer creates a no-argument Handler
     * bound to the current thread's Looper. A deviceMode that is neither WIFI_DEV nor USB_DEV
     * registers no listener, so only the warning can show.
     */
    public VideoShowPresenter(Context context, IMainActivityView UI, int deviceMode) {
        this.mContext = context;

        connectWifiTipsAlreadyShow = false;
        mVideoDev = new VideoDevice();
        mIMainView = UI;
        if (deviceMode == SockConstant.WIFI_DEV) {
            mWifiDev = WifiDevice.getmWifiDeviceInstance(context);
            mWifiDev.setOnDeviceConnectListener(videoListener);
        } else if (deviceMode == SockConstant.USB_DEV) {
            mUVCDev = UVCDevices.getUVCDevicesInstance(context);
            mUVCDev.setOnDeviceConnectListener(videoListener);
        }
        // initTimer creates mHandler, so it has to run before the postDelayed below.
        initTimer();
        mInRecording = false;
        // One-shot check after half a second that warns in either mode; the monitor loop only
        // warns in Wi-Fi mode, and only after four ticks.
        mHandler.postDelayed(() -> {
            if (!mVideoDev.isConnected()) {
                mIMainView.showNoDevFoundWarn(true);
            }
        }, 500);
    }

    /**
     * Picking the USB product after the Wi-Fi presenter was made: the Wi-Fi device is unhooked and
     * the UVC singleton reports to this presenter instead.
     */
    public void useUsbDevice() {
        if (mWifiDev != null) {
            mWifiDev.setOnDeviceConnectListener(null);
            mWifiDev = null;
        }
        mUVCDev = UVCDevices.getUVCDevicesInstance(mContext);
        mUVCDev.setOnDeviceConnectListener(videoListener);
    }

    /**
     * The screen is gone: a running recording ends and is kept, and the monitor loop stops.
     */
    public void onDestroy() {
        stopRecording();
        // Removing all callbacks with a null token also drops the 500 ms check if it has not run
        // yet.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void onResume() {
        if (mVideoDev != null && mVideoDev.isConnected()) {
            mVideoDev.onResume();
        }
    }

    public void startPreview(TextureView textureView) {
        mTextureView = textureView;
        if (mVideoDev != null && mVideoDev.isConnected()) {
            mVideoDev.startPreview(mTextureView);
        }
    }

    public void stopPreview() {
        mTextureView = null;
        if (mVideoDev != null && mVideoDev.isConnected()) {
            mVideoDev.stopPreview();
        }
    }

    public void setLedStatus(boolean on) {
        if (mVideoDev != null && mVideoDev.isConnected()) {
            mVideoDev.setDevLedStatus(on);
        }
    }

    /**
     * Returns 0 while disconnected, the same value onDisconnected stores.
     */
    public int getShakeLevel() {
        if (mVideoDev != null && mVideoDev.isConnected()) {
            return mVideoDev.getShakeLevel();
        }
        return 0;
    }

    public void setShakeLevel(int level) {
        if (mVideoDev != null && mVideoDev.isConnected()) {
            mVideoDev.setDevShakeLevel(level);
        }
    }

    public void setLedBrightness(int brightness) {
        if (mVideoDev != null && mVideoDev.isConnected()) {
            mVideoDev.setDevBrightness(brightness);
        }
    }

    public int getShakeMode() {
        if (mVideoDev != null && mVideoDev.isConnected()) {
            return mVideoDev.getShakeMode();
        }

        return 0;
    }

    public void setShakeMode(int mode) {
        if (mVideoDev != null && mVideoDev.isConnected()) {
            mVideoDev.setDevShakeMode(mode);
        }
    }

    public void takePhoto() {
        // Also needs a preview surface, because the animation frame is read from the TextureView
        // rather than from the saved file.
        if (mVideoDev != null && mVideoDev.isConnected() && mTextureView != null) {
            mVideoDev.takePhoto(getFilePathWithDate("jpg"));
            Bitmap bitmap = mTextureView.getBitmap();
            // When isImageCircle is false, the frame goes through ImageUtils.drawCircleView before
            // it is animated.
            if (!mVideoDev.isImageCircle()) {
                bitmap = ImageUtils.drawCircleView(bitmap);
            }
            mIMainView.showTakePhotoAnimate(bitmap);
        }
    }

    public void startRecording() {
        if (!mInRecording && mVideoDev != null && mVideoDev.isConnected()) {
            mInRecording = true;
            startRecordingTimer();
            // The frame rate is fixed at 30; the logged mFps is only the frames counted since the
            // last monitor tick.
            mVideoDev.startVideoRecord(getFilePathWithDate("mp4"), mVideoDev.getVideoWidth(), mVideoDev.getVideoHeight(), 30);
            Log.i(TAG, "recording fps: " + mFps);
        }

    }

    public void stopRecording() {
        if (mInRecording && mVideoDev != null) {
            mInRecording = false;
            // Cancelling resets mRecordTime to 0, so the next recording counts from 1 again.
            stopRecordingTimer();
            mIMainView.hiddenRecordingTime();
            mVideoDev.stopVideoRecord();
        }
    }

    private final VideoDevice.DeviceConnectListener videoListener = new VideoDevice.DeviceConnectListener() {
        @Override
        public void onDeviceConnected() {
            // Wi-Fi wins if both singletons report a link; if neither does, mVideoDev stays as it
            // was and the UI below shows its values.
            if (mWifiDev != null && mWifiDev.isDevConnected()) {
                mVideoDev = mWifiDev;
            } else if (mUVCDev != null && mUVCDev.isDevConnected()) {
                mVideoDev = mUVCDev;
            }
            mIMainView.restartTextureView();
            updateUiOnDevConnected();
            mIMainView.keepScreenOn();
            Log.i(TAG, "onDeviceConnected");
        }

        @Override
        public void onDeviceDisConnected() {
            // A recording ends with the link, so its file is closed and kept and the start button returns.
            stopRecording();
            mIMainView.showRecordingUi(false);
            mIMainView.showConnectStatus(false);
            if (mVideoDev != null) {
                mVideoDev.onResume();
            }
            // Clears the cached readings of the device object, which stays in mVideoDev.
            mVideoDev.onDisconnected();
            Log.i(TAG, "onDeviceDisConnected");
        }

        @Override
        public void onDeviceStatusChange(byte[] dat) {
            // An empty array throws here. Only the key event reads past byte 0; every other case
            // shows values already stored on mVideoDev.
            switch (dat[0]) {
                case SockConstant.STATUS_OF_DEV_KEY_FUNC: {//根据消息更新防抖控制菜单
                    mIMainView.hiddenShakeCtrlUi(!mVideoDev.isShakeFuncEnable());
                    break;
                }

                // Charging takes the place of the percentage; STATUS_OF_BATVAL below only updates
                // the percentage while not charging, so it never overrides this.
                case SockConstant.STATUS_OF_CHARGE: {//更新电池显示
                    if (mVideoDev.isInCharging()) {
                        mIMainView.showBatteryCharging();
                    } else {
                        mIMainView.showBatteryValue(mVideoDev.getElecQuanPercent());
                    }
                    break;
                }
                case SockConstant.STATUS_OF_LED: {
                    mIMainView.showLedStatus(mVideoDev.isLedOn());
                    break;
                }
                case SockConstant.STATUS_OF_SHAKE_MODE: {
                    mIMainView.showDevShakeMode(mVideoDev.getShakeMode());
                    break;
                }
                case SockConstant.STATUS_OF_SHAKE_LEVEL: {
                    mIMainView.showDevShakeLevel(mVideoDev.getShakeLevel());
                    break;
                }
                case SockConstant.STATUS_OF_DEV_KEY_EVENT: {//处理设备发送的按键事件消息
                    if (dat.length > 1) {
                        // The byte widens to int with its sign, but onDevKeyEvent only compares it
                        // with 0: {STATUS_OF_DEV_KEY_EVENT, 0} runs the key function and
                        // {STATUS_OF_DEV_KEY_EVENT, 1} does nothing.
                        onDevKeyEvent(dat[1]);
                    }
                    break;
                }
                case SockConstant.STATUS_OF_BATVAL: {
                    Log.i(TAG, "batt value: " + mVideoDev.getElecQuanPercent());
                    if (!mVideoDev.isInCharging()) {
                        mIMainView.showBatteryValue(mVideoDev.getElecQuanPercent());
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }

        @Override
        public void onVideoFrameRecieved() {
            mFps++;
        }
    };

    private void onDevKeyEvent(int keyValue) {
        // Only the value 0 triggers the configured function.
        if (keyValue != 0) {
            return;
        }

        if (!mVideoDev.isConnected()) {
            return;
        }

        // Any value other than 0–3, including the -1 stored on disconnect, asks the device for its
        // key function.
        switch (mVideoDev.getKeyFunc()) {
            case 0: //不做任何动作
            case 1:
                break;
            case 2: {
                takePhoto();
                break;
            }
            case 3:{
                // Receives the recording state after the toggle below.
                mIMainView.showRecordingUi(!mInRecording);
                if (!mInRecording) {
                    startRecording();
                }else {
                    stopRecording();
                }
                break;
            }
            default:{
                mVideoDev.getDevKeyFunc();//其他模式从设备获取
                break;
            }
        }
    }
    private void startRecordingTimer() {
        mTimer = new Timer();
        // Runs on the Timer's own thread, not the main thread, so showRecordingTime is called from
        // that thread.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                mRecordTime++;
                mIMainView.showRecordingTime(mRecordTime);
            }
        };

        // The first run has no delay, then one runs every 1000 ms; three ticks show 1, 2 and 3.
        mTimer.schedule(task, 0, 1000);
    }

    private void stopRecordingTimer() {
        mRecordTime = 0;
        // A cancelled Timer cannot be reused, which is why startRecordingTimer creates a new one.
        // mTimer is non-null here because stopRecording only calls this after startRecording set
        // mInRecording.
        mTimer.cancel();
    }

    private void initTimer() {
        mHandler = new Handler();
        // One-second loop on mHandler that reschedules itself until onDestroy removes it.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                videoDevConnectMonitor();
                mHandler.postDelayed(this, 1000);
            }
        };
        // Runs immediately; each run posts the next one a second later.
        mHandler.postDelayed(runnable, 0);
    }

    /**
     * 连接监控
     */
    private void videoDevConnectMonitor() {
        // With no device, ticks 1–3 only count. Tick 4 makes the count 4, resets it and, in Wi-Fi
        // mode with no frames, shows the warning, so the warning repeats every four seconds.
        if (mVideoDev == null || !mVideoDev.isConnected()) {
            devLostTimeCnt++;
            if (devLostTimeCnt > 3) {
                devLostTimeCnt = 0;
                if (mWifiDev != null && mFps == 0) {
                    mIMainView.showNoDevFoundWarn(true);
                }
            }
        } else if (mVideoDev.isConnected()) {
            devLostTimeCnt = 0;
            mIMainView.showNoDevFoundWarn(false);
        }

        // mFps is read and zeroed on every tick, so a second with no frames shows the spinner and
        // 0.
        mIMainView.showVideoWaitPb(mFps == 0);
        mIMainView.showVideoFps(mFps);
        mFps = 0;
    }

    /**
     * Reads every value from mVideoDev, so the device must have stored its state before the
     * setConnected(true) call that leads here.
     */
    private void updateUiOnDevConnected() {
        mIMainView.showConnectStatus(true);
        mIMainView.showDevModename(mVideoDev.getModeName());
        mIMainView.showDevShakeLevel(mVideoDev.getShakeLevel());
        mIMainView.showDevShakeMode(mVideoDev.getShakeMode());
        mIMainView.showBatteryValue(mVideoDev.getElecQuanPercent());
        // The percentage is shown first, and the charging display is added when charging.
        if (mVideoDev.isInCharging()) {
            mIMainView.showBatteryCharging();
        }
        mIMainView.showLedStatus(mVideoDev.isLedOn());
        mIMainView.hiddenLedUi(!mVideoDev.isLedFuncEnable());
        mIMainView.hiddenShakeCtrlUi(!mVideoDev.isShakeFuncEnable());
        mIMainView.hiddenBatteryUi(!mVideoDev.isBatteryFuncEnable());
        mIMainView.showLedBrightnessTv(mVideoDev.getBrightness(), mVideoDev.isLedBrightnessSetFuncEnable());
    }


    private void alertGotoWifiSettings(String tips) {
        // The preference defaults to true when absent, so the tip only shows once KEY_EMLU has
        // been stored as false.
        if (PrefUtils.getBoolean(SockConstant.KEY_EMLU, true, mContext)) return;
        if (connectWifiTipsAlreadyShow == true) return;

        connectWifiTipsAlreadyShow = true;
        mIMainView.showTipsToConnectDev(tips);
    }

    private String getFilePathWithDate(String houzhui) {
        // The pattern gives a 17-digit name down to milliseconds, so two calls in the same
        // millisecond produce the same path.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String date = sdf.format(new Date());
        String filename = date + "." + houzhui;

        // No separator is added before the subfolder, so getSDPath's result has to end with one.
        return Utils.getSDPath(mContext) + "littlegoosetemp/" + filename;
    }
}
