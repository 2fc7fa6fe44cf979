/*
 * Turns a PureMessage into a buffer holding its response line followed by getLength() bytes of
 * random filler. Any other object passes through unchanged for later handlers.
 */
package com.brinoro.net.pure.server.codec;

import com.brinoro.net.pure.protocol.PureMessage;
import com.brinoro.net.pure.protocol.PureProtocolUtil;
import com.brinoro.net.pure.server.util.BufferUtil;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

public class PureTcpMessageEncoder extends OneToOneEncoder {
	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
		if (msg instanceof PureMessage) {
			ChannelBuffer buf = ChannelBuffers.dynamicBuffer(channel.getConfig().getBufferFactory());
			PureMessage pureMessage = (PureMessage) msg;
			buf.writeBytes(PureProtocolUtil.createResponseLine(pureMessage));

			// The payload is filler of the announced size, not message data, and is skipped when
			// the length is zero or negative.
			if(pureMessage.getLength() > 0)
			{			
				BufferUtil.writeRandomBytes(buf, pureMessage.getLength());
			}
			return buf;
		}
		
		return msg;
	}
}
