/*
 * Logging contract for the server and its sessions: debug, info and error each take a plain
 * message, one parameter, a parameter array or a throwable, with patterns using placeholders like
 * {0}.
 */
package com.brinoro.net.pnc;

/**
 * Logger interface for PNC.
 */
public interface PNCLogger {

  boolean isDebugEnabled();

  void debug(String msgPattern);

  void debug(String msgPattern, Object param);

  void debug(String msgPattern, Object[] params);

  void debug(String msg, Throwable t);

  void info(String msgPattern);

  void info(String msgPattern, Object param);

  void info(String msgPattern, Object[] params);

  void info(String msg, Throwable t);

  void error(String msgPattern);

  void error(String msgPattern, Object param);

  void error(String msgPattern, Object[] params);

  void error(String msg, Throwable t);
}
