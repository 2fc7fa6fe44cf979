package com.brinoro.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates daemon threads named by a format with a counter, e.g. "Lookup-%d".
 */
public class PureThreadFactory implements ThreadFactory {

  private final String nameFormat;
  private final AtomicInteger count = new AtomicInteger();

  public PureThreadFactory(String nameFormat) {
    this.nameFormat = nameFormat;
  }

  @Override
  public Thread newThread(Runnable r) {
    // The counter is incremented before use, so the first thread gets 1: "Lookup-%d" gives
    // Lookup-1, Lookup-2 and so on.
    Thread thread = new Thread(r, String.format(nameFormat, count.incrementAndGet()));
    // Daemon threads do not keep the JVM alive after the other threads end.
    thread.setDaemon(true);
    return thread;
  }
}
