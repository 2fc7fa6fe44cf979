/*
 * Checks that I18N.getString fills its parameters into a bundle text, gives an empty string for a
 * missing key without parameters, and null for a missing key with parameters.
 */
package com.brinoro.util.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class I18NTest {

    @Test
    public void textFromBundleWithParameters() {
        assertEquals("Hello kalle and olle!", I18N.getString(I18N.class, "NN", "kalle", "olle"));
        assertEquals("", I18N.getString(I18N.class, "missing"));
        I18N.setPrintErrors(false);
        try {
            // no text: null, with parameters as well
            assertNull(I18N.getString(I18N.class, "missing", "kalle"));
        } finally {
            // Runs even if the assertion fails, so later tests get printing set back to true.
            I18N.setPrintErrors(true);
        }
    }
}
