package com.brinoro.util;

import java.util.Observable;

import javax.swing.SwingUtilities;

/**
 * This class encapsulates a sequential flow of processing that is designed to execute in its own
 * thread.
 */
public abstract class ThreadCommand extends Observable implements Runnable {
  private volatile Thread cmdThread;

  private Exception saveException;

  public ThreadCommand() {
    // The thread is created once here, so each instance can be started only once; a second start
    // throws IllegalThreadStateException.
    cmdThread = new Thread(this);
    cmdThread.setPriority(Thread.NORM_PRIORITY - 1);
  }

  public void start() {
    cmdThread.start();
  }

  /**
   * The argument is not used; this behaves like start().
   */
  public void start(Object syncOnMe) {
    cmdThread.start();
  }

  /**
   * Only interrupts; execute must check the interrupt flag to actually end early.
   */
  public void stop() {
    Thread tmp = cmdThread;
    cmdThread = null;
    if (tmp != null)
      tmp.interrupt();
  }

  public boolean isRunning() {
    return cmdThread != null;
  }

  /**
   * Stores the exception that may have been thrown while processing the commands
   */
  public void setException(Exception ex) {
    saveException = ex;
  }

  /**
   * Exposes the exception, if any, that may have been thrown while processing the commands
   */
  public Exception getException() {
    return saveException;
  }

  /**
   * Subclasses should implement this to do the actual work
   */
  protected abstract void execute();

  /**
   * Called on the event dispatch thread after execute has finished
   */
  protected void finished() {
  }

  public void run() {
    Thread.yield();

    runExecute();

    // Cleared after execute returns, so isRunning is false before finished() has run on the event
    // thread.
    cmdThread = null;
  }

  private void runFinished() {
    Runnable doRunFinished = new Runnable() {
      public void run() {
        finished();
      }
    };
    SwingUtilities.invokeLater(doRunFinished);
  }

  private void runExecute() {
    try {
      execute();
    } catch (Exception e) {
      /*
       * Exceptions thrown by execute are ignored
       */
    } finally {
      // finished() is scheduled even when execute throws, and the exception is dropped unless
      // execute stored it with setException.
      runFinished();
    }
  }
}
