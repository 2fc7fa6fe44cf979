/*
 * Serializes a PureUdpPacket into a fixed-capacity buffer of packet.getSize() bytes. The encoded
 * header comes first, then either the real payload or random filler of the payload length. Any
 * other object passes through unchanged.
 */
package com.brinoro.net.pure.server.codec;

import com.brinoro.net.pure.protocol.udp.PureUdpPacket;
import com.brinoro.net.pure.server.util.BufferUtil;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

public class PureUdpPacketEncoder extends OneToOneEncoder {
	
	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {

		if (msg instanceof PureUdpPacket) 
		{
			PureUdpPacket packet = (PureUdpPacket)msg;
			// A fixed-size buffer cannot grow, so getSize must cover the header plus the payload
			// or the writes below throw.
			ChannelBuffer buf = ChannelBuffers.buffer(packet.getSize());
		    byte[] bytes = new byte[PureUdpPacket.PACKET_HEADER_LENGTH];
		    packet.encodeHeader(bytes);
			buf.writeBytes(bytes);
			
			if(packet.getPayloadLength() > 0)
			{			
				// Only types with a payload of interest carry their real bytes; the others send
				// random bytes of the same length.
				if(packet.getType().isPayloadOfInterest())
				{
					buf.writeBytes(packet.getPayload());
				}
				else
				{
					BufferUtil.writeRandomBytes(buf, packet.getPayloadLength());		
				}
			}
			return buf;
		}
		
		return msg;
	}


}
