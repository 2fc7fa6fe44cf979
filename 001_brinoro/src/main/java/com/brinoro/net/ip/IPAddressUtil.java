package com.brinoro.net.ip;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Address bytes of textual IP literals. Names are never looked up.
 */
public class IPAddressUtil {

	/**
	 * @return the 4 bytes of a dotted decimal address such as "192.168.0.1", else null
	 */
	public static byte[] textToNumericFormatV4(String src) {
		// Limit -1 keeps trailing empty parts. So "1.2.3." gives 4 parts, and the empty last part
		// fails the digit check.
		String[] parts = src.split("\\.", -1);
		if (parts.length != 4) {
			return null;
		}
		byte[] addr = new byte[4];
		for (int i = 0; i < 4; i++) {
			// Only one to three digits pass, so signs, spaces and empty parts are refused before
			// parseInt. A leading zero as in "010" reads as decimal 10.
			if (!parts[i].matches("\\d{1,3}")) {
				return null;
			}
			int value = Integer.parseInt(parts[i]);
			if (value > 255) {
				return null;
			}
			addr[i] = (byte) value;
		}
		return addr;
	}

	/**
	 * @return the bytes of an IPv6 literal such as "2001:db8::1", else null
	 */
	public static byte[] textToNumericFormatV6(String src) {
		// Only hex digits, colons and dots: InetAddress parses such a literal itself and does
		// not ask a name service.
		if (!src.contains(":") || !src.matches("[0-9a-fA-F:.]+")) {
			return null;
		}
		try {
			return InetAddress.getByName(src).getAddress();
		} catch (UnknownHostException e) {
			return null;
		}
	}
}
