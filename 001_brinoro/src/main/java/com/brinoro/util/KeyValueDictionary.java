/*
 * A Dictionary that keeps key/value entries in a Vector in insertion order, so entries can also be
 * read by position through getKeyAt and getValueAt. Every lookup is a linear scan: indexOf finds
 * an entry equal to a probe entry, and put, get, remove and changeKey all work from that index.
 * The enumerations from keys and elements read the live Vector, not a copy.
 */
package com.brinoro.util;

import java.io.Serializable;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

public class KeyValueDictionary extends Dictionary implements Serializable, Cloneable {

  private static final int INITIAL_CAPACITY = 4;

  private Vector keyValues;

  public KeyValueDictionary() {
    this(INITIAL_CAPACITY);
  }

  public KeyValueDictionary(int initialCapacity) {
    super();
    keyValues = new Vector(initialCapacity);
  }

  public int size() {
    return keyValues.size();
  }

  public boolean isEmpty() {
    return keyValues.size() == 0;
  }

  public synchronized Enumeration keys() {
    return new KeyValueEnumerator(keyValues, true);
  }

  public synchronized Enumeration elements() {
    return new KeyValueEnumerator(keyValues, false);
  }

  public Object get(Object key) {
    KeyValueEntry entry = getKeyValueEntry(key);

    if (entry == null) {
      return null;
    } else {
      return entry.value;
    }
  }

  public Object put(Object key, Object value) {
    // Make sure key and value are non-null
    if (key == null || value == null) {
      throw new NullPointerException();
    }

    // If key exists, replace existing entry's value with new element
    int index = indexOf(key);
    // An existing key keeps its position: only the value is swapped, and the old value is
    // returned. A new key is appended, so getKeyAt(size() - 1) is the latest addition.
    if (index >= 0) {
      KeyValueEntry oldEntry = (KeyValueEntry) keyValues.elementAt(index);
      Object old = oldEntry.value;
      oldEntry.value = value;
      return old;
    }

    // Create new entry
    KeyValueEntry newEntry = new KeyValueEntry(key, value);
    keyValues.addElement(newEntry);
    return null;
  }

  public Object remove(Object key) {
    int index = indexOf(key);
    if (index >= 0) {
      KeyValueEntry old = (KeyValueEntry) keyValues.elementAt(index);
      // removeElementAt shifts every later entry down one place, so the positions seen by getKeyAt
      // change.
      keyValues.removeElementAt(index);
      return old.value;
    }

    return null;
  }

  public void changeKey(Object key, Object newKey) {
    int index = indexOf(key);
    if (index >= 0) {
      KeyValueEntry e = (KeyValueEntry) keyValues.elementAt(index);
      // The entry is renamed in place and keeps its position and value. A missing key leaves the
      // dictionary unchanged.
      e.key = newKey;
    }
  }

  /**
   * index must lie in 0..size()-1, or Vector.elementAt throws ArrayIndexOutOfBoundsException.
   */
  public final synchronized Object getKeyAt(int index) {
    return getElementAt(index, true);
  }

  public final synchronized Object getValueAt(int index) {
    return getElementAt(index, false);
  }

  public synchronized Object clone() {
    try {
      KeyValueDictionary v = (KeyValueDictionary) super.clone();
      // Vector.clone copies the list but not the entries, so both dictionaries share entry
      // objects. A value replaced by put, or a key renamed by changeKey, shows in both; adding or
      // removing an entry affects only one.
      v.keyValues = (Vector) keyValues.clone();
      return v;
    } catch (CloneNotSupportedException e) {
      // this shouldn't happen, since we are Cloneable
      throw new InternalError();
    }
  }

  public synchronized String toString() {
    // max is -1 when the dictionary is empty, so the loop is skipped and the result is "{}". Two
    // entries a→1 and b→2 give "{a=1, b=2}".
    int max = size() - 1;

    StringBuffer buf = new StringBuffer();
    Enumeration k = keys();
    Enumeration e = elements();

    buf.append("{");
    for (int i = 0; i <= max; i++) {
      String s1 = k.nextElement().toString();
      String s2 = e.nextElement().toString();
      buf.append(s1 + "=" + s2);
      if (i < max) {
        buf.append(", ");
      }
    }
    buf.append("}");

    return buf.toString();
  }

  private KeyValueEntry getKeyValueEntry(Object key) {
    int index = indexOf(key);
    if (index >= 0) {
      return (KeyValueEntry) keyValues.elementAt(index);
    }
    return null;
  }

  private int indexOf(Object key) {
    // Vector.indexOf compares this probe with each stored entry through KeyValueEntry.equals and
    // returns the first match, or -1.
    return keyValues.indexOf(new KeyValueEntry(key, null));
  }

  private Object getElementAt(int index, boolean getKey) {
    KeyValueEntry entry = (KeyValueEntry) keyValues.elementAt(index);
    return getKey ? entry.key : entry.value;
  }

}
