/*
 * Answers Wi-Fi questions for the app. The static calls read the DHCP server address and whether
 * the active network is Wi-Fi, and each one stores the application context. The members of the
 * lazily made singleton then use that stored context to find the Wi-Fi Network and the
 * WifiManager. The instance members therefore return null until at least one static call has run.
 */
package jaldano.femto.com.rtsp.Utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import jaldano.femto.com.rtsp.NetworkUtils;

public class WifiUtil {
    /**
     * Double-checked lazy singleton; volatile makes a fully built instance visible to threads that
     * skip the lock.
     */
    private static volatile WifiUtil mIns;
    // Application context from the latest static call, for the instance members.
    private static volatile Context mAppContext;

    public static WifiUtil getIns() {
        if (mIns == null) {
            synchronized (WifiUtil.class) {
                if (mIns == null) {
                    mIns = new WifiUtil();
                }
            }
        }
        return mIns;
    }

    private static Context keepContext(Context context) {
        // Keeps the application context rather than the caller's, so an Activity passed in is not
        // held beyond its life.
        mAppContext = context.getApplicationContext();
        return mAppContext;
    }

    /**
     * Returns the DHCP server address of the Wi-Fi (the camera's address when on its network), or
     * null when not on Wi-Fi.
     */
    public static String getServiceIp(Context context) {
        WifiManager wifiManager = (WifiManager) keepContext(context).getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            return null;
        }
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        // Zero means DHCP reported no server, so it is treated like having none.
        if (dhcpInfo == null || dhcpInfo.serverAddress == 0) {
            return null;
        }
        // The address arrives as an int; it becomes an InetAddress, whose getHostAddress gives its
        // text form.
        return NetworkUtils.intToInetAddress(dhcpInfo.serverAddress).getHostAddress();
    }

    public static boolean isWiFiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) keepContext(context).getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Returns the Wi-Fi network (also when it is not the default one), or null when there is none.
     */
    public Network getmNetWork() {
        if (mAppContext == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        // Returns the first network with Wi-Fi transport, in the order getAllNetworks gives.
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return network;
            }
        }
        return null;
    }

    public WifiManager getmWifiManager() {
        return mAppContext == null ? null : (WifiManager) mAppContext.getSystemService(Context.WIFI_SERVICE);
    }
}
