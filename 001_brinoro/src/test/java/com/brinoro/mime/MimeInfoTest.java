/*
 * Checks that MimeInfo maps file extensions to MIME types and back, and falls back to a generic
 * binary type when it is given no content to judge.
 */
package com.brinoro.mime;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class MimeInfoTest {

    @Test
    public void typeByExtension() throws Exception {
        assertEquals("application/pdf", MimeInfo.getMimeType(new File("report.pdf"), MimeInfo.MIME_CHECK_EXTENSION));
        assertEquals("image/jpeg", MimeInfo.getMimeType(new File("a/b.jpeg"), MimeInfo.MIME_CHECK_EXTENSION));
        // A name without an extension is expected to give null rather than some default type.
        assertEquals(null, MimeInfo.getMimeType(new File("noextension"), MimeInfo.MIME_CHECK_EXTENSION));
        assertEquals("jpg", MimeInfo.getFileExtension("image/jpeg"));
    }

    @Test
    public void emptyContentIsBinary() throws Exception {
        assertEquals("application/octet-stream", MimeInfo.getMimeType(new byte[0]));
    }
}
