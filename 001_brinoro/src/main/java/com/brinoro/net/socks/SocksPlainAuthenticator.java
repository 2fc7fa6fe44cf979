package com.brinoro.net.socks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SocksPlainAuthenticator implements SocksAuthenticator {
	private byte[] buf = new byte[256];
	private String user;
	private String passwd;

	public SocksPlainAuthenticator(String user, String passwd) {
		initUserPassword(user, passwd);
	}

	public void initUserPassword(String user, String passwd) {
		this.user = user;
		this.passwd = passwd;
	}

	@Override
	public boolean authenticate(Socket socket, InputStream in, OutputStream out) throws IOException {
		// Initial negotiation
		boolean handleUserPass = this.user != null;
		int nmethods = handleUserPass ? 2 : 1;
		if (SocksLogging.isDebug()) {
			String methodsStr = "0x00";
			if (handleUserPass) {
				methodsStr += ",0x02";
			}
			SocksLogging.debug("Send version/method selection message VER:0x05 NMETHODS:{0} METHODS:{1}", //
					nmethods, methodsStr);
		}

		// Initial negotiation - send supported methods
		out.write(5); // VER: 5 for SOCKS5
		out.write(nmethods); // NMETHODS: number of offered methods
		out.write(ProxyAuthMethod.NO_AUTH.getCode()); // if add 2 here, the socks server can choose to use username/password authentication
		if (handleUserPass) {
			out.write(ProxyAuthMethod.USERNAME_PASSWORD.getCode());
		}
		out.flush();

		// Initial negotiation - read selected method
		SocksLogging.debug("Read selection message");
		int ver = in.read(); // VER is 5 for SOCKS5
		if (ver == -1) {
			throw new IOException("proxy stream is closed");
		}
		// A value of -1 here, from end of stream, matches neither branch, so the method returns
		// false.
		int method = in.read(); // METHOD, 0 mean NO AUTHENTICATION REQUIRED, 2 means USERNAME/PASSWORD

		if (SocksLogging.isDebug()) {
			SocksLogging.debug(" VER:{0} METHOD:{1}", //
					Socks5.shortToHexString(ver), Socks5.shortToHexString(method));
		}
		boolean authenticated = false;
		// AUTHENTICATION NEGOTIATION
		if (handleUserPass && method == ProxyAuthMethod.USERNAME_PASSWORD.getCode()) {
			authenticated = doUserPassAuthentication(in, out);
		} else if (method == ProxyAuthMethod.NO_AUTH.getCode()) {// 0: no authentication required
			authenticated = true;
		}
		return authenticated;
	}

	/**
	 * If the server select the USERNAME/PASSWORD authentication, client should reply Username/Password request
	 * 
	 * <pre>
	 * +-----+------+----------+------+----------+
	 * | VER | ULEN |  UNAME   | PLEN |  PASSWD  |
	 * +-----+------+----------+------+----------+
	 * |  1  |  1   | Variable |  1   | Variable |
	 * +-----+------+----------+------+----------+
	 * </pre>
	 * 
	 * @param in
	 * @param out
	 * @return true if the server accepted the credentials
	 * @throws IOException
	 */
	private boolean doUserPassAuthentication(InputStream in, OutputStream out) throws IOException {
		SocksLogging.debug("Send Username/Password request UNAME:{0} PASSWD:***]", //
				user);
		// Each length field is one byte, so a name or password longer than 255 bytes would wrap.
		// Together they must also fit the 256-byte buf, along with 3 header bytes.
		byte[] userBytes = user.getBytes();
		byte[] passwdBytes = passwd.getBytes();
		int index = 0;
		buf[index++] = 1;// VER: subnegotiation version 1
		buf[index++] = (byte) userBytes.length;
		System.arraycopy(userBytes, 0, buf, index, userBytes.length);
		index += userBytes.length;
		buf[index++] = (byte) passwdBytes.length;
		System.arraycopy(passwdBytes, 0, buf, index, passwdBytes.length);
		index += passwdBytes.length;
		out.write(buf, 0, index);
		out.flush();

		// Read Username/Password response message
		// +-----+--------+
		// | VER | STATUS |
		// +-----+--------+
		// | 1 | 1 |
		// +-----+--------+
		// A STATUS field of X'00' indicates success. If the server returns a `failure' (STATUS value other than X'00') status, it
		// MUST close the connection
		SocksLogging.debug("Read Username/Password response message");
		int ver = in.read();
		if (ver == -1) {
			throw new IOException("proxy stream is closed");
		}
		int status = in.read();
		if (SocksLogging.isDebug()) {
			SocksLogging.debug(" VER:{0} STATUS:{1}", //
					Socks5.shortToHexString(ver), Socks5.shortToHexString(status));
		}

		// Only STATUS is examined. The VER byte is logged, not validated.
		return status == 0;
	}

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

}
