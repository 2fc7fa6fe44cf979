/*
 * Checks the socket factories: options from a shared PureSockOpts applied to created sockets,
 * closing of a socket whose connect fails, and use of the factory as a Commons Net datagram socket
 * factory.
 */
package com.brinoro.net.ip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinoro.net.EchoServers;

import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.net.echo.EchoUDPClient;
import org.junit.After;
import org.junit.Test;

public class SocketFactoryTest {

    private static final int BUFFER_SIZE = 32 * 1024;

    /**
     * The options are set on IPSocketFactory statically and so outlive a test; a fresh
     * PureSockOpts keeps one test's options out of the next.
     */
    @After
    public void resetOptions() throws Exception {
        IPSocketFactory.setPureSockOpts(new PureSockOpts());
    }

    @Test
    public void optionsOnCreatedSockets() throws Exception {
        PureSockOpts opts = new PureSockOpts();
        opts.setReuseaddr(true);
        opts.setKeepalive(true);
        opts.setTcpNoDelay(true);
        opts.setLinger(5);
        opts.setSndbuf(BUFFER_SIZE);
        opts.setRcvbuf(BUFFER_SIZE);
        IPSocketFactory.setPureSockOpts(opts);

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system pick a free port, read back with getLocalPort; backlog 5 on the
        // loopback address keeps the server local.
        ServerSocket server = IPServerSocketFactory.getFactory().createServerSocket(0, 5, loopback);
        assertTrue(server.getReuseAddress());
        Socket socket = IPSocketFactory.getFactory().createSocket(loopback, server.getLocalPort());
        assertTrue(socket.isConnected());
        assertTrue(socket.getReuseAddress());
        assertTrue(socket.getKeepAlive());
        assertTrue(socket.getTcpNoDelay());
        // setLinger(5) is expected to reach the connected socket as a linger time of 5 seconds.
        assertEquals(5, socket.getSoLinger());
        // Only a lower bound is checked because the system may grant larger buffers than
        // requested.
        assertTrue(socket.getSendBufferSize() >= BUFFER_SIZE);
        assertTrue(socket.getReceiveBufferSize() >= BUFFER_SIZE);
        socket.close();
        server.close();
    }

    @Test
    public void failedConnectClosesItsSocket() throws Exception {
        // A one-element array lets the anonymous subclass hand back the socket it made, since it
        // cannot assign a local variable.
        final Socket[] created = new Socket[1];
        IPSocketFactory factory = new IPSocketFactory() {
            @Override
            public Socket createSocket() throws IOException {
                return created[0] = super.createSocket();
            }
        };
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Binding and then closing a server socket yields a port with no listener, so the later
        // connect is refused.
        ServerSocket free = new ServerSocket(0, 1, loopback);
        free.close();
        try {
            factory.createSocket(loopback, free.getLocalPort());
            fail("connected to a closed port");
        } catch (ConnectException e) {
            // The test expects the two-argument createSocket to build its socket through the
            // no-argument one and to close it before the ConnectException reaches the caller.
            assertTrue(created[0].isClosed());
        }
    }

    @Test
    public void commonsNetClientEchoesThroughFactory() throws Exception {
        DatagramSocket echoServer = EchoServers.udp();
        EchoUDPClient client = new EchoUDPClient();
        client.setDatagramSocketFactory(new CommonsNetDatagramSocketFactory(IPSocketFactory.getFactory()));
        client.open();
        client.setSoTimeout(10000);
        byte[] sent = "echo".getBytes("ASCII");
        client.send(sent, sent.length, echoServer.getLocalAddress(), echoServer.getLocalPort());
        byte[] received = new byte[100];
        assertEquals(4, client.receive(received));
        assertEquals("echo", new String(received, 0, 4, "ASCII"));
        client.close();
        echoServer.close();
    }
}
