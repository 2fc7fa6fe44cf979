package com.brinoro.net.socks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Runs SOCKS5 method selection and any sub-negotiation on a connected socket, before the request
 * is sent.
 */
public interface SocksAuthenticator {
	/**
	 * 
	 * @param socket
	 * @param in
	 * @param out
	 * @return return false for authentication failure.
	 * @throws IOException
	 */
	boolean authenticate(Socket socket, InputStream in, OutputStream out) throws IOException;
}
