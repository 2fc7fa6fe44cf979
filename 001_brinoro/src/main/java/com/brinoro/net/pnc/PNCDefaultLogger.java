/*
 * Writes log lines to System.out, each prefixed with the milliseconds since class load, the thread
 * name and the level. The debug methods print only while isDebug is true, which is the default;
 * info and error always print. Overloads that take arguments go through formatMessage, and a
 * Throwable's stack trace is printed after its line.
 */
package com.brinoro.net.pnc;

import java.text.MessageFormat;

public class PNCDefaultLogger implements PNCLogger {

    /**
     * Set when the class loads; each line shows the milliseconds elapsed since then.
     */
    private static long startTime = System.currentTimeMillis();

    private final static String LINE_SEPARATOR = System.getProperty("line.separator");

    private static String DEBUG_STR = "DEBUG";
    private static String INFO_STR = "INFO";
    private static String ERROR_STR = "ERROR";

    private boolean isDebug = true;

    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    @Override
    public boolean isDebugEnabled() {
        return this.isDebug;
    }

    @Override
    public void debug(String msg) {
        if (isDebug) {
            log(DEBUG_STR, msg);
        }
    }

    @Override
    public void debug(String msg, Object arg) {
        if (isDebug) {
            // A single argument is wrapped in an array so that it fills {0}.
            log(DEBUG_STR, msg, new Object[]{arg});
        }
    }

    @Override
    public void debug(String msg, Object[] argArray) {
        if (isDebug) {
            log(DEBUG_STR, msg, argArray);
        }
    }

    @Override
    public void debug(String msg, Throwable th) {
        if (isDebug) {
            log(DEBUG_STR, msg, th);
        }
    }

    @Override
    public void info(String msg) {
        log(INFO_STR, msg);
    }

    @Override
    public void info(String msg, Object arg) {
        log(INFO_STR, msg, new Object[]{arg});
    }

    @Override
    public void info(String msg, Object[] argArray) {
        log(INFO_STR, msg, argArray);
    }

    @Override
    public void info(String msg, Throwable th) {
        log(INFO_STR, msg, th);
    }

    @Override
    public void error(String msg) {
        log(ERROR_STR, msg);
    }

    @Override
    public void error(String msg, Object arg) {
        log(ERROR_STR, msg, new Object[]{arg});
    }

    @Override
    public void error(String msg, Object[] argArray) {
        log(ERROR_STR, msg, argArray);
    }

    @Override
    public void error(String msg, Throwable th) {
        log(ERROR_STR, msg, th);
    }

    protected void log(String level, String message) {
        log(level, message, (Throwable) null);
    }

    protected void log(String level, String message, Object[] params) {
        log(level, formatMessage(message, params), (Throwable) null);
    }

    /**
     * Example output: 1520 [main] INFO started, followed by the throwable's stack trace when t is
     * not null.
     */
    protected void log(String level, String message, Throwable t) {
        StringBuffer buf = new StringBuffer();
        /* 时间 */
        long millis = System.currentTimeMillis();
        buf.append(millis - startTime);
        buf.append(" [");

        buf.append(Thread.currentThread().getName());
        buf.append("] ");

        buf.append(level);
        buf.append(" ");

        buf.append(message);
        buf.append(LINE_SEPARATOR);
        System.out.print(buf.toString());
        if (t != null) {
            t.printStackTrace(System.out);
        }
        // Flushed on every entry, so each entry is written out before the method returns.
        System.out.flush();
    }

    private String formatMessage(String msg, Object[] params) {
        // {0 in msg means this is a java.text.MessageFormat type of message
        if (params == null || params.length == 0) {
            // The message is returned unchanged when there is nothing to substitute.
            return msg;
        }
        // Only messages containing {0 go through MessageFormat. Example: x={0} with [5] gives x=5,
        // while x=%s is returned as is. A formatting error also falls back to the raw message.
        if (msg.indexOf("{0") >= 0)
            try {
                return MessageFormat.format(msg, params);
            } catch (RuntimeException e) {
            }
        return msg;
    }
}
