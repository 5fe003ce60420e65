package com.yzq.zxinglibrary.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Stand-in for the yzq zxing library's CaptureActivity (not served here): scans one QR code with
 * zxing-android-embedded's scanner and returns its text in the extra "codedContent" with
 * RESULT_OK, or RESULT_CANCELED when nothing was scanned.
 */
public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras of the starting intent are never read, unlike the yzq library, which takes its
        // scan settings from that intent.
        if (savedInstanceState == null) {
            new IntentIntegrator(this)
                    .setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
                    .setBeepEnabled(false)
                    .initiateScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            setResult(RESULT_OK, new Intent().putExtra("codedContent", result.getContents()));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
