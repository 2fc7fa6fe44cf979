/*
 * Checks that the native IP_TRANSPARENT setter turns a failing setsockopt call into a
 * SocketException that carries the call's return value.
 */
package com.brinoro.net.ip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.SocketException;

import org.junit.Test;

public class IPSocketNativeUtilTest {

    @Test
    public void nativeCallReturnsSetsockoptError() {
        // System.load needs an absolute path, so the library is resolved against the working
        // directory, which must hold target/lib/libpuresock.so.
        System.load(new File("target/lib/libpuresock.so").getAbsolutePath());
        try {
            // descriptor 0, the test's standard input, is not a socket
            IPSocketNativeUtil.doSetIpTransparent(0, true);
            fail("IP_TRANSPARENT set on a descriptor that is not a socket");
        } catch (SocketException e) {
            assertEquals("set IP_TRANSPARENT failed: -1", e.getMessage());
        }
    }
}
