/*
 * Walks a dictionary's live Vector of entries by index and yields each entry's key or its value,
 * depending on the keys flag.
 */
package com.brinoro.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

class KeyValueEnumerator implements Enumeration {
  boolean keys;

  Vector vector;

  int count;

  KeyValueEnumerator(Vector vector, boolean keys) {
    this.vector = vector;
    count = 0;
    this.keys = keys;
  }

  public boolean hasMoreElements() {
    return count < vector.size();
  }

  public Object nextElement() {
    // Locking the vector keeps the bounds check and the read together. Past the end,
    // NoSuchElementException is thrown.
    synchronized (vector) {
      if (count < vector.size()) {
        KeyValueEntry e = (KeyValueEntry) vector.elementAt(count++);
        return keys ? e.key : e.value;
      }
    }
    throw new NoSuchElementException("KeyValueEnumerator");
  }
}
