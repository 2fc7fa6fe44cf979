/*
 * Writes random filler bytes straight into a Netty ChannelBuffer by wrapping it in an output
 * stream for PureProtocolUtil.
 */
package com.brinoro.net.pure.server.util;

import com.brinoro.net.pure.protocol.PureProtocolUtil;

import java.io.IOException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferOutputStream;

public class BufferUtil {

    /**
     * Appends length random bytes to the buffer.
     */
    public static void writeRandomBytes(ChannelBuffer buf, int length) throws IOException {
        PureProtocolUtil.writeRandomBytes(new ChannelBufferOutputStream(buf), length);
    }
}
