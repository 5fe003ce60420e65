package com.euhat.rtsp.euhatrtsplib;

import java.nio.ByteBuffer;

/**
 * Stand-in for the EuhatRtsp native player library (not served here): called per received
 * stream frame, with the frame's bytes and their count.
 */
public interface IFrameStreamCallback {

    void onFrameStream(ByteBuffer buf, int bSize);
}
