package com.brinoro.util;

public class PureUtil {

  /**
   * Replaces every occurrence of from in text with to.
   */
  public static String replace(String text, String from, String to) {
    // This is a literal replacement, not a regular expression.
    return text.replace(from, to);
  }
}
