/*
 * Turns one UDP datagram buffer into a PureUdpPacket. The header is read with absolute gets: byte
 * 0 holds the version in its high nibble and the type code in its low nibble (0x12 gives version
 * 1, type 2), bytes 1-2 hold an unsigned message id, and bytes 3-6 hold a signed payload length.
 * Objects that are not buffers pass through.
 */
package com.brinoro.net.pure.server.codec;

import com.brinoro.net.pure.protocol.udp.PureUdpPacket;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.CorruptedFrameException;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;

public class PureUdpPacketDecoder extends OneToOneDecoder {
	
	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception 
	{
		if(!(msg instanceof ChannelBuffer))
		{
			return msg;
		}
		ChannelBuffer buffer = (ChannelBuffer)msg;
        byte headerByte = buffer.getByte(0);
        short version = (short)((headerByte >> 4) & 0x0F);
		short msgTypeCode = (short)(headerByte & 0x0F);
		PureUdpPacket.Type type = PureUdpPacket.Type.getType(msgTypeCode);
		int messageId = buffer.getUnsignedShort(1);
		int payloadLength = buffer.getInt(3);
		byte[] payload = null;
		
		if(payloadLength < 0)
		{
			throw new CorruptedFrameException("Negative payload length: " + payloadLength);
		}
		
		// The payload is copied only for types that mark it as of interest; otherwise only its
		// length is kept.
		if(type.isPayloadOfInterest())
		{
			// Checks the length against the bytes after the header. With a 7-byte header and
			// writerIndex 17, at most 10 payload bytes are accepted.
			if(payloadLength > buffer.writerIndex() - PureUdpPacket.PACKET_HEADER_LENGTH)
			{
				throw new CorruptedFrameException("Payload length " + payloadLength + " exceeds packet size");
			}
			payload = new byte[payloadLength];
			buffer.getBytes(PureUdpPacket.PACKET_HEADER_LENGTH, payload);
		}
		else
		{
			// Advances the reader index from 0 by the announced length without copying anything.
			buffer.skipBytes(payloadLength);
		}
		return new PureUdpPacket(version, type, messageId, payloadLength, payload);
	}

}
