/*
 * Runs either a PNC server that exposes one DemoService implementation under the name demo, or a
 * client that pings the server, looks the service up and calls it twice, the second time asking it
 * to throw.
 */
package com.brinoro.net.pnc;

import java.io.IOException;

/**
 * Simple demonstration of PNC usage, as server or client.
 */
class PNCDemo {

    interface DemoService {

        String sayHello(String name, boolean fakeException) throws IOException;
    }

    static void server(int port) throws Throwable {
        PNCServer server = new PNCServer(port);
        DemoService demoService = new DemoService() {

            @Override
            public String sayHello(String name, boolean fakeException) {
                if (fakeException) {
                    throw new RuntimeException("You will never catch me alive!");
                }
                return "Hello " + name + '!';
            }

            // Not declared by DemoService, so a proxy of that interface has no way to call it.
            public void foo() {
            }
        };
        server.bind("demo", demoService, DemoService.class);
        server.start();
        // Keeps the main thread alive while the started server runs.
        Thread.sleep(Long.MAX_VALUE);
    }

    static void client(String host, int port) throws Throwable {
        PNCClient client = new PNCClient(host, port);
        System.out.println("ping: " + client.ping() + " [ms]");

        DemoService service = client.lookup("demo", DemoService.class);
        System.out.println(service.sayHello("World", false));
        try {
            // If the server reports the thrown RuntimeException, the proxy rethrows it with remote
            // frames followed by local ones, and the catch prints it.
            service.sayHello("Cruel World", true);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        client.close();
    }

    public static void main(String[] args) throws Throwable {
        // One argument runs the server on that port; otherwise the arguments are the host and port
        // for the client.
        if (args.length == 1) {
            server(Integer.parseInt(args[0]));
        } else {
            client(args[0], Integer.parseInt(args[1]));
        }
    }
}
