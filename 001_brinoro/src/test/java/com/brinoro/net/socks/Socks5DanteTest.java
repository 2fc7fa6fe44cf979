/*
 * Starts the danted SOCKS server as a child process and checks the SOCKS5 client against it: TCP
 * connects by address and by name, username/password authentication, and UDP associate with and
 * without a connected peer. The TCP echo server queues the remote port of each connection it
 * accepts, so a test can match it against the bind port the proxy reports. All servers start once
 * for the class and stop after the last test.
 */
package com.brinoro.net.socks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import com.brinoro.net.EchoServers;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SOCKS5 client against Dante (danted), started with src/test/resources/danted.conf, and
 * echo servers on loopback. The account socks5test / socks5pass is made by .ci/run.
 */
public class Socks5DanteTest {

    /**
     * The port the setup waits on and gives every ProxyInfo, so the proxy has to listen there.
     */
    private static final int PROXY_PORT = 11080;
    private static final String USER = "socks5test";
    private static final String PASSWORD = "socks5pass";

    private static Process dante;
    private static ServerSocket echoServer;
    /** remote ports of the connections the echo server accepted */
    private static final BlockingQueue<Integer> accepted = new ArrayBlockingQueue<Integer>(10);
    private static DatagramSocket udpEchoServer;

    @BeforeClass
    public static void start() throws Exception {
        String conf = new File(Socks5DanteTest.class.getResource("/danted.conf").toURI()).getPath();
        dante = new ProcessBuilder("danted", "-f", conf, "-N", "1").inheritIO().start();
        // Probes the proxy port every 100 ms until a connection succeeds; after 301 failed tries,
        // about 30 seconds, the last IOException fails the class setup.
        for (int i = 0; ; i++) {
            try {
                new Socket("127.0.0.1", PROXY_PORT).close();
                break;
            } catch (IOException e) {
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }

        // Port 0 and backlog 10 on loopback; tests read the real port with getLocalPort.
        echoServer = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        startDaemon(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Socket socket = echoServer.accept();
                        // Recorded before any byte is echoed, so the port is queued by the time
                        // the client reads its echo; the queue holds at most 10 ports, and each
                        // assertEcho takes one, pairing ports with connections in order.
                        accepted.add(socket.getPort());
                        startDaemon(new Runnable() {
                            public void run() {
                                try {
                                    InputStream in = socket.getInputStream();
                                    OutputStream out = socket.getOutputStream();
                                    // Copies byte by byte until the other side closes its output,
                                    // then closes the socket.
                                    for (int b; (b = in.read()) >= 0; ) {
                                        out.write(b);
                                    }
                                    socket.close();
                                } catch (IOException e) {
                                    // connection ended
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        });

        udpEchoServer = EchoServers.udp();
    }

    /**
     * Daemon threads do not keep the JVM alive if an accept or read still blocks when the tests
     * end.
     */
    private static void startDaemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Closing the echo sockets ends their loops through the IOException from accept or
        // receive; waitFor blocks until the destroyed proxy process has exited.
        echoServer.close();
        udpEchoServer.close();
        dante.destroy();
        dante.waitFor();
    }

    private static ProxyInfo proxy(String user, String password) throws IOException {
        ProxyInfo proxyInfo = new ProxyInfo("127.0.0.1", PROXY_PORT);
        // With a null user no authenticator is set, so the connection uses no username/password
        // step.
        if (user != null) {
            proxyInfo.setSocksAuthenticator(new SocksPlainAuthenticator(user, password));
        }
        return proxyInfo;
    }

    private static void assertEcho(Socket socket, ProxyInfo proxyInfo) throws Exception {
        // Ten seconds bound each blocking read, so a silent proxy fails the test instead of
        // hanging it.
        socket.setSoTimeout(10000);
        byte[] sent = "through the proxy".getBytes("ASCII");
        socket.getOutputStream().write(sent);
        byte[] received = new byte[sent.length];
        // readFully keeps reading until all bytes arrive, since TCP may deliver the echo in
        // several pieces.
        new DataInputStream(socket.getInputStream()).readFully(received);
        assertEquals(new String(sent, "ASCII"), new String(received, "ASCII"));
        // the proxy's end of its connection to the echo server
        assertEquals(InetAddress.getByName("127.0.0.1"), proxyInfo.getBindAddress());
        // The bind port the proxy reports must be the remote port the echo server saw, that is,
        // the proxy's own outgoing connection; poll waits up to 10 seconds and gives null if
        // nothing came.
        assertEquals(accepted.poll(10, TimeUnit.SECONDS), Integer.valueOf(proxyInfo.getBindPort()));
        socket.close();
    }

    @Test
    public void connectToAddressAndToName() throws Exception {
        ProxyInfo proxyInfo = proxy(null, null);
        assertEcho(proxyInfo.getSocketFactory().createSocket(
                InetAddress.getByName("127.0.0.1"), echoServer.getLocalPort()), proxyInfo);
        // a name is sent to the proxy as such (ATYP 3), and the proxy resolves it
        assertEcho(proxyInfo.getSocketFactory().createSocket("localhost", echoServer.getLocalPort()), proxyInfo);
    }

    @Test
    public void usernamePassword() throws Exception {
        ProxyInfo proxyInfo = proxy(USER, PASSWORD);
        assertEcho(proxyInfo.getSocketFactory().createSocket("127.0.0.1", echoServer.getLocalPort()), proxyInfo);
        try {
            // The wrong password is expected to fail inside createSocket, during the SOCKS
            // handshake.
            proxy(USER, "wrong").getSocketFactory().createSocket("127.0.0.1", echoServer.getLocalPort());
            fail("wrong password accepted");
        } catch (IOException e) {
            assertEquals("Socks5: authentication failed", e.getMessage());
        }
    }

    private static void assertEchoed(DatagramSocket socket, String sent) throws Exception {
        DatagramPacket dp = new DatagramPacket(new byte[100], 100);
        socket.receive(dp);
        assertEquals(sent, new String(dp.getData(), dp.getOffset(), dp.getLength(), "ASCII"));
        // The client is expected to strip the relay header and report the echo server as sender,
        // not the relay.
        assertEquals(udpEchoServer.getLocalSocketAddress(), dp.getSocketAddress());
    }

    @Test
    public void udpAssociate() throws Exception {
        Socks5DatagramSocket socket = new Socks5DatagramSocket(proxy(null, null),
                InetAddress.getByName("127.0.0.1"), 0);
        socket.setSoTimeout(10000);
        // the payload starts at an offset of the packet's buffer
        byte[] sent = "--datagram".getBytes("ASCII");
        InetSocketAddress echo = (InetSocketAddress) udpEchoServer.getLocalSocketAddress();
        // Offset 2 and length 8 of the 10 bytes "--datagram" select "datagram", so the echo shows
        // whether the client honours the offset.
        socket.send(new DatagramPacket(sent, 2, 8, echo));
        assertEchoed(socket, "datagram");

        // a datagram from another sender than the relay, naming the echo server, is dropped
        byte[] forged = new Sock5RelayPacket(echo.getAddress(), echo.getPort())
                .encode(new DatagramPacket("forged".getBytes("ASCII"), 6));
        // Sent from another local socket straight to the client's port; had the client accepted
        // it, the next receive would return "forged" instead of the echo of the second send.
        DatagramSocket other = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        other.send(new DatagramPacket(forged, forged.length, InetAddress.getByName("127.0.0.1"),
                socket.getLocalPort()));
        other.close();
        socket.send(new DatagramPacket(sent, 2, 8, echo));
        assertEchoed(socket, "datagram");
        socket.close();
    }

    @Test
    public void udpAssociateConnected() throws Exception {
        Socks5DatagramSocket socket = new Socks5DatagramSocket(proxy(null, null),
                InetAddress.getByName("127.0.0.1"), 0);
        socket.setSoTimeout(10000);
        socket.connect(udpEchoServer.getLocalSocketAddress());
        // no address: to the peer given to connect
        byte[] sent = "connected".getBytes("ASCII");
        socket.send(new DatagramPacket(sent, sent.length));
        assertEchoed(socket, "connected");
        socket.close();
    }
}
