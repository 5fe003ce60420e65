/*
 * Portrait screen shown when no device is found, with a title, explanation texts and two actions.
 * Exit simply closes it. Rescan broadcasts a request on INTENT_ACTION_DEV with TYPE "RESCAN" and
 * then closes, leaving the new search to whatever receives the broadcast.
 */
package jaldano.femto.com.rtsp;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;

public class DeviceNotFoundMainActivity extends AppCompatActivity {
    private TextView tvDevicenoutFound;
    private TextView tvNotNearby;
    private TextView tvMore;
    private Button searchButton;
    private ImageButton exitButton;
    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_not_found_main);// 设置内容到Activity
        // Locks this screen to portrait whatever the device's rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        tvTitle = (TextView) findViewById(R.id.textViewTitle);
        tvTitle.setText(getString(R.string.device));

        tvDevicenoutFound = (TextView) findViewById(R.id.textViewnotfound);
        tvNotNearby = (TextView) findViewById(R.id.textViewdevicenotnearby);
        tvDevicenoutFound.setText(getString(R.string.devicenotfound));
        tvNotNearby.setText(getString(R.string.devicenotnearby));

        tvMore = (TextView) findViewById(R.id.textViewusermanual);
        tvMore.setText(getString(R.string.morecondition));
        exitButton = (ImageButton) findViewById(R.id.buttonExit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        searchButton = (Button) findViewById(R.id.buttonSearchDevice);
        searchButton.setText(getString(R.string.rescan));
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the context's sendBroadcast, not LocalBroadcastManager, so receivers
                // registered only with LocalBroadcastManager do not get it.
                Intent msgIntent = new Intent(DataMsgConstant.INTENT_ACTION_DEV);
                msgIntent.putExtra(DataMsgConstant.TYPE, "RESCAN");
                sendBroadcast(msgIntent);
                // Closes right after sending, without waiting for any reply.
                finish();
            }
        });

        // Transparent status bar with dark text and a white navigation bar with dark icons;
        // nothing is applied until init() runs.
        ImmersionBar.with(this)
                .transparentStatusBar()  //透明状态栏，不写默认透明色
                .fitsSystemWindows(false)//此处透明状态栏，必须设为false，否则界面内容top部分会跑到statusbar下
                .statusBarDarkFont(true)   //如果当前设备支持状态栏字体变色，会设置状态栏字体为黑色
                .fullScreen(false)
                .navigationBarColor(R.color.tt_white)  //导航栏颜色，不写默认黑色
                .navigationBarDarkIcon(true) //导航栏图标变暗
                .init();  //必须调用方可应用以上所配置的参数
    }
}
