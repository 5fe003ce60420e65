package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.HashMap;

/**
 * Stand-in for the serenegiant UVCCamera library's USBMonitor (not served here): watches USB
 * devices through UsbManager and its broadcasts, asks for access to one and hands it on opened.
 */
public class USBMonitor {

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /** An opened device; the connection is null when UsbManager could not open it. */
    public static class UsbControlBlock {
        private final UsbDevice mDevice;
        private UsbDeviceConnection mConnection;

        UsbControlBlock(UsbManager manager, UsbDevice device) {
            mDevice = device;
            mConnection = manager.openDevice(device);
        }

        public UsbDevice getDevice() {
            return mDevice;
        }

        public UsbDeviceConnection getConnection() {
            return mConnection;
        }

        public void close() {
            if (mConnection != null) {
                mConnection.close();
                mConnection = null;
            }
        }
    }

    private final Context mContext;
    private final OnDeviceConnectListener mListener;
    private final UsbManager mUsbManager;
    private final String mPermissionAction;
    /** Open devices by device name. */
    private final HashMap<String, UsbControlBlock> mCtrlBlocks = new HashMap<>();
    private boolean mRegistered;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        mContext = context;
        mListener = listener;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mPermissionAction = context.getPackageName() + ".USBMonitor.PERMISSION";
    }

    /** Reports every device now attached, then listens for attach, detach and permission answers. */
    public synchronized void register() {
        if (mRegistered) {
            return;
        }
        mRegistered = true;
        IntentFilter filter = new IntentFilter(mPermissionAction);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(mReceiver, filter);
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            mListener.onAttach(device);
        }
    }

    public synchronized void unregister() {
        if (mRegistered) {
            mRegistered = false;
            mContext.unregisterReceiver(mReceiver);
        }
    }

    /** Connects at once if access is granted, else asks the user; the answer comes to mReceiver. */
    public boolean requestPermission(UsbDevice device) {
        // Returns true when access was already granted and the device has been connected, and
        // false when the user is asked. In the UVCCamera library, true means the request failed,
        // and a monitor that is not registered refuses the request with onCancel.
        if (mUsbManager.hasPermission(device)) {
            connect(device);
            return true;
        }
        Intent intent = new Intent(mPermissionAction).setPackage(mContext.getPackageName());
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent, flags));
        return false;
    }

    public synchronized void destroy() {
        unregister();
        for (UsbControlBlock ctrlBlock : mCtrlBlocks.values()) {
            ctrlBlock.close();
        }
        mCtrlBlocks.clear();
    }

    private void connect(UsbDevice device) {
        UsbControlBlock ctrlBlock = new UsbControlBlock(mUsbManager, device);
        synchronized (this) {
            mCtrlBlocks.put(device.getDeviceName(), ctrlBlock);
        }
        // createNew is true on every call, and each call opens a new block that replaces any block
        // kept under that name. In the library, a second connect reuses the kept block and passes
        // false, and onConnect is called from its worker thread rather than the caller's.
        mListener.onConnect(device, ctrlBlock, true);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            String action = intent.getAction();
            if (mPermissionAction.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(device);
                } else {
                    mListener.onCancel(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                mListener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbControlBlock ctrlBlock;
                synchronized (USBMonitor.this) {
                    ctrlBlock = mCtrlBlocks.remove(device.getDeviceName());
                }
                if (ctrlBlock != null) {
                    mListener.onDisconnect(device, ctrlBlock);
                    ctrlBlock.close();
                }
                mListener.onDettach(device);
            }
        }
    };
}
