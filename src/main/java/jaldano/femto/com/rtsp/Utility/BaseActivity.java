/*
 * Base activity whose subclasses get crash reporting, a set of similar centered message dialogs,
 * keyboard hiding and a few formatting helpers. Crash reporting is configured in onCreate, so it
 * runs again each time any subclass activity is created. Each dialog method follows the same
 * order: inflate a layout, show the AlertDialog, then size its window and fill in the texts and
 * buttons. Button handlers run any caller callback first and dismiss after, while the first-run
 * dialog can end the whole process.
 */
package jaldano.femto.com.rtsp.Utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import jaldano.femto.com.rtsp.PrivacyPolicyActivity;
import jaldano.femto.com.rtsp.R;
import jaldano.femto.com.rtsp.SockConstant;

import com.tencent.bugly.Bugly;
import com.tencent.bugly.crashreport.CrashReport;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the application context is available; it repeats for every
        // activity instance that extends this class.
        initBugly();
    }
    private void initBugly() {
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext());
        strategy.setAppVersion(VersionUtil.getVersionName(getApplicationContext()));
        // The report delay is given in milliseconds, so crash data is sent about a tenth of a
        // second after start-up.
        strategy.setAppReportDelay(100);
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false,strategy);
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }
    /**
     * Content, title and a confirm callback, plus a cancel callback whose presence picks the
     * layout. A null cancelListener gives a single "agree" button, and a non-null one gives agree
     * and refuse. confirmListener may be null, in which case the button only closes the dialog.
     */
    public void showMessage(final String strTitle, final String title, final OnConfirmListener confirmListener, final OnCancleListener cancleListener) {
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogSetWifiPassword).create();
        int screenWIdth=getResources().getDisplayMetrics().widthPixels;
        final View view = View.inflate(this, R.layout.messagelayout, null);
        dialog.setView(view);
        // Only this variant blocks closing by a tap outside, so the user has to press one of the
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        Window widow = dialog.getWindow();
        widow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        dialog.show();
        // The window attributes are changed after show(), so the size applies to the window that
        // is actually displayed.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.y = -150;
        // Width is 80% of the screen width in pixels, truncated by the int cast; for example, 1080
        // px gives 864.
        lp.width=(int)(screenWIdth*0.8);
        lp.height=getPixelsFromDp(227);

        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.whiteroundbackground);
        TextView tvTitle = view.findViewById(R.id.textViewAddWifiTitle);
        tvTitle.setText(title);
        TextView tvContent = view.findViewById(R.id.textViewContent);
        tvContent.setText(strTitle);
        Button btnConfirm = view.findViewById(R.id.btn_ok);
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        Button btnOK=view.findViewById(R.id.btn_okOnly);
        // The layout holds both the two-button row and a lone button. The unused set is made
        // INVISIBLE rather than GONE, so it still takes its space.
        if (cancleListener == null) {
            btnConfirm.setVisibility(View.INVISIBLE);
            btnCancel.setVisibility(View.INVISIBLE);
            btnOK.setVisibility(View.VISIBLE);
            btnOK.setText(getString(R.string.agree));
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (confirmListener != null) {
                        confirmListener.onConfirmClick();
                    }
                    //dialog消失在listener 接口触发后
                    dialog.dismiss();
                }
            });
        } else {
            btnConfirm.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
            btnOK.setVisibility(View.INVISIBLE);

            btnConfirm.setText(getString(R.string.agree));
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (confirmListener != null) {
                        confirmListener.onConfirmClick();
                    }
                    dialog.dismiss();
                }
            });
            btnCancel.setText(getString(R.string.refuse));
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cancleListener != null) {
                        cancleListener.onCancleClick();
                    }
                    dialog.dismiss();
                }
            });
        }
    }
    /**
     * Message with one "confirm" button that only closes the dialog. Unlike the callback variant,
     * a tap outside can close it too.
     */
    public void showMessage(final String strTitle, final String title) {
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogSetWifiPassword).create();
        int screenWIdth=getResources().getDisplayMetrics().widthPixels;
        final View view = View.inflate(this, R.layout.messagelayout, null);
        dialog.setView(view);
        Window widow = dialog.getWindow();
        widow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        dialog.show();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.y = -150;
        lp.width = (int) (screenWIdth * 0.8);
        lp.height = getPixelsFromDp(227);

        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.whiteroundbackground);
        TextView tvTitle = view.findViewById(R.id.textViewAddWifiTitle);
        tvTitle.setText(title);
        TextView tvContent = view.findViewById(R.id.textViewContent);
        tvContent.setText(strTitle);
        Button btnConfirm = view.findViewById(R.id.btn_ok);
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        btnCancel.setVisibility(View.INVISIBLE);
        btnConfirm.setVisibility(View.INVISIBLE);
        Button btnOK=view.findViewById(R.id.btn_okOnly);
        btnOK.setText(getString(R.string.confirm));
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    /**
     * Same single-button message but at 90% width, and pressing confirm also finishes the calling
     * activity.
     */
    public void showMessageAndExit(final String strTitle, final String title) {
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogSetWifiPassword).create();
        int screenWIdth=getResources().getDisplayMetrics().widthPixels;
        final View view = View.inflate(this, R.layout.messagelayout, null);
        dialog.setView(view);
        Window widow = dialog.getWindow();
        widow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        dialog.show();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.y = -150;
        lp.width = (int) (screenWIdth * 0.9);
        lp.height = getPixelsFromDp(227);

        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.whiteroundbackground);
        TextView tvTitle = view.findViewById(R.id.textViewAddWifiTitle);
        tvTitle.setText(title);
        TextView tvContent = view.findViewById(R.id.textViewContent);
        tvContent.setText(strTitle);
        Button btnConfirm = view.findViewById(R.id.btn_ok);
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        btnCancel.setVisibility(View.INVISIBLE);
        btnConfirm.setVisibility(View.INVISIBLE);
        Button btnOK=view.findViewById(R.id.btn_okOnly);
        btnOK.setText(getString(R.string.confirm));
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before finish() takes the dialog down before its activity goes away.
                dialog.dismiss();
                BaseActivity.this.finish();
            }
        });
    }
    /**
     * Hides the soft keyboard through each field's window token; both fields must be non-null and
     * attached to a window.
     */
    public void hideKeyboard(EditText editText, EditText editText2) {
        InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(editText2.getWindowToken(), 0);
    }
    public interface OnConfirmListener {
        void onConfirmClick();
    }

    public interface OnCancleListener {
        void onCancleClick();
    }
    /**
     * First-run consent dialog. setCancelable(false) blocks both back and outside taps, so the
     * user can only continue or leave.
     */
    public void showEmlu()
    {
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogSetWifiPassword).create();
        int screenWIdth=getResources().getDisplayMetrics().widthPixels;
        final View view = View.inflate(this, R.layout.emlulayout, null);
        dialog.setView(view);
        Window widow = dialog.getWindow();
        widow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        dialog.show();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.y = -150;
        lp.width=(int)(screenWIdth*0.9);
        lp.height=getPixelsFromDp(290);
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.whiteroundbackground);
        dialog.setCancelable(false);
        Button btnDetail = view.findViewById(R.id.btn_detail);
        btnDetail.setText(getString(R.string.clickseedetail));
        // Opens the privacy policy on top but leaves this dialog open, so it is still waiting when
        // the user comes back.
        btnDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(getApplicationContext(), PrivacyPolicyActivity.class);
                startActivity(intent);
            }
        });
        TextView tvTitle = view.findViewById(R.id.textViewAddWifiTitle);
        tvTitle.setText(getString(R.string.emlu));
        TextView tvContent = view.findViewById(R.id.textViewContent);
        tvContent.setText(getString(R.string.emlucontent));
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        btnCancel.setText(getString(R.string.denyandexit));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ends the whole process immediately rather than just this activity.
                System.exit(0);
            }
        });
        Button btnContinue=view.findViewById(R.id.btn_ok);
        btnContinue.setText(getString(R.string.continueuse));
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores false under KEY_EMLU before dismissing, so the choice is saved for
                // whatever reads that flag.
                PrefUtils.putBoolean(SockConstant.KEY_EMLU,false,getApplicationContext());
                dialog.dismiss();
            }
        });
    }
    /**
     * Turns a count of seconds into "mm:ss" under an hour, or "hh:mm:ss" otherwise; 125 gives
     * "02:05" and 3725 gives "01:02:05". At 360000 seconds or more the hour goes past 99 and an
     * empty string is returned.
     */
    public static String  GetMinutes(int duration){
        String  text ="";
        int min = duration / 60;
        if(min<60)
        {

            int second = duration % 60;
            text = unitFormat(min)+":"+unitFormat(second);
        }else{
            int hour=min/60;
            if(hour>99)
                return  "";
            min = min % 60;
            // Equals duration % 60; for example, 3725 - 3600 - 120 = 5.
            int second=duration-hour*3600-min*60;
            text=unitFormat(hour)+ ":"+unitFormat(min) +":"+unitFormat(second);
        }
        return  text;
    }
    /**
     * Pads 0 to 9 to two digits, for example 7 → "07". Negative and larger values pass through as
     * plain digits, so -5 stays "-5".
     */
    private static String unitFormat(int i)
    {
        String  retStr = null;
        if(i>=0 && i<10){
            retStr = "0" + Integer.toString(i);
        }else{
            retStr = "" + i;
        }
        return  retStr;
    }
    /**
     * Converts dp to pixels as n * densityDpi / 160 with integer division. For example, 227 dp at
     * 480 dpi gives 108960 / 160 = 681 px, and any remainder is dropped.
     */
    public int getPixelsFromDp(int n) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return n * displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }
}
