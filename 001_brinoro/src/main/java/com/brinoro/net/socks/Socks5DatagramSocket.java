package com.brinoro.net.socks;

import com.brinoro.net.ip.IPSocketFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * Datagram socket that relays its packets through a SOCKS5 UDP ASSOCIATE.
 *
 */
public class Socks5DatagramSocket extends DatagramSocket {
	/**
	 * The TCP control socket is kept open for the life of the UDP association.
	 */
	private final ProxyInfo proxyInfo;
	private Socket socksControlSocket;
	private final InetAddress localAddress;
	private final int localPort;
	/** The peer given to connect, for packets sent without an address. */
	private InetSocketAddress peer;

	public Socks5DatagramSocket(ProxyInfo proxyInfo, InetAddress localAddress, int localPort) throws java.net.SocketException {
		// Created unbound. The local address and port are used only for the control socket.
		super((SocketAddress) null);
		this.proxyInfo = proxyInfo;
		this.localAddress = localAddress;
		this.localPort = localPort;
	}

	/**
	 * Sends a datagram packet from this socket. The <code>DatagramPacket</code> includes information indicating the data
	 * to be sent, its length, the IP address of the remote host, and the port number on the remote host.
	 * <p>
	 * 
	 * 
	 * @param dp the <code>DatagramPacket</code> to be sent.
	 * @exception IOException if an I/O error occurs.
	 * 
	 */
	@Override
	public void send(DatagramPacket dp) throws IOException {
		// If the socket is not connected to the UDP relay server, first try to associate it.
		if (!isConnectedToProxy()) {
			// The first send performs the UDP ASSOCIATE lazily, passing the packet's destination
			// address.
			associate(dp.getAddress(), dp.getPort());
		}
		Sock5RelayPacket relayPacket = dp.getAddress() == null && peer != null
				? new Sock5RelayPacket(peer.getAddress(), peer.getPort())
				: new Sock5RelayPacket(dp.getAddress(), dp.getPort());

		// Build the SOCKS UDP encapsulation packet
		byte buf[] = relayPacket.encode(dp);

		// Send the SOCKS UDP encapsulated packet to the SOCKS server
		DatagramPacket newDp = new DatagramPacket(buf, buf.length, proxyInfo.getBindAddress(), proxyInfo.getBindPort());
		super.send(newDp);
	}

	/**
	 * Receives a datagram packet from this socket. When this method returns, the <code>DatagramPacket</code>'s buffer is
	 * filled with the data received. The datagram packet also contains the sender's IP address, and the port number on
	 * the sender's machine.
	 * <p>
	 * 
	 * 
	 * @param dp the <code>DatagramPacket</code> into which to place the incoming data.
	 * @exception IOException if an I/O error occurs.
	 */
	@Override
	public synchronized void receive(DatagramPacket dp) throws IOException {
		// Parses the SOCKS header from the received bytes, then reports the real sender to the
		// caller instead of the relay. Datagrams from any other sender than the relay are dropped.
		int bufLength = dp.getLength();
		do {
			dp.setLength(bufLength);
			super.receive(dp);
		} while (!dp.getAddress().equals(proxyInfo.getBindAddress()) || dp.getPort() != proxyInfo.getBindPort());
		byte[] data = dp.getData();
		int offset = dp.getOffset();
		ByteArrayInputStream bIn = new ByteArrayInputStream(data, offset, dp.getLength());
		Sock5RelayPacket relayPacket = new Sock5RelayPacket(bIn);

		// Get rid of encapsulation data and update packet length
		dp.setAddress(relayPacket.getIp());
		dp.setPort(relayPacket.getPort());
		// Whatever is left after the header is payload. It is shifted to the packet offset, so a
		// 10-byte IPv4 header on a 110-byte datagram leaves 100 bytes.
		int dataLength = bIn.available();
		System.arraycopy(data, offset + dp.getLength() - dataLength, data, offset, dataLength);
		dp.setLength(dataLength);
	}

	/**
	 * Connects this socket to the UDP relay of the SOCKS server.
	 * <p>
	 * Performs the UDP associate with the proxy first, if that is not already done.
	 * 
	 * @param address the remote address for the socket
	 * 
	 * @param port the remote port for the socket.
	 * 
	 * @see #disconnect
	 */
	@Override
	public void connect(InetAddress address, int port) {
		if (!isConnectedToProxy()) {
			try {
				associate(address, port);
			} catch (IOException e) {
				// The overridden method cannot throw IOException, so a failed associate is wrapped
				// in an Error.
				throw new Error("connect failed", e);
			}
		}
		// The datagram socket is connected to the proxy relay, not to the requested peer, which is
		// kept for packets sent without an address.
		peer = new InetSocketAddress(address, port);
		super.connect(proxyInfo.getBindAddress(), proxyInfo.getBindPort());
	}

	/**
	 * Connects this socket to the UDP relay of the SOCKS server. Performs the UDP associate with the proxy first, if
	 * that is not already done.
	 * 
	 * @param addr the <code>SocketAddress</code> for the remote peer.
	 * @exception IllegalArgumentException if the address is not supported by this socket
	 */
	@Override
	public void connect(SocketAddress addr) throws SocketException {
		if (!isConnectedToProxy()) {
			if (!(addr instanceof InetSocketAddress))
				throw new IllegalArgumentException("Unsupported address type");

			InetSocketAddress epoint = (InetSocketAddress) addr;
			try {
				associate(epoint.getAddress(), epoint.getPort());
			} catch (IOException e) {
				throw new Error("connect failed", e);
			}
		}
		peer = (InetSocketAddress) addr;
		super.connect(proxyInfo.getBindAddress(), proxyInfo.getBindPort());
	}

	/**
	 * 
	 * Closes this datagram socket and the TCP control socket to the SOCKS server.
	 * <p>
	 * Any thread currently blocked in {@link #receive} upon this socket will throw a
	 * {@link java.net.SocketException}.
	 * 
	 * <p>
	 * Once a socket has been closed, it is not available for further networking use (i.e. can't be reconnected or
	 * rebound). A new socket needs to be created.
	 * 
	 * <p>
	 * Closing this socket will also close the socket's {@link java.nio.channels.DatagramChannel} if one exists.
	 */
	@Override
	public void close() {
		// The control socket is closed first, which ends the association on the proxy side.
		if (socksControlSocket != null) {
			try {
				socksControlSocket.close();
				socksControlSocket = null;
			} catch (IOException e) {
			}
		}
		super.close();
	}

	private void associate(InetAddress ip, int port) throws IOException {
		InetAddress proxyHost = proxyInfo.getProxyAddress(); // SOCKS server host
		int proxyPort = proxyInfo.getProxyPort(); // SOCKS server port

		// Create a socket connection to the SOCKS server
		SocksLogging.debug("Create TCP control socket. Local IP:{0}:{1} Remote Proxy Address:{2}:{3}", //
				localAddress, localPort, proxyHost, proxyPort);
		socksControlSocket = IPSocketFactory.getFactory().createSocket(proxyHost, proxyPort, localAddress, localPort, 0);

		// do UDP associate on the TCP socket.
		Socks5 socks5 = new Socks5(proxyInfo, socksControlSocket);
		// The UDP ASSOCIATE request advertises the address and port this socket will send from.
		socks5.connect(localAddress.getHostAddress(), getLocalPort(), true); // udpAssociate
	}

	private boolean isConnectedToProxy() {
		return socksControlSocket != null && socksControlSocket.isConnected();
	}
}
