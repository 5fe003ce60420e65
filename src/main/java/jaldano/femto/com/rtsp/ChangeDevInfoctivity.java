/*
 * Lets the user rename the connected video device or change its password, then waits for the
 * device's reply. onCreate picks the target device and wires a radio group that switches the two
 * shared input boxes between name and password modes through mIsItemChangePwd. The confirm button
 * checks the input before sending it to the device. The outcome arrives later through a locally
 * registered receiver, which shows a success or failure message and closes the screen. The
 * receiver is registered at the end of onCreate and unregistered in onDestroy.
 */
package jaldano.femto.com.rtsp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jaldano.femto.com.rtsp.UVCCamera.UVCDevices;
import jaldano.femto.com.rtsp.Utility.BaseActivity;

import com.gyf.immersionbar.ImmersionBar;

public class ChangeDevInfoctivity extends BaseActivity {

    private TextView mLable1Tv;
    private TextView mLable2Tv;
    private EditText mInput1Et;
    private EditText mInput2Et;
    private TextView mInputTipsTv;

    /**
     * Target of every set call; chosen once in onCreate and not chosen again if the connection
     * changes while the screen is open.
     */
    private VideoDevice mVideoDev;

    private DATAMsgReceiver mainReceiever;

    /**
     * false means rename mode and true means password mode; the confirm handler branches on it, so
     * it must change together with the switchUi2 calls.
     */
    private boolean mIsItemChangePwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changedev_info);// 设置内容到Activity
        getResources().getDisplayMetrics();
        // A connected Wi-Fi device wins over a connected UVC device; with neither, a new
        // VideoDevice is used so later calls still have a non-null target.
        if (WifiDevice.getWifiDevice() != null && WifiDevice.getWifiDevice().isDevConnected()) {
            mVideoDev = WifiDevice.getWifiDevice();
        } else if (UVCDevices.getUVCDevices() != null && UVCDevices.getUVCDevices().isDevConnected()) {
            mVideoDev = UVCDevices.getUVCDevices();
        } else {
            mVideoDev = new VideoDevice();
        }
        TextView tvTitle = (TextView) findViewById(R.id.textViewTitle);
        tvTitle.setText(getString(R.string.changedevinfo));

        mLable1Tv = (TextView) findViewById(R.id.tv_lable1);
        mLable2Tv = (TextView) findViewById(R.id.tv_lable2);
        mInput1Et = (EditText) findViewById(R.id.et_inputbox1);
        mInput2Et = (EditText) findViewById(R.id.et_inputbox2);
        mInputTipsTv = (TextView) findViewById(R.id.tv_input_tips);

        // Starts in rename mode, setting the flag and the UI together so the first confirm matches
        // what is shown.
        mIsItemChangePwd = false;
        switchUi2NameItem();

        RadioGroup rg = (RadioGroup) findViewById(R.id.rg_item);
        rg.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.rb_item_change_name) {
                mIsItemChangePwd = false;
                switchUi2NameItem();
            } else {
                mIsItemChangePwd = true;
                switchUi2PwdItem();
            }
        });
        Button comfirmBt = findViewById(R.id.bt_change);

        comfirmBt.setText(getString(R.string.confirmedit));
        comfirmBt.setOnClickListener(v -> {
            String strTmp2 = mInput2Et.getText().toString();
            // Checked after removing spaces, so "   " counts as empty; the 30-character limit
            // below applies to the raw text, spaces included.
            if (strTmp2.replace(" ", "").equals("")) {
                showMessage(getString(R.string.inputempty), getString(R.string.tips));
                return;
            } else if (strTmp2.length() > 30) {
                showMessage(getString(R.string.invalidinput), getString(R.string.tips));
                return;
            }
            // In password mode box 1 holds the new password and box 2 the confirmation. For
            // example, "abc12345" in both boxes is 8 characters and passes, "abc1234" fails the
            // minimum, and two different texts fail the match.
            if (mIsItemChangePwd) {
                String strTmp1 = mInput1Et.getText().toString();
                if (strTmp2.length() < 8) {
                    showMessage(getString(R.string.invalidinput), getString(R.string.tips));
                    return;
                }
                if (!strTmp1.equals(strTmp2)) {
                    showMessage(getString(R.string.passwordconfirmerror), getString(R.string.tips));
                    return;
                }
                // Only sends the request; whether it worked is reported later by DATAMsgReceiver.
                mVideoDev.setDevPassword(strTmp2);
                Log.i("zxdTAG", "set pwd");
            } else {
                mVideoDev.setDevName(strTmp2);
                Log.i("zxdTAG", "set name to " + strTmp2);
            }
        });

        ImageButton imageButtonExit = (ImageButton) findViewById(R.id.buttonExit);
        imageButtonExit.setOnClickListener(view -> {
            super.onBackPressed();
        });

        ImmersionBar.with(this)
                .transparentStatusBar()  //透明状态栏，不写默认透明色
                .fitsSystemWindows(false)
                .statusBarDarkFont(true)   //如果当前设备支持状态栏字体变色，会设置状态栏字体为黑色
                .fullScreen(false)
                .navigationBarColor(R.color.tt_white)
                .navigationBarDarkIcon(true)
                .init();  //必须调用方可应用以上所配置的参数

        // Registered last, after the views and device are set up, because the receiver's replies
        // are shown by this activity.
        initMessage();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initMessage, so no reply reaches a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mainReceiever);
    }

    private void switchUi2NameItem() {
        // Box 1 shows the current name read-only, so only box 2 takes input in this mode.
        mInput1Et.setText(mVideoDev.getName());
        mInput1Et.setFocusable(false);
        mInput2Et.setFocusable(true);
        mLable1Tv.setText(getString(R.string.oldnmae));
        mLable2Tv.setText(getString(R.string.newnmae));
        mInput2Et.setHint(getString(R.string.enternewname));
        mInputTipsTv.setText(getString(R.string.changenametips));
    }

    private void switchUi2PwdItem() {
        mLable1Tv.setText(getString(R.string.newpassword));
        // Clears the old name and makes box 1 editable again; focusableInTouchMode is needed so a
        // tap can focus it after rename mode turned focus off.
        mInput1Et.setText("");
        mInput1Et.setFocusableInTouchMode(true);
        mInput1Et.setFocusable(true);
        mInput1Et.setHint(getString(R.string.enternewpassword));
        mLable2Tv.setText(getString(R.string.confirmpassword));
        mInput2Et.setHint(getString(R.string.enterconfirmpassword));
        mInputTipsTv.setText(getString(R.string.passwordlengthtips));
    }

    private void initMessage() {
        mainReceiever = new DATAMsgReceiver();
        IntentFilter iFilter = new IntentFilter(DataMsgConstant.INTENT_ACTION_DEV);
        LocalBroadcastManager.getInstance(this).registerReceiver(mainReceiever, iFilter);
    }


    /**
     * Handles replies on INTENT_ACTION_DEV sent through LocalBroadcastManager, so only local
     * broadcasts reach it.
     */
    private class DATAMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // A missing extra reads as 0xff, and only command-result broadcasts are handled;
                // any other broadcast is ignored.
                if (intent.getByteExtra(DataMsgConstant.DAT_FROM_DEV, (byte) 0xff) == SockConstant.STATUS_OF_CMD_RES) {
                    byte response = intent.getByteExtra(DataMsgConstant.DEV_RESPONSECMD, (byte) 0xff);
                    int res = intent.getIntExtra(DataMsgConstant.DEV_RESPONSERES, 0xff);
                    if (response == SockConstant.CMD_SET_DEV_NAME) {
                        // Passes finish as the callback, so the screen closes after the message
                        // whether the rename worked or failed.
                        showMessage(
                                res == SockConstant.CMD_EXE_SUCCESS ? getString(R.string.changenamesucc) : getString(R.string.changenamefail),
                                getString(R.string.tips),
                                ChangeDevInfoctivity.this::finish,
                                null);
                    } else if (response == SockConstant.CMD_SET_DEV_PWD) {
                        showMessage(
                                res == SockConstant.CMD_EXE_SUCCESS ? getString(R.string.passwordchangesuccess) : getString(R.string.changepasswordfailed),
                                getString(R.string.tips),
                                ChangeDevInfoctivity.this::finish,
                                null);
                    }
                }
            }
        }
    }
}
