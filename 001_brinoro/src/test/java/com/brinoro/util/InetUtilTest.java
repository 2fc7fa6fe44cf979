/*
 * Checks that resolving "localhost" through InetUtil with a limit of 10 yields a loopback address.
 */
package com.brinoro.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InetUtilTest {

    @Test
    public void resolvesLoopbackNameWithinLimit() throws Exception {
        assertTrue(InetUtil.getInetAddressByName("localhost", 10).isLoopbackAddress());
    }
}
