package com.brinoro.net.ip;

/**
 * Error parsing textual form of IP Addresses.
 */
@SuppressWarnings("serial")
public class IPAddressException extends Exception {

	/**
	 * Construct a new IPAddressException with the specified detail message.
	 * 
	 * @param message the detail message
	 */
	public IPAddressException(String message) {
		// Thrown for text that cannot be parsed as an address or range, and for ranges that are
		// inverted, mix IPv4 with IPv6 or are too large.
		super(message);
	}
}
