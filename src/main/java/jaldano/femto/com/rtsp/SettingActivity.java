/*
 * Runs the device settings screen. It picks the active video device (a connected Wi-Fi device
 * first, then a connected UVC device, else a plain VideoDevice), lists menu rows in a RecyclerView
 * and acts on a click by matching the row's text against string resources. Network changes start
 * from a dialog of scanned Wi-Fi names, a typed name and password, or a scanned QR code. Each of
 * these sends an in-app "STA" broadcast and then shows a timed progress dialog. Replies from the
 * device arrive as local broadcasts in DATAMsgReceiver, which ends the wait and reports the
 * result. The receivers, dialogs and timers share dismissProgress, loop and wifiNameList on the
 * main thread.
 */
package jaldano.femto.com.rtsp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import jaldano.femto.com.rtsp.Adapter.settingAdapter;
import jaldano.femto.com.rtsp.UVCCamera.UVCDevices;
import jaldano.femto.com.rtsp.Utility.BaseActivity;
import jaldano.femto.com.rtsp.Utility.PrefUtils;
import jaldano.femto.com.rtsp.Utility.ProgressBarView1;
import jaldano.femto.com.rtsp.Utility.SelectDialog;
import jaldano.femto.com.rtsp.Utility.SelectDialogSTA;
import jaldano.femto.com.rtsp.Utility.VersionUtil;

import com.gyf.immersionbar.ImmersionBar;
import com.yzq.zxinglibrary.android.CaptureActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SettingActivity extends BaseActivity {
    /**
     * Log tag for every message this screen logs under its own tag.
     */
    private static final String TAG = "zxdsetting";
    /**
     * SSID text that WifiInfo reports when the current network name is not available;
     * chooseNetworkMode treats it as having no current network.
     */
    private static final String WIFISSID_UNKNOW = "<unknown ssid>";

    /**
     * Row labels in display order. The click handler reads the label by position, so this list
     * must match what the adapter shows.
     */
    private List<String> menuArray = new ArrayList<String>();
    /**
     * Distinct SSIDs without quotes, strongest signal first, rebuilt by wifiReceiver on each scan.
     * The dialog callbacks index it by the position they return.
     */
    private List<String> wifiNameList = new ArrayList<>();
    private settingAdapter dAdapter;
    /**
     * Tick counter for the progress timers. connectProcessing and changeModeProcessing both reset
     * it to 0 and share it.
     */
    private int loop;
    private TextView settingText;
    /**
     * Handler and runnable of the mode-change timeout are fields so that DATAMsgReceiver and
     * onDestroy can cancel a pending tick.
     */
    private Handler mHandlerChangeMode;
    private AlertDialog dialogChangeMode;
    private Runnable rChangeMode;

    /**
     * False while a progress dialog waits. It becomes true when a timer reaches its last tick or
     * when the device answers a mode change, and the next tick then closes the dialog.
     */
    private boolean dismissProgress;
    private DATAMsgReceiver mainReceiever;
    private VideoDevice mVideoDev;

    private RadioGroup mKeyFuncSetRg;

    private  SelectDialog dialogAP;
    private  SelectDialogSTA dialogSTA;
    private ImageView exitButton;
    private RecyclerView recyclerView;

    private WifiManager wifiManager;
    private List<ScanResult> wifiDeviceList;
    /**
     * Screen size cached by refreshUI and used to size the dialogs. onCreate calls refreshUI
     * before any dialog can open, so these values are set by then.
     */
    private int screenWidth, screenHeight;
    private String language;
    private boolean isPassShow;
    /**
     * Request code for the QR scanner; onActivityResult acts only on this code.
     */
    private int REQUEST_CODE_SCAN = 99;

    /**
     * True while the password field shows plain text. setWifiPassName resets it each time its
     * dialog opens.
     */
    private boolean isETPasswordMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // The application context is used for the Wi-Fi service, so the manager is not tied to
        // this activity.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        wifiDeviceList = new ArrayList<ScanResult>();

        settingText = findViewById(R.id.textViewSetting);
        // Device choice order: a connected Wi-Fi device wins over a connected UVC device, and a
        // plain VideoDevice stands in when neither is connected. The rest of the screen only talks
        // to mVideoDev.
        if(WifiDevice.getWifiDevice()!= null && WifiDevice.getWifiDevice().isDevConnected()){
            mVideoDev = WifiDevice.getWifiDevice();
        }else if(UVCDevices.getUVCDevices()!= null && UVCDevices.getUVCDevices().isDevConnected()){
            mVideoDev = UVCDevices.getUVCDevices();
        }else{
            mVideoDev = new VideoDevice();
        }

        HorizontalScrollView horizontalScrollView = (HorizontalScrollView)findViewById(R.id.hsv_radiogroup);
        // The key-function row appears only when the chosen device reports that it supports the
        // feature.
        horizontalScrollView.setVisibility(mVideoDev.isKeyFuncSetFuncEnable() ? View.VISIBLE : View.GONE);

        mKeyFuncSetRg = (RadioGroup)findViewById(R.id.rg_devbuttonfunc);

        // The checked button is mapped to an index from 0 to 3, and the index is sent only when it
        // differs from the device's current value. A check made by setKeyFuncCheck with the
        // device's own value therefore sends nothing.
        mKeyFuncSetRg.setOnCheckedChangeListener((group, checkedId) -> {
            if(!mVideoDev.isConnected()) {
                showMessage(getString(R.string.devicedisconnected), getString(R.string.tips));
                return;
            }
            int keyFuncNum = getKeyFuncNumWithId(checkedId);
            if(keyFuncNum != mVideoDev.getKeyFunc()){
                mVideoDev.setDevKeyFunc(keyFuncNum);
            }
        });

        // A known function (0 or more) is shown at once. Otherwise the device is asked for it, and
        // the STATUS_OF_DEV_KEY_FUNC reply in DATAMsgReceiver checks the button later.
        if(mVideoDev.isConnected()){
            int keyFuncNum = mVideoDev.getKeyFunc();
            if(keyFuncNum >= 0){
                setKeyFuncCheck(keyFuncNum);
            }else{
                mVideoDev.getDevKeyFunc();
            }
        }

        exitButton = findViewById(R.id.buttonExit);

        //退出设置界面
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //菜单Recyclerview设置
        recyclerView = (RecyclerView) findViewById(R.id.SettingRecycleview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // At this point the adapter receives menuArray while it is still empty; refreshUI fills it
        // at the end of onCreate.
        dAdapter = new settingAdapter(null, null, this);
        recyclerView.setAdapter(dAdapter);
        dAdapter.addDevices(menuArray);
        dAdapter.notifyDataSetChanged();

        //切换语言/刷新界面语言
        language = PrefUtils.getString(DataMsgConstant.LANGUAGE_KEY, "", SettingActivity.this);
        // The saved language is cached here, and the position-0 click compares the stored value
        // against this cache.
        dAdapter.setLanguage(language);
        
        //setting页面列表点击
        dAdapter.setOnItemClickListener(new settingAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position, int action) {
                // Labels are compared with getString in the current locale, so menuArray must be
                // rebuilt whenever the language changes, or no branch below would match.
                String value = menuArray.get(position);
                Log.i(TAG,value);

                // These five rows need a live device. When disconnected, a tip is shown instead,
                // and the click stops here.
                if(!mVideoDev.isConnected() && (value.equals(getString(R.string.devcieinfo)) ||
                        value.equals(getString(R.string.devcieonoff)) ||
                        value.equals(getString(R.string.changedevinfo)) ||
                        value.equals(getString(R.string.networkmode)) ||
                        value.equals(getString(R.string.restore)) )){
                    showMessage(getString(R.string.devicedisconnected),getString(R.string.tips));
                    // An action-1 click on the power-off row also redraws the list.
                    if(action == 1 && value.equals(getString(R.string.devcieonoff))){
                        dAdapter.notifyDataSetChanged();
                    }
                    return;
                }

                // Position 0 is always the language row. The list is rebuilt only when the stored
                // language differs from the cached one.
                if(position == 0) {//切换语言，中文or英语
                    Log.i(TAG, "language changed");
                    String newlanguage = PrefUtils.getString(DataMsgConstant.LANGUAGE_KEY, "", SettingActivity.this);
                    if(!language.equals(newlanguage)){
                        language = newlanguage;
                        refreshUI();
                    }

                }else if (value.equals(getString(R.string.usermanmual))){//usermanual，用户说明书
                    Intent it = new Intent(SettingActivity.this, ManualActivity.class);
                    SettingActivity.this.startActivity(it);

                }else if (value.equals(getString(R.string.devcieinfo))){//查询设备固件信息
                    // The version is cached on the device object. When it is empty, a request goes
                    // out, and the STATUS_OF_DEV_VERSION reply shows it from DATAMsgReceiver.
                    String strSoftMessage = mVideoDev.getSoftVersion();
                    if(strSoftMessage == null || strSoftMessage.equals("")){
                        mVideoDev.getDevSoftVersion();
                    }else{
                        showMessage(strSoftMessage,getString(R.string.version));
                    }

                }else if (value.equals(getString(R.string.devcieonoff))){//关机
                    // Only action 1 on this row asks for power-off; other actions on it do
                    // nothing.
                    if(action == 1){
                        powerOffDevice();
                    }

                }else if (value.equals(getString(R.string.Update))){//跳转到play store/应用市场
                    // Message layout: the no-update text followed by the app's version name, a
                    // blank line, then the go-to-update prompt.
                    String Message = String.format("%s%s\n\n%s",
                            getString(R.string.noneedupdate),VersionUtil.getVersionName(SettingActivity.this),getString(R.string.gotoupdate));
                    showMessage(Message,getString(R.string.tips), new OnConfirmListener() {
                        @Override
                        public void onConfirmClick() {
                            Uri uri;
                            // The store page opened on confirm depends on the cached language: one
                            // address for LANGUAGE_CN and another for every other language.
                            if (language.equals(DataMsgConstant.LANGUAGE_CN)) {
                                uri = Uri.parse("https://a.app.qq.com/o/simple.jsp?pkgname=jaldano.femto.com.rtsp");
                            } else {//for non mainland
                                uri = Uri.parse("https://play.google.com/store/apps/details?id=jaldano.femto.com.rtsp");
                            }

                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    }, new OnCancleListener() {
                        @Override
                        public void onCancleClick() {

                        }
                    });

                }else if(value.equals(getString(R.string.changedevinfo))) {//修改设备名称/ssid/wifi密码
                    Intent it = new Intent(SettingActivity.this, ChangeDevInfoctivity.class);
                    SettingActivity.this.startActivity(it);

                }else if(value.equals(getString(R.string.privacy))) {//隐私政策
                    Intent it = new Intent(SettingActivity.this, PrivacyPolicyActivity.class);
                    SettingActivity.this.startActivity(it);

                }else if(value.equals(getString(R.string.restore))) {//恢复出厂设置
                    resetDevice();
                }else if(value.equals(getString(R.string.networkmode))) {
                    chooseNetworkMode();
                }
            }
        });

        // No progress dialog is waiting at start, so the flag begins as true.
        dismissProgress = true;
        // Both receivers are registered here and released in onDestroy.
        initMessage();
        // refreshUI needs dAdapter, settingText and mVideoDev, so it must run after they are set
        // above.
        refreshUI();

        ImmersionBar.with(this)
                .transparentStatusBar()  //透明状态栏，不写默认透明色
                .fitsSystemWindows(false)//解决状态栏和布局重叠问题
                .statusBarDarkFont(true)
                .fullScreen(false)      //有导航栏的情况下，activity全屏显示，也就是activity最下面被导航栏覆盖，不写默认非全屏
                .navigationBarColor(R.color.tt_white)
                .navigationBarDarkIcon(true)
                .init();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the two receivers registered in initMessage, the first through
        // LocalBroadcastManager and the second through the context.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mainReceiever);
        unregisterReceiver(wifiReceiver);
        // Removes a pending mode-change tick so that it cannot show a timeout tip after this
        // screen is gone.
        if(rChangeMode != null)
            mHandlerChangeMode.removeCallbacks(rChangeMode);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // "exitsetting" is a one-shot flag: it is read and then cleared at once, so a single
        // "true" closes this screen once.
        String exit = PrefUtils.getString("exitsetting", "", SettingActivity.this);
        PrefUtils.putString("exitsetting", "", SettingActivity.this);
        if (exit.equals("true")) {
            // The runnable starts a thread that hops back to the UI thread, so finish runs on the
            // main thread about 1000 ms after resume.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        }
                    }).start();
                }
            }, 1000);
        }
    }

    private void initMessage() {
        mainReceiever = new DATAMsgReceiver();
        // Device messages come through the in-app LocalBroadcastManager on INTENT_ACTION_DEV.
        IntentFilter dataIntentFilter = new IntentFilter(DataMsgConstant.INTENT_ACTION_DEV);
        LocalBroadcastManager.getInstance(this).registerReceiver(mainReceiever, dataIntentFilter);
        // Scan results are a system broadcast, so this receiver is registered on the context
        // itself.
        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    private void setKeyFuncCheck(int keyFuncNum){
        // Index i of this array is key-function number i. getKeyFuncNumWithId uses the same order,
        // so the two must change together.
        int[] keyFuncRBId = new int[]{R.id.rb_funcshakemode,R.id.rb_funcshakelevle,
                R.id.rb_funcphone,R.id.rb_funcvideo};
        // Numbers 4 and above leave the group unchanged.
        if(keyFuncNum < keyFuncRBId.length){
            mKeyFuncSetRg.check(keyFuncRBId[keyFuncNum]);
        }
    }

    /**
     * Reverse of setKeyFuncCheck. For example, rb_funcphone gives 2, and an id not in the array
     * gives 0.
     */
    private int getKeyFuncNumWithId(int keyFuncId){
        int[] keyFuncRBId = new int[]{R.id.rb_funcshakemode,R.id.rb_funcshakelevle,
                R.id.rb_funcphone,R.id.rb_funcvideo};
        int keyFunc = 0;
        for(int i = 0; i < keyFuncRBId.length; i++){
            if(keyFuncRBId[i] == keyFuncId) {
                keyFunc = i;
                break;
            }
        }
        return keyFunc;
    }

    // 更改app语言方法
    public void changeAppLanguage(Locale mLocale)
    {
        // Changes the resources' locale in place, so getString calls made after this return the
        // new language.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Configuration configuration = getResources().getConfiguration();
        // 应用用户选择语言
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            // setLocale is used on API 17 and later; older systems have only the public locale
            // field.
            configuration.setLocale(mLocale);
        }
        else
        {
            configuration.locale = mLocale;
        }
        getResources().updateConfiguration(configuration, metrics);
    }

    /**
     * Rebuilds the menu in the current locale. Devices whose mode name starts with "A" get no
     * power-off, change-info and network-mode rows, so such a device shows 5 rows and any other
     * shows 8. Only
     * the language row keeps a fixed position, at 0.
     */
    private void refreshUI() {
        // Refreshes the cached screen size used to size the dialogs.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // Rows are cleared and added again, so labels always match the current locale and device
        // model.
        menuArray.clear();
        menuArray.add(getString(R.string.chooselanguage));
        menuArray.add(getString(R.string.devcieinfo));
        if(!mVideoDev.getModeName().startsWith("A")){
            menuArray.add(getString(R.string.devcieonoff));
            menuArray.add(getString(R.string.changedevinfo));
            menuArray.add(getString(R.string.networkmode));
        }
        menuArray.add(getString(R.string.Update));
        menuArray.add(getString(R.string.privacy));
        menuArray.add(getString(R.string.restore));
        // Hands the rebuilt rows to the adapter and redraws.
        dAdapter.addDevices(menuArray);
        dAdapter.notifyDataSetChanged();

        // The title is set again so that it follows a language change.
        settingText.setText(getString(R.string.setting));
    }

    /**
     * The device's own Wi-Fi (AP) offers the networks to join; in STA mode the dialog also offers
     * the switch back to AP. Its codes are those of chooseWifi_APmode, with 3000 for typing one.
     */
    private void chooseNetworkMode() {
        // A device in soft-AP mode goes to the AP dialog, which has no switch-to-AP entry.
        if (mVideoDev.getNetworkMode() == SockConstant.MODE_SOFTAP) {
            chooseWifi_APmode();
            return;
        }
        // WifiInfo wraps the SSID in quotes, so they are stripped before it is compared and shown.
        String currentSsid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
        dialogSTA = new SelectDialogSTA(this, wifiNameList, currentSsid.equals(WIFISSID_UNKNOW) ? "" : currentSsid);
        // Callback codes: 1000 switches the device back to AP, 2000 opens the QR scanner, 3000
        // opens a blank editable entry, and any other value is an index into wifiNameList.
        dialogSTA.setOnClickMyTextView(position -> {
            dialogSTA.desotryDialog();
            if (position == 1000) {
                mVideoDev.setDevNetworkMode(SockConstant.MODE_SOFTAP, null);
                // The progress dialog waits for the CMD_SET_DEV_WIFI_2_AP reply, or times out
                // after three ticks.
                changeModeProcessing();
            } else if (position == 2000) {
                startActivityForResult(new Intent(SettingActivity.this, CaptureActivity.class), REQUEST_CODE_SCAN);
            } else if (position == 3000) {
                setWifiPassName("", true);
            } else {
                // The chosen SSID fills a read-only name field, so only the password can be typed.
                setWifiPassName(wifiNameList.get(position), false);
            }
        });
        dialogSTA.show();
        // The size is set after show(), since the dialog window's layout is only applied from then
        // on, at 80% of each screen side.
        dialogSTA.getWindow().setLayout((int) (screenWidth*0.8), (int) (screenHeight*0.8));
        dialogSTA.getWindow().setBackgroundDrawableResource(R.drawable.dialogbg);
        // The list may be empty or stale at first; wifiReceiver pushes fresh names into the dialog
        // when the scan ends.
        wifiManager.startScan();
    }

    @SuppressLint({"RtlHardcoded", "SetTextI18n"})
    private void chooseWifi_APmode() {
        // Opens with whatever wifiNameList holds now; a scan started below refreshes it.
        dialogAP = new SelectDialog(SettingActivity.this, wifiNameList);
        dialogAP.setmTitleName(getString(R.string.currentapmode));
        dialogAP.setOnClickMyTextView(new SelectDialog.OnClickMyTextView() {
            @Override
            public void myTextViewClick(int position) {
                dialogAP.dismiss();
                // Codes of the AP dialog: 2000 opens the QR scanner, 1000 opens a blank editable
                // entry, and any other value is an index into wifiNameList.
                if(position == 2000){
                    //跳转到扫码界面扫码
                    Intent intent = new Intent(SettingActivity.this, CaptureActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_SCAN);
                }else if(position == 1000) {
                    setWifiPassName("", true);
                }else{
                    String ssid = wifiNameList.get(position);
                    setWifiPassName(ssid, false);
                }
            }
        });
        dialogAP.show();
        dialogAP.getWindow().setLayout((int) (screenWidth*0.8), (int) (screenHeight*0.8));
        dialogAP.getWindow().setBackgroundDrawableResource(R.drawable.dialogbg);

        wifiManager.startScan();

    }

    /**
     * Rebuilds the network lists on each finished scan and passes the names to whichever dialog
     * has been created.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        public void onReceive(Context c, Intent intent) {
            // The filter already limits delivery to this action; the check keeps any other action
            // from rebuilding the lists.
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                List<ScanResult> wifiList = wifiManager.getScanResults();

                // Results from earlier scans are dropped, so the lists hold only the latest scan.
                wifiDeviceList.clear();

                if (wifiList != null && wifiList.size() > 0) {
                    HashMap<String, Integer> signalStrength = new HashMap<String, Integer>();
                    for (int i = 0; i < wifiList.size(); i++) {
                        ScanResult wifi = wifiList.get(i);
                        Log.e("wifi", "搜索的wifi-ssid:" + wifi.SSID);
                        String name = wifi.SSID.toString() + " " + wifi.BSSID.toString();
                        name = name.replace("\"", "");
                        if(name.length() > 0) {
                            String nameUnique = wifi.SSID + " " + wifi.capabilities;
                            if (!signalStrength.containsKey(nameUnique)) {
                                signalStrength.put(nameUnique, i);
                            }
                            wifiDeviceList.add(wifi);
                        }
                    }
                } else {
                    Log.e("wifi", "没有搜索到wifi");
                }

                // Sorts by level in descending order. For levels -70 (lhs) and -40 (rhs), compare
                // gives 30, a positive value, so the -40 network comes first.
                Comparator<ScanResult> rssiComparator = new Comparator<ScanResult>() {
                    @Override
                    public int compare(ScanResult lhs, ScanResult rhs) {
                        return (rhs.level - lhs.level);
                    }
                };
                Collections.sort(wifiDeviceList, rssiComparator);

                wifiNameList.clear();

                // A name seen again is skipped, so the first and strongest entry wins. Two access
                // points named "home" at -45 and -80 become one entry.
                for (int i = 0; i < wifiDeviceList.size(); i++) {
                    String wifi_name = wifiDeviceList.get(i).SSID.toString();
                    wifi_name = wifi_name.replace("\"", "");
                    if(!wifiNameList.contains(wifi_name))
                        wifiNameList.add(wifi_name);
                }

                // Both dialogs read the same list; each one present gets the new names.
                if (dialogAP != null) {
                    dialogAP.setWifiList(wifiNameList);
                    Log.e("wifi", "搜索到wifi : " + wifiDeviceList.size());
                }
                if (dialogSTA != null) {
                    dialogSTA.setWifiList(wifiNameList);
                    Log.e("wifi", "搜索到wifi : " + wifiDeviceList.size());
                }
            }
        }
    };


    @SuppressLint("SetTextI18n")
    private void setWifiPassName(String ssid, boolean connectSelf) {
        final AlertDialog dialogSetWifiPass = new AlertDialog.Builder(this, R.style.AlertDialogSetWifiPassword).create();
        // 加载自定义对话框
        final View dialogView = View.inflate(this, R.layout.memolayout, null);
        // 定义自定义布局
        dialogSetWifiPass.setView(dialogView);
        Window window = dialogSetWifiPass.getWindow();
        // ADJUST_NOTHING keeps the keyboard from resizing or moving the dialog; the fixed offset
        // below places it instead.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // 显示对话框
        dialogSetWifiPass.show();

        WindowManager.LayoutParams lb = dialogSetWifiPass.getWindow().getAttributes();
        // A negative y moves the dialog 150 px up from center. Its height is a fixed 227 dp turned
        // into pixels, and its width is 90% of the screen.
        lb.y = -150;//位于顶部小一点
        lb.width = (int) (screenWidth * 0.9);
        lb.height = getPixelsFromDp(227);
        dialogSetWifiPass.getWindow().setAttributes(lb);
        dialogSetWifiPass.getWindow().setBackgroundDrawableResource(R.drawable.whiteroundbackground);

        TextView textTitle = (TextView) dialogView.findViewById(R.id.textViewAddWifiTitle);
        textTitle.setText(getString(R.string.enterwifiinfo));//add wifi
        TextView textName = (TextView) dialogView.findViewById(R.id.textViewTipName);
        textName.setText(getString(R.string.name));//name
        TextView textPass = (TextView) dialogView.findViewById(R.id.textViewPassword);
        textPass.setText(getString(R.string.password));//password

        Button btnOK = (Button) dialogView.findViewById(R.id.btn_ok);
        Button btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);
        EditText etName = (EditText) dialogView.findViewById(R.id.et_name);
        EditText etPassword = (EditText) dialogView.findViewById(R.id.et_password);

        ImageButton imageButtonPasswordMode = dialogView.findViewById(R.id.imageButtonPasswordMode);
        // Each new dialog starts with the password hidden, matching the masking set below.
        isETPasswordMode = false;
        imageButtonPasswordMode.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Each tap flips between visible and hidden input types and swaps the eye icon to
                // match.
                isETPasswordMode = !isETPasswordMode;
                if(isETPasswordMode){
                    etPassword.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.visible);
                    imageButtonPasswordMode.setImageBitmap(bmp);
                }else{
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.invisible);
                    imageButtonPasswordMode.setImageBitmap(bmp);
                }
            }
        });

        // Masks the field at first, before any tap on the eye button.
        etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());

        etPassword.setHint(getString(R.string.enterpassword));//enter password
        etName.setHint(getString(R.string.entername));//enter name
        etName.setText(ssid);
        // Only a manual entry lets the user edit the network name.
        etName.setEnabled(connectSelf);

        isPassShow = false;

        btnCancel.setText(getString(R.string.cancel));
        btnOK.setText(getString(R.string.confirm));

        // Passwords are saved in preferences keyed by SSID, so a network that was joined before
        // comes back pre-filled.
        String password = PrefUtils.getString(ssid, "", SettingActivity.this);
        etPassword.setText(password);
        // Focus goes to the field the user has to fill: the name for a manual entry, the password
        // otherwise.
        if(connectSelf)
            etName.requestFocus();
        else
            etPassword.requestFocus();

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields' keyboards are hidden before the dialog closes, so the keyboard does
                // not stay up over the progress dialog.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(etName.getWindowToken(), 0);

                // setPackage limits delivery of this STA request to this app. The extras carry the
                // network name and password typed in the fields.
                Intent intentStartActivity = new Intent(DataMsgConstant.INTENT_ACTION_MAIN);
                intentStartActivity.setPackage(getPackageName());

                intentStartActivity.putExtra(DataMsgConstant.TYPE, "STA");
                intentStartActivity.putExtra("ssid", etName.getText().toString());
                intentStartActivity.putExtra("password", etPassword.getText().toString());
                sendBroadcast(intentStartActivity);
                dialogSetWifiPass.dismiss();

                // Starts the timed wait that the device's mode-change reply can end early.
                changeModeProcessing();

                // The "startConnect" flag and the password stored under the typed name are saved
                // after the request is sent.
                PrefUtils.putString("startConnect", "true", SettingActivity.this);
                // Saving the password under the typed name is what pre-fills it the next time that
                // network is chosen.
                PrefUtils.putString(etName.getText().toString(), etPassword.getText().toString(), SettingActivity.this);
                Log.e("setting", "dismiss");
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(etName.getWindowToken(), 0);
                dialogSetWifiPass.dismiss();
            }
        });
    }

    /**
     * Progress wait used after a QR scan. It closes the dialog and finishes the screen on the
     * second tick, about 5 s in, or on an earlier tick if dismissProgress is already true.
     */
    private void connectProcessing(){
        // Cleared here so the first tick keeps polling unless a device reply sets it back to true.
        dismissProgress = false;
        AlertDialog progressBar = new AlertDialog.Builder(this, R.style.AlertDialogSetWifiPassword).create();

        // 加载自定义对话框
        final View dialogView = View.inflate(this, R.layout.connectinglayout, null);
        // 定义自定义布局
        progressBar.setView(dialogView);

        Window window = progressBar.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // 显示对话框
        progressBar.show();

        WindowManager.LayoutParams lb = progressBar.getWindow().getAttributes();
        lb.y = -150;//位于顶部小一点
        lb.width = (int) (screenWidth * 0.9);
        // The height is taken from the screen width as well, so the dialog is square at 90% of the
        // width.
        lb.height = (int) (screenWidth * 0.9);
        progressBar.getWindow().setAttributes(lb);
        progressBar.getWindow().setBackgroundDrawableResource(R.drawable.whiteroundbackground);

        ProgressBarView1 progrsssbar = (ProgressBarView1) dialogView.findViewById(R.id.ProgressBarView1);
        progrsssbar.setMax(100);

        // The Handler is bound to the calling main thread's looper. It is a local variable, so no
        // other method can cancel its ticks.
        final Handler mHandler = new Handler();
        loop = 0;
        // Ticks every 2500 ms. loop is 1 after the first tick and 2 after the second, and the
        // second tick sets dismissProgress.
        final Runnable r = new Runnable() {
            public void run() {
                progrsssbar.clearProgress();
                progrsssbar.setProgress(100);

                loop++;
                if (loop == 2)
                    dismissProgress = true;
                if (dismissProgress) {
                    progressBar.dismiss();
                    finish();
                } else {
                    mHandler.postDelayed(this, 2500);
                }
            }
        };

        progrsssbar.setProgress(100);
        mHandler.postDelayed(r, 2500);
    }

    /**
     * Waits up to three ticks of 2500 ms for the device to confirm a mode change. At 7.5 s it
     * closes the dialog and shows a timeout tip, unless DATAMsgReceiver has cancelled the runnable
     * first.
     */
    private void changeModeProcessing(){
        // Cleared so the ticks keep polling until the limit or a reply.
        dismissProgress = false;
        dialogChangeMode = new AlertDialog.Builder(this, R.style.AlertDialogSetWifiPassword).create();

        // 加载自定义对话框
        final View dialogView = View.inflate(this, R.layout.connectinglayout, null);
        // 定义自定义布局
        dialogChangeMode.setView(dialogView);

        Window window = dialogChangeMode.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // 显示对话框
        dialogChangeMode.show();

        WindowManager.LayoutParams lb = dialogChangeMode.getWindow().getAttributes();
        lb.y = -150;//位于顶部小一点
        lb.width = (int) (screenWidth * 0.9);
        lb.height = (int) (screenWidth * 0.9);
        dialogChangeMode.getWindow().setAttributes(lb);
        dialogChangeMode.getWindow().setBackgroundDrawableResource(R.drawable.whiteroundbackground);

        ProgressBarView1 progrsssbar = (ProgressBarView1) dialogView.findViewById(R.id.ProgressBarView1);
        progrsssbar.setMax(100);

        TextView textTitle = (TextView) dialogView.findViewById(R.id.textViewTitleinfo);
        textTitle.setText(getString(R.string.changewifipassword)); //Changing wifi password wait few seconds

        // The Handler and runnable are kept in fields so DATAMsgReceiver and onDestroy can remove
        // the pending tick.
        mHandlerChangeMode = new Handler();
        loop = 0;
        rChangeMode = new Runnable() {
            public void run() {
                progrsssbar.clearProgress();
                progrsssbar.setProgress(100);

                loop++;
                // Ticks at 2.5 s, 5 s and 7.5 s; the third one ends the wait.
                if (loop == 3)
                    dismissProgress = true;

                // The timeout tip is shown only when this tick ends the wait; a device reply
                // instead removes the runnable before it runs.
                if (dismissProgress) {
                    if(dialogChangeMode!=null)
                        dialogChangeMode.dismiss();
                    String tipMsg = getString(R.string.operationtimeout);
                    showMessage(tipMsg, getString(R.string.tips));
                } else {
                    mHandlerChangeMode.postDelayed(this, 2500);
                }
            }
        };

        progrsssbar.setProgress(100);
        mHandlerChangeMode.postDelayed(rChangeMode, 2500);
    }

    private void resetDevice(){
        // Resets only after the user confirms; the CMD_RESET_DEV reply then shows a tip in
        // DATAMsgReceiver.
        showMessage(getString(R.string.confirmreset), getString(R.string.tips), () -> {
            mVideoDev.resetDev();
        }, () -> {
        });
    }

    private void powerOffDevice(){
        // After confirmation the device is told to shut down, and closing the follow-up notice
        // finishes this screen. Cancelling redraws the list.
        showMessage(getString(R.string.confirmpoweroff), getString(R.string.tips), new OnConfirmListener() {
            @Override
            public void onConfirmClick() {
                mVideoDev.shutDownDev();
                showMessage(getString(R.string.devicepoweroff), getString(R.string.tips),new OnConfirmListener() {
                    @Override
                    public void onConfirmClick() {
                        finish();
                    }
                },null);
            }
        }, new OnCancleListener() {
            @Override
            public void onCancleClick() {
                dAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Handles device replies sent on INTENT_ACTION_DEV through the local broadcast manager.
     */
    private class DATAMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is logged and ignored.
            if(intent == null){
                Log.i(TAG, "null intent");
                return;
            }
            // The -1 default does not match any case, so a broadcast without this extra does
            // nothing.
            int type = intent.getByteExtra(DataMsgConstant.DAT_FROM_DEV, (byte) -1);
            switch (type) {
                case SockConstant.STATUS_OF_CMD_RES: // response to a command sent to the device
                    // Defaults: a missing command id is -1 and a missing result is 255, and 255
                    // does not count as CMD_EXE_SUCCESS.
                    int cmdId = intent.getByteExtra(DataMsgConstant.DEV_RESPONSECMD, (byte) -1);
                    int response = intent.getIntExtra(DataMsgConstant.DEV_RESPONSERES, 255);
                    switch (cmdId) {
                        case SockConstant.CMD_SET_DEV_NAME:
                            Log.i(TAG,"device set name success");
                            break;
                        case SockConstant.CMD_SET_DEV_PWD:
                            Log.i(TAG,"device set pwd success");
                            break;
                        case SockConstant.CMD_SHUTDOWN_DEV:
                            Log.i(TAG,"device shutdown");
                            break;
                        case SockConstant.CMD_SET_DEV_KEY_FUNC:
                            showMessage(getString(R.string.setdevfuncsuccess),getString(R.string.tips));
                            break;
                        case SockConstant.CMD_SET_DEV_WIFI_2_AP:
                        case SockConstant.CMD_SET_DEV_WIFI_2_STA:
                            // The pending timeout is removed before the dialog closes, so the
                            // timeout tip cannot follow the real result.
                            if(rChangeMode != null)
                                mHandlerChangeMode.removeCallbacks(rChangeMode);
                            if(dialogChangeMode != null)
                                dialogChangeMode.dismiss();
                            // Setting the flag also ends a connectProcessing wait at its next
                            // tick.
                            dismissProgress = true;
                            // On success the screen shows the message and exits; on failure it
                            // stays open so the user can try again.
                            if(response == SockConstant.CMD_EXE_SUCCESS)
                                showMessageAndExit(getString(R.string.setmodesuccess),getString(R.string.tips));//"Successfully modified the corresponding password"
                            else
                                showMessage(getString(R.string.setmodefail),getString(R.string.tips));//"Modification failed"
                            break;
                        case SockConstant.CMD_RESET_DEV:
                            Log.i(TAG,"device reset");
                            showMessage(getString(R.string.devicereset),getString(R.string.tips));//Device reset
                            break;
                    }
                    break;
                case SockConstant.STATUS_OF_DEV_VERSION: // device software version received
                    // The reply has already put the version into the device object, so it is read
                    // from there and not from the intent.
                    String strSoftMessage = mVideoDev.getSoftVersion();
                    showMessage(strSoftMessage,getString(R.string.version));
                    break;
                case SockConstant.STATUS_OF_DEV_KEY_FUNC: // device key function received
                    // The device object already holds the new value; checking the button makes the
                    // listener compare equal values, so nothing is sent back.
                    int keyFunc = mVideoDev.getKeyFunc();
                    setKeyFuncCheck(keyFunc);
                    break;
            }
        }
    }

    // 读取二维码
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //RESULT_OK是系统预定义的值，[-1, ~MAX_INT]是给用户的，[MIN_INT, -1)是给系统的
        if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK) {
            if (data != null) {
                // The scanner returns the decoded text in the "codedContent" extra.
                String content = data.getStringExtra("codedContent");
                // Reads the text after the "P:" and "S:" tags, each up to the next ';'. For
                // example, "WIFI:S:abc;T:WPA;P:1234;;" gives ssid "abc" and password "1234"; an
                // open network has no "P:". A code without "S:" is ignored.
                String pass = readQrField(content, "P:");
                String ssid = readQrField(content, "S:");
                // Without a network name nothing is sent, and the screen stays as it is.
                if (ssid.isEmpty()) {
                    return;
                }

                // Same STA request as the OK button in setWifiPassName, built from the QR fields.
                Intent intentStartActivity = new Intent(DataMsgConstant.INTENT_ACTION_MAIN);
                intentStartActivity.setPackage(getPackageName());
                intentStartActivity.putExtra(DataMsgConstant.TYPE, "STA");
                intentStartActivity.putExtra("ssid", ssid);
                intentStartActivity.putExtra("password", pass);
                sendBroadcast(intentStartActivity);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A QR join uses the fixed 5 s wait that ends by finishing this screen,
                        // not the timeout tip of changeModeProcessing.
                        connectProcessing();
                    }
                });
                // Flags that a connection was started, as the manual path does; the password from
                // the QR code is not saved under the SSID.
                PrefUtils.putString("startConnect", "true", SettingActivity.this);
            }
        }
    }

    // The text after key up to the next ';', or "" when the code has no such field.
    private static String readQrField(String content, String key) {
        // indexOf finds the first match, so a key appearing earlier in the text wins.
        int start = content.indexOf(key);
        if (start < 0) {
            return "";
        }
        int end = content.indexOf(';', start);
        // When no ';' follows, the field runs to the end. For example, "S:abc" gives "abc", and
        // "S:" followed directly by ";" gives "".
        return content.substring(start + key.length(), end < 0 ? content.length() : end);
    }
}
