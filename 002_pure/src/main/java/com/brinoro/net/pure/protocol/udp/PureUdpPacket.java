/*
 * Models one protocol UDP packet and converts it to and from a 7-byte big-endian header followed
 * by a payload. Only CTRL and ACK payloads carry content. decode copies the payload only for those
 * two types, and encode fills DATA and DATA_NOACK payloads with random filler of the declared
 * length. payloadLength is therefore stored separately from the payload array, which is null for
 * decoded data packets.
 */
package com.brinoro.net.pure.protocol.udp;

import com.brinoro.net.pure.protocol.PureProtocolUtil;

public class PureUdpPacket {
	
	/**
	 * 1 byte of version and type, 2 bytes of message ID, 4 bytes of payload length.
	 */
	public static final int PACKET_HEADER_LENGTH = 7;
	public static final short DEFAULT_VERSION = 1;
	
	public static enum Type {
		CTRL((short) 0), 
		DATA((short) 1), 
		DATA_NOACK((short) 2), 
		ACK((short) 3);
		
		private short type;

		Type(short type) {
			this.type = type;
		}
	
		public short getShort() {
			return type;
		}
		
		/**
		 * The type codes for which payload bytes are copied, printed and encoded verbatim.
		 */
		public boolean isPayloadOfInterest() {
			return type == CTRL.getShort() || type == ACK.getShort();
		}
		
		/**
		 * Linear search; returns null for unknown codes, which decode rejects.
		 */
		public static Type getType(short t) {
			for (Type type : Type.values()) {
				if (type.type == t)
					return type;
			}
			return null;
		}
	}
	
	private short version;
	private Type type;
	private int messageId;
	private int payloadLength;
	private byte[] payload;

	private long ttfb = -1;
	
	public PureUdpPacket(short version, Type type,
			int messageId, int payloadLength, byte[] payload) {
		this.version = version;
		this.type = type;
		this.messageId = messageId;
		this.payloadLength = payloadLength;
		this.payload = payload;
	}
	
	public PureUdpPacket(Type type, int messageId, int payloadLength, byte[] payload) {
	    this(DEFAULT_VERSION, type, messageId, payloadLength, payload);
	}
	
	public short getVersion() {
		return version;
	}

	public Type getType() {
		return type;
	}

	public int getMessageId() {
		return messageId;
	}

	public int getPayloadLength() {
		return payloadLength;
	}
	
	public byte[] getPayload() {
		return payload;
	}
	
	public void setTimeToFirstByte(long ttfb) {
		this.ttfb = ttfb;
	}
	
	public long getTimeToFirstByte() {
		return ttfb;
	}
	
	/**
	 * Wire size, e.g. a 1000-byte payload gives 1007.
	 */
	public int getSize() {
	    return PACKET_HEADER_LENGTH + payloadLength;
	}
	
	/*
	 * -- Header (7 bytes) --
	 * VVVVTTTT MMMMMMMM MMMMMMMM LLLLLLLL LLLLLLLL LLLLLLLL LLLLLLLL
	 * V = Version: 4 Bits
	 * T = Type: 4 Bits
	 * M = Message ID, 16 Bits, valid from 0 to 65535 (unsigned int)
	 * L = Payload Length, 32 Bits
	 */
	public static PureUdpPacket decode(byte[] bytes) {
		// Checks the header length before reading any field. For data types the length field is
		// kept as read, never compared with the array size, and no payload is copied.
		if (bytes.length < PACKET_HEADER_LENGTH) {
			throw new IllegalArgumentException("Packet shorter than header: " + bytes.length);
		}
		// Masking with 0x0f removes the sign bits from the arithmetic shift, e.g. a first byte of
		// 0x13 gives version 1 and type ACK (3).
		short version = (short) ((bytes[0] >> 4) &0x0f);
		Type type = Type.getType((short) (bytes[0] & 0x0f));
		int messageId = getUnsignedShort(bytes, 1);
		int payloadLength = getInt(bytes, 3);
		byte[] payload = null;

		if (type == null) {
			throw new IllegalArgumentException("Unknown packet type: " + (bytes[0] & 0x0f));
		}

		// Copy payload only if needed.
		if (type.isPayloadOfInterest()) {
			// For CTRL and ACK the length must fit in the bytes after the header, e.g. a 10-byte
			// array allows at most 3.
			if (payloadLength < 0 || payloadLength > bytes.length - PACKET_HEADER_LENGTH) {
				throw new IllegalArgumentException("Invalid payload length: " + payloadLength);
			}
			payload = new byte[payloadLength];
			System.arraycopy(bytes, PACKET_HEADER_LENGTH, payload, 0, payloadLength);
		}
		
		return new PureUdpPacket(version, type, messageId, payloadLength, payload);
	}
	
	/**
	 * CTRL and ACK require a payload array of at least payloadLength bytes; for other types the
	 * payload is ignored and random bytes take its place.
	 */
	public byte[] encode() {
		byte[] bytes = new byte[getSize()];
		
		encodeHeader(bytes);
		
		if (payloadLength > 0) {
			if( type.isPayloadOfInterest() ) {
			    System.arraycopy(payload, 0, bytes, PACKET_HEADER_LENGTH, payloadLength);
			} else {
			    PureProtocolUtil.copyRandomBytes(bytes, PACKET_HEADER_LENGTH, payloadLength);
			}
		}
		
		return bytes;
	}
	
	public void encodeHeader(byte[] bytes) {
		// Version fills the high nibble and type the low nibble; only the low 8 bits survive the
		// cast, e.g. version 1 and ACK give 0x13.
		bytes[0] = (byte) (version << 4 | type.getShort());
		// Big-endian; only the low 16 bits of the message ID are kept, so 65536 encodes as 0.
		bytes[1] = (byte) ((messageId >> 8) & 0xff);
		bytes[2] = (byte) (messageId & 0xff);
		bytes[3] = (byte) ((payloadLength >> 24) & 0xff);
		bytes[4] = (byte) ((payloadLength >> 16) & 0xff);
		bytes[5] = (byte) ((payloadLength >> 8) & 0xff);
		bytes[6] = (byte) (payloadLength & 0xff);
	}
	
	/**
	 * Masks each byte to 0..255 before combining, e.g. 0x01, 0x02 gives 258.
	 */
	private static int getUnsignedShort(byte[] bytes, int index) {
		int firstByte = (0x00ff & bytes[index]);
		int secondByte = (0x00ff & bytes[index+1]);
		return firstByte << 8 | secondByte;
	}

	/**
	 * Big-endian signed int; a leading byte of 0x80 or more gives a negative length, which decode
	 * rejects only for CTRL and ACK.
	 */
	private static int getInt(byte[] bytes, int index) {
		return  ((bytes[index] & 0xff) << 24) |
                ((bytes[index + 1] & 0xff) << 16) |
                ((bytes[index + 2] & 0xff) << 8) |
                (bytes[index + 3] & 0xff);
	}
	
	public String toString()	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("UDP:").append(' ');
		sb.append(" Version: ").append(version).append(',');
		sb.append(" Type: ").append(type).append(',');
		sb.append(" Message ID: ").append(messageId).append(',');
		sb.append(" Payload Length: ").append(payloadLength);
		
		// CTRL and ACK payloads are printed as ASCII text.
		if (type.isPayloadOfInterest()) {
			sb.append(',');
			sb.append(" Payload: ").append(new String(payload, PureProtocolUtil.PURE_CHARSET));
		}
		
		return sb.toString();
	}

}
