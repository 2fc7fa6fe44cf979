/*
 * Runs the client side of a SOCKS5 request over a socket already connected to the proxy. connect
 * takes the socket's streams and lets the configured authenticator, or a plain one with no
 * credentials, agree on a method and complete it. It then sends a CONNECT or UDP ASSOCIATE request
 * and parses the reply. The bound address and port from the reply are stored back into the shared
 * ProxyInfo, where the datagram socket reads its relay endpoint. On each failure path the socket
 * is closed before an IOException is thrown.
 */
package com.brinoro.net.socks;

import com.brinoro.net.ip.IPAddressUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * SOCKS5 client side negotiation on an already connected socket.
 *
 */
public class Socks5 {

	private static final byte VER = 0x05;
	private final ProxyInfo proxyInfo;
	private final Socket socket;
	private InputStream in;
	private OutputStream out;
	/**
	 * Scratch buffer for a domain-name BND.ADDR, whose one-byte length caps the name at 255 bytes.
	 */
	private byte[] buf = new byte[1024];

	public Socks5(ProxyInfo proxyInfo, Socket socket) throws IOException {
		this.proxyInfo = proxyInfo;
		this.socket = socket;
	}

	/**
	 * @param host 可以是IP协议,也可以是URL
	 * @param port
	 * @param udpAssociate true: UDP Associate mode; false: CONNECT mode
	 * @throws IOException
	 */
	public void connect(String host, int port, boolean udpAssociate) throws IOException {
		try {
			in = socket.getInputStream();
			// Buffered, so each message leaves in a single flush instead of byte by byte.
			out = new BufferedOutputStream(socket.getOutputStream());
			initialNegotiation(host, port, udpAssociate);
		} catch (IOException ioe) {
			SocksLogging.debug("IO Error connecting to SOCKS5 Proxy: {0}:{1} {2}", //
					host, port, ioe.getMessage());
			try {
				socket.close();
			} catch (Exception e2) {
			}
			throw ioe;
		} catch (Exception e) {
			SocksLogging.debug("Undefined Error connecting to SOCKS5 Proxy: {0}:{1} {2}", //
					host, port, e.getMessage());
			try {
				socket.close();
			} catch (Exception e2) {
			}
			throw new IOException(e);
		}
	}

	private void initialNegotiation(String host, int port, boolean udpAssociate) throws IOException {
		SocksAuthenticator authenticator = proxyInfo.getSocksAuthenticator();
		if (authenticator == null) {
			// A plain authenticator with no user offers only the no-authentication method.
			authenticator = new SocksPlainAuthenticator(null, null);
		}
		boolean authenticated = authenticator.authenticate(socket, in, out);
		SocksLogging.debug(" is authenticated: {0}", authenticated);
		if (!authenticated) {
			try {
				socket.close();
			} catch (Exception e) {
			}
			throw new IOException("Socks5: authentication failed");
		}

		// Send connection request - CMD: 3 for UDP ASSOCIATE, 1 for CONNECT
		byte cmd = udpAssociate ? (byte) 3 : (byte) 1;
		int atyp;
		// UDP_ASSOCIATE, "DST" fields represent the expected client address from which UDP datagrams will arrive.
		// 1. check the host string is IPv4 or not
		byte[] addressBytes = IPAddressUtil.textToNumericFormatV4(host);
		// A non-null IPv4 parse selects ATYP 1, and the parsed bytes are sent as DST.ADDR
		// unchanged.
		if (addressBytes != null) {
			atyp = 1;
		} else {
			// 2. check the host string is IPv6 or not
			addressBytes = IPAddressUtil.textToNumericFormatV6(host);
			if (addressBytes != null) {
				atyp = 4;
			} else {
				// 3. host is a domain name.
				atyp = 3;
				// A domain name goes out as a length byte followed by the name bytes in the
				// platform default charset. For example, "example.org" is sent as 0x0B and then
				// those 11 bytes.
				byte[] hostBytes = host.getBytes();

				addressBytes = new byte[hostBytes.length + 1];
				addressBytes[0] = (byte) hostBytes.length;
				System.arraycopy(hostBytes, 0, addressBytes, 1, hostBytes.length);
			}
		}

		if (SocksLogging.isDebug()) {
			SocksLogging.debug(
					"Send SOCKS request CMD:{0} ATYP:{1} DST.ADDR:{2} DST.PORT:{3}", //
					shortToHexString(cmd), shortToHexString(atyp), host, String.valueOf(port));
		}

		out.write(VER);
		out.write(cmd);
		out.write(0x00); // RSV
		out.write(atyp);// ATYP: 1 for IPv4, 3 for hostname, 4 for IPv6
		out.write(addressBytes);// DST.ADDR
		// Big-endian port, so 1080 is written as 0x04 then 0x38.
		out.write(port >>> 8); // DST.PORT
		out.write(port & 0xff);
		out.flush();

		// CONNECT Reply
		// +----+-----+-------+------+----------+----------+
		// |VER | REP | RSV | ATYP | BND.ADDR | BND.PORT |
		// +----+-----+-------+------+----------+----------+
		// | 1 | 1 | X'00' | 1 | Variable | 2 |
		// +----+-----+-------+------+----------+----------+
		SocksLogging.debug("Read SOCKS reply message");
		// A -1 for VER means the proxy closed the stream before replying.
		int ver = in.read();
		if (ver == -1) {
			throw new IOException("proxy stream is closed");
		}
		verifyVersion(ver);

		int rep, bindPort;
		InetAddress bindAddr = null;
		rep = in.read();
		in.read(); // RSV
		atyp = in.read();
		// Any nonzero REP is a refusal. The socket is closed before throwing, so the caller is not
		// left with a half-negotiated connection.
		if (rep != 0) { // 0: succeeded
			try {
				socket.close();
			} catch (Exception e) {
			}
			throw new IOException("proxy server REP: " + rep);
		}

		// parse the BND.ADDR
		//
		switch (atyp) {
		// BND.ADDR is read to its exact length: 4 bytes, a length-prefixed name, or 16 bytes. An
		// unknown ATYP reads no address and leaves bindAddr null.
		case 1: // IPv4
			byte[] inet4AddrBytes = new byte[4];
			read(in, inet4AddrBytes, 4);
			try {
				bindAddr = InetAddress.getByAddress(inet4AddrBytes);
			} catch (UnknownHostException ex) {
				throw new IOException("Can not read BND.ADDR (IPv4)");
			}
			break;

		case 3: // domain name
			read(in, buf, 1);
			int nameLength = buf[0] & 0xff;
			read(in, buf, nameLength);
			try {
				// A domain-name BND.ADDR is resolved through DNS at this point.
				bindAddr = InetAddress.getByName(new String(buf, 0, nameLength));
			} catch (UnknownHostException ex) {
				throw new IOException("Can not read BND.ADDR (Domainname)");
			}

			break;

		case 4: // IPv6
			byte[] inet6AddrBytes = new byte[16];
			read(in, inet6AddrBytes, 16);
			try {
				bindAddr = InetAddress.getByAddress(inet6AddrBytes);
			} catch (UnknownHostException ex) {
				throw new IOException("Can not read BND.ADDR (IPv6)");
			}
			break;
		}
		int ch1 = in.read();
		int ch2 = in.read();
		// BND.PORT is big-endian, so bytes 0x1F and 0x90 give 8080.
		bindPort = (ch1 << 8) + ch2;

		if (SocksLogging.isDebug()) {
			SocksLogging.debug(" REP:{0} ATYP:{1} BND.ADDR:{2} BND.PORT:{3}", //
					shortToHexString(rep), shortToHexString(atyp), bindAddr, String.valueOf(bindPort));
		}

		// Every holder of this ProxyInfo sees the bind endpoint. For UDP ASSOCIATE, it is the
		// relay address that datagrams are sent to.
		proxyInfo.setBindAddress(bindAddr);
		proxyInfo.setBindPort(bindPort);
	}

	private void verifyVersion(int version) throws IOException {
		if (version != VER) {
			throw new IOException("unsupported SOCKS version: " + version);
		}
	}

	/**
	 * Loops because one read may return fewer bytes than asked for. A return of 0 or -1 is treated
	 * as a closed stream.
	 */
	private void read(InputStream in, byte[] buf, int len) throws IOException {
		int s = 0;
		while (s < len) {
			int i;
			if ((i = in.read(buf, s, len - s)) <= 0) {
				throw new IOException("proxy stream is closed");
			}
			s += i;
		}
	}

	/**
	 * Masks to the low byte, so -1 prints as 0xFF and 5 prints as 0x05.
	 */
	static String shortToHexString(int value) {
		value &= 0xff;
		return "0x" + String.format("%02X", value);
	}

}
