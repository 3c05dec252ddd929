package com.garlerex;

import android.content.Context;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Finds the device's own address on its active network, which SipService hands to the SIP stack
 * as the local address.
 */
public class Network {
    private Context context;

    public Network(Context context) {
        this.context = context;
    }

    /**
     * Returns the first address of an interface that is up and not loopback, IPv6 when ipv6 is
     * true and IPv4 otherwise; "" when there is none.
     */
    public String getLocalIP(boolean ipv6) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address.isLoopbackAddress() || (address instanceof Inet6Address) != ipv6) {
                        continue;
                    }
                    String ip = address.getHostAddress();
                    int zone = ip.indexOf('%');
                    return zone < 0 ? ip : ip.substring(0, zone);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
