/*
 * Command-line client that looks up the "test" object on the host and port given as its two
 * arguments, then calls each PNCTest method in turn and prints the results.
 */
package com.brinoro.net.pnc;

import java.io.IOException;

class PNCTestClient {

  PNCTest service;
  PNCClient client;

  PNCTestClient(String host, int port) {
    client = new PNCClient(host, port);
  }

  void connect() throws IOException {
    // The name must match the one PNCTestServer binds, and the interface hash must match the
    // server's, otherwise the server refuses the lookup.
    service = client.lookup("test", PNCTest.class);
    System.out.println(client);
  }

  void close() throws IOException {
    client.close();
  }

  void ping() {
    System.out.println("ping");
    service.ping();
  }

  void sleep() {
    System.out.println("sleep...");
    service.sleep(5);
    System.out.println("sleep...Done.");
  }

  void sendEcho(int iterate) {
    for (int i = 0; i < iterate; i++) {
      try {
        System.out.println(service.echo("Hello World " + i, false));
      } catch (Exception e) {
        e.printStackTrace(System.out);
      }
    }
  }

  void testVararg () {
    // With no arguments an empty array is sent, and the server returns an empty string.
    System.out.println(service.testVararg());
    System.out.println(service.testVararg("orpon"));
    System.out.println(service.testVararg("foo", "bar"));
  }

  public static void main(String[] args) throws Throwable {
    PNCTestClient tstClient = new PNCTestClient(args[0], Integer.parseInt(args[1]));
    tstClient.connect();
    tstClient.ping();
    tstClient.sleep();
    tstClient.sendEcho(10);
    tstClient.testVararg();
    tstClient.close();
  }
}
