/*
 * Holds one protocol message: a numeric code, a declared length, a package count and optional
 * content bytes, plus a time-to-first-byte value that stays -1 until set. Request codes (send,
 * retrieve, close) and response codes share the single code field. toString tells the two kinds
 * apart by that code and renders any content as lowercase hex.
 */
package com.brinoro.net.pure.protocol;

/**
 * <p>Pure message class.</p>
 */
public class PureMessage {

	public static final int SEND = 12;
	public static final int RETRIEVE = 13;
	public static final int CLOSE = 14;
	public static final int OK_RESPONSE = 0;
	public static final int ERROR_RESPONSE = 9;
	
	private int code;
	private int length;
	private int noOfPackages;
	private byte[] content;
	/**
	 * -1 means no time-to-first-byte has been recorded.
	 */
	private long ttfb = -1;
	
	public PureMessage(int code, int length, int noOfPackages, byte[] content) {
		this.code = code;
		this.length = length;
		this.noOfPackages = noOfPackages;
		this.content = content;
	}

	public PureMessage(int code, int length, int noOfPackages) {
		this(code, length, noOfPackages, null);
	}
	
	public PureMessage(int code, int length) {
		this(code, length, 0, null);
	}
	
	public PureMessage(int code) {
		this(code, 0, 0, null);
	}
	
	public int getCode() {
		return code;
	}

	public int getLength() {
		return length;
	}

	public int getNoOfPackages() {
		return noOfPackages;
	}

	public void setContent(byte[] content) {
	    this.content = content;
	}

	public byte[] getContent() {
		return content;
	}
	
	public void setTimeToFirstByte(long ttfb) {
		this.ttfb = ttfb;
	}
	
	public long getTimeToFirstByte() {
		return ttfb;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		// Any code other than 0, 12, 13 or 14 reaches the default branch and prints as an error
		// response, including ERROR_RESPONSE (9); the position of default among the cases has no
		// effect.
		switch(code) {
			case OK_RESPONSE:
				sb.append("Response: OK");
				if(content != null) {
					sb.append(" length: ").append(length);
					sb.append(" data: ").append(bytesToHex(content)).append("...");
				}
				break;
			default:
				sb.append("Response: ERROR (").append(code).append(")");
				break;
			case SEND:
				sb.append("Request: SEND");
				sb.append(" length: ").append(length);
				if(content != null) {
					sb.append(" data: ").append(bytesToHex(content)).append("...");
				}
				break;
			case RETRIEVE:
				sb.append("Request: RETR");
				sb.append(" length: ").append(length);
				break;
			case CLOSE:
				sb.append("Request:  CLOSE");
				break;
		}
		
		return sb.toString();
	}
	
	private static final char[] kDigits = {'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	
	/**
	 * Each byte becomes two lowercase hex characters, high nibble first, so the result is twice
	 * the input length; an empty array gives an empty result and a null array throws
	 * NullPointerException.
	 */
	public static char[] bytesToHex(byte[] raw) {
		final int length = raw.length;
		final char[] hex = new char[length * 2];
		
		for (int i = 0; i < length; i++) {
			// Maps signed bytes onto 0..255, e.g. -1 becomes (-1 + 256) % 256 = 255, which yields
			// "ff".
			final int value = (raw[i] + 256) % 256;
			final int highIndex = value >> 4;
			final int lowIndex = value & 0x0f;
			
			hex[i * 2] = kDigits[highIndex];
			hex[i * 2 + 1] = kDigits[lowIndex];
		}

		return hex;
	}
}
