/*
 * Writes SOCKS debug lines to standard output, and only when the brinoro.socks.debug system
 * property was true at class load.
 */
package com.brinoro.net.socks;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;

public class SocksLogging {
	private static SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm:ss.SSS");
	/**
	 * Read once when the class loads, from the system property brinoro.socks.debug.
	 */
	private static boolean isDebug = Boolean.getBoolean("brinoro.socks.debug");

	public static boolean isDebug() {
		return isDebug;
	}

	public static void debug(String msg, Object... args) {
		if (isDebug()) {
			String message = msg;
			// MessageFormat runs only when the pattern has a {0 or {1 placeholder, so plain
			// messages pass through unchanged.
			if (msg.contains("{0") || msg.contains("{1")) {
				message = MessageFormat.format(msg, args);
			}
			System.out.println(message);
		}
	}
}
