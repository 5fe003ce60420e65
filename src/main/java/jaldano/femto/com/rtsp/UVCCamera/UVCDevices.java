/*
 * Waits for a USB device to appear, asks for camera and USB permission, opens the camera and draws
 * its preview into a TextureView, from which photos and encoded recordings are taken. A single
 * instance is built through getUVCDevicesInstance, and its constructor starts a background thread
 * that polls the USB device list once a second. When a device is listed, the permission path
 * (getCameraPermission, getUsbPermission, the broadcast receiver) hands it to USBMonitor, whose
 * onConnect opens the camera. openUsbCamera reads the device's JSON info, sets the mode, marks the
 * device connected, and starts the preview if startPreview already supplied a surface. Each
 * preview frame callback copies the TextureView bitmap, updates the video size and, while
 * recording, passes the frame to the encoder.
 */
package jaldano.femto.com.rtsp.UVCCamera;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Toast;

import jaldano.femto.com.rtsp.DeviceMode;
import jaldano.femto.com.rtsp.Utility.ImageUtils;
import jaldano.femto.com.rtsp.Utility.SqlUtil;
import jaldano.femto.com.rtsp.VideoDevice;
import jaldano.femto.com.rtsp.mjpeg.AvcEncoder;

import com.google.gson.Gson;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class UVCDevices extends VideoDevice {

    /**
     * Volatile so the double-checked locking in getUVCDevicesInstance publishes a fully built
     * object to other threads.
     */
    private static volatile UVCDevices mUVCDevices = null;
    private UVCCamera mUVCCamera;
    private Context mContext;
    private USBMonitor mUSBMonitor;
    /**
     * Read by the preview frame callback to decide whether each frame goes to the encoder;
     * volatile because the recording calls set it from another path.
     */
    private volatile boolean isStartRecording;
    /**
     * True while the search thread runs, which keeps startSearcUsbDevice from starting a second
     * thread.
     */
    private volatile boolean inSearching;
    private AvcEncoder mAvcEncoder;
    /**
     * TextureView given to startPreview; its bitmap is the source for photos and for recording
     * frames.
     */
    private TextureView mPreviewSurface;
    /**
     * Surface wrapping the TextureView's texture, created and released by startPreview.
     */
    private Surface mPreviewDisplay;
    private boolean mPermissionReceiverRegistered;

    private static String TAG = "zxdUVCD";

    /**
     * getDevHardVersion returns this value; no code in this class assigns it.
     */
    private int devHardVersion = 2; // A6L
    /**
     * Set by getCameraInfo once a camera is opened and cleared by onDisconnect; the search thread
     * polls it to know when to stop.
     */
    private boolean devConnected = false;

    private DeviceInfo mDeviceInfo;
    private String mRecordFilename;

    /**
     * The same action string is used by the pending intent in getUsbPermission and by the
     * receiver's filter, so the system's permission reply reaches mUsbPermissionActionReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.serenegiant.usb.USBMonitor.USB_PERMISSION";

    /**
     * Only the first call's context is kept; later calls return the existing instance whatever
     * context they pass.
     */
    public static UVCDevices getUVCDevicesInstance(Context context){
        if (mUVCDevices == null){
            synchronized (UVCDevices.class){
                if (mUVCDevices == null){
                    mUVCDevices = new UVCDevices(context);
                }
            }
        }
        return mUVCDevices;
    }

    /**
     * Returns null before the first getUVCDevicesInstance call and after onDestory.
     */
    public static UVCDevices getUVCDevices(){
        return mUVCDevices;
    }

    private UVCDevices(Context context){
        mContext = context;
        // mDeviceConnectListener receives this monitor's device events.
        mUSBMonitor = new USBMonitor(mContext,mDeviceConnectListener);
        startSearcUsbDevice();
    }


    @Override
    public void onResume() {
        Log.i(TAG, "on resume");
        // Restarts the search if a disconnect cleared devConnected; it does nothing while
        // connected or while a search is already running.
        startSearcUsbDevice();
        synchronized(this) {
            if (mUSBMonitor != null) {
                mUSBMonitor.register();
            }
        }
    }

    @Override
    public void onStop() {
        // Only unregisters the monitor and leaves mUVCCamera untouched; only onDestory destroys
        // the camera.
        Log.i(TAG, "on stop");
        synchronized(this) {
            if (mUSBMonitor != null) {
                mUSBMonitor.unregister();
            }
        }
    }

    @Override
    public void disconnect() {
        // Same effect as onStop: the monitor is unregistered and the camera object is left as is.
        Log.i(TAG, "disconnect");
        synchronized(this) {
            if (mUSBMonitor != null) {
                mUSBMonitor.unregister();
            }
        }
    }

    /**
     * Releases the camera, the monitor and the permission receiver and drops the singleton, so
     * the next getUVCDevicesInstance builds a fresh instance that searches again.
     */
    @Override
    public void onDestory() {
        Log.i(TAG, "on destroy:");
        synchronized(this) {
            if (mUVCCamera != null) {
                mUVCCamera.destroy();
                mUVCCamera = null;
            }
            if (mUSBMonitor != null) {
                mUSBMonitor.destroy();
                mUSBMonitor = null;
            }
            if (mPermissionReceiverRegistered) {
                mContext.unregisterReceiver(mUsbPermissionActionReceiver);
                mPermissionReceiverRegistered = false;
            }
        }
        mUVCDevices = null;
    }

    @Override
    public void startVideoRecord(String filename,int width,int height,int fps) {

        mRecordFilename = filename;
        // The width and height arguments are overwritten below with the current mode's resolution.
        DeviceMode deviceMode = UVCDevices.getUVCDevices().getDeviceMode();
        Size resolution = deviceMode.getResolution();

        // The encoder takes the mode resolution, the size every recorded frame is scaled to. The
        // bit rate is 5 x width x height.
        height = resolution.getHeight();
        width = resolution.getWidth();
        // For example, a 432x432 mode resolution gives a bit rate of 5 x 432 x 432 = 933,120.
        mAvcEncoder = new AvcEncoder(filename,width,height,16,5 * width * height);
        mAvcEncoder.StartEncoderThread();
        // Set only after the encoder is created and started, so frames are passed to it only once
        // it is ready.
        isStartRecording = true;

    }

    @Override
    public void stopVideoRecord() {
        // Cleared first, so the frame callback stops feeding frames before the encoder thread is
        // stopped.
        isStartRecording = false;

        if (mAvcEncoder != null){
            mAvcEncoder.StopThread();
        }

        // The finished file's duration is read back and stored in the database with the file name,
        // as a string.
        int duration = ImageUtils.getLocalVideoDuration(mRecordFilename);

        SqlUtil.getIns().insertFileData(mRecordFilename,String.valueOf(duration));

    }

    public boolean isDevConnected() {
        return devConnected;
    }

    public int getDevHardVersion() {
        return devHardVersion;
    }

    @Override
    public void takePhoto(String filename) {
        // A photo needs a preview surface; without one, nothing is saved.
        if (mPreviewSurface != null) {

            DeviceMode deviceMode = UVCDevices.getUVCDevices().getDeviceMode();
            Size resolution = deviceMode.getResolution();

            Bitmap videoBitmap = mPreviewSurface.getBitmap();
            if (videoBitmap == null){
                Log.e(TAG,"get bitmap null");
                return;
            }

            Log.i(TAG, "mode reslution: " + resolution.getWidth() + ", bitmap: " + UVCDevices.getUVCDevices().getVideoWidth());

            // Upscales only when the last frame size stored by the frame callback is smaller than
            // the mode resolution in either dimension. For example, a 432x432 frame with a 640x480
            // mode is scaled, but a 640x480 frame is not.
            if ((UVCDevices.getUVCDevices().getVideoWidth() < resolution.getWidth())
                    || (UVCDevices.getUVCDevices().getVideoHeight() < resolution.getHeight())) {
                videoBitmap = ImageUtils.bitmapCenterScale(videoBitmap, resolution.getWidth(), resolution.getHeight());
            }

            // The circle mask is drawn only when the image is not already circular.
            if (!UVCDevices.getUVCDevices().isImageCircle()){
                videoBitmap = ImageUtils.drawCircleView(videoBitmap);
                Log.i(TAG, "image not circle, draw circle");
            }

            ImageUtils.saveBitmapInFile(filename, videoBitmap);
        }
    }

    private void getCameraInfo(UVCCamera camera) {
        // Holds the parsed device info, or the A6L defaults when the camera returns nothing or
        // invalid JSON.
        mDeviceInfo = getDeviceInfoData(camera);

        setHardVersion(mDeviceInfo.getModeInt());
        setModeName(mDeviceInfo.getModeString());
        DeviceMode deviceMode = DeviceMode.getByName(mDeviceInfo.getModeString());
        setDeviceMode(deviceMode);
        setElecQuanPercent(100);//电池电量
        setFuncMask(new byte[]{(byte) 0xFF, (byte) 0xFF, 0x00, 0x00});
        // Three lines: model name, version name and version date; with defaults this is A6L, 1.0
        // and the creation date.
        setSoftVersion(mDeviceInfo.getModeString() + "\n" + mDeviceInfo.getVersionName() + "\n" + mDeviceInfo.getVersionDate());
        // Setting this ends the search thread's polling loop.
        devConnected = true;

        setConnected(true);
    }

    /**
     * On API 28 and above, the CAMERA runtime permission is requested before USB permission. When
     * it is not fully granted, the search restarts and asks again once a device is listed.
     */
    private void getCameraPermission() {
        Log.i(TAG, "getCameraPermission");
        XXPermissions.with(mContext).permission(Manifest.permission.CAMERA).request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean all) {
                if (all) {
                    getUsbPermission();
                } else {
                    Toast.makeText(mContext, "need camera permisson to open uvc camear", Toast.LENGTH_SHORT).show();
                    startSearcUsbDevice();
                }
            }
        });
    }

    private void startSearcUsbDevice() {

        // inSearching is set before the thread starts, so a second call meanwhile starts nothing.
        if (devConnected || inSearching){
            return;
        }

        inSearching = true;
        new Thread(() -> {
            Log.i(TAG, "in uvc searching");
            // Polls once a second. The loop ends when a device connects, or through break as soon
            // as any USB device is listed, after the permission request has started.
            while (!devConnected) {

                UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                if (manager == null) {
                    Log.e(TAG, "get usb service error");
                } else {
                    HashMap<String, UsbDevice> devices = manager.getDeviceList();

                    // Any attached USB device starts the permission path; the list is not filtered
                    // for cameras.
                    if (!devices.isEmpty()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            getCameraPermission();
                        } else {
                            getUsbPermission();
                        }
                        break;
                    }
                }

                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Cleared after the loop so that a later call can search again.
            inSearching = false;
            Log.i(TAG, "out uvc searching");
        }).start();
    }

    private void getUsbPermission() {
        Log.i(TAG, "get usb permission");
        UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            Log.e(TAG, "get usb service error");
            return;
        }
        // The filter also takes device-attached and accessory-detached broadcasts, which the
        // receiver only logs.
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        // Registered once, on the first request; onDestory unregisters it.
        if (!mPermissionReceiverRegistered) {
            mContext.registerReceiver(mUsbPermissionActionReceiver, filter);
            mPermissionReceiverRegistered = true;
        }
        HashMap<String, UsbDevice> devices = manager.getDeviceList();
        // Every listed device is handled. A device that already has permission goes straight to
        // the monitor; the others get the system permission dialog, whose reply arrives as
        // ACTION_USB_PERMISSION.
        for (UsbDevice device : devices.values()) {
            if (manager.hasPermission(device)) {
                mUSBMonitor.register();
                mUSBMonitor.requestPermission(device);
            } else {
                PendingIntent intent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
                manager.requestPermission(device, intent);
            }
        }
    }

    private final BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // On a grant, the device takes the same monitor path as one that already had
            // permission; on a denial, the user is told and the search restarts.
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized(this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            mUSBMonitor.register();
                            mUSBMonitor.requestPermission(device);
                        }
                    } else {
                        Toast.makeText(mContext, "Permission denied for device", Toast.LENGTH_SHORT).show();
                        startSearcUsbDevice();
                    }
                }
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                Log.i(TAG, "usb attached x");
            } else if (action.equals(UsbManager.ACTION_USB_ACCESSORY_DETACHED)) {
                Log.i(TAG, "usb detached x");
            }
        }
    };

    private void openUsbCamera(final USBMonitor.UsbControlBlock ctrlBlock) {
        synchronized (this) {
            UVCCamera camera = new UVCCamera();
            camera.open(ctrlBlock);
            Log.i(TAG, "supportedSize:" + camera.getSupportedSize());

            getCameraInfo(camera);

            // 640x480, MJPEG first, then YUYV
            try {
                camera.setPreviewSize(640, 480, 1);
            } catch (final IllegalArgumentException e) {
                try {
                    camera.setPreviewSize(640, 480, 0);
                } catch (final IllegalArgumentException e1) {
                    // If neither format is accepted, the camera is destroyed and is not stored.
                    camera.destroy();
                    return;
                }
            }

            synchronized(this) {
                mUVCCamera = camera;
            }

            // A surface passed to startPreview before the camera opened was stored but not drawn
            // on; the preview starts on it here.
            if (mPreviewSurface != null) {
                UVCDevices.getUVCDevices().startPreview(mPreviewSurface);
            }
        }
    }

    // 获取设备信息
    private DeviceInfo getDeviceInfoData(UVCCamera camera){

        // Stays null unless the camera returns a positive length and that text parses as JSON.
        DeviceInfo deviceInfo = null;
        if (camera != null) {
            String camString = null;
            byte[] info = new byte[256];
            camera.stopPreview();
            // r is the number of info bytes written; only those bytes are decoded, using the
            // platform default charset.
            int r = camera.getCameraInfo(info, info.length);
            if (r > 0) {
                try {
                    byte[] mA6Info = Arrays.copyOf(info, r);
                    camString = new String(mA6Info);
                    Log.i(TAG, "get info: " + camString);
                    deviceInfo = new Gson().fromJson(camString, DeviceInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // 读不出内置默认配置(A6L)
        if (deviceInfo == null){
            deviceInfo = new DeviceInfo();
            Log.e(TAG, "get null info from device, use default");
        }

        return deviceInfo;
    }

    private void setInfoToDevice(UVCCamera camera,DeviceInfo deviceInfo) {
        // Serializes the same fields that getDeviceInfoData parses and writes that JSON to the
        // camera.
        String setString = new Gson().toJson(deviceInfo);

        if (camera != null) {
            camera.setCameraInfo(setString.getBytes(), setString.length());
            Log.i(TAG, "set camera info: " + setString);
        }
    }


    private final USBMonitor.OnDeviceConnectListener mDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        public void onAttach(UsbDevice device) {
            Log.i(TAG, "on attach");
        }

        public void onDettach(UsbDevice device) {
            Log.i(TAG, "on onDettach");

            // Stops the preview and reports the device as disconnected; devConnected itself is
            // cleared only in onDisconnect.
            stopPreview();

            if (devConnected){
                setConnected(false);
            }

        }

        public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
            Log.i(TAG, "on connect");
            synchronized(this) {
                // Any camera left from an earlier connection is destroyed first, so only one
                // camera is held at a time.
                if (mUVCCamera != null) {
                    Log.e(TAG, "camera not null, destory it");
                    mUVCCamera.destroy();
                    mUVCCamera = null;
                }
            }
            openUsbCamera(ctrlBlock);
            String infoText = "on connect{"
                    + "vid:" + device.getVendorId()
                    + ", pid: " + device.getProductId()
                    + ", class:" + device.getDeviceClass()
                    + ", subclass:" + device.getDeviceSubclass()
                    + ", name:" + device.getDeviceName();
            Log.i(TAG, infoText);
        }

        public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
            Log.i(TAG, "on disconnect");
            // Clearing devConnected lets onResume or a permission denial start a new search.
            devConnected = false;
            setConnected(false);
            synchronized(this) {
                if (mUVCCamera != null) {
                    mUVCCamera.close();
                    // Dropping the surface means a later openUsbCamera does not restart the
                    // preview until startPreview supplies a surface again.
                    if (mPreviewSurface != null) {
                        mPreviewSurface = null;
                    }
                }
                if (mUSBMonitor != null) {
                    mUSBMonitor.unregister();
                }
            }
        }

        public void onCancel(UsbDevice device) {
        }
    };

    private void startCameraPreview(Surface surface, int width, int height, int x0, int y0) {
        if (mUVCCamera != null) {
            mUVCCamera.setPreviewDisplay(surface,width,height,x0,y0);
            mUVCCamera.startPreview();
            // Runs for each frame: it reports the frame through onVideoFrameRecieved, copies the
            // TextureView's current bitmap, stores its size for takePhoto and, while recording,
            // encodes it.
            mUVCCamera.setFrameCallback(new IFrameCallback() {
                @Override
                public void onFrame(ByteBuffer frame) {

                    UVCDevices.getUVCDevices().onVideoFrameRecieved();

                    Bitmap videoBitmap = mPreviewSurface.getBitmap();
                    if (videoBitmap != null) {
                        UVCDevices.getUVCDevices().setVideoHeight(videoBitmap.getHeight());
                        UVCDevices.getUVCDevices().setVideoWidth(videoBitmap.getWidth());

                        if (isStartRecording){
                            recordingProcess(videoBitmap);
                        }
                    }
                }
            }, 6);

            Log.i(TAG, String.format("start preview:width:%d, height:%d, x0:%d, y0:%d", width, height, x0, y0));
        }
    }

    @Override
    public void startPreview(TextureView previewSurface) {
        synchronized(this) {
            // The surface is stored even without a camera, so openUsbCamera can start the preview
            // later; nothing happens once onDestory has cleared the monitor.
            if (mUSBMonitor != null) {
                mPreviewSurface = previewSurface;
                if (mUVCCamera != null) {
                    mUVCCamera.stopPreview();

                    // With the default 432x432 area and zero offsets, x0 = (640 - 432) / 2 = 104
                    // and y0 = (480 - 432) / 2 = 24.
                    int width1 = mDeviceInfo.getXsize();
                    int height1 = mDeviceInfo.getYsize();

                    // center the device area inside the 640x480 frame, shifted by the device offset
                    int x0 = (640 - width1) / 2 - mDeviceInfo.getXoff();
                    int y0 = (480 - height1) / 2 - mDeviceInfo.getYoff();
                    // The camera's preview is stopped, so the surface it drew on last is released.
                    if (mPreviewDisplay != null) {
                        mPreviewDisplay.release();
                    }
                    mPreviewDisplay = new Surface(previewSurface.getSurfaceTexture());
                    startCameraPreview(mPreviewDisplay, width1, height1, x0, y0);
                }
            }
            Log.v(TAG, "--- startPreview();");
        }
    }

    @Override
    public void stopPreview() {
        // Does nothing until a camera is open.
        if (mUVCCamera != null) {
            mUVCCamera.stopPreview();
        }
    }

    private void recordingProcess(Bitmap videoBitmap){

        Bitmap record_bitmap;

        if (videoBitmap == null) {
            return;
        }

        // 写为文件
        DeviceMode deviceMode = UVCDevices.getUVCDevices().getDeviceMode();
        Size resolution = deviceMode.getResolution();

        // Unlike takePhoto, recording always draws the circle mask, after scaling any frame that
        // differs from the mode resolution.
        record_bitmap = ImageUtils.drawCircleView(((videoBitmap.getWidth() != resolution.getWidth())
                || (videoBitmap.getHeight() != resolution.getHeight())) ?
                ImageUtils.bitmapCenterScale(videoBitmap, resolution.getWidth(), resolution.getHeight()) : videoBitmap);

        // While recording is on, the encoder receives a new bitmap for every frame.
        mAvcEncoder.encoderImage(record_bitmap);

    }

}
