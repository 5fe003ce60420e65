package com.euhat.rtsp.euhatrtsplib;

import android.view.Surface;

/**
 * Stand-in for the EuhatRtsp native RTSP player (not served here; its native code is not
 * rebuilt). It keeps what it is given (surface, url, callback, recording path) and connects,
 * decodes, draws and records nothing, so the callback is never called and the video size is 0.
 */
public class EuhatRtspPlayer {

    private Surface mSurface;
    private String mUrl;
    private IFrameStreamCallback mCallback;
    private String mRecordPath;

    public EuhatRtspPlayer() {
    }

    public void setPreviewDisplay(Surface surface) {
        mSurface = surface;
    }

    public void startPreview() {
    }

    /** WifiDevice passes (url, 8000, 0, 5000, 30, 100); the numbers are not read. */
    public void open(String url, int a, int b, int c, int d, int e) {
        mUrl = url;
    }

    public void setFrameStreamCallback(IFrameStreamCallback callback) {
        mCallback = callback;
    }

    public int getVideoWidth() {
        return 0;
    }

    public int getVideoHeight() {
        return 0;
    }

    public void startRecording(String path) {
        mRecordPath = path;
    }

    public void stopRecording() {
    }

    public void destroy() {
        mSurface = null;
        mUrl = null;
        mCallback = null;
        mRecordPath = null;
    }
}
