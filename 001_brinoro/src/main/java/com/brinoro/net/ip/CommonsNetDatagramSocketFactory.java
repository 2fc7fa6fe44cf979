/*
 * Adapts an IPSocketFactory to the Commons Net datagram socket factory. All three overloads go
 * through createSocket, where port 0 and a null address stand for any free port and the wildcard
 * address.
 */
package com.brinoro.net.ip;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import org.apache.commons.net.DatagramSocketFactory;

public class CommonsNetDatagramSocketFactory implements DatagramSocketFactory {

	private IPSocketFactory ipSocketFactory;
	
	public CommonsNetDatagramSocketFactory(IPSocketFactory ipSocketFactory) {
		this.ipSocketFactory = ipSocketFactory;
	}
	
	@Override
	public DatagramSocket createDatagramSocket() throws SocketException {
		return createSocket(0, null);
	}

	@Override
	public DatagramSocket createDatagramSocket(int port) throws SocketException {
		return createSocket(port, null);		
	}

	@Override
	public DatagramSocket createDatagramSocket(int port, InetAddress laddr) throws SocketException {
		return createSocket(port, laddr);
	}

	private DatagramSocket createSocket(int port, InetAddress laddr) throws SocketException {
		try {
			// The delegate takes the address first and the port second, the reverse of the
			// interface order.
			return ipSocketFactory.createDatagramSocket(laddr, port);
		} catch (IOException e) {
			// The cause is attached so the IOException's stack trace and type stay reachable from
			// the SocketException.
			SocketException se = new SocketException(e.getMessage());
			se.initCause(e);
			throw se;
		}
	}
}
