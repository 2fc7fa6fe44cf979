package com.brinoro.net.pure.server.util;

import com.brinoro.net.ip.IPAddressException;
import com.brinoro.net.ip.IPAddressSet;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class PureServerUtil {

    /**
     * @param hostRange an address range as IPAddressSet reads it, or null for the wildcard address
     * @param port the port of every bind address
     * @return one bind address for each address of the range
     */
    public static InetSocketAddress[] parseAddresses(String hostRange, int port) throws IPAddressException {
        // No range means one bind on the wildcard address.
        if (hostRange == null) {
            return new InetSocketAddress[] { new InetSocketAddress(port) };
        }
        IPAddressSet addressSet = new IPAddressSet();
        addressSet.addRangeList(hostRange);
        // If the set holds no address, the result is empty and nothing gets bound.
        InetAddress[] addresses = addressSet.getAddresses();
        InetSocketAddress[] bindAddresses = new InetSocketAddress[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            // Every address gets the same port: a two-address range with port 5000 gives two
            // binds, both on 5000.
            bindAddresses[i] = new InetSocketAddress(addresses[i], port);
        }
        return bindAddresses;
    }
}
