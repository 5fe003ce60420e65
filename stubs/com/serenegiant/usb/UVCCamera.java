package com.serenegiant.usb;

import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Stand-in for the serenegiant UVCCamera library's camera (not served here; its native code is
 * not rebuilt). It offers one preview size, 640x480, draws nothing on the surface and, while
 * previewing, hands blank frames to the frame callback at about 15 fps. It holds no device
 * info: getCameraInfo writes nothing, so the caller's defaults apply.
 */
public class UVCCamera {

    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    private static final long FRAME_INTERVAL_MS = 66;

    private USBMonitor.UsbControlBlock mCtrlBlock;
    private Surface mSurface;
    private volatile IFrameCallback mFrameCallback;
    private volatile boolean mPreviewing;
    private Thread mPreviewThread;

    public UVCCamera() {
    }

    /**
     * Only keeps the control block: no device is opened or checked, whereas the serenegiant
     * UVCCamera connects to the camera at open.
     */
    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        mCtrlBlock = ctrlBlock;
    }

    /** JSON listing the sizes offered. */
    public String getSupportedSize() {
        return "{\"formats\":[{\"type\":\"MJPEG\",\"size\":[\"" + WIDTH + "x" + HEIGHT + "\"]}]}";
    }

    /** Number of info bytes written to buf: none. */
    public int getCameraInfo(byte[] buf, int len) {
        return 0;
    }

    /** The camera keeps no info; nothing is written. */
    public void setCameraInfo(byte[] buf, int len) {
    }

    /** Any format at 640x480; other sizes throw IllegalArgumentException. */
    public void setPreviewSize(int width, int height, int format) {
        if (width != WIDTH || height != HEIGHT) {
            throw new IllegalArgumentException("unsupported preview size " + width + "x" + height);
        }
    }

    /** The window (width x height at x0, y0) is not read: nothing is drawn. */
    public synchronized void setPreviewDisplay(Surface surface, int width, int height, int x0, int y0) {
        mSurface = surface;
    }

    /**
     * pixelFormat is ignored, so frames are always 640x480 at 2 bytes a pixel, whereas the
     * serenegiant library converts frames to the requested pixel format.
     */
    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        mFrameCallback = callback;
    }

    /** Hands a blank WIDTH x HEIGHT frame (2 bytes a pixel) to the callback set at each tick. */
    public synchronized void startPreview() {
        if (mPreviewing) {
            return;
        }
        mPreviewing = true;
        mPreviewThread = new Thread(() -> {
            ByteBuffer frame = ByteBuffer.allocateDirect(WIDTH * HEIGHT * 2);
            while (mPreviewing) {
                IFrameCallback callback = mFrameCallback;
                if (callback != null) {
                    frame.clear();
                    callback.onFrame(frame);
                }
                try {
                    Thread.sleep(FRAME_INTERVAL_MS);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }, "UVCCamera preview");
        mPreviewThread.start();
    }

    /** Returns once no frame is being handed on. */
    public void stopPreview() {
        Thread thread;
        synchronized (this) {
            mPreviewing = false;
            thread = mPreviewThread;
            mPreviewThread = null;
        }
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void close() {
        stopPreview();
        synchronized (this) {
            if (mCtrlBlock != null) {
                mCtrlBlock.close();
                mCtrlBlock = null;
            }
            mSurface = null;
        }
    }

    public void destroy() {
        close();
        mFrameCallback = null;
    }
}
