/*
 * An InetSocketAddress built from a host name and port that also carries a settable local
 * InetAddress, null until setLocalAddress is called.
 */
package com.brinoro.net.ssh.impl;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class PureSshInetSocketAddress extends InetSocketAddress {

	private InetAddress localAddress;
	
	public PureSshInetSocketAddress(String hostname, int port) {
		super(hostname, port);
	}
	
	public InetAddress getLocalAddress() {
		return localAddress;
	}

	public void setLocalAddress(InetAddress localAddress) {
		this.localAddress = localAddress;
	}

}
