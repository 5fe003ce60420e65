package jaldano.femto.com.rtsp.mjpeg;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Encodes Bitmaps to H.264 with MediaCodec and writes them into an MP4 through MediaMuxer.
 * encoderImage feeds frames one at a time, in order, on a feeder thread, and StartEncoderThread
 * drains encoded output.
 */
public class AvcEncoder {
    private static final String TAG = "zxdMeidaCodec";

    /**
     * Wait of 100 ms per dequeueOutputBuffer call, so the drain loop rechecks mInEncoding at least
     * that often.
     */
    private int TIMEOUT_USEC = 100*1000;

    private MediaCodec mediaCodec;
    private MediaMuxer mediaMuxer;
    private volatile boolean mMuxerStarted = false;
    private volatile boolean mInEncoding = false;
    private int mTrackIndex;

    private long mFrameIndex = 0;

    private int m_width;
    private int m_height;
    private int m_framerate;
    private long mPresentationTimeUs = 0;
    private final AtomicInteger imgEncodeThreadCnt = new AtomicInteger();
    // One thread at most, ending when idle: frames are queued one at a time, in the order fed.
    private final ThreadPoolExecutor mFrameFeeder = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    // Set on the feeder once the end of stream is queued; frames fed later are dropped.
    private volatile boolean mEndOfStreamQueued = false;

    public AvcEncoder(String outputUrl, int width, int height, int frameRate, int bitrate) {
        mFrameIndex = 0;
        m_width = width;
        m_height = height;
        m_framerate = frameRate;
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // Semi-planar input must match the layout encodeYUV420SP writes: a Y plane, then
        // interleaved U,V pairs.
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // Interval is in seconds, so there is one key frame per second of video.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        try {
            mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            mediaMuxer = new MediaMuxer(outputUrl, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
            mMuxerStarted = false;
            Log.i(TAG, "media codec start");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits up to 100 x 50 ms = 5 s for queued frames and for the drain thread to clear
     * mInEncoding at the end of stream. The muxer is only stopped if it was started, and is
     * released either way.
     */
    private void StopEncoder() {
        if (mInEncoding) {
            Log.i(TAG, "current imgEncodeThreadCnt:" + imgEncodeThreadCnt + ", muxer: " + mMuxerStarted);
            int waitCnt = 0;
            while(imgEncodeThreadCnt.get() > 0 || mInEncoding) {
                try {
                    Thread.sleep(50);
                    waitCnt++;
                    if(waitCnt >= 100) {
                        Log.e(TAG, "wait stop encoder overtime");
                        break;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            mInEncoding = false;
        }
        if (mMuxerStarted) {
            mediaMuxer.stop();
            mMuxerStarted = false;
        }
        if (mediaMuxer != null) {
            mediaMuxer.release();
            mediaMuxer = null;
        }
        try {
            mediaCodec.stop();
            mediaCodec.release();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The end of stream is queued behind the frames still pending; the drain thread writes them
     * and clears mInEncoding once the end of stream comes out, and StopEncoder waits for that.
     */
    public void StopThread(){
        mFrameFeeder.execute(() -> {
            mEndOfStreamQueued = true;
            try {
                mediaCodec.queueInputBuffer(mediaCodec.dequeueInputBuffer(-1), 0, 0,
                        computePresentationTime(mFrameIndex), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } catch (Exception e) {
                // No end of stream will come out, so the drain loop is ended here.
                mInEncoding = false;
                Log.e(TAG, e.toString());
            }
        });
        StopEncoder();
    }

    public void encoderImage(Bitmap bitmap) {
        if(bitmap == null){
            Log.i(TAG, "null bitmap");
            return;
        }

        if(mediaCodec == null) {
            Log.i(TAG, "null mediaCodec");
            return;
        }
        // Counted before the frame is handed to the feeder so StopEncoder sees the pending frame.
        imgEncodeThreadCnt.incrementAndGet();
        mFrameFeeder.execute(() -> {
            try {
                // Timeout -1 blocks this thread until an input buffer frees up; none is offered
                // after the end of stream.
                int inputBufferIndex = mEndOfStreamQueued ? -1 : mediaCodec.dequeueInputBuffer(-1);
                if (inputBufferIndex >= 0) {
                    long presentationTimeUs = computePresentationTime(mFrameIndex);
                    ByteBuffer inputBuffer;
                    if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                        inputBuffer = mediaCodec.getInputBuffers()[inputBufferIndex];
                    } else {
                        inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex);
                    }

                    // Y plane plus half-size chroma; for 640x480 that is 307200 + 153600 = 460800
                    // bytes.
                    int size = m_width * m_height * 3 / 2;
                    byte[] data = new byte[size];
                    encodeYUV420SP(data, bitmap, m_width, m_height);
                    inputBuffer.clear();
                    inputBuffer.put(data);
                    mediaCodec.queueInputBuffer(inputBufferIndex, 0, size, presentationTimeUs, 0);
                    mFrameIndex++;
                } else {
                    Log.i(TAG, "get input buffer failed: " + inputBufferIndex);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            imgEncodeThreadCnt.decrementAndGet();
        });
    }

    public void StartEncoderThread() {
        // Set before the thread starts, so a stop that comes first is not undone.
        mInEncoding = true;
        Thread encoderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mInEncoding) {
                    try {
                        int outputBufferId;
                        // Drains every ready output; a negative id ends this pass and the outer
                        // loop polls again.
                        do {
                            MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
                            outputBufferId = mediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
                            if (outputBufferId >= 0) {
                                ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(outputBufferId);
                                // The track is added from the first non-empty output buffer's
                                // format, because the muxer must be started before any
                                // writeSampleData; an empty end of stream starts nothing.
                                if(!mMuxerStarted && mBufferInfo.size != 0) {
                                    mTrackIndex = mediaMuxer.addTrack(mediaCodec.getOutputFormat(outputBufferId));
                                    mediaMuxer.start();
                                    mMuxerStarted = true;
                                }
                                // Empty buffers are not written but are still released below.
                                if(mBufferInfo.size != 0 && outputBuffer != null) {
                                    // A sample older than the last written one is dropped; equal
                                    // timestamps are kept.
                                    if(mPresentationTimeUs > mBufferInfo.presentationTimeUs) {
                                        Log.e(TAG, "presentationTimeUs invalid, last:" + mPresentationTimeUs + ", cur:" + mBufferInfo.presentationTimeUs);
                                    } else {
                                        mediaMuxer.writeSampleData(mTrackIndex, outputBuffer, mBufferInfo);
                                        mPresentationTimeUs = mBufferInfo.presentationTimeUs;
                                    }
                                }
                                mediaCodec.releaseOutputBuffer(outputBufferId, false);
                                // Every frame before the end of stream has been written.
                                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    mInEncoding = false;
                                }
                            }
                        } while (outputBufferId >= 0);
                    } catch (Exception e) {
                        Log.e(TAG, e.toString() + e.getMessage());
                    }
                }
            }
        });

        encoderThread.start();
    }

    private void NV21ToNV12(byte[] nv21, byte[] nv12, int width, int height) {
        if(nv21 ==  null|| nv12 == null) return;
        int iSize = width*height;
        int i,j;
        System.arraycopy(nv21, 0, nv12, 0, iSize);
        for(i = 0; i < iSize; i++){
            nv12[i] = nv21[i];
        }
        for (j = 0; j < iSize / 2; j += 2){
            nv12[iSize + j-1] = nv21[j + iSize];
        }
        for (j = 0; j < iSize / 2; j += 2){
            nv12[j + iSize] = nv21[j+iSize-1];
        }
    }


    /**
     * Integer microseconds plus a fixed 132 µs; at 30 fps frame 30 gives 1000000 + 132 = 1000132.
     * A zero frame rate throws ArithmeticException.
     */
    private long computePresentationTime(long frameIndex) {
        return frameIndex * 1000000 / m_framerate + 132;
    }

    /**
     * BT.601 limited-range integer conversion. The bitmap must be at least width x height, and
     * yuv420sp at least width*height*3/2 bytes. Each U,V pair is taken from an even-row,
     * even-index pixel.
     */
    public static void encodeYUV420SP(byte[] yuv420sp, Bitmap bitmap, int width, int height) {
        final int frameSize = width * height;
        int[] argb = new int[frameSize];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        int yIndex = 0;
        int uvIndex = frameSize;
        int index = 0;

        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                // Alpha is ignored.
                int R = (argb[index] & 0xff0000) >> 16;
                int G = (argb[index] & 0xff00) >> 8;
                int B = (argb[index] & 0xff) >> 0;
                int Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                int U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                int V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
                // Clamp into the unsigned byte range before narrowing.
                Y = Y < 0 ? 0 : (Y > 255 ? 255 : Y);
                U = U < 0 ? 0 : (U > 255 ? 255 : U);
                V = V < 0 ? 0 : (V > 255 ? 255 : V);
                yuv420sp[yIndex++] = (byte) Y;
                if (j % 2 == 0 && index % 2 == 0) {
                    yuv420sp[uvIndex++] = (byte) U;
                    yuv420sp[uvIndex++] = (byte) V;
                }
                index++;
            }
        }
    }

}
