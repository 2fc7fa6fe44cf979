package com.brinoro.util.i18n;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class I18NTest {

    @Test
    public void textFromBundleWithParameters() {
        assertEquals("Hello kalle and olle!", I18N.getString(I18N.class, "NN", "kalle", "olle"));
        assertEquals("", I18N.getString(I18N.class, "missing"));
    }
}
