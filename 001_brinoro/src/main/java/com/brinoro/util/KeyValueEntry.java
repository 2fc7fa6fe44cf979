package com.brinoro.util;

import java.io.Serializable;

/**
 * One entry of a KeyValueDictionary. Entries are equal when their keys are equal.
 */
class KeyValueEntry implements Serializable {
  Object key;

  Object value;

  KeyValueEntry(Object key, Object value) {
    this.key = key;
    this.value = value;
  }

  public boolean equals(Object o) {
    // Only the key counts. A null key throws NullPointerException here and in hashCode.
    return o instanceof KeyValueEntry && key.equals(((KeyValueEntry) o).key);
  }

  public int hashCode() {
    return key.hashCode();
  }
}
