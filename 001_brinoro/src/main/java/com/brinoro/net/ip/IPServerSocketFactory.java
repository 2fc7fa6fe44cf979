/*
 * Creates listening sockets and binds them, setting address reuse and IP_TRANSPARENT from the
 * options held by IPSocketFactory before the bind. Each overload taking a port funnels to the
 * three-argument form, which closes the socket if binding fails. The instance is a replaceable
 * static, read and set under the class lock.
 */
package com.brinoro.net.ip;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;

public class IPServerSocketFactory extends ServerSocketFactory {

	private static IPServerSocketFactory factory = new IPServerSocketFactory();
	
	public static synchronized IPServerSocketFactory getFactory() {
		return factory;
	}
	
	public static synchronized void setFactory(IPServerSocketFactory factory) {
		IPServerSocketFactory.factory = factory;
	}
	
	protected IPServerSocketFactory() {
	}
	
	@Override
	public ServerSocket createServerSocket() throws IOException {
		return new ServerSocket();
	}
	
	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		// Backlog 0 lets bind pick its default queue length, and a null address binds to every
		// local interface.
		return createServerSocket(port, 0, null);
	}

	@Override
	public ServerSocket createServerSocket(int port, int backlog) throws IOException {
		return createServerSocket(port, backlog, null);
	}

	@Override
	public ServerSocket createServerSocket(int port, int backlog, InetAddress localAddress) throws IOException {
		ServerSocket serverSocket = createServerSocket();
		
		try {
			bindSocket(serverSocket, localAddress, port, backlog);
		} catch (IOException e) {
			serverSocket.close();
			throw e;
		}
		
		return serverSocket;
	}

	public void bindSocket(ServerSocket serverSocket, InetAddress localAddress, int port, int backlog) throws IOException {
		// The options are shared with IPSocketFactory. Only address reuse and IP_TRANSPARENT are
		// applied to a listening socket here, both before bind so they take effect on it.
		PureSockOpts pureSockOpts = IPSocketFactory.getPureSockOpts();

		if (pureSockOpts != null) {
			if (pureSockOpts.getReuseaddr() != null) serverSocket.setReuseAddress(pureSockOpts.getReuseaddr());
			if (pureSockOpts.getIpTransparent() != null) IPSocketNativeUtil.setIpTransparent(serverSocket, pureSockOpts.getIpTransparent().booleanValue());
		}
	
		serverSocket.bind(new InetSocketAddress(localAddress, port), backlog);
	}
}
