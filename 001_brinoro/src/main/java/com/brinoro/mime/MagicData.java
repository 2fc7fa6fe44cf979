/*
 * Guesses a MIME type from the first bytes of a stream. getMimeType reads one block and tests it
 * against the ordered magic table through checkMagic. If no entry matches, it falls back to
 * AsciiMagic, which looks for known keyword tokens or accepts data whose bytes all fall in text
 * ranges. Each Magic entry is one test: a byte offset, a comparison type, the value to match and
 * the type to report. Entries flagged to continue refine the entry above them. Every result is
 * appended to a StringBuffer that getMimeType creates and passes down.
 */
package com.brinoro.mime;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

class MagicData {
    /**
     * Reported when neither a magic entry nor the text check accepts the data, and for an empty
     * read.
     */
    public static String MIME_BINARY_UNKNOWN = "application/octet-stream";
    /**
     * Same text that AsciiMagic appends literally when it accepts data as plain text.
     */
    public static String MIME_TEXT_UNKNOWN = "text/plain";
    /**
     * Also used as the type of one magic entry, so the table and callers share one value.
     */
    public static String MIME_ZIP = "application/zip";

    /**
     * Scanned first to last by checkMagic, and the first matching entry wins. A more specific
     * signature must therefore come before a broader one at the same offset. An entry with its
     * continue flag set is tried as a refinement right after the entry above it matches.
     */
    private static Magic[] magic = {
            new Magic(0, false, Magic.SHORT, "", ""),
            new Magic(2, true,  Magic.SHORT, "", "application/java"),
            // for serialized java
            new Magic(0, false, Magic.SHORT, "", "application/x-java-serialized-object"),
            new Magic(0, false, Magic.STRING, "", "audio/unknown"),

            new Magic(12,  true,   Magic.LONG, "1", "audio/basic"),
            new Magic(12,  true,   Magic.LONG, "2", "audio/basic"),
            new Magic(12,  true,   Magic.LONG, "3", "audio/basic"),
            new Magic(12,  true,   Magic.LONG, "4", "audio/basic"),
            new Magic(12,  true,   Magic.LONG, "5", "audio/basic"),
            new Magic(12,  true,   Magic.LONG, "6", "audio/basic"),
            new Magic(12,  true,   Magic.LONG, "7", "audio/basic"),
            new Magic(12,  true,   Magic.LONG, "23", ""),
            new Magic(8,   false,  Magic.STRING, "AIFF", "audio/x-aiff"), //	iff
            new Magic(8,   false,  Magic.STRING, "", "audio/x-aiff"), //	iff
            new Magic(8,   false,  Magic.STRING, "", "audio/x-aiff"), //	iff
            new Magic(0,   false,  Magic.STRING, "", "audio/unknown"),
            new Magic(0,   false,  Magic.STRING, "", "audio/unknown"),
            new Magic(0,   false,  Magic.STRING, "", "audio/unknown"),
            new Magic(0,   false,  Magic.STRING, "Creative Voice File", "audio/unknown"),
            new Magic(0,   false,  Magic.STRING, "RIFF", "audio/unknown"),
            new Magic(8,   true,   Magic.STRING, "WAVE", "audio/x-wav"),
            new Magic(0,   false,  Magic.STRING, "", "image/x-portable-bitmap"), // pbm
            new Magic(0,   false,  Magic.STRING, "", "image/x-portable-greymap"), // pgm
            new Magic(0,   false,  Magic.STRING, "", "image/x-portable-pixmap"), // ppm
            new Magic(0,   false,  Magic.STRING, "", "image/x-portable-bitmap"), // pbm
            new Magic(0,   false,  Magic.STRING, "", "image/x-portable-greymap"), // pgm
            new Magic(0,   false,  Magic.STRING, "", "image/x-portable-pixmap"), // ppm
            new Magic(0,   false,  Magic.STRING, "MM", "image/tiff"), // tiff
            new Magic(0,   false,  Magic.STRING, "II", "image/tiff"), // tiff
            new Magic(0,   false,  Magic.STRING, "GIF", "image/gif"), // gif image
            new Magic(0,   false,  Magic.STRING, "MM", "image/tiff"), // tiff
            new Magic(0,   false,  Magic.STRING, "", "image/png"), // png
            new Magic(0,   false,  Magic.SHORT, "", "image/jpeg"), // jpeg image
            new Magic(0,   false,  Magic.STRING, "", "image/bmp"), // bmp
            new Magic(0,   false,  Magic.STRING, "", ""),
            new Magic(0,   false,  Magic.STRING, "", "application/octet-stream"),
            new Magic(0,   false,  Magic.STRING, "", "application/octet-stream"),
            new Magic(0,   false,  Magic.STRING, "<MakerFile", "application/x-frame"), // maker input formats
            new Magic(0,   false,  Magic.STRING, "", "application/x-frame"), // maker input formats
            new Magic(0,   false,  Magic.STRING, "<MakerDictionary", "application/x-frame"), // maker input formats
            new Magic(0,   false,  Magic.STRING, "", "application/x-frame"), // maker input formats
            new Magic(0,   false,  Magic.STRING, "<Book", "application/x-frame"), // maker input formats
            new Magic(0,   false,  Magic.STRING, "<Maker", "application/x-frame"), // maker input formats
            new Magic(0,   false,  Magic.STRING, "", "application/vnd.ms-excel"),
            new Magic(0,   false,  Magic.STRING, "", MIME_ZIP),
            new Magic(0,   false,  Magic.STRING, "", "application/msword"), // msword
            new Magic(0,   false,  Magic.STRING, "", "application/msword"), // msword
            new Magic(0,   false,  Magic.STRING, "", "application/msword"), // msword
            new Magic(0,   false,  Magic.STRING, "%!", "application/postscript"), // postscript
            new Magic(0,   false,  Magic.STRING, "", "application/postscript"), // postscript
            new Magic(0,   false,  Magic.STRING, "", "application/pdf"), // pdf
            new Magic(0,   false,  Magic.STRING, "", "application/rtf"), // rtf
            new Magic(0,   false,  Magic.STRING, "", "video/mpeg"), // mpeg
    };

    /**
     * Size of the buffer every magic entry reads from; an entry's offset plus its match length
     * must stay within it.
     */
    private static final int HOWMANY = 4096;

    /**
     * Only this many leading bytes reach the text check, so keywords or non-text bytes further in
     * are ignored.
     */
    private static final int SMALL_HOWMANY = 1024;

    static String getMimeType(InputStream is) throws IOException {
        byte[] buf = new byte[HOWMANY];
        // A single read may return fewer bytes than the stream holds, and -1 at end of stream or 0
        // lands in the else branch. Bytes after those read stay zero, and the magic checks still
        // see the whole buffer.
        int len = is.read(buf);

        StringBuffer mimeTypeBuf = new StringBuffer();
        if (len > 0) {
            // Fall back to text detection on a smaller prefix when no magic matches.
            if (!checkMagic(buf, mimeTypeBuf)) {
                // Example: a read of 3000 bytes is cut to 1024 here, while a read of 200 keeps
                // 200.
                len = Math.min(SMALL_HOWMANY, len);
                if (!AsciiMagic.isAsciiMimeType(buf, len, mimeTypeBuf)) {
                    mimeTypeBuf.append(MIME_BINARY_UNKNOWN);
                }
            }
        }
        else {
            mimeTypeBuf.append(MIME_BINARY_UNKNOWN);
        }

        return mimeTypeBuf.toString();
    }

    /**
     * Returns true after appending exactly one type. When entry i matches and entry i+1 is flagged
     * to continue, it tries the run of continuation entries that follow and reports the first one
     * that matches; the parent's own type is not reported then. If none matches, scanning resumes
     * after that run. Example: "RIFF" at offset 0 followed by the continuation "WAVE" at offset 8
     * reports audio/x-wav for RIFF....WAVE, while other RIFF data moves on past the WAVE entry.
     */
    private static boolean checkMagic(byte[] b, StringBuffer mimeTypeBuf) {
        for (int i = 0; i < magic.length; i++)
            if (magic[i].match(b)) {
                // Only decides whether this entry has refinements; without them the entry's own
                // type is reported below.
                if (i + 1 < magic.length && magic[i + 1].doContinue()) {
                    // Advancing i here means the outer loop does not test these continuation
                    // entries again on their own after a failed refinement.
                    while ((i + 1 < magic.length) && magic[i + 1].doContinue()) {
                        i++;
                        if (magic[i].match(b)) {
                            mimeTypeBuf.append(magic[i].getMimeType());
                            return true;
                        }
                    }
                }
                else {
                    mimeTypeBuf.append(magic[i].getMimeType());
                    return true;
                }
            }

        return false;
    }

    /**
     * One signature test. Construction also prepares the comparison value for SHORT and LONG
     * entries, so matchStr must already be in the format that type parses.
     */
    static class Magic {
        public static final int STRING = 0;
        /**
         * No match method handles BYTE, so an entry of this type falls to the default branch and
         * never matches.
         */
        public static final int BYTE = 1;
        public static final int SHORT = 2;
        public static final int LONG = 3;

        /**
         * Position in the buffer where the comparison starts.
         */
        int offset;

        /**
         * Marks an entry as a refinement of the entry above it; checkMagic reads it to decide
         * which following entries to try after a match.
         */
        boolean cont; // continue?
        int type;

        String matchStr;
        String mime;
        /**
         * Built for SHORT entries only and stays null for other types.
         */
        Vector matchBytes;
        /**
         * Parsed for LONG entries only; a non-numeric matchStr makes Integer.valueOf throw
         * NumberFormatException while the static table is being built.
         */
        Integer matchLong;

        Magic(int offset, boolean cont, int type, String match, String mime) {
            this.offset = offset;
            this.cont = cont;
            this.type = type;
            this.matchStr = match;
            this.mime = mime;
            initMatch();
        }

        /**
         * STRING entries need no preparation because matchString compares the text directly.
         */
        void initMatch() {
            switch (type) {
                case SHORT:
                    initShortMatch();
                    break;
                case LONG:
                    initLongMatch();
                    break;
            }
        }

        /**
         * Splits matchStr into two-character hexadecimal groups from index 2 onward, each stored
         * as one expected byte value that matchShort compares in order. For a string of length 6,
         * i takes 2 and 4, giving the groups at 2–3 and 4–5.
         */
        void initShortMatch() {
            matchBytes = new Vector();
            Short tmp;

            if (matchStr.startsWith("")) {
                for (int i = 2; i < matchStr.length() - 1; i += 2) {
                    if (i < (matchStr.length() - 2))
                        tmp = Short.valueOf((matchStr.substring(i, i + 2)), 16);
                    else
                        tmp = Short.valueOf((matchStr.substring(i)), 16);
                    matchBytes.addElement(tmp);
                }
            }
            else if (matchStr.startsWith("0")) {
                for (int i = 1; i < matchStr.length() - 1; i++) {
                    Byte b1 = Byte.valueOf((matchStr.substring(i, i + 2)), 8);
                    matchBytes.addElement(b1);
                }
            }
        }

        void initLongMatch() {
            // Parses decimal text; for example "3" becomes 3, which matchLong compares with the
            // four bytes at offset.
            matchLong = Integer.valueOf(matchStr);
        }

        /*
		 * Check if given array of bytes matches this magic object. If so, return
		 * true (otherwise false).
		 */
        boolean match(byte[] bytes) {
            /*
			 * initMatch should have been already called. Switch on type to pick one
			 * of the match methods {string, short or long}.
			 */
            switch (type) {
                case STRING:
                    return matchString(bytes);
                case SHORT:
                    return matchShort(bytes);
                case LONG:
                    return matchLong(bytes);
                default:
                    return false;
            }
        }

        /**
         * ISO-8859-1 maps each byte to one char, so this is an exact comparison of
         * matchStr.length() bytes starting at offset. Every Java platform must support this
         * charset, so the catch is not expected to run.
         */
        boolean matchString(byte[] bytes) {
            String val = null;
            try {
                val = new String(bytes, offset, matchStr.length(), "ISO-8859-1");
            }
            catch (UnsupportedEncodingException e) {
            }
            return matchStr.equals(val);
        }

        boolean matchShort(byte[] bytes) {
            int index = 0;

            Enumeration e = matchBytes.elements();
            while (e.hasMoreElements()) {
                Short mb = (Short)e.nextElement();
                // Masking turns the signed byte into 0–255 so it can equal a parsed hex value such
                // as 0xFF.
                int value = bytes[offset + index] & 0xFF;
                if (mb.intValue() != value) {
                    return false;
                }
                index++;
            }
            return true;
        }

        boolean matchLong(byte[] bytes) {
            if (bytes.length < 8)
                return false;

            int ch1 = bytes[offset] & 0xFF;
            int ch2 = bytes[offset + 1] & 0xFF;
            int ch3 = bytes[offset + 2] & 0xFF;
            int ch4 = bytes[offset + 3] & 0xFF;
            // Big-endian combination: bytes 00 00 00 07 at offsets 12–15 give 7, which matches the
            // audio/basic entry holding "7".
            int byteVal = ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4);
            return matchLong.longValue() == byteVal;
        }

        boolean doContinue() {
            return cont;
        }

        String getMimeType() {
            return mime;
        }

    }

    static class AsciiMagic {

        /**
         * Tries keywords first, then a byte-range test. The prefix is decoded with the platform
         * default charset and split on whitespace. Tokens are checked in order, and a token must
         * equal a keyword exactly, so "<html><body>" written without spaces is one token and does
         * not match "<html>". Example: "package a.b;" yields text/x-java from its first token.
         * Without a keyword, the data is text/plain only if every byte passes isAscii.
         */
        public static boolean isAsciiMimeType(byte[] buf, int len, StringBuffer mimeTypeBuf) {
            String str = new String(buf, 0, len);
            StringTokenizer st = new StringTokenizer(str);
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                for (AsciiName asciiName : names) {
                    if (asciiName.name.equals(token)) {
                        mimeTypeBuf.append(asciiName.mimeType);
                        return true;
                    }
                }
            }

            // One failing byte rejects the whole prefix, and the caller then reports the binary
            // type.
            for (int i = 0; i < len; i++) {
                if (!isAscii(buf[i])) {
                    return false;
                }
            }
            mimeTypeBuf.append("text/plain");
            return true;
        }

        private static boolean isAscii(byte b) {
            int value = b & 0xFF;
            // Accepts 1–127 and 160–255, so a zero byte or one in 128–159 marks the data as
            // binary. Example: 0x0A passes, while 0x00 and 0x85 fail.
            return value > 0 && value <= 127 || value >= 160 && value <= 255;
        }

        /**
         * Keywords compared against whole whitespace-separated tokens. When a token equals several
         * names, the earliest one listed decides the type.
         */
        private static AsciiName[] names =
                {
                        new AsciiName("<html>", "text/html"),
                        new AsciiName("<HTML>", "text/html"),
                        new AsciiName("<?xml", "text/xml"),
                        new AsciiName("<?XML", "text/xml"),
                        new AsciiName("<head>", "text/html"),
                        new AsciiName("<HEAD>", "text/html"),
                        new AsciiName("<title>", "text/html"),
                        new AsciiName("<TITLE>", "text/html"),
                        new AsciiName("", "text/html"),
                        new AsciiName("", "text/html"),
                        new AsciiName("<!--", "text/html"),
                        new AsciiName("<!DOCTYPE HTML", "text/html"),
                        new AsciiName("/*", "text/plain"),
                        new AsciiName("#include", "text/plain"),
                        new AsciiName("char", "text/plain"),
                        new AsciiName("The", "text/plain"),
                        new AsciiName("the", "text/plain"),
                        new AsciiName("double", "text/plain"),
                        new AsciiName("extern", "text/plain"),
                        new AsciiName("float", "text/plain"),
                        new AsciiName("real", "text/plain"),
                        new AsciiName("struct", "text/plain"),
                        new AsciiName("package", "text/x-java"),
                        new AsciiName("import", "text/x-java"),
                        new AsciiName("union", "text/plain"),
                        new AsciiName("Received:", "message/rfc822"),
                        new AsciiName(">From", "message/rfc822"),
                        new AsciiName("Return-Path:", "message/rfc822"),
                        new AsciiName("", "message/rfc822"),
                        new AsciiName("Newsgroups:", "message/news"),
                        new AsciiName("Path:", "message/news"),
                        new AsciiName("Organization:", "message/news")
                };

        /**
         * Pairs one keyword token with the type it implies.
         */
        static class AsciiName {
            public String name;
            public String mimeType;

            AsciiName(String name, String mimeType) {
                this.name = name;
                this.mimeType = mimeType;
            }
        }
    }
}
