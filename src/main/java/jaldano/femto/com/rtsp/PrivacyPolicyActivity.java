/*
 * Shows the privacy policy page in a WebView in the language saved in preferences. The CN value
 * selects simplified Chinese and any other value selects English; the page URL is read from string
 * resources only after the locale switch, so the matching URL is loaded.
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

public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        WebView ww = (WebView)findViewById(R.id.service_item);

        String language = PrefUtils.getString(DataMsgConstant.LANGUAGE_KEY,"",PrivacyPolicyActivity.this);


        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        if(language.equals(DataMsgConstant.LANGUAGE_CN))
            configuration.setLocale(Locale.SIMPLIFIED_CHINESE);
        else
            configuration.setLocale(Locale.ENGLISH);
        // Updates the shared Resources configuration in place, so the getString below reads the
        // resources for the new locale.
        resources.updateConfiguration(configuration,resources.getDisplayMetrics());
        ww.loadUrl(getString(R.string.privacy_url));
    }

    public void onToolbar_backPressed(View view) {
        super.onBackPressed();
    }
}
