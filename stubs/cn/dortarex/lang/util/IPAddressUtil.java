/*
 * Stand-in for IPAddressUtil of the maker's utility library, which cannot be had here:
 * only the member this project calls.
 */
package cn.dortarex.lang.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class IPAddressUtil {

    private IPAddressUtil() {
    }

    /**
     * This machine's first non-loopback IPv4 address, or the loopback one where it has none.
     */
    public static String getInet4Address() throws SocketException {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (ni.isUp() && !ni.isLoopback()) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}
