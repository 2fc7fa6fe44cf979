/*
 * Checks how IPAddressSet expands IPv4 and IPv6 range notations into address lists and membership
 * checks, and which notations it refuses with IPAddressException.
 */
package com.brinoro.net.ip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;

import org.junit.Test;

public class IPAddressSetTest {

    @Test
    public void ipv4CidrLeavesOutNetworkAndBroadcast() throws Exception {
        IPAddressSet set = new IPAddressSet();
        set.addRangeList("10.1.2.0/30, 10.9.9.9");
        InetAddress[] addrs = set.getAddresses();
        assertEquals(3, addrs.length);
        assertEquals("10.1.2.1", addrs[0].getHostAddress());
        assertEquals("10.1.2.2", addrs[1].getHostAddress());
        assertEquals("10.9.9.9", addrs[2].getHostAddress());
        assertTrue(set.includes("10.1.2.2"));
        assertFalse(set.includes("10.1.2.3"));
        assertTrue(set.includes("10.9.9.9"));
    }

    @Test
    public void ipv6CidrWithRangeBits() throws Exception {
        IPAddressSet set = new IPAddressSet();
        // The first 48 bits stay fixed and bits 48 to 63 vary, giving 2^16 = 65536 addresses,
        // while the lower part ::4:2 is kept in every one of them.
        set.addRange("2001:db8:1810:0:0:0:4:2/48 64");
        InetAddress[] addrs = set.getAddresses();
        assertEquals(65536, addrs.length);
        assertEquals(InetAddress.getByName("2001:db8:1810::4:2"), addrs[0]);
        // Index 1 differs from index 0 only in the fourth group, so the list counts the varying
        // bits upward by one per index.
        assertEquals(InetAddress.getByName("2001:db8:1810:1::4:2"), addrs[1]);
        assertEquals(InetAddress.getByName("2001:db8:1810:ffff::4:2"), addrs[65535]);
        assertTrue(set.includes("2001:db8:1810:abcd::4:2"));
        assertFalse(set.includes("2001:db8:1810:abcd::4:3"));
        assertFalse(set.includes("2001:db8:1811::4:2"));

        // host bits below the prefix are masked
        set = new IPAddressSet();
        set.addRange("2001:db8::1/120");
        addrs = set.getAddresses();
        // Unlike the IPv4 /30 above, the 8 host bits of a /120 give all 256 addresses, from ::0 to
        // ::ff, with none left out.
        assertEquals(256, addrs.length);
        assertEquals(InetAddress.getByName("2001:db8::"), addrs[0]);
        assertEquals(InetAddress.getByName("2001:db8::ff"), addrs[255]);
        assertTrue(set.includes("2001:db8::1"));
    }

    @Test
    public void wildcardAndRange() throws Exception {
        IPAddressSet set = new IPAddressSet();
        set.addRange("192.168.7.*");
        set.addRange("10.0.0.250-10.0.1.2");
        assertTrue(set.includes("192.168.7.0"));
        assertTrue(set.includes("192.168.7.255"));
        assertFalse(set.includes("192.168.8.1"));
        assertTrue(set.includes("10.0.0.255"));
        assertFalse(set.includes("10.0.1.3"));
    }

    @Test
    public void refusesReversedRangeAndTooWideCidr() {
        try {
            new IPAddressSet().addRange("10.0.0.9-10.0.0.1");
            fail("reversed range accepted");
        } catch (IPAddressException e) {
            assertTrue(e.getMessage().contains("start must be lower"));
        }
        try {
            // With prefix 32 and range bits 64, 32 bits would vary, more than the 20 the set
            // accepts.
            new IPAddressSet().addRange("2001:db8::/32 64");
            fail("range over 20 bits accepted");
        } catch (IPAddressException e) {
            assertTrue(e.getMessage().contains("to large"));
        }
    }
}
