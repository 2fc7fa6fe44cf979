/*
 * Checks that PrefsHandler loads the prefs of a class's package from the class path, and gives
 * null for a package that has none.
 */
package com.brinoro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brinoro.mime.MimeInfo;

import org.junit.Test;

public class PrefsHandlerTest {

    @Test
    public void prefsOfThePackageFromClassPath() {
        // /resources/com/brinoro/util/util.prefs
        assertEquals("brinoro", PrefsHandler.getProperties(Limiter.class).getProperty("name"));
        assertNull(PrefsHandler.getProperties(MimeInfo.class));
    }
}
