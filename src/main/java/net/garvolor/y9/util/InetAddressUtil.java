/*
 * Picks an address for this machine: the first non-loopback IPv4 address found on any network
 * interface, otherwise getLocalHost. If listing interfaces or resolving the host fails, it falls
 * back to the loopback address.
 */
package net.garvolor.y9.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

public class InetAddressUtil {

    /**
     * 本机的网络地址：优先取非回环的 IPv4 地址，没有时取本机地址
     */
    public static InetAddress getLocalAddress() {
        try {
            // The operating system decides the order of interfaces and addresses, so with several
            // interfaces the first one listed wins. IPv6 addresses are skipped.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address;
                    }
                }
            }
            return InetAddress.getLocalHost();
        } catch (SocketException | UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }
}
