/*
 * Runs the main screen that shows a camera device's live video and controls it: photos, recording,
 * LED on/off and brightness, shake mode and level, battery and connection display, and a floating
 * video window. The activity implements IMainActivityView. A VideoShowPresenter, created at
 * startup for a Wi-Fi device, sends user actions to the device and calls back into the view
 * methods. Those methods post their widget changes through runOnUiThread, so the presenter may
 * call them from any thread. Video is drawn on a TextureView added at runtime, whose surface
 * callbacks start and stop the presenter's preview. Swipe gestures change shake mode and level,
 * but only once a product has been picked from the start list.
 */
package jaldano.femto.com.rtsp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import jaldano.femto.com.rtsp.Utility.BaseActivity;
import jaldano.femto.com.rtsp.Utility.PermissionManagerUtils;
import jaldano.femto.com.rtsp.Utility.PrefUtils;
import jaldano.femto.com.rtsp.Utility.SqlUtil;
import jaldano.femto.com.rtsp.Utility.VerticalSeekbar;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * <p>
 * Description:   视频播放及录像、拍照界面
 */
public class MainActivity extends BaseActivity implements IMainActivityView {
    private static final String TAG = "zxdMainLog";
    /**
     * Drives the device and calls back into this view. wifiDevInit sets it in onCreate, so later
     * handlers that call it without a null check depend on onCreate having run first.
     */
    private VideoShowPresenter mVideoShowPresenter;
    private TextView mDevModeTv;
    private TextView mFpsTv;
    private TextView mTakePhotoTv;
    private TextView mPhotoAlbumTv;
    private TextView mVideoStartRecordTv;
    /**
     * The main video surface. createVideoPlayTexture sets it, destoryVideoPlayTexture clears it to
     * null, and backToApp hands it back to the device as the preview target after the floating
     * window closes.
     */
    private TextureView mVideoShowTv;
    //切换语言
    private String language;
    private ImageButton mLedIb;
    private SeekBar mLedbrightnessSb;
    private ConstraintLayout mBottomViewCl;
    private TextView mLedbrightnessTv;
    private TextView mMoreInfoTv;
    private ConstraintLayout mInitialLayerCl;
    private TableRow mConUsbDevGuideTr;
    private TableRow mConWifiDevGuideTr;
    private TextView mConnectWifiGuideTv;
    private TextView mConnectUsbGuideTv;
    private TextView mConnectStatusTv;
    private TextView mDevNotFoundTv;
    private TextView mPhotoScaleTv;
    private ImageView mShakelevelIv;
    private ImageView mBatteryIv;
    private LinearLayout mShakeCtrlLl;
    private ConstraintLayout mBatteryWarnCl;
    private TextView mBatteryWarnTv;
    private TextView mVideoRecordTimeTv;
    private ConstraintLayout mVideoRecordTimeCl;
    private TextView mShakemodTv;
    private RelativeLayout mVideoviewRl;
    private TextView mSelectDevTitle;
    private TableLayout mDevNotfindTl;
    private ImageView mPictureIv;
    private ConstraintLayout mVideoStopRecordCl;
    private ProgressBar mWaitDevConnectPb;
    private TextView mGotowifiTv;
    private RadioButton mAlbumRb;
    private RadioButton mManualRb;
    /**
     * True between a first back press and either a second press or the 3000 ms reset posted in
     * onBackPressed; onResume also clears it.
     */
    private boolean mIsBackPressedOnce;
    //LED 亮度调节
    private VerticalSeekbar mLedbrightnessVsb;
    /**
     * Null until a product list item is clicked, so onTouchEvent ignores swipes on the initial
     * product selection layer.
     */
    private GestureDetector mSwipeGuesture;

    //存储权限
    private final String[] nessaryStoragePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    //浮窗操作
    private View mFloatWindowView;
    /**
     * Built anew in each startFloatWindow call; stopFloatWindow and the float-window button check
     * contains(mFloatWindowView) to tell whether the window is on screen.
     */
    private FloatingWindowHelper mFloatingWindowHelper;

    /**
     * Asks from the settings screen: "STA" joins the camera to a network, "GETWIFILIST" scans.
     */
    private final BroadcastReceiver mSettingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra(DataMsgConstant.TYPE);
            if ("STA".equals(type)) {
                // The credentials go as a two-element array, SSID first and password second, taken
                // from the broadcast extras "ssid" and "password".
                mVideoShowPresenter.getmVideoDev().setDevNetworkMode(SockConstant.MODE_STA,
                        new String[]{intent.getStringExtra("ssid"), intent.getStringExtra("password")});
            } else if ("GETWIFILIST".equals(type)) {
                ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).startScan();
            }
        }
    };

    /**
     * 界面按键点击处理
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.cl_battery_warn:
                    mBatteryWarnCl.setVisibility(View.GONE);
                    break;
                case R.id.iv_float_window:
                    // Acts as a toggle: if the floating view is currently shown it is removed and
                    // the preview goes back to the in-app surface; otherwise a new floating window
                    // is created.
                    if (mFloatingWindowHelper != null && mFloatingWindowHelper.contains(mFloatWindowView)) {
                        stopFloatWindow();
                        backToApp();
                    } else {
                        startFloatWindow();
                    }
                    break;
                case R.id.ll_shake_ctrl:
                    if (mVideoShowPresenter != null) {
                        // Without a presenter the popup opens with level 0, which checks no level
                        // button, and mode 0, which checks the first mode button.
                        popupShakeWindow(mVideoShowPresenter.getShakeLevel(), mVideoShowPresenter.getShakeMode());
                    } else {
                        popupShakeWindow(0, 0);
                    }
                    break;
                case R.id.rb_album:
                case R.id.ib_photo_album:
                    openAlbum();
                    break;
                case R.id.rb_manual:
                    startActivity(new Intent(MainActivity.this, ManualActivity.class));
                    break;
                case R.id.tr_conwifidev_guide:
                    gotoWifiSettings();
                    break;
                case R.id.tv_moreinfo:
                    // The visibility of the Wi-Fi guide row decides the state; both guide rows are
                    // shown or hidden together and the label flips between "more" and "less".
                    if (mConWifiDevGuideTr.getVisibility() == View.VISIBLE) {
                        mConWifiDevGuideTr.setVisibility(View.GONE);
                        mConUsbDevGuideTr.setVisibility(View.GONE);
                        mMoreInfoTv.setText(getString(R.string.moreinfo));
                    } else {
                        mConWifiDevGuideTr.setVisibility(View.VISIBLE);
                        mConUsbDevGuideTr.setVisibility(View.VISIBLE);
                        mMoreInfoTv.setText(getString(R.string.lessinfo));
                    }
                    break;
                case R.id.ib_led:
                    // The selected state is flipped first and then read back, so the device gets
                    // the new state. Example: an unselected button becomes selected and
                    // setLedStatus(true) is sent.
                    view.setSelected(!view.isSelected());
                    mVideoShowPresenter.setLedStatus(view.isSelected());
                    break;
                case R.id.ib_settings:
                    startActivity(new Intent(MainActivity.this, SettingActivity.class));
                    break;
                case R.id.ib_start_record:
                    mVideoShowPresenter.startRecording();
                    // INVISIBLE rather than GONE keeps the bottom bar's space in the layout while
                    // the stop-record panel covers that area; showRecordingUi applies the same
                    // pair of visibilities when the presenter reports recording state.
                    mBottomViewCl.setVisibility(View.INVISIBLE);
                    mVideoStopRecordCl.setVisibility(View.VISIBLE);
                    break;
                case R.id.ib_stop_record:
                    mVideoShowPresenter.stopRecording();
                    mBottomViewCl.setVisibility(View.VISIBLE);
                    mVideoStopRecordCl.setVisibility(View.GONE);
                    break;
                case R.id.ib_take_photo:
                    mVideoShowPresenter.takePhoto();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Display display = getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        Log.i(TAG, "width:" + outSize.x + ", hight:" + outSize.y);
        // Locks orientation to whichever way the screen currently is wider. Example: a 1920x1080
        // size gives landscape, and 1080x1920 gives portrait.
        if (outSize.x > outSize.y) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The layout must be set before initView, because initView looks up every widget with
        // findViewById.
        setContentView(R.layout.activity_main);
        //显示免责声明
        if (PrefUtils.getBoolean(SockConstant.KEY_EMLU, true, getApplicationContext())) {
            showEmlu();
        }
        // Runs before initView so that the locale is already applied to the resources when views
        // are inflated and labels are read.
        initLanguage();
        //初始化控件
        initView();
        //创建临时录像文件夹
        String folder = Utils.getSDPath(this) + "littlegoosetemp";
        // Makes sure the temporary recording folder exists before any recording starts; only the
        // last path segment is created.
        initFileDirectory(folder);
        //初始化视频数据库
        SqlUtil.getIns().initSql(this);
        // Creates the presenter for a Wi-Fi device right away, so it exists even before the user
        // picks a product from the list.
        wifiDevInit();
        // Receives requests broadcast from the settings screen; it is unregistered in onDestroy,
        // which keeps the register and unregister calls paired.
        registerReceiver(mSettingReceiver, new IntentFilter(DataMsgConstant.INTENT_ACTION_MAIN));

        Log.i(TAG, "onCreate");
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsBackPressedOnce = false;
        // Reloads the stored language because the settings screen may have changed it while this
        // activity was paused; refreshUI then sets the labels again from string resources.
        language = PrefUtils.getString(DataMsgConstant.LANGUAGE_KEY, "", this);
        refreshUI();
        if (mVideoShowPresenter != null) mVideoShowPresenter.onResume();
        Log.i(TAG, "onResume: " + language);
    }


    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // Teardown order: stop listening for settings broadcasts, remove any floating window, then
        // shut down the presenter and finally the video device it holds.
        unregisterReceiver(mSettingReceiver);
        stopFloatWindow();
        mVideoShowPresenter.onDestroy();
        mVideoShowPresenter.getmVideoDev().onDestory();
    }

    //两次点击退出应用
    @Override
    public void onBackPressed() {
        // A second press within 3 seconds of the first exits through the normal back handling.
        // Otherwise the press only arms the flag and shows a hint.
        if (mIsBackPressedOnce) {
            super.onBackPressed();
        } else {
            mIsBackPressedOnce = true;
            Toast.makeText(this, getString(R.string.exitClickOnceMore), Toast.LENGTH_SHORT).show();
            //使用Handler的postDelayed实现延时
            Handler handler = new Handler();
            // Posted on a Handler bound to the main looper, so the flag is reset on the same
            // thread that reads it.
            handler.postDelayed(() -> mIsBackPressedOnce = false, 3000);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.i(TAG, "onConfigurationChanged");
    }

    /**
     * 显示设备名称
     *
     * @param modelName 设备型号名称
     */
    @Override
    public void showDevModename(String modelName) {
        runOnUiThread(() -> {
            // A null name leaves the current text, so callers can skip the update by passing null.
            if (modelName != null) {
                mDevModeTv.setText(modelName);
            }
        });
    }

    /**
     * 显示设备连接状态
     *
     * @param isConnected 设备连接状态 true：连接成功 false:连接失败
     */
    @Override
    public void showConnectStatus(boolean isConnected) {
        runOnUiThread(() -> {
            if (isConnected) {
                mConnectStatusTv.setText(getString(R.string.connected));
                // Connected shows green text and disconnected shows white, each with its own
                // localized label.
                mConnectStatusTv.setTextColor(getResources().getColor(R.color.green));
            } else {
                mConnectStatusTv.setText(getString(R.string.disconnected));
                mConnectStatusTv.setTextColor(getResources().getColor(R.color.white));
            }
        });
    }

    @Override
    public void showConnectOverTimeNotify() {

    }

    /**
     * 显示视频播放等待进度条
     *
     * @param isShow true：显示 false:隐藏
     */
    @Override
    public void showVideoWaitPb(boolean isShow) {
        runOnUiThread(() -> {
            if (isShow) {
                // bringToFront is needed because the video TextureView is added to the layout at
                // runtime and would otherwise draw over the progress bar.
                mWaitDevConnectPb.bringToFront();
                mWaitDevConnectPb.setVisibility(View.VISIBLE);
            } else {
                mWaitDevConnectPb.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void showTextGotoWifiSettings(boolean isShow) {
        runOnUiThread(() -> {
            if (isShow) {
                mGotowifiTv.bringToFront();
                mGotowifiTv.setVisibility(View.VISIBLE);
            } else {
                mGotowifiTv.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 显示告警信息
     *
     * @param isShow true：显示 false:隐藏
     */
    @Override
    public void showNoDevFoundWarn(boolean isShow) {
        runOnUiThread(() -> {
            if (isShow) {
                // Showing the warning also shows the Wi-Fi guide row but not the USB row. Hiding
                // it collapses both rows and resets the toggle label to "more", so the next
                // showing starts collapsed.
                mDevNotfindTl.bringToFront();
                mDevNotfindTl.setVisibility(View.VISIBLE);
                mConWifiDevGuideTr.setVisibility(View.VISIBLE);
            } else {
                mConUsbDevGuideTr.setVisibility(View.GONE);
                mConWifiDevGuideTr.setVisibility(View.GONE);
                mDevNotfindTl.setVisibility(View.GONE);
                mMoreInfoTv.setText(getString(R.string.moreinfo));
            }
        });
    }

    /**
     * 显示LED灯的状态
     *
     * @param isOn true：显示灯亮 false:灯灭
     */
    @Override
    public void showLedStatus(boolean isOn) {
        runOnUiThread(() -> mLedIb.setSelected(isOn));
    }

    @Override
    public void hiddenLedUi(boolean isHidden) {
        runOnUiThread(() -> {
            if (isHidden) {
                // INVISIBLE keeps the button's layout slot, so neighbouring widgets do not shift
                // when LED support disappears.
                mLedIb.setVisibility(View.INVISIBLE);
            } else {
                mLedIb.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 显示LED亮度
     *
     * @param brightness LED的亮度
     * @param isShow     true：显示 false:隐藏
     */
    @Override
    public void showLedBrightnessTv(int brightness, boolean isShow) {
        runOnUiThread(() -> {
            if (isShow) {
                mLedbrightnessTv.setVisibility(View.VISIBLE);
                // Shows the raw brightness number, the same value the vertical seek bar reports.
                mLedbrightnessTv.setText(String.valueOf(brightness));
            } else {
                mLedbrightnessTv.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * 显示LED亮度调节滑动条
     *
     * @param brightness LED的亮度
     * @param isShow     true：显示 false:隐藏
     */
    @Override
    public void showLedBrightnessSeekbar(int brightness, boolean isShow) {
        runOnUiThread(() -> {
            if (isShow) {
                mLedbrightnessVsb.setVisibility(View.VISIBLE);
                // The seek bar's change listener in initView sends every progress change to the
                // device, so setting progress here also sends the brightness when the value
                // changes.
                mLedbrightnessVsb.setProgress(brightness);
            } else {
                mLedbrightnessVsb.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * 显示当前摇头模式
     *
     * @param shakeMode 当前摇头模式
     */
    @Override
    public void showDevShakeMode(int shakeMode) {
        // Valid modes run from CONT's ordinal up to but not including MAX's; anything else is
        // logged and ignored. The mode is used directly as an index into the six strings below, so
        // mode 5 picks the "no vibration" text.
        if (shakeMode < VideoDevice.ShakeMode.CONT.ordinal() || shakeMode >= VideoDevice.ShakeMode.MAX.ordinal()) {
            Log.e(TAG, "invalid shakemode:" + shakeMode);
            return;
        }
        int[] shakeModStrs = {
                R.string.Continuousvibration,
                R.string.Highfrequencyvibration,
                R.string.Lowfrequencyvibration,
                R.string.Frequencyconversionvibration,
                R.string.Linearvibration,
                R.string.Novibration
        };
        // The array index is checked before the post, so only in-range modes reach the UI thread.
        runOnUiThread(() -> mShakemodTv.setText(getString(shakeModStrs[shakeMode])));
    }

    /**
     * 显示当前震动级别
     *
     * @param shakeLevel 震动级别
     */
    @Override
    public void showDevShakeLevel(int shakeLevel) {
        // Levels are accepted from SLIGHT's ordinal up to but not including MAX's.
        if (shakeLevel < VideoDevice.ShakeLevel.SLIGHT.ordinal() || shakeLevel >= VideoDevice.ShakeLevel.MAX.ordinal()) {
            Log.e(TAG, "invalid shakelevel:" + shakeLevel);
            return;
        }
        int[] shakeLevelIds = {R.drawable.lslight, R.drawable.llow, R.drawable.lmid, R.drawable.lhigh};
        // The drawable table is indexed by level minus one. Example: level 1 shows the slight icon
        // and level 4 the high icon.
        runOnUiThread(() -> mShakelevelIv.setImageResource(shakeLevelIds[shakeLevel - 1]));

    }

    /**
     * 显示当前电池电量
     *
     * @param value 电池电量
     */
    @Override
    public void showBatteryValue(int value) {
        int[] batterykeyIds = {
                R.mipmap.batterylevel0,
                R.mipmap.batterylevel1,
                R.mipmap.batterylevel2,
                R.mipmap.batterylevel3,
                R.mipmap.batterylevel4,
                R.mipmap.batterylevel5
        };
        runOnUiThread(() -> {
            // Each icon covers a band of 20. Example: 45 / 20 = 2 selects batterylevel2, and 100 /
            // 20 = 5 selects batterylevel5.
            mBatteryIv.setImageResource(batterykeyIds[value / 20]);
            // Under 20 the warning banner is brought in front of the video. Under 5 its text
            // becomes the shutdown warning. Example: 12 shows the charging warning, and 3 shows
            // the shutdown warning.
            if (value < 20) {
                Log.i(TAG, "low battery: " + value);
                mBatteryWarnCl.bringToFront();
                mBatteryWarnCl.setVisibility(View.VISIBLE);
                if (value < 5) {
                    mBatteryWarnTv.setText(getString(R.string.lowbatteryshutdownwarning));
                } else {
                    mBatteryWarnTv.setText(getString(R.string.lowbatterychargingwarning));
                }
            }
        });
    }

    @Override
    public void showBatteryCharging() {
        // Loads the charge drawable through Glide into the battery icon, replacing whatever level
        // icon showBatteryValue last set.
        runOnUiThread(() -> Glide.with(this).load(R.drawable.charge).into(mBatteryIv));
    }

    @Override
    public void hiddenBatteryUi(boolean isHidden) {
        runOnUiThread(() -> {
            if (isHidden) {
                mBatteryIv.setVisibility(View.INVISIBLE);
            } else {
                mBatteryIv.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 显示电池电量过低警告
     */
    @Override
    public void showBatteryWarn() {
        runOnUiThread(() -> {
            mBatteryWarnTv.setText(getString(R.string.lowbatterychargingwarning));
            mBatteryWarnCl.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void hiddenBatteryWarn() {
        runOnUiThread(() -> mBatteryWarnCl.setVisibility(View.GONE));
    }

    /**
     * 显示电池电量过低,设备即将关机警告
     */
    @Override
    public void showShutDownWarn() {
        runOnUiThread(() -> {
            mBatteryWarnTv.setText(getString(R.string.lowbatteryshutdownwarning));
            mBatteryWarnCl.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void hiddenShutDownWarn() {
        runOnUiThread(() -> mBatteryWarnCl.setVisibility(View.GONE));
    }

    /**
     * 显示当前已录像的时间长度
     *
     * @param timeMs 当前录像的时间长度
     */
    @Override
    public void showRecordingTime(long timeMs) {
        runOnUiThread(() -> {
            mVideoRecordTimeCl.setVisibility(View.VISIBLE);
            // The value is formatted by stringForTime, which treats it as a count of seconds.
            mVideoRecordTimeTv.setText(stringForTime(timeMs));
        });
    }

    @Override
    public void hiddenRecordingTime() {
        runOnUiThread(() -> mVideoRecordTimeCl.setVisibility(View.INVISIBLE));
    }

    @Override
    public void keepScreenOn() {
        // The flag keeps the display on while this window is visible; it is added here and not
        // cleared anywhere in this class.
        runOnUiThread(() -> getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    /**
     * 显示提示信息弹窗
     *
     * @param tips 提示信息内容
     */
    @Override
    public void showTipsToConnectDev(String tips) {
        // Confirming sends the user to the system Wi-Fi settings; cancelling only closes the
        // dialog.
        runOnUiThread(() -> showMessage(tips, getString(R.string.tips), new OnConfirmListener() {
            @Override
            public void onConfirmClick() {
                gotoWifiSettings();
            }
        }, new OnCancleListener() {
            @Override
            public void onCancleClick() {

            }
        }));
    }

    /**
     * 设置视频显示角度
     *
     * @param rotain 显示角度
     */
    @Override
    public void setTextureRotain(float rotain) {
        runOnUiThread(() -> {
            if (mVideoShowTv != null) {
                // The null check covers the window between destoryVideoPlayTexture and
                // createVideoPlayTexture, when no surface exists.
                mVideoShowTv.setRotation(rotain);
            }
        });
    }

    /**
     * 执行拍照动画
     *
     * @param picture 拍照图片
     */
    @Override
    public void showTakePhotoAnimate(Bitmap picture) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (picture != null) {
                    mPictureIv.setImageBitmap(picture);
                    mPictureIv.setVisibility(View.VISIBLE);
                    mPictureIv.bringToFront();
                    // Scale and alpha are reset before each run because the previous animation
                    // left the view shrunk to 0.2 and half transparent.
                    mPictureIv.setScaleX(1.0f);
                    mPictureIv.setScaleY(1.0f);
                    mPictureIv.setAlpha(1.0f);
                    mPictureIv.animate().scaleX(0.2f).scaleY(0.2f).alpha(0.5f).setDuration(1000).start();
                    // The end listener is attached to the same view animator, so the thumbnail is
                    // hidden once the 1000 ms shrink-and-fade finishes.
                    ViewCompat.animate(mPictureIv)
                            .setListener(new ViewPropertyAnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(View view) {
                                    super.onAnimationEnd(view);
                                    mPictureIv.setVisibility(View.GONE);
                                }
                            });
                }
            }
        });
    }

    @Override
    public void restartTextureView() {
        runOnUiThread(() -> {
            // Removing the old view and adding a new one produces a fresh SurfaceTexture, whose
            // onSurfaceTextureAvailable callback starts the preview again.
            destoryVideoPlayTexture();
            createVideoPlayTexture();
        });
    }

    @Override
    public void showVideoFps(int fps) {
        runOnUiThread(() -> {
            // Brought to front each time so the label stays above a TextureView that may have been
            // re-added since the last call.
            mFpsTv.bringToFront();
            mFpsTv.setText(fps + " fps");
        });
    }

    @Override
    public void showRecordingUi(boolean isRecording) {
        runOnUiThread(() -> {
            if (!isRecording) {
                mBottomViewCl.setVisibility(View.VISIBLE);
                mVideoStopRecordCl.setVisibility(View.GONE);
            } else {
                mBottomViewCl.setVisibility(View.INVISIBLE);
                mVideoStopRecordCl.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void hiddenShakeCtrlUi(boolean isHidden) {
        runOnUiThread(() -> {
            if (isHidden) {
                mShakeCtrlLl.setVisibility(View.INVISIBLE);
            } else {
                mShakeCtrlLl.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 打开图片相册
     */
    private void openAlbum() {
        // Above Android 9 (API 28) the album opens without checking storage permissions. On older
        // versions a missing permission triggers a request with code 2, and
        // onRequestPermissionsResult opens the album once all are granted.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P
                || hasRequestPermissions(nessaryStoragePermissions)) {
            startActivity(new Intent(this, PhotoActivity.class));
        } else {
            ActivityCompat.requestPermissions(this, nessaryStoragePermissions, 2);
        }
    }

    /**
     * 初始化控件及界面显示
     */
    private void initView() {
        //浮窗、拍照、设置、录像、相册按键
        findViewById(R.id.iv_float_window).setOnClickListener(mOnClickListener);
        // The remaining buttons share mOnClickListener, which tells them apart by view id.
        findViewById(R.id.ib_take_photo).setOnClickListener(mOnClickListener);
        findViewById(R.id.ib_settings).setOnClickListener(mOnClickListener);
        findViewById(R.id.ib_stop_record).setOnClickListener(mOnClickListener);
        findViewById(R.id.ib_start_record).setOnClickListener(mOnClickListener);
        findViewById(R.id.ib_photo_album).setOnClickListener(mOnClickListener);
        //LED 灯控制按键
        mLedIb = findViewById(R.id.ib_led);
        mLedIb.setOnClickListener(mOnClickListener);
        // A long press toggles the brightness slider: isShow is true only when the slider is not
        // already visible, and the current brightness is read from the device to position it.
        mLedIb.setOnLongClickListener(view -> {
            showLedBrightnessSeekbar(mVideoShowPresenter.getmVideoDev().getBrightness(), mLedbrightnessVsb.getVisibility() != View.VISIBLE);
            return true;
        });
        //电池电量显示
        mBatteryIv = findViewById(R.id.iv_battery_value);
        //设备震动级别
        mShakelevelIv = findViewById(R.id.iv_shake_level);
        //拍照显示图标
        mPictureIv = findViewById(R.id.iv_picture);
        //摇头模式显示
        mShakemodTv = findViewById(R.id.tv_shake_mode);
        //LED亮度显示
        mLedbrightnessTv = findViewById(R.id.tv_led_brightness);
        //录像时间显示
        mVideoRecordTimeTv = findViewById(R.id.tv_video_record_time);
        //设备工作模式显示
        mDevModeTv = findViewById(R.id.tv_dev_mode);
        //电池电量过低告警
        mBatteryWarnTv = findViewById(R.id.tv_battery_warn);
        //跳转到WIFI设置页面文本提示
        mGotowifiTv = findViewById(R.id.tv_goto_wifi_setting);
        mConnectWifiGuideTv = findViewById(R.id.tv_connectwifi_guide);
        mConnectUsbGuideTv = findViewById(R.id.tv_connectusb_guide);
        mDevNotFoundTv = findViewById(R.id.tv_devnotfoundtips);
        //设备连接信息显示
        mConnectStatusTv = findViewById(R.id.tv_connect_status);
        //帧率显示
        mFpsTv = findViewById(R.id.tv_video_fps);
        //缩放等级显示
        mPhotoScaleTv = findViewById(R.id.tv_scale_value);

        mTakePhotoTv = findViewById(R.id.tv_take_photo);
        mPhotoAlbumTv = findViewById(R.id.tv_photo_album);
        mVideoStartRecordTv = findViewById(R.id.tv_start_record);
        //更多提示
        mMoreInfoTv = findViewById(R.id.tv_moreinfo);

        // The more-info toggle starts hidden.
        mMoreInfoTv.setVisibility(View.GONE);
        mMoreInfoTv.setOnClickListener(mOnClickListener);
        //未找到设备信息提示
        mDevNotfindTl = findViewById(R.id.tl_nodev_warn);
        mConUsbDevGuideTr = findViewById(R.id.tr_conusbdev_guide);
        mConWifiDevGuideTr = findViewById(R.id.tr_conwifidev_guide);
        mConWifiDevGuideTr.setOnClickListener(mOnClickListener);
        // Toggles the two connection guide rows together and switches the label between "more" and
        // "less"; refreshUI uses the same Wi-Fi row visibility test to pick the label after a
        // language change.
        mMoreInfoTv.setOnClickListener(view -> {
            if (mConWifiDevGuideTr.getVisibility() == View.VISIBLE) {
                mConWifiDevGuideTr.setVisibility(View.GONE);
                mConUsbDevGuideTr.setVisibility(View.GONE);
                mMoreInfoTv.setText(getString(R.string.moreinfo));
            } else {
                mConWifiDevGuideTr.setVisibility(View.VISIBLE);
                mConUsbDevGuideTr.setVisibility(View.VISIBLE);
                mMoreInfoTv.setText(getString(R.string.lessinfo));
            }
        });
        mDevNotfindTl = findViewById(R.id.tl_nodev_warn);
        mConUsbDevGuideTr = findViewById(R.id.tr_conusbdev_guide);
        mConWifiDevGuideTr = findViewById(R.id.tr_conwifidev_guide);
        // Tapping the Wi-Fi guide row opens the system Wi-Fi settings screen.
        mConWifiDevGuideTr.setOnClickListener(view -> gotoWifiSettings());
        //初始时界面布局
        mInitialLayerCl = findViewById(R.id.cl_initial_layer);
        mBottomViewCl = findViewById(R.id.cl_bottom_view);
        mVideoStopRecordCl = findViewById(R.id.cl_stop_video_record);
        //录像时间布局
        mVideoRecordTimeCl = findViewById(R.id.cl_video_record_time);
        //电池电量过低告警显示
        mBatteryWarnCl = findViewById(R.id.cl_battery_warn);
        mBatteryWarnCl.setOnClickListener(mOnClickListener);
        //设备摇头控制界面
        mShakeCtrlLl = findViewById(R.id.ll_shake_ctrl);
        mShakeCtrlLl.setOnClickListener(mOnClickListener);
        //视频显示界面
        mVideoviewRl = findViewById(R.id.rl_video);

        mSelectDevTitle = findViewById(R.id.title);
        //Led亮度设置
        mLedbrightnessSb = findViewById(R.id.sb_led_brightness);
        //电量过低，告警关闭操作
        mBatteryWarnCl.setOnClickListener(view -> mBatteryWarnCl.setVisibility(View.GONE));
        //设备摇头控制，打开摇头弹窗界面
        mShakeCtrlLl = findViewById(R.id.ll_shake_ctrl);
        mShakeCtrlLl.setOnClickListener(view -> {
            if (mVideoShowPresenter != null) {
                popupShakeWindow(mVideoShowPresenter.getShakeLevel(), mVideoShowPresenter.getShakeMode());
            } else {
                popupShakeWindow(0, 0);
            }
        });

        mVideoviewRl = findViewById(R.id.rl_video);

        //Led 亮度设置
        mLedbrightnessVsb = findViewById(R.id.sb_led_brightness);
        // The slider's progress is used as the LED brightness. The label and the device command
        // are updated on every change, including while the thumb is still being dragged.
        mLedbrightnessVsb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mLedbrightnessTv.setText(String.valueOf(progress));
                setDevLedBrightness(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mWaitDevConnectPb = findViewById(R.id.pb_loading);

        // The album and manual radio buttons go through mOnClickListener, where the album button
        // shares the photo-album button's case.
        mAlbumRb = findViewById(R.id.rb_album);
        mAlbumRb.setOnClickListener(mOnClickListener);
        mManualRb = findViewById(R.id.rb_manual);
        mManualRb.setOnClickListener(mOnClickListener);
        //产品列表
        productListInit();
    }

    private void productListInit() {
        //产品列表初始化
        ListView listView = findViewById(R.id.lv_product_list);
        String itemNames[] = {getString(R.string.wifi_device_item),
                getString(R.string.usb_device_item)};
        int imgs[] = {R.drawable.app_icon, R.drawable.app_icon};
        //数据适配器
        List<Map<String, Object>> mList = new ArrayList<>();
        // The outer loop runs once, so the list holds exactly two rows: position 0 is the Wi-Fi
        // product and position 1 the USB product.
        for (int j = 0; j < 1; j++) {
            for (int i = 0; i < 2; i++) {
                Map<String, Object> map = new HashMap<>();
                map.put("info", itemNames[i]);
                map.put("image", imgs[i]);
                mList.add(map);
            }
        }
        // The map keys "info" and "image" are bound in order to the text and image views of each
        // product_item row.
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, mList, R.layout.product_item, new String[]{
                "info", "image"}, new int[]{R.id.tv_product_text, R.id.iv_product_img});
        listView.setAdapter(simpleAdapter);
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            // Choosing a product hides the selection layer, shows the connection status, and turns
            // on swipe gestures by creating the detector.
            mInitialLayerCl.setVisibility(View.GONE);
            mConnectStatusTv.setVisibility(View.VISIBLE);
            mSwipeGuesture = new GestureDetector(MainActivity.this, new GestureListener());
            switch (position) {
                case 0:
                    //Wi-Fi产品连接
                    wifiDevInit();
                    break;
                case 1:
                    //USB产品连接
                    usbDevInit();
                    break;
                default:
                    break;
            }
        });
    }

    private void wifiDevInit() {
        // Creates the presenter only when none exists. Since onCreate already calls this, picking
        // the USB product hands the existing presenter the USB device (usbDevInit).
        if (mVideoShowPresenter == null) {
            mVideoShowPresenter = new VideoShowPresenter(this, this, SockConstant.WIFI_DEV);
        }
    }

    private void usbDevInit() {
        if (mVideoShowPresenter == null) {
            mVideoShowPresenter = new VideoShowPresenter(this, this, SockConstant.USB_DEV);
        } else {
            // Switches the existing presenter to the USB device instead of creating a second
            // presenter.
            mVideoShowPresenter.useUsbDevice();
        }
    }

    /**
     * 权限请求回调
     *
     * @param requestCode  请求码
     * @param permissions  请求权限
     * @param grantResults 请求结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Code 2 is the storage request sent by openAlbum. Any denied entry shows a warning
            // and stops. An empty result array, as when the request is interrupted, passes the
            // loop but fails the length check, so the album opens only after a real grant.
            case 2:
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        showMessage(getString(R.string.permissionWarn),
                                getString(R.string.tips));
                        return;
                    }
                }
                if (grantResults.length > 0) {
                    startActivity(new Intent(this, PhotoActivity.class));
                }
                return;
            default:
        }
    }


    private void createVideoPlayTexture() {
        // A new TextureView is created on each call and centred full-size in the video container;
        // its surface listener starts preview once the surface is ready.
        mVideoShowTv = new TextureView(this);
        mVideoShowTv.setSurfaceTextureListener(mTextureListener);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mVideoviewRl.addView(mVideoShowTv, params);
        mVideoShowTv.setVisibility(View.VISIBLE);
    }

    private void destoryVideoPlayTexture() {
        if (mVideoShowTv != null) {
            // Removing the view leads to onSurfaceTextureDestroyed, which stops the preview; the
            // field is then cleared so setTextureRotain skips it.
            mVideoviewRl.removeView(mVideoShowTv);
            mVideoShowTv = null;
        }
    }

    /**
     * 状态栏返回键处理
     *
     * @param view 按键
     */
    public void onToolbar_backPressed(View view) {
        // Calls the base back handling directly, so the toolbar back button skips the double-press
        // confirmation in onBackPressed.
        super.onBackPressed();
    }

    /**
     * 手指屏幕滑动手势处理类
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i(TAG, "single tap");
            // A confirmed single tap anywhere hides the brightness slider if it is showing.
            if (mLedbrightnessVsb.getVisibility() == View.VISIBLE) {
                mLedbrightnessVsb.setVisibility(View.INVISIBLE);
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Either event can be null, for example when the gesture's start was not delivered to
            // the detector; the fling is then consumed without action.
            if (e1 == null || e2 == null) {
                return true;
            }
            // Offsets are start minus end, so a negative x offset means the finger moved right and
            // a negative y offset means it moved down.
            float xOffSet = e1.getX() - e2.getX();
            float yOffSet = e1.getY() - e2.getY();
            Log.i(TAG, "xoff:" + xOffSet + "  yoff:" + yOffSet);
            // The larger axis wins, and a move must exceed 80 pixels on it to count. Example:
            // start (100,400), end (300,380) gives x offset -200 and y offset 20, so the mode
            // advances by one.
            if (Math.abs(xOffSet) > Math.abs(yOffSet)) {
                if (Math.abs(xOffSet) > 80) {
                    if (xOffSet < 0) {
                        //右滑
                        slideCtrlShakeMode(1);
                    } else {
                        //左滑
                        slideCtrlShakeMode(-1);
                    }
                }
            } else {
                // Swiping up raises the shake level by one and swiping down lowers it by one.
                if (Math.abs(yOffSet) > 80) {
                    if (yOffSet < 0) {
                        //下滑
                        slideCtrlShakeLevel(-1);
                    } else {
                        //上滑
                        slideCtrlShakeLevel(1);
                    }
                }
            }
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Touches reach the detector only after a product has been chosen. The event is always
        // reported as handled.
        if (mSwipeGuesture != null) {
            mSwipeGuesture.onTouchEvent(e);
        }
        return true;
    }

    /**
     * 创建文件夹
     *
     * @param path 文件路径
     */
    private void initFileDirectory(String path) {
        File file = new File(path);
        if (!file.exists()) {
            // mkdir creates only the last directory in the path; a failure is just logged, and the
            // rest of startup carries on.
            if (!file.mkdir()) {
                Log.e(TAG, "make file error");
            }
        }
    }

    /**
     * 刷新界面
     */
    private void refreshUI() {
        runOnUiThread(() -> {
            // Every translated label is set again from resources, so a language chosen in settings
            // shows up after returning here without recreating the activity.
            mTakePhotoTv.setText(getString(R.string.Photo));
            mVideoStartRecordTv.setText(getString(R.string.video));
            mPhotoAlbumTv.setText(getString(R.string.File));
            mConnectUsbGuideTv.setText(getString(R.string.connectusbdevguide));
            mConnectWifiGuideTv.setText(getString(R.string.connectwifidevguide));
            mGotowifiTv.setText(getString(R.string.gotowifi));
            mDevNotFoundTv.setText(getString(R.string.devnotfind));
            mAlbumRb.setText(getString(R.string.album));
            mManualRb.setText(getString(R.string.usermanmual));
            mSelectDevTitle.setText(getString(R.string.select_and_connet));
            if (mConWifiDevGuideTr.getVisibility() == View.VISIBLE) {
                mMoreInfoTv.setText(getString(R.string.lessinfo));
            } else {
                mMoreInfoTv.setText(getString(R.string.moreinfo));
            }
            // Without a presenter the screen falls back to disconnected, shake mode 0 and the app
            // name. With one, the app name replaces the device model only while the device is
            // disconnected.
            if (mVideoShowPresenter != null) {
                showConnectStatus(mVideoShowPresenter.getmVideoDev().isConnected());
                showDevShakeMode(mVideoShowPresenter.getmVideoDev().getShakeMode());
                if (!mVideoShowPresenter.getmVideoDev().isConnected()) {
                    showDevModename(getString(R.string.app_name));
                }
            } else {
                showConnectStatus(false);
                showDevShakeMode(0);
                showDevModename(getString(R.string.app_name));
            }
        });
    }

    /**
     * 判断权限是否已请求
     *
     * @param permissionArray 权限数组
     * @return 请求权限结果
     */
    private boolean hasRequestPermissions(String[] permissionArray) {
        if (permissionArray != null) {
            // Returns false at the first permission not granted. A null array counts as having
            // everything.
            for (String permission : permissionArray) {
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * 跳转到Wifi设置界面
     */
    private void gotoWifiSettings() {
        // Opens the system Wi-Fi settings screen. The toast appears only when the clipboard
        // service is returned.
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        //获取ClipboardManager服务
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            Toast.makeText(MainActivity.this, getString(R.string.pwd_copied), Toast.LENGTH_LONG).show();
        } else {
            Log.e(TAG, "get ClipboardManager null");
        }
    }

    private void initLanguage() {
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        language = PrefUtils.getString(DataMsgConstant.LANGUAGE_KEY, "", this);
        // The first run has no stored language: any system locale whose language starts with "zh"
        // stores the Chinese setting, and all others store English. Example: a zh-TW device stores
        // the Chinese setting.
        if (language.length() == 0) {
            Locale locale = configuration.locale;
            String language = locale.getLanguage();
            if (language.startsWith("zh")) {
                PrefUtils.putString(DataMsgConstant.LANGUAGE_KEY, DataMsgConstant.LANGUAGE_CN, this);
            } else {
                PrefUtils.putString(DataMsgConstant.LANGUAGE_KEY, DataMsgConstant.LANGUAGE_EN, this);
            }
        }
        // The value is read again after the possible write, so both first-run and stored cases
        // reach the same branch below.
        language = PrefUtils.getString(DataMsgConstant.LANGUAGE_KEY, "", this);
        if (language.equals(DataMsgConstant.LANGUAGE_CN)) {
            configuration.locale = Locale.SIMPLIFIED_CHINESE;
        } else {
            configuration.locale = Locale.ENGLISH;
        }
        // Applies the chosen locale to this activity's resources, so later getString calls return
        // text in that language.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        Log.i(TAG, "set language:" + language);
    }

    private final TextureView.SurfaceTextureListener mTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // The presenter may still be null if the surface becomes ready before wifiDevInit
            // runs; in that case preview does not start.
            if (mVideoShowPresenter != null) {
                mVideoShowPresenter.startPreview(mVideoShowTv);
            }
            Log.i(TAG, "onSurfaceTextureAvailable");
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            Log.i(TAG, "onSurfaceTextureSizeChanged");
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            if (mVideoShowPresenter != null) {
                mVideoShowPresenter.stopPreview();
            }
            Log.i(TAG, "onSurfaceTextureDestroyed");
            // Returning true lets the TextureView release the SurfaceTexture after preview has
            // been stopped.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    public static String stringForTime(long timeMs) {
        long totalSeconds = timeMs;

        // The value is split as seconds into hours, minutes and seconds. Example: 3725 gives 1
        // hour, 2 minutes and 5 seconds, printed as 01:02:05.
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;

        Formatter formatter = new Formatter();
        return formatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString();
    }

    @SuppressLint("InflateParams")
    private void popupShakeWindow(int sLevel, int sMode) {
        LayoutInflater minflater = LayoutInflater.from(this);
        View popView = minflater.inflate(R.layout.shakectrl_layout, null);
        RadioGroup radioGroup_mode = popView.findViewById(R.id.rgp_smod);
        RadioGroup radioGroup_slevel = popView.findViewById(R.id.rgp_slevel);
        // Level 1 to 4 checks the matching button from slight to high, and mode 0 to 5 checks the
        // matching mode button. Values outside these ranges leave that group unchecked.
        if (sLevel > 0 && sLevel < 5) {
            int[] levelIds = {R.id.level_slight, R.id.level_low, R.id.level_mid, R.id.level_high};
            radioGroup_slevel.check(levelIds[sLevel - 1]);
        }
        if (sMode >= 0 && sMode < 6) {
            int[] modeIds = {R.id.mod_cont, R.id.mod_hfreq, R.id.mod_lfreq, R.id.mod_vfreq, R.id.mod_line, R.id.mod_off};
            radioGroup_mode.check(modeIds[sMode]);
        }
        //修改震动级别
        radioGroup_slevel.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            // An unrecognized button id leaves 0, so level 0 is sent.
            int slevel = 0;
            switch (checkedId) {
                case R.id.level_slight:
                    slevel = 1;
                    break;
                case R.id.level_low:
                    slevel = 2;
                    break;
                case R.id.level_mid:
                    slevel = 3;
                    break;
                case R.id.level_high:
                    slevel = 4;
                    break;
                default:
                    break;
            }
            if (mVideoShowPresenter != null) {
                mVideoShowPresenter.setShakeLevel(slevel);
            }
        });
        //修改摇摆模式
        radioGroup_mode.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            int smode = 0;
            switch (checkedId) {
                case R.id.mod_cont:
                    smode = 0;
                    break;
                case R.id.mod_hfreq:
                    smode = 1;
                    break;
                case R.id.mod_lfreq:
                    smode = 2;
                    break;
                case R.id.mod_vfreq:
                    smode = 3;
                    break;
                case R.id.mod_line:
                    smode = 4;
                    break;
                case R.id.mod_off:
                    smode = 5;
                    break;
                default:
                    break;
            }
            if (mVideoShowPresenter != null) {
                mVideoShowPresenter.setShakeMode(smode);
            }
        });
        // The popup spans the full width, wraps its height, and is focusable, so it receives key
        // and touch input while shown.
        PopupWindow popupWindow = new PopupWindow(popView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        View rootview = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        popupWindow.showAtLocation(rootview, Gravity.TOP, 0, 0);
    }

    private void slideCtrlShakeMode(int offSet) {
        // Swipes are ignored while the device is disconnected; the current mode is read from the
        // device rather than from the popup or labels.
        if (!mVideoShowPresenter.getmVideoDev().isConnected()) {
            return;
        }
        int mode = mVideoShowPresenter.getmVideoDev().getShakeMode();
        mode += offSet;
        // Wraps around both ends. Example: one step past the last mode returns to CONT, and one
        // step below CONT goes to the last mode before MAX.
        if (mode < VideoDevice.ShakeMode.CONT.ordinal()) {
            mode = VideoDevice.ShakeMode.MAX.ordinal() - 1;
        } else if (mode >= VideoDevice.ShakeMode.MAX.ordinal()) {
            mode = VideoDevice.ShakeMode.CONT.ordinal();
        }
        mVideoShowPresenter.setShakeMode(mode);
    }

    private void slideCtrlShakeLevel(int offSet) {
        if (!mVideoShowPresenter.getmVideoDev().isConnected()) {
            return;
        }
        int slevel = mVideoShowPresenter.getmVideoDev().getShakeLevel();
        slevel += offSet;
        // Wraps the same way as the mode: below SLIGHT goes to the last level before MAX, and MAX
        // or above returns to SLIGHT.
        if (slevel < VideoDevice.ShakeLevel.SLIGHT.ordinal()) {
            slevel = VideoDevice.ShakeLevel.MAX.ordinal() - 1;
        } else if (slevel >= VideoDevice.ShakeLevel.MAX.ordinal()) {
            slevel = VideoDevice.ShakeLevel.SLIGHT.ordinal();
        }
        mVideoShowPresenter.setShakeLevel(slevel);
    }

    private void setDevLedBrightness(int brightness) {
        mVideoShowPresenter.setLedBrightness(brightness);
    }

    private void startFloatWindow() {
        // The helper is called with true and its result gates the window: when it reports no
        // overlay permission, nothing is created.
        if (!PermissionManagerUtils.requestDrawOverlaysPermission(this, true)) {
            return;
        }
        mFloatWindowView = View.inflate(this, R.layout.float_window_video, null);
        ConstraintLayout parentCl = mFloatWindowView.findViewById(R.id.cl_float_window);
        TextureView videoShowTv = new TextureView(this);
        videoShowTv.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surfaceTexture, int width, int height) {

                if (mVideoShowPresenter != null) {
                    // The floating window's own TextureView becomes the device's preview target
                    // when its surface is ready; backToApp later points the device back at the
                    // main surface.
                    mVideoShowPresenter.getmVideoDev().setPreviewSurface(videoShowTv);
                }
                Log.i(TAG, "onSurfaceTextureAvailable2");
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surfaceTexture, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surfaceTexture) {
                Log.i(TAG, "onSurfaceTextureDestroyed2");
                // Returning false means the TextureView does not release the SurfaceTexture itself
                // when the floating view goes away.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surfaceTexture) {

            }
        });
        parentCl.addView(videoShowTv, new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView videoMaskIv = mFloatWindowView.findViewById(R.id.iv_video_mask);
        // The mask image is raised above the video texture, which was added after the inflated
        // layout's children.
        videoMaskIv.bringToFront();
        final ImageView closeBt = mFloatWindowView.findViewById(R.id.iv_close);
        closeBt.setOnClickListener(v -> {
            stopFloatWindow();
            backToApp();
        });
        // The close button starts hidden; tapping the floating video toggles it.
        closeBt.setVisibility(View.INVISIBLE);
        mFloatWindowView.setOnClickListener(view -> {
            if (closeBt.getVisibility() != View.VISIBLE) {
                closeBt.bringToFront();
                closeBt.setVisibility(View.VISIBLE);
            } else {
                closeBt.setVisibility(View.INVISIBLE);
            }

        });
        mFloatingWindowHelper = new FloatingWindowHelper(this);
        // The view is shown through a new helper, and stopFloatWindow uses contains() on that
        // helper to find out whether it is still attached.
        mFloatingWindowHelper.addView(mFloatWindowView, true);
    }

    private void stopFloatWindow() {
        // Does nothing when no floating window was started or it has already been removed, so
        // onDestroy can call it without tracking state.
        if (mFloatingWindowHelper != null && mFloatingWindowHelper.contains(mFloatWindowView)) {
            mFloatingWindowHelper.removeView(mFloatWindowView);
        }
    }

    private void backToApp() {
        // Gives the main TextureView back to the device as its preview surface. If the main
        // surface is null at that moment, that null is what gets passed.
        mVideoShowPresenter.getmVideoDev().setPreviewSurface(mVideoShowTv);
    }
}
