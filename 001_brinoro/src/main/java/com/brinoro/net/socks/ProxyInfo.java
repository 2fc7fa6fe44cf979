package com.brinoro.net.socks;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Proxy Configuration
 *
 */
public class ProxyInfo {
	private InetAddress proxyAddress;
	private int proxyPort;
	private SocksAuthenticator socksAuthenticator;
	private InetAddress bindAddress;
	private int bindPort;

	/**
	 * Resolves the host name once, here, and throws UnknownHostException if it cannot be resolved.
	 */
	public ProxyInfo(String proxyHost, int proxyPort) throws UnknownHostException {
		this(InetAddress.getByName(proxyHost), proxyPort);
	}

	/**
	 * Create a ProxyInfo object.
	 * 
	 * @param proxyAddress the IP address of the proxy server
	 * @param proxyPort the port of the proxy server
	 */
	public ProxyInfo(InetAddress proxyAddress, int proxyPort) {
		this.proxyAddress = proxyAddress;
		this.proxyPort = proxyPort;
	}

	public SocksAuthenticator getSocksAuthenticator() {
		return socksAuthenticator;
	}

	public void setSocksAuthenticator(SocksAuthenticator socksAuthenticator) {
		this.socksAuthenticator = socksAuthenticator;
	}

	/**
	 * Returns the proxy address.
	 * 
	 * @return the address of the proxy server
	 */
	public InetAddress getProxyAddress() {
		return proxyAddress;
	}

	/**
	 * Returns the proxy port.
	 * 
	 * @return the port of the proxy server
	 */
	public int getProxyPort() {
		return proxyPort;
	}

	/**
	 * Package-private: the bind address and port are filled in from the proxy reply after a
	 * successful SOCKS request.
	 */
	void setBindAddress(InetAddress bindAddress) {
		this.bindAddress = bindAddress;
	}

	void setBindPort(int bindPort) {
		this.bindPort = bindPort;
	}

	public InetAddress getBindAddress() {
		return bindAddress;
	}

	public int getBindPort() {
		return bindPort;
	}

	/**
	 * Each call returns a new factory bound to this same ProxyInfo, so later changes to the
	 * authenticator are seen by it.
	 */
	public Socks5ProxySocketFactory getSocketFactory() {
		return new Socks5ProxySocketFactory(this);
	}

	@Override
	public String toString() {
		return proxyAddress.toString() + ":" + Integer.toString(proxyPort);
	}
}
