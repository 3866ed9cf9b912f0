package com.obderio.newalbum;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkChecker {
    private NetworkChecker() {
    }

    // connected when a network interface other than the loopback is up and has an address
    static boolean isConnected() {
        try {
            // an address on any interface that is up is enough; no host is contacted
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback() && ni.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interfaces to look at
        }
        return false;
    }
}
