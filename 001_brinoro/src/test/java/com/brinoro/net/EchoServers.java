package com.brinoro.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Echo servers on loopback for the tests.
 */
public class EchoServers {

    /**
     * @return a socket on 127.0.0.1 that sends every datagram back to its sender, until closed
     */
    public static DatagramSocket udp() throws IOException {
        // Port 0 lets the system pick a free port. Callers read it from the returned socket.
        final DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    DatagramPacket dp = new DatagramPacket(new byte[1500], 1500);
                    while (true) {
                        // receive shrinks the length to the datagram it got. Resetting it keeps
                        // later datagrams from being cut to the shortest one seen.
                        dp.setLength(1500);
                        socket.receive(dp);
                        socket.send(dp);
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return socket;
    }
}
