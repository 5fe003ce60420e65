package gdut.bsx.share2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the Share2 library (not served here): shares one file through the system chooser.
 */
public class Share2 {

    private final Activity mActivity;
    private final String mContentType;
    private final Uri mShareFileUri;
    private final String mTitle;

    private Share2(Builder builder) {
        mActivity = builder.mActivity;
        mContentType = builder.mContentType;
        mShareFileUri = builder.mShareFileUri;
        mTitle = builder.mTitle;
    }

    /** ACTION_SEND of the file's Uri with its MIME type, readable by the chosen app. */
    public void shareBySystem() {
        // Nothing is checked here, so a null Uri or type still opens the chooser, whereas Share2
        // checks its parameters first and shares nothing when they are missing.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mContentType);
        intent.putExtra(Intent.EXTRA_STREAM, mShareFileUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mActivity.startActivity(Intent.createChooser(intent, mTitle));
    }

    public static class Builder {
        private final Activity mActivity;
        private String mContentType;
        private Uri mShareFileUri;
        private String mTitle;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder setContentType(String contentType) {
            mContentType = contentType;
            return this;
        }

        public Builder setShareFileUri(Uri shareFileUri) {
            mShareFileUri = shareFileUri;
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Share2 build() {
            return new Share2(this);
        }
    }
}
