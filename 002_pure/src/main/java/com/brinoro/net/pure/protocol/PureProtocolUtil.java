/*
 * Builds and parses the ASCII text lines that head protocol messages, and supplies random filler
 * bytes for payloads. A request line is a command word followed by a length and, for UDP, a
 * package count; a response line is all numbers. Every line built here ends in CRLF except the UDP
 * request line. Parsing splits a line into three whitespace-separated fields through
 * splitInitialLine, which substitutes "0" for a missing third field, and reports malformed numbers
 * as ProtocolException. Filler bytes are copied from a fixed random buffer, starting at a random
 * offset and wrapping around.
 */
package com.brinoro.net.pure.protocol;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.nio.charset.Charset;
import java.util.Random;

public class PureProtocolUtil {
    public static final Charset PURE_CHARSET = Charset.forName("ASCII");
    private static final String CRLF = "\r\n";

    /**
     * Filled once at class load; copyRandomBytes and writeRandomBytes reuse it at random offsets
     * instead of generating new random data on each call.
     */
    private static final byte[] RANDOM_BUF = new byte[16384];
    static {
        new Random().nextBytes(RANDOM_BUF);
    }
    private static final Random rand = new Random();

    /**
     * The command word matches in any case and the package count is optional, so "send 100" gives
     * SEND with length 100 and 0 packages. A line holding only "SEND" yields an empty second
     * field, which parseInt rejects with a ProtocolException.
     */
    public static PureMessage parseMessageRequestLine(String line) throws ProtocolException {
        int cmd;

        final String[] parts = splitInitialLine(line);

        if ("SEND".equalsIgnoreCase(parts[0])) {
            cmd = PureMessage.SEND;
        } else if ("RETR".equalsIgnoreCase(parts[0])) {
            cmd = PureMessage.RETRIEVE;
        } else if ("CLOSE".equalsIgnoreCase(parts[0])) {
            cmd = PureMessage.CLOSE;
        } else {
            throw new ProtocolException("Received invalid request line (unknown commad).");
        }
        
        final int length = parseInt(line, parts[1], "request");
        final int noOfPackages = parseInt(line, parts[2], "request");
        
        return new PureMessage(cmd, length, noOfPackages);
    }

    /**
     * Reads code, length and package count, e.g. "0 512 4" gives code 0, length 512 and 4
     * packages; a line with only two numbers gets 0 packages.
     */
    public static PureMessage parseMessageResponseLine(String line) throws ProtocolException {
        final int[] parts = parseMessagePartsAsInt(line, "response");
        
        return new PureMessage(parts[0], parts[1], parts[2]);
    }

    private static int[] parseMessagePartsAsInt(String line, String type) throws ProtocolException {
        final String[] parts = splitInitialLine(line);
        
        int[] ret = new int[3];
        ret[0] = parseInt(line, parts[0], type);
        ret[1] = parseInt(line, parts[1], type);
        ret[2] = parseInt(line, parts[2], type);
        
        return ret;
    }

    /**
     * Converts NumberFormatException into ProtocolException, so callers handle one exception type
     * for every malformed line. Integer.parseInt rejects empty strings, signs alone and values
     * outside the int range.
     */
    private static int parseInt(String line, String part, String type) throws ProtocolException {
        try {
        	return Integer.parseInt(part);
        } catch (final NumberFormatException ignore) {
            throw new ProtocolException("Received invalid response line");
        }
    }
    
    /**
     * Writes only the command and length, never the package count, and CLOSE always carries length
     * 0. For example, a SEND of 100 bytes gives "SEND 100\r\n"; any non-request code throws.
     */
    public static byte[] createRequestLine(PureMessage msg) throws ProtocolException {
    	StringBuilder sb = new StringBuilder();

    	switch(msg.getCode()) {
    		case PureMessage.SEND: sb.append("SEND ").append(msg.getLength()); break;
    		case PureMessage.RETRIEVE: sb.append("RETR ").append(msg.getLength()); break;
    		case PureMessage.CLOSE : sb.append("CLOSE ").append(0); break;
    		default: throw new ProtocolException("Can't create request line. " +
    		                "Invalid request code: " + msg.getCode()); 
    	}

    	sb.append(CRLF);
    	
    	return sb.toString().getBytes(PURE_CHARSET);
    }
    
    /**
     * Same fields plus the package count, with no CRLF appended, e.g. "RETR 2048 4".
     */
    public static byte[] createUdpRequestLine(PureMessage msg) throws ProtocolException {
    	StringBuilder sb = new StringBuilder();

    	switch(msg.getCode()) {
    		case PureMessage.SEND: sb.append("SEND ").append(msg.getLength()).append(' ').append(msg.getNoOfPackages()); break;
    		case PureMessage.RETRIEVE: sb.append("RETR ").append(msg.getLength()).append(' ').append(msg.getNoOfPackages()); break;
            case PureMessage.CLOSE: sb.append("CLOSE ").append(0).append(' ').append(0); break;
    		default: throw new ProtocolException("Can't create request line. " +
                            "Invalid request code: " + msg.getCode()); 
    	}
    	
    	return sb.toString().getBytes(PURE_CHARSET);
    }
    
    /**
     * Writes whatever code the message holds without checking it, e.g. code 0 and length 512 give
     * "0 512\r\n".
     */
    public static byte[] createResponseLine(PureMessage msg) throws ProtocolException {
    	StringBuilder sb = new StringBuilder();

    	sb.append(msg.getCode()).append(' ').append(msg.getLength());
    	sb.append(CRLF);
    	
    	return sb.toString().getBytes(PURE_CHARSET);
    }

    /**
     * The three-number form that parseMessageResponseLine reads back in full.
     */
    public static byte[] createResponseLineUDP(PureMessage msg) throws ProtocolException {
    	StringBuilder sb = new StringBuilder();

    	sb.append(msg.getCode()).append(' ').append(msg.getLength()).append(' ').append(msg.getNoOfPackages());
    	sb.append(CRLF);
    	
    	return sb.toString().getBytes(PURE_CHARSET);
    }

    /**
     * Length 0 gives an empty array; a negative length throws NegativeArraySizeException.
     */
    public static byte[] createRandomBytes(int length) {
        final byte[] bytes = new byte[length];
        rand.nextBytes(bytes);
        
        return bytes;
    }
    
    /**
     * Fills buf from offset to offset + length. Each pass copies from a random start to the end of
     * RANDOM_BUF, then from index 0 up to that start, so one pass covers at most 16384 bytes and
     * longer requests repeat the same bytes. Example: start 16000 and length 1000 give 384 bytes,
     * then 616 from index 0.
     */
    public static void copyRandomBytes(byte[] buf, int offset, int length) {
        // Even when Math.abs(Integer.MIN_VALUE) stays negative, its remainder by 16384 is 0, so
        // the start always falls in 0..16383.
        int randOffset = Math.abs(rand.nextInt()) % RANDOM_BUF.length;
        int written = 0;
        
        while(written < length) {
            // Try to write as much we can at once. Usually we write this in only two iterations (1. to end of buffer; 2. from beginning)
            int n = Math.min(length - written, RANDOM_BUF.length - randOffset);
            System.arraycopy(RANDOM_BUF, randOffset, buf, offset + written, n);
            
            written += n;
            
            if(written < length) {
                // Stops at randOffset so a pass never reads past its own starting point; with a
                // start of 0 this copy is empty and the next pass starts again at 0.
                n = Math.min(length - written, randOffset);
                System.arraycopy(RANDOM_BUF, 0, buf, offset + written, n);
                
                written += n;
            }
        }
    }
    
    /**
     * Streams the same wraparound pattern as copyRandomBytes directly to out, without building an
     * array; an IOException can leave a partial write behind.
     */
    public static void writeRandomBytes(OutputStream out, int length) throws IOException {
        int randOffset = Math.abs(rand.nextInt()) % RANDOM_BUF.length;
        int written = 0;

        while(written < length) {
            // Try to write as much we can at once. Usually we write this in only two iterations (1. to end of buffer; 2. from beginning)
            int n = Math.min(length - written, RANDOM_BUF.length - randOffset);
            out.write(RANDOM_BUF, randOffset, n);
            
            written += n;
            
            if(written < length) {
                n = Math.min(length - written, randOffset);
                out.write(RANDOM_BUF, 0, n);
                
                written += n;
            }
        }
    }
    
    /**
     * Returns the first word, the second word, and everything from the third word to the last
     * non-whitespace character. For example, "  SEND 100 3 \r\n" gives "SEND", "100" and "3",
     * while "SEND 1 2 3" gives a third field of "2 3". An absent third field becomes "0".
     */
    private static String[] splitInitialLine(String line) {
        final int aStart = findNonWhitespace(line, 0);
        final int aEnd = findWhitespace(line, aStart);

        final int bStart = findNonWhitespace(line, aEnd);
        final int bEnd = findWhitespace(line, bStart);

        final int cStart = findNonWhitespace(line, bEnd);
        final int cEnd = findEndOfString(line);

        return new String[] { line.substring(aStart, aEnd), line.substring(bStart, bEnd),
                cStart < cEnd ? line.substring(cStart, cEnd) : "0" };
    }

    /**
     * Both scanners return line.length() when no match exists, so the substrings above come out
     * empty rather than throwing.
     */
    private static int findNonWhitespace(String line, int offset) {
        int result;
        for (result = offset; result < line.length(); result++) {
            if (!Character.isWhitespace(line.charAt(result))) {
                break;
            }
        }
        return result;
    }

    private static int findWhitespace(String line, int offset) {
        int result;
        for (result = offset; result < line.length(); result++) {
            if (Character.isWhitespace(line.charAt(result))) {
                break;
            }
        }
        return result;
    }

    /**
     * Scans back from the end to drop trailing whitespace such as CRLF; an all-whitespace line
     * gives 0.
     */
    private static int findEndOfString(String line) {
        int result;
        for (result = line.length(); result > 0; result--) {
            if (!Character.isWhitespace(line.charAt(result - 1))) {
                break;
            }
        }
        return result;
    }
}
