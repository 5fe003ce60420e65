/*
 * Shows the user manual in a WebView. The language stored in preferences sets the resource locale
 * first: "cn" gives simplified Chinese, anything else including no value gives English. The manual
 * URL is then read from resources in that locale.
 */
package jaldano.femto.com.rtsp;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import jaldano.femto.com.rtsp.Utility.PrefUtils;

import java.util.Locale;

public class ManualActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual);// 设置内容到Activity


        WebView wv = (WebView) findViewById(R.id.manual);
        Resources resources = this.getResources();
        Configuration configuration = resources.getConfiguration();
        // An unset preference reads as "" and so falls through to English.
        if (PrefUtils.getString(DataMsgConstant.LANGUAGE_KEY, "", this).equals(DataMsgConstant.LANGUAGE_CN)) {
            configuration.setLocale(Locale.SIMPLIFIED_CHINESE);
        } else {
            configuration.setLocale(Locale.ENGLISH);
        }
        // Must run before getString below so manual_url resolves in the chosen locale.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        wv.loadUrl(getString(R.string.manual_url));
    }

    /**
     * Public with a View parameter, the signature a layout onClick handler needs; it returns to
     * the previous screen.
     */
    public void onToolbar_backPressed(View view) {
        super.onBackPressed();
    }
}
