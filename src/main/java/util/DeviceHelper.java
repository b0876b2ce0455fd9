/*
 * Static helpers that read device facts: the smallest screen width tells tablets from phones, and
 * a walk over the network interfaces finds a local address of the requested family.
 */
package util;

import android.content.Context;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Device facts the screens need: whether to lock phones to portrait, and the device's own address
 * (sent with contact messages).
 */
public class DeviceHelper {

    /** A tablet has a smallest screen width of at least 600 dp. */
    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp does not change with rotation, so a device is a tablet or not in
        // both orientations; exactly 600 counts as a tablet.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The first non-loopback address of any network interface, IPv4 or IPv6 as asked; an empty
     * string when there is none. IPv6 addresses lose their zone suffix.
     */
    public static String getIpAddress(boolean useIPv4) {
        try {
            // Interfaces and their addresses are walked in the order the platform lists them, and
            // the first match wins.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    String host = address.getHostAddress();
                    boolean isIPv4 = host.indexOf(':') < 0;
                    if (useIPv4 && isIPv4) {
                        return host;
                    }
                    if (!useIPv4 && !isIPv4) {
                        int zone = host.indexOf('%');
                        // For "fe80::1%wlan0" the '%' sits at index 7, so the result is "fe80::1".
                        return zone < 0 ? host : host.substring(0, zone);
                    }
                }
            }
        } catch (Exception e) {
            // No interfaces can be listed: no address.
        }
        // Also reached when every address is loopback or belongs to the other family.
        return "";
    }
}
