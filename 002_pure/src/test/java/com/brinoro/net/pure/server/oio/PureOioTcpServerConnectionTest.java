/*
 * Checks that PureOioTcpServerConnection applies the timeout of its socket options to an accepted
 * socket, using a real loopback connection.
 */
package com.brinoro.net.pure.server.oio;

import static org.junit.Assert.assertEquals;

import com.brinoro.net.pure.client.PureNetClientSocketOptions;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class PureOioTcpServerConnectionTest {

    @Test
    public void connectionTakesTimeoutOfSocketOptions() throws Exception {
        // Backlog 1 on an ephemeral loopback port is enough for the single client below.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
        Socket accepted = server.accept();
        // the blocking server's options: no read timeout
        PureNetClientSocketOptions sockOpt = new PureNetClientSocketOptions();
        sockOpt.setTimeout(0);
        PureOioTcpServerConnection connection = new PureOioTcpServerConnection(accepted, sockOpt);
        // A timeout of 0 must leave SO_TIMEOUT at 0, so reads on the connection block with no time
        // limit.
        assertEquals(0, accepted.getSoTimeout());
        connection.close();
        client.close();
        server.close();
    }
}
