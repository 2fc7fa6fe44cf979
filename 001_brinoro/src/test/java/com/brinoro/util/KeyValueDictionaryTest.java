/*
 * Checks that KeyValueDictionary keeps keys in insertion order through replacement and removal.
 */
package com.brinoro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class KeyValueDictionaryTest {

    @Test
    public void keepsInsertionOrder() {
        KeyValueDictionary dict = new KeyValueDictionary();
        dict.put("b", 1);
        dict.put("a", 2);
        dict.put("c", 3);
        // Replacing b returns its old value 1 and keeps b in first place, as toString shows.
        assertEquals(1, dict.put("b", 4));
        assertEquals("{b=4, a=2, c=3}", dict.toString());
        assertEquals(2, dict.remove("a"));
        assertNull(dict.remove("a"));
        // After a is removed, c moves from index 2 to index 1.
        assertEquals("c", dict.getKeyAt(1));
        assertEquals(3, dict.getValueAt(1));
        assertEquals(4, dict.get("b"));
        assertEquals(2, dict.size());
    }
}
