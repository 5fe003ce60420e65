package jaldano.femto.com.rtsp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class guideActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        // 1 is ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, so this screen stays portrait.
        setRequestedOrientation(1);

    }
}
