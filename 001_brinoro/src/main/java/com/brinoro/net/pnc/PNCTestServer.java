/*
 * Sample server that binds itself as "test" on the host and port given as its two arguments and
 * implements PNCTest by printing, sleeping or echoing.
 */
package com.brinoro.net.pnc;

import java.io.IOException;

class PNCTestServer implements PNCTest {

  private PNCServer server;

  PNCTestServer(String host, int port) throws IOException {
    server = new PNCServer(host, port);
    server.bind("test", this, PNCTest.class);
  }

  void start() throws IOException {
    server.start();
  }

  @Override
  public void ping() {
    System.out.println("ping");
  }

  @Override
  public void sleep(int sec) {
    System.out.println("sleep (" + sec + ")...");
    try {
      // Sleeps sec seconds, so 5 gives 5000 ms; an interrupt ends the sleep early.
      Thread.sleep(1000 * sec);
    } catch (InterruptedException e) {
      // Skip
    }
    System.out.println("sleep (" + sec + ")...Done.");
  }

  @Override
  public String echo(String echoString, boolean fakeException)
      throws IOException {
    // The IOException reaches ServerSession wrapped in InvocationTargetException and is sent back
    // as an exception reply.
    if (fakeException) {
      throw new IOException("Faked IOException!");
    }

    return echoString;
  }

  @Override
  public String testVararg(String ... vars) {
    StringBuilder sb = new StringBuilder();
    for (String s : vars) {
      sb.append(s);
    }
    return sb.toString();
  }

  public static void main(String[] args) throws Throwable {
    PNCTestServer server = new PNCTestServer(args[0], 
        Integer.parseInt(args[1]));
    server.start();
    Thread.sleep(Long.MAX_VALUE);
  }
}
