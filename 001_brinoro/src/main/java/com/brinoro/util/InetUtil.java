/*
 * Runs blocking address lookups (local host, name to address, address to host name) on a shared
 * cached thread pool, so each caller waits at most a given number of seconds. Each public method
 * creates a LookupService, which wraps the JDK call in a FutureTask and hands it to the static
 * executor. The caller then blocks in Future.get with the timeout. Failures and timeouts become
 * UnknownHostException, except in getHostName, which falls back to the numeric address.
 */
package com.brinoro.util;

import com.brinoro.concurrent.PureThreadFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class InetUtil {

  /**
   * In a cached pool, a thread is started for a lookup whenever none is idle, so a slow lookup
   * never queues behind another.
   */
  private static ExecutorService executor = Executors.newCachedThreadPool(new PureThreadFactory(
          "InetLookupService-%d"));

  public static InetAddress getMyInetAddress(int timeout) throws UnknownHostException {
    try {
      return getLocalHost(timeout);
    } catch (UnknownHostException e) {
      // InetAddress.getByName(null) yields the loopback address, so this is the result whenever
      // the local host cannot be resolved within the timeout.
      return getInetAddressByName(null, timeout);
    }
  }

  /**
   * Tries to retrieve the localhost address.
   * 
   * @param timeout timeout in seconds
   * @return The localhost address
   * @throws UnknownHostException if the lookup fails or times out
   */
  public static InetAddress getLocalHost(int timeout) throws UnknownHostException {
      LookupService service = LookupService.create();
      try {
          Future<InetAddress> future = service.getLocalHost();
          // The timeout is in seconds. A timeout only ends the wait; the task keeps running on its
          // pool thread.
          return future.get(timeout, TimeUnit.SECONDS);
      } catch (Throwable th) {
          // Any failure is rethrown as UnknownHostException with the cause's text in the message,
          // including a TimeoutException, an interruption or an ExecutionException wrapping the
          // lookup's own error.
          throw new UnknownHostException("Can't get local host IP: " + th);
      }
  }
  
  public static InetAddress getInetAddressByName(String host, int timeout) throws UnknownHostException {
      LookupService service = LookupService.create();
      try {
          Future<InetAddress> future = service.getByName(host);
          return future.get(timeout, TimeUnit.SECONDS);
      } catch (Throwable th) {
          throw new UnknownHostException("Can't get host IP: " + th);
      }
  }
  
  public static String getHostName(final InetAddress addr, int timeout) {
      LookupService service = LookupService.create();
      try {
          Future<String> future = service.getHostName(addr);
          return future.get(timeout, TimeUnit.SECONDS);
      } catch (Throwable e) {
          return addr.getHostAddress();
      }
  }
  
  
  /**
   * Holds no state: every instance submits to the same static executor and returns the FutureTask
   * it started.
   */
  static class LookupService {

      static LookupService create() {
          return new LookupService();
      }

      Future<InetAddress> getLocalHost() {
          FutureTask<InetAddress> future = new FutureTask<InetAddress>(new Callable<InetAddress>() {

              @Override
              public InetAddress call() throws UnknownHostException {
                  return InetAddress.getLocalHost();
              }
          });

          executor.execute(future);
          return future;
      }

      Future<InetAddress> getByName(final String host) {
          FutureTask<InetAddress> future = new FutureTask<InetAddress>(new Callable<InetAddress>() {

              @Override
              public InetAddress call() throws UnknownHostException {
                  return InetAddress.getByName(host);
              }
          });

          executor.execute(future);
          return future;
      }

      Future<String> getHostName(final InetAddress addr) {
          FutureTask<String> future = new FutureTask<String>(new Callable<String>() {

              @Override
              public String call() throws UnknownHostException {
                  return addr.getHostName();
              }
          });

          executor.execute(future);
          return future;
      }
  }
}
