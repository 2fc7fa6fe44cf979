/*
 * Makes client sockets, datagram sockets and channels bound with one static set of options that
 * IPServerSocketFactory also reads. Each host-and-port overload resolves the name and funnels into
 * the five-argument createSocket. That method makes an unbound socket, applies options, binds
 * locally, then connects, closing the socket on any IOException. Until setPureSockOpts runs, the
 * options are null and every socket keeps its defaults. The factory instance is a static that
 * setFactory replaces, with reads and writes under the class lock.
 */
package com.brinoro.net.ip;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.StandardSocketOptions;
import java.nio.channels.NetworkChannel;

import javax.net.SocketFactory;

/**
 * Create new sockets, applying the socket options set with setPureSockOpts.
 * The IP_TRANSPARENT socket option is set through the native library, which is
 * loaded when socket options with IP_TRANSPARENT are set.
 */
public class IPSocketFactory extends SocketFactory {

	private static IPSocketFactory factory = new IPSocketFactory();
	/**
	 * Shared by all instances and by IPServerSocketFactory. Any getter that returns null leaves
	 * that option at its default.
	 */
	protected static PureSockOpts pureSockOpts;
	
	public static synchronized IPSocketFactory getFactory() {
		return factory;
	}

	/**
	 * Hides SocketFactory.getDefault, so callers asking for the default get whatever instance
	 * setFactory last installed.
	 */
	public static SocketFactory getDefault() {
		return getFactory();
	}
	
	public static synchronized void setFactory(IPSocketFactory factory) {
		IPSocketFactory.factory = factory;
	}

	public static synchronized PureSockOpts getPureSockOpts() {
		return pureSockOpts;
	}
	
	public static synchronized void setPureSockOpts(PureSockOpts pureSockOpts) throws IOException {
		IPSocketFactory.pureSockOpts = pureSockOpts;
		// The native library is loaded only when IP_TRANSPARENT is requested. If loading throws,
		// the options are already stored.
		if (pureSockOpts.getIpTransparent() != null) {
			IPSocketNativeUtil.loadLibrary();
		}
	}

	protected IPSocketFactory() {
	}
	
	@Override
	public Socket createSocket() throws IOException {
		// Left unbound and unconnected so options can be set before bind and connect.
		return new Socket();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		// An unknown host throws UnknownHostException here, before any socket exists to close.
		return createSocket(InetAddress.getByName(host), port, null, 0, 0);
	}

	@Override
	public Socket createSocket(InetAddress address, int port) throws IOException {
		return createSocket(address, port, null, 0, 0);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return createSocket(InetAddress.getByName(host), port, localHost, localPort, 0);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return createSocket(address, port, localAddress, localPort, 0);
	}

	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort, int timeout) throws IOException {
		Socket socket = createSocket();

		try {
			// Binding before connect is what lets the options take effect. A null local address
			// with port 0 binds to the wildcard address and an ephemeral port. Timeout 0 waits
			// without limit.
			bindSocket(socket, localAddress, localPort);

			socket.connect(address != null ? new InetSocketAddress(address, port) : null, timeout);
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		
		return socket;
	}
	
	public void bindSocket(Socket socket, InetAddress localAddress, int localPort) throws IOException {
		applySocketOptions(socket);

		socket.bind(new InetSocketAddress(localAddress, localPort));
	}
	
	public void bindChannel(NetworkChannel networkChannel, InetAddress localAddress, int localPort) throws IOException {
		applySocketOptions(networkChannel);

		networkChannel.bind(new InetSocketAddress(localAddress, localPort));
	}

	public DatagramSocket createDatagramSocket(InetAddress localAddress, int localPort) throws IOException {
		// This constructor binds at once, so no options are applied. bindDatagramSocket applies
		// them to a socket the caller created unbound.
		return new DatagramSocket(localPort, localAddress);
	}

	public void releaseDatagramSocket(DatagramSocket datagramSocket) throws IOException {
	}

	public void bindDatagramSocket(DatagramSocket datagramSocket, InetAddress localAddress, int localPort) throws IOException {
		applySocketOptions(datagramSocket);
		
		datagramSocket.bind(new InetSocketAddress(localAddress, localPort));
	}
	
	private void applySocketOptions(Socket socket) throws SocketException {
		if (pureSockOpts != null) {
			if (pureSockOpts.getReuseaddr() != null) socket.setReuseAddress(pureSockOpts.getReuseaddr());
			if (pureSockOpts.getIpTransparent() != null) IPSocketNativeUtil.setIpTransparent(socket, pureSockOpts.getIpTransparent().booleanValue());
			if (pureSockOpts.getKeepalive() != null) socket.setKeepAlive(pureSockOpts.getKeepalive());
			if (pureSockOpts.getLinger() != null) {
				// A value above 0 enables lingering for that many seconds. For example, 5 gives
				// setSoLinger(true, 5), while 0 gives setSoLinger(false, 0), which disables it.
				boolean on = pureSockOpts.getLinger() > 0;
				socket.setSoLinger(on, pureSockOpts.getLinger());
			}
			if (pureSockOpts.getTcpNoDelay() != null) socket.setTcpNoDelay(pureSockOpts.getTcpNoDelay());
			if (pureSockOpts.getSndbuf() != null) socket.setSendBufferSize(pureSockOpts.getSndbuf());
			if (pureSockOpts.getRcvbuf() != null) socket.setReceiveBufferSize(pureSockOpts.getRcvbuf());
		}
	}
	
	/**
	 * Only reuse, IP_TRANSPARENT and buffer sizes are set, since keepalive, linger and TCP_NODELAY
	 * are stream options.
	 */
	private void applySocketOptions(DatagramSocket datagramSocket) throws SocketException {
		if (pureSockOpts != null) {
			if (pureSockOpts.getReuseaddr() != null) datagramSocket.setReuseAddress(pureSockOpts.getReuseaddr());
			if (pureSockOpts.getIpTransparent() != null) IPSocketNativeUtil.setIpTransparent(datagramSocket, pureSockOpts.getIpTransparent().booleanValue());
			if (pureSockOpts.getSndbuf() != null) datagramSocket.setSendBufferSize(pureSockOpts.getSndbuf());
			if (pureSockOpts.getRcvbuf() != null) datagramSocket.setReceiveBufferSize(pureSockOpts.getRcvbuf());
		}
	}
	
	private void applySocketOptions(NetworkChannel networkChannel) throws IOException {
		if (pureSockOpts != null) {
			if (pureSockOpts.getReuseaddr() != null) networkChannel.setOption(StandardSocketOptions.SO_REUSEADDR, pureSockOpts.getReuseaddr());
			if (pureSockOpts.getIpTransparent() != null) IPSocketNativeUtil.setIpTransparent(networkChannel, pureSockOpts.getIpTransparent().booleanValue());
			if (pureSockOpts.getKeepalive() != null) networkChannel.setOption(StandardSocketOptions.SO_KEEPALIVE, pureSockOpts.getKeepalive());
			// The value goes to SO_LINGER unchanged. A negative value disables lingering, while 0
			// or more enables it with that many seconds.
			if (pureSockOpts.getLinger() != null) networkChannel.setOption(StandardSocketOptions.SO_LINGER, pureSockOpts.getLinger());
			if (pureSockOpts.getTcpNoDelay() != null) networkChannel.setOption(StandardSocketOptions.TCP_NODELAY, pureSockOpts.getTcpNoDelay());
		    if (pureSockOpts.getSndbuf() != null) networkChannel.setOption(StandardSocketOptions.SO_SNDBUF, pureSockOpts.getSndbuf());
		    if (pureSockOpts.getRcvbuf() != null) networkChannel.setOption(StandardSocketOptions.SO_RCVBUF, pureSockOpts.getRcvbuf());
		}
	}
}
