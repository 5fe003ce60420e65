package com.serenegiant.usb;

import java.nio.ByteBuffer;

/**
 * Stand-in for the serenegiant UVCCamera library (not served here): receives each preview frame,
 * on the camera's own thread.
 */
public interface IFrameCallback {

    void onFrame(ByteBuffer frame);
}
