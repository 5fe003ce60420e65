package jaldano.femto.com.rtsp;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkUtils {
    /**
     * Converts a little-endian integer to an InetAddress.
     */
    public static InetAddress intToInetAddress(int addr) {
        byte[] bytes = new byte[] {
                (byte) (addr & 0xFF),
                (byte) ((addr >> 8) & 0xFF),
                (byte) ((addr >> 16) & 0xFF),
                (byte) ((addr >> 24) & 0xFF)
        };

        try {
            // A four-byte array is always a valid length for getByAddress, so the catch below
            // marks a path that cannot be reached.
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException ex) {
            throw new AssertionError();
        }
    }

    /**
     * Converts an InetAddress to a little-endian integer.
     */
    public static int inetAddressToInt(InetAddress param)
            throws IllegalArgumentException {
        // Only the first four bytes are read, so for a 16-byte IPv6 address the remaining bytes
        // are ignored.
        byte [] addr = param.getAddress();
        return (addr[3] & 0xFF) << 24
                | (addr[2] & 0xFF) << 16
                | (addr[1] & 0xFF) << 8
                | (addr[0] & 0xFF);
    }
}
