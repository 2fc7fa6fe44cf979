/*
 * Properties with typed accessors that store ints and booleans as strings. The getters return the
 * default when the key is absent, or, for ints, when the text is not a decimal integer.
 */
package com.brinoro.util;

import java.util.Properties;

public class PureProperties extends Properties {

  public int getIntProperty(String key, int defaultValue) {
    String str = super.getProperty(key);
    if (str != null) {
      try {
        return Integer.parseInt(str);
      } catch (NumberFormatException e) {
        return defaultValue;
      }
    } else
      return defaultValue;
  }

  public boolean getBooleanProperty(String key, boolean defaultValue) {
    String str = super.getProperty(key);
    if (str != null) {
      // Only "true", in any letter case, gives true. Any other present value, e.g. "yes", gives
      // false rather than the default.
      return Boolean.valueOf(str).booleanValue();
    } else
      return defaultValue;
  }

  public void putInt(String key, int value) {
    super.put(key, Integer.toString(value));
  }

  public void putBoolean(String key, boolean value) {
    super.put(key, Boolean.toString(value));
  }
}
