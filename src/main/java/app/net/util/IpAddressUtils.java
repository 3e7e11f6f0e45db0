/*
 * Checks strings for IP address literals through Guava's InetAddresses, and answers false for null
 * before Guava sees it.
 */
package app.net.util;

import com.google.common.net.InetAddresses;

public final class IpAddressUtils {
    private IpAddressUtils() {
    }

    /**
     * True for an IPv4 or IPv6 literal; host names are never looked up.
     */
    public static boolean isIpAddress(String host) {
        return host != null && InetAddresses.isInetAddress(host);
    }
}
