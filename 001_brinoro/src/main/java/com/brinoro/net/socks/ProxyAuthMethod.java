/*
 * Enumerates the SOCKS5 authentication method codes, each paired with a readable description that
 * toString returns, and getAuthMethod maps a received method byte back to its constant.
 */
package com.brinoro.net.socks;

import java.util.HashMap;
import java.util.Map;

public enum ProxyAuthMethod {
	NO_AUTH((byte) 0x00, "NO AUTHENTICATION REQUIRED"), //
	GSSAPI((byte) 0x01, "GSSAPI"), //
	USERNAME_PASSWORD((byte) 0x02, "USERNAME/PASSWORD"), //
	ATT((byte) 0x80, "AT&T"), //
	NO_ACCEPTABLE_METHODS((byte) 0xFF, "NO ACCEPTABLE METHODS"); //

	private final byte code;
	private final String descr;
	private static Map<Byte, ProxyAuthMethod> codeToAuthMethodMapping;

	private ProxyAuthMethod(byte code, String descr) {
		this.code = code;
		this.descr = descr;
	}

	public byte getCode() {
		return code;
	}

	/**
	 * Builds the byte-to-constant map lazily on the first call, under the class lock so concurrent
	 * callers see one complete map. A code with no constant, such as 0x03, yields null.
	 */
	public static synchronized ProxyAuthMethod getAuthMethod(byte code) {
		if (codeToAuthMethodMapping == null) {
			codeToAuthMethodMapping = new HashMap<Byte, ProxyAuthMethod>();
			for (ProxyAuthMethod method : values()) {
				codeToAuthMethodMapping.put(method.code, method);
			}
		}
		return codeToAuthMethodMapping.get(code);
	}

	@Override
	public String toString() {
		return descr;
	}
}
