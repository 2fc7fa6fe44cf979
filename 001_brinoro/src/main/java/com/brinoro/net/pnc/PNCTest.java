/*
 * Sample remote interface that the test server binds as "test" and the test client calls.
 */
package com.brinoro.net.pnc;

import java.io.IOException;

public interface PNCTest {

  public void ping();

  public void sleep(int sec);

  public String echo(String echoString, boolean fakeException) 
      throws IOException;

  public String testVararg(String ... vars);
}
