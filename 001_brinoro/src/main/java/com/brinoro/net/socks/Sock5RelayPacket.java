/*
 * Builds and parses the header that SOCKS5 puts in front of each relayed UDP datagram: two
 * reserved bytes, a fragment byte, an address type, the address and a two-byte big-endian port. An
 * instance either holds a destination that encode prepends to outgoing payload, or is filled by
 * decode from an incoming stream, which leaves the stream positioned at the payload.
 */
package com.brinoro.net.socks;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;

public class Sock5RelayPacket {
	private InetAddress ip;
	private int port;

	Sock5RelayPacket(InetAddress ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	Sock5RelayPacket(InputStream in) throws IOException {
		decode(in);
	}

	byte[] encode(DatagramPacket dp) {
		return encode(dp.getData(), dp.getOffset(), dp.getLength());
	}

	public InetAddress getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	private byte[] encode(byte[] data, int dataOffset, int dataLength) {
		byte addr[];
		// With no address, an all-zero IPv4 address is sent.
		if (ip == null) {
			addr = new byte[4];
			addr[3] = addr[2] = addr[1] = addr[0] = 0;
		} else {
			addr = ip.getAddress();
		}
		// The address length picks ATYP: 4 bytes give 1 and anything else gives 4, so a hostname
		// is never encoded here.
		int addrType = addr.length == 4 ? 1 : 4;

		// Four fixed bytes, the address and two port bytes make 10 bytes for IPv4 and 22 for IPv6.
		byte[] head = new byte[6 + addr.length];
		head[0] = 0x00; // RSV
		head[1] = 0x00; // RSV
		head[2] = 0x00; // FRAG
		head[3] = (byte) addrType; // ATYP: 1 for IPv4, 3 for hostname, 4 for IPv6

		// DST.ADDR
		System.arraycopy(addr, 0, head, 4, addr.length);
		// DST.PORT
		head[head.length - 2] = (byte) (port >> 8);
		// Big-endian port, so 8080 becomes 0x1F then 0x90.
		head[head.length - 1] = (byte) port;
		// DATA
		byte[] buf = new byte[head.length + dataLength];
		System.arraycopy(head, 0, buf, 0, head.length);
		System.arraycopy(data, dataOffset, buf, head.length, dataLength);
		return buf;
	}

	private void decode(InputStream in) throws IOException {
		DataInputStream di = new DataInputStream(in);

		// RSV
		di.readUnsignedByte();
		// RSV
		di.readUnsignedByte();
		// FRAG
		di.readUnsignedByte();

		// ATYP
		int addrType = di.readUnsignedByte();

		byte[] addr;
		// DST.ADDR
		switch (addrType) {
		case 1: // IPv4 address (4)
			addr = new byte[4];
			di.readFully(addr);
			ip = InetAddress.getByAddress(addr);
			break;

		case 3: // DOMAINNAME
			// A domain name carries a one-byte length prefix and is resolved through DNS here, so
			// decode can block or throw UnknownHostException.
			addr = new byte[di.readUnsignedByte()];
			di.readFully(addr);
			String host = new String(addr);
			ip = InetAddress.getByName(host);
			break;

		case 4: // IPv6 address (16)
			addr = new byte[16];
			di.readFully(addr);
			ip = InetAddress.getByAddress(addr);
			break;
		default:
			throw new IOException("Unknown address type");
		}

		// DST.PORT
		port = di.readUnsignedShort();
	}

}
