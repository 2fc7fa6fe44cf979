package com.brinoro.mime;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * MIME content-type detection utility.
 */
public class MimeInfo {
    /**
     * Constant value indicating that MIME type checking will be done on the basis of file content
     * Used by getMimeType methods that work on files.
     */
    public static int MIME_CHECK_CONTENT = 0;
    /**
     * Constant value indicating that MIME type checking will be done on the basis of file extension
     * Used by getMimeType methods that work on files.
     */
    public static int MIME_CHECK_EXTENSION = 1;
    /**
     * Constant value indicating that MIME type checking will be done on the basis of file content and extension
     * Used by getMimeType methods that work on files.
     */
    public static int MIME_CHECK_ALL = 2;
    /**
     * Constant for unknown MIME type
     */
    public static String MIME_BINARY_UNKNOWN = MagicData.MIME_BINARY_UNKNOWN;
    /**
     * Constant for unknown text MIME type
     */
    public static String MIME_TEXT_UNKNOWN = MagicData.MIME_TEXT_UNKNOWN;

    /**
     * Constant for the ZIP MIME type
     */
    public static final String MIME_ZIP = MagicData.MIME_ZIP;

    /* Pairs of MIME type and file extension.
    *
    * getFileExtension(String mimeType) returns the first extension listed for a MIME type.
    */
    private static String[] fileExtTypes = {
            "application/andrew-inset", "",
            "application/java", "class",
            "application/mac-binhex40", "",
            "application/mac-compactpro", "",
            "application/msword", "doc",
            "application/octet-stream", "",
            "application/octet-stream", "bin",
            "application/octet-stream", "",
            "application/octet-stream", "",
            "application/octet-stream", "",
            "application/oda", "",
            "application/pdf", "pdf",
            "application/postscript", "",
            "application/postscript", "",
            "application/postscript", "",
            "application/powerpoint", "",
            "application/rtf", "",
            "application/smil", "",
            "application/smil", "smil",
            "application/vnd.ms-excel", "",
            MIME_ZIP, "",
            "application/x-bcpio", "",
            "application/x-cdlink", "",
            "application/x-chess-pgn", "",
            "application/x-compress", "",
            "application/x-cpio", "cpio",
            "application/x-csh", "",
            "application/x-director", "",
            "application/x-director", "",
            "application/x-director", "dir",
            "application/x-director", "",
            "application/x-dvi", "",
            "application/x-frame", "",
            "application/x-futuresplash", "",
            "application/x-gtar", "gtar",
            "application/x-gzip", "",
            "application/x-hdf", "",
            "application/x-javascript", "",
            "application/x-koan", "",
            "application/x-koan", "",
            "application/x-koan", "",
            "application/x-koan", "",
            "application/x-latex", "latex",
            "application/x-mif", "",
            "application/x-netcdf", "",
            "application/x-netcdf", "",
            "application/x-perl", "perl",
            "application/x-perl", "",
            "application/x-sh", "",
            "application/x-shar", "shar",
            "application/x-shockwave-flash", "",
            "application/x-stuffit", "",
            "application/x-sv4cpio", "",
            "application/x-sv4crc", "",
            "application/x-tar", "",
            "application/x-tcl", "",
            "application/x-tex", "",
            "application/x-texinfo", "texi",
            "application/x-texinfo", "texinfo",
            "application/x-troff", "roff",
            "application/x-troff", "",
            "application/x-troff", "",
            "application/x-troff-man", "",
            "application/x-troff-me", "",
            "application/x-troff-ms", "",
            "application/x-ustar", "ustar",
            "application/x-wais-source", "src",
            "application/x-x509-ca-cert", "",
            MIME_ZIP, "zip",
            "audio/basic", "",
            "audio/basic", "",
            "audio/midi", "",
            "audio/midi", "mid",
            "audio/midi", "midi",
            "audio/mpeg", "",
            "audio/mpeg", "",
            "audio/mpeg", "mpga",
            "audio/x-aiff", "",
            "audio/x-aiff", "",
            "audio/x-aiff", "aiff",
            "audio/x-pn-realaudio", "ram",
            "audio/x-pn-realaudio", "",
            "audio/x-pn-realaudio-plugin", "",
            "audio/x-realaudio", "",
            "audio/x-wav", "wav",
            "chemical/x-pdb", "",
            "chemical/x-pdb", "",
            "image/gif", "gif",
            "image/ief", "",
            "image/jpeg", "jpg",
            "image/jpeg", "jpeg",
            "image/jpeg", "",
            "image/png", "png",
            "image/tiff", "",
            "image/tiff", "tiff",
            "image/x-cmu-raster", "",
            "image/x-portable-anymap", "",
            "image/x-portable-bitmap", "",
            "image/x-portable-graymap", "",
            "image/x-portable-pixmap", "",
            "image/x-rgb", "rgb",
            "image/x-xbitmap", "",
            "image/x-xpixmap", "",
            "image/x-xwindowdump", "",
            "java-internal/java-html", "",
            "java-internal/parsed-html", "",
            "model/iges", "iges",
            "model/iges", "",
            "model/mesh", "mesh",
            "model/mesh", "",
            "model/mesh", "silo",
            "", "",
            "", "",
            "text/css", "css",
            "text/html", "",
            "text/html", "html",
            "text/html", "body",
            "text/plain", "txt",
            "text/plain", "",
            "text/plain", "java",
            "text/richtext", "",
            "", "",
            "", "",
            "", "",
            "text/tab-separated-values", "tsv",
            "text/x-setext", "",
            "text/xml", "xml",
            "video/mpeg", "",
            "video/mpeg", "mpeg",
            "video/mpeg", "",
            "video/quicktime", "",
            "video/quicktime", "",
            "video/x-mpeg2", "",
            "video/x-msvideo", "avi",
            "video/x-rad-screenplay", "",
            "video/x-sgi-movie", "movie",
            "x-conference/x-cooltalk", ""
    };

    /**
     * Gets the MIME type for the given file.
     * This method uses <code>MIME_CHECK_ALL</code> to determine the MIME type.
     * @param file File for which MIME type will be determined
     * @return MIME type of the file, or null if cannot determine MIME type.
     * @throws IOException if error accessing the file content
     * @throws NullPointerException if file is null
     */
    public static String getMimeType(File file) throws IOException {
        return getMimeType(file, MIME_CHECK_ALL);
    }

    /**
     * Gets the MIME type for the given file.
     * @param file File for which MIME type will be determined
     * @param checkWhat the type of checking that will be done to determine the
     * MIME type. Valid values are: MIME_CHECK_CONTENT, MIME_CHECK_EXTENSION
     * or MIME_CHECK_ALL.
     * @return MIME type of the file, or null if cannot determine MIME type.
     * @throws IOException if error accessing the file content
     * @throws NullPointerException if file is null
     */
    public static String getMimeType(File file, int checkWhat) throws IOException {
        String mimeType = null;

        // First try to determine MIME type by examining file content.

        if ((checkWhat == MIME_CHECK_ALL) || (checkWhat == MIME_CHECK_CONTENT)) {
            InputStream is = new BufferedInputStream(new FileInputStream(file));
            try {
                mimeType = getMimeType(is);
            } finally {
                is.close();
            }
        }

        // If this did not succeed examine the file extension.

        if ((checkWhat == MIME_CHECK_ALL) || (checkWhat == MIME_CHECK_EXTENSION)) {
            if (mimeType == null || mimeType.equals(MIME_BINARY_UNKNOWN) || mimeType.equals(MIME_TEXT_UNKNOWN)) {
                String path = file.getPath();
                for (int i = 0; i < fileExtTypes.length - 1; i += 2) {
                    if (path.endsWith(("." + fileExtTypes[i + 1]))) {
                        mimeType = fileExtTypes[i];
                        break;
                    }
                }
            }
        }
        return mimeType;
    }

    /**
     * Get the MIME type for the given stream.
     * The stream must support mark and reset; it is reset after reading.
     * Note: If the stream does not provide enough information
     * (or the data is not having a MIME type) a default MIME type
     * <code>MIME_BINARY_UNKNOWN</code> will be returned.
     * @param is
     * @return MIME type, or default MIME type for binaries
     * @throws IOException if there was an IO error accessing the data
     * @throws NullPointerException if the passed parameter is null
     */
    public static String getMimeType(InputStream is) throws IOException {
        is.mark(4096);
        String mimeType = doGetMimeType(is);
        is.reset();

        return mimeType;
    }

    /**
     * Get the MIME type for the given bytes.
     * Note: If the length of the passed array does not provide enough information
     * (or the byte array is not having a MIME type) a default MIME type
     * <code>MIME_BINARY_UNKNOWN</code> will be returned.
     * @param b
     * @return MIME type, or default MIME type for binaries
     * @throws IOException if there was an IO error accessing the data
     * @throws NullPointerException if the passed parameter is null
     */
    public static String getMimeType(byte[] b) throws IOException {
        InputStream is = new ByteArrayInputStream(b);
        String mimeType = getMimeType(is);
        is.close();
        return mimeType;
    }

    public static String doGetMimeType(InputStream is) throws IOException {
        return MagicData.getMimeType(is);
    }

    /**
     * Gets default file extension for the given mime type.
     * If there is more than one extension default is returned.
     */
    public static String getFileExtension(String mimeType) {
        String fileExtension = null;
        for (int i = 0; i < fileExtTypes.length - 1; i += 2) {
            if (mimeType.equals(fileExtTypes[i])) {
                fileExtension = fileExtTypes[i + 1];
                break;
            }
        }
        return fileExtension;
    }

    private static void checkFileExtTypes() {
        System.out.println("Searching for duplicate extensions (total:" + (fileExtTypes.length + 1) / 2 + ")...");
        for (int i = 0; i < fileExtTypes.length - 1; i += 2) {
            for (int j = i + 2; j < fileExtTypes.length - 1; j += 2) {
                if (fileExtTypes[i + 1].equals(fileExtTypes[j + 1])) {
                    System.out.println(fileExtTypes[i + 1] + " " + fileExtTypes[i] + " " + i);
                    System.out.println(fileExtTypes[j + 1] + " " + fileExtTypes[j] + " " + j);
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args[0].equals("internaltest")) {
            checkFileExtTypes();
        }
        else {
            String mimeType = getMimeType(new File(args[0]));
            System.out.println("MIME Type = " + mimeType);
            System.out.println("" + getFileExtension(mimeType));
        }
    }
}
