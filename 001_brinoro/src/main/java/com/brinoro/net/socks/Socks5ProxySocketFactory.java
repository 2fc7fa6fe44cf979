/*
 * Supplies TCP sockets that reach their target through a SOCKS5 proxy. Every createSocket overload
 * funnels into socks5ProxifiedSocket. It opens a socket to the proxy address held in ProxyInfo and
 * runs a SOCKS5 CONNECT for the requested host and port over it. The returned socket is then a
 * tunnel to the target, so callers read and write it as if it were connected directly. InetAddress
 * targets are passed on as their textual IP, so the proxy receives an address literal, not a name.
 */
package com.brinoro.net.socks;

import com.brinoro.net.ip.IPSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

/**
 * A JAVA socket factory that returns Sockets correctly configured to use a
 * SOCKS 5 proxy.
 * 
 */
public class Socks5ProxySocketFactory extends SocketFactory {

	// The SOCKS server information
	private ProxyInfo proxyInfo;

	/**
	 * Create a JAVA socket factory that returns Sockets correctly configured to
	 * use the specified SOCKS 5 proxy.
	 * 
	 * @param proxy
	 *            the SOCKS 5 proxy information
	 */
	public Socks5ProxySocketFactory(ProxyInfo proxy) {
		proxyInfo = proxy;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		// Passes null, 0 and 0 for local address, local port and timeout, and leaves their
		// handling to the underlying socket factory.
		return socks5ProxifiedSocket(host, port, null, 0, 0);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
		return socks5ProxifiedSocket(host, port, localHost, localPort, 0);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return socks5ProxifiedSocket(host.getHostAddress(), port, null, 0, 0);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return socks5ProxifiedSocket(address.getHostAddress(), port, localAddress, localPort, 0);
	}

	/**
	 * Overload beyond SocketFactory's own set that adds a timeout for the TCP connection to the
	 * proxy.
	 */
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort, int connectTimeout) throws IOException {
		return socks5ProxifiedSocket(address.getHostAddress(), port, localAddress, localPort, connectTimeout);
	}

	private Socket socks5ProxifiedSocket(String host, int port, InetAddress localAddress, int localPort, int connectTimeout) throws IOException {
		SocksLogging.debug("Connect to SOCKS proxy: {0}:{1} ...", proxyInfo.getProxyAddress(), proxyInfo.getProxyPort());
		Socket socket = IPSocketFactory.getFactory().createSocket(proxyInfo.getProxyAddress(), proxyInfo.getProxyPort(), localAddress, localPort,
				connectTimeout);
		Socks5 socks5 = new Socks5(proxyInfo, socket);
		// When negotiation fails, Socks5.connect closes the socket and throws, so a
		// half-negotiated socket is never returned.
		socks5.connect(host, port, false);
		return socket;
	}

}
