/*
 * Detects a network by scanning Java's interface list rather than Android's connectivity state.
 * Any interface that is up and not loopback counts, even one with no route out.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * Whether the device has a network interface that is up and is not the loopback.
     */
    static boolean isNetworkAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when there are no interfaces; that, like a
            // SocketException, ends in false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
