/*
 * Starts one PureNetServer with its configured servers before all tests and stops it after them,
 * and each test finds a server's port through a system property. The stream servers (TCP, blocking
 * TCP and SSL) go through one exchange of SEND, RETRIEVE and CLOSE, each answered by a reply line.
 * The UDP server is driven by CTRL datagrams that are answered with ACK, and its statistics file
 * is polled for the received count. Other tests check that a blocking server drops an unknown
 * command, that stop returns when a server is not running, and that a stopped UDP server leaves no
 * threads.
 */
package com.brinoro.net.pure.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brinoro.net.pure.protocol.PureMessage;
import com.brinoro.net.pure.protocol.PureProtocolUtil;
import com.brinoro.net.pure.protocol.udp.PureUdpPacket;
import com.brinoro.net.pure.server.oio.PureOioTcpServer;
import com.brinoro.net.pure.server.util.PureServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the servers of the shipped conf/purenet-server.properties and talks to each of them.
 */
public class PureNetServerTest {

    private static final String HOST = "127.0.0.1";

    private static PureNetServer server;

    @BeforeClass
    public static void startServers() {
        // a -D entry overrides the conf: statistics every second
        System.setProperty("server.udp.stats.interval", "1");
        server = new PureNetServer();
        server.start();
    }

    @AfterClass
    public static void stopServers() {
        server.stop();
    }

    private static int port(String id) {
        // Reads the system property server.<id>.port. If it is unset, getInteger returns null and
        // unboxing it throws NullPointerException.
        return Integer.getInteger("server." + id + ".port");
    }

    /** The blocking server binds in its own thread: retry until it listens. */
    private static Socket connect(int port) throws Exception {
        // Up to 301 attempts 100 ms apart, about 30 seconds in all, and the last IOException is
        // rethrown.
        for (int i = 0; ; i++) {
            try {
                Socket socket = new Socket(HOST, port);
                // A 10 second read timeout makes a server that never answers fail the test instead
                // of hanging it.
                socket.setSoTimeout(10000);
                return socket;
            } catch (IOException e) {
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Reads one byte at a time so that no bytes after the newline are taken from the stream,
        // because the RETRIEVE body follows its reply line on the same stream. A -1 before the
        // newline fails the assertion.
        while ((b = in.read()) != '\n') {
            assertTrue("closed before line end", b >= 0);
            line.write(b);
        }
        // trim drops trailing whitespace such as a carriage return before the newline.
        return line.toString("ASCII").trim();
    }

    private static void request(Socket socket, int code, int length) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(PureProtocolUtil.createRequestLine(new PureMessage(code, length)));
        // Only SEND carries a body of length random bytes, and the other commands send just the
        // request line.
        if (code == PureMessage.SEND) {
            out.write(PureProtocolUtil.createRandomBytes(length));
        }
        out.flush();
    }

    /** SEND with a body, RETR, CLOSE: the protocol of the stream servers. */
    private static void exchange(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        request(socket, PureMessage.SEND, 300000);
        assertEquals("0 0", readLine(in));
        request(socket, PureMessage.RETRIEVE, 300000);
        // The reply states the length, and readFully then consumes exactly 300000 body bytes, so
        // the next readLine starts at the following reply.
        assertEquals("0 300000", readLine(in));
        new DataInputStream(in).readFully(new byte[300000]);
        request(socket, PureMessage.SEND, 10);
        assertEquals("0 0", readLine(in));
        request(socket, PureMessage.CLOSE, 0);
        assertEquals("0 0", readLine(in));
        // After answering CLOSE the server closes the connection, so the next read gives end of
        // stream.
        assertEquals(-1, in.read());
        socket.close();
    }

    @Test
    public void tcpServer() throws Exception {
        exchange(connect(port("tcp")));
    }

    @Test
    public void blockingTcpServer() throws Exception {
        exchange(connect(port("oiotcp")));
    }

    /**
     * The timeout turns a stop that blocks on a never-started server into a failure instead of a
     * hung build.
     */
    @Test(timeout = 60000)
    public void blockingTcpServerStopReturnsWhenNotRunning() {
        new PureOioTcpServer().stop();
    }

    @Test
    public void blockingTcpServerClosesOnUnknownCommand() throws Exception {
        Socket socket = connect(port("oiotcp"));
        // An unknown command gets no reply line: the server closes, so the first read returns -1.
        socket.getOutputStream().write("FOO 1\r\n".getBytes("ASCII"));
        assertEquals(-1, socket.getInputStream().read());
        socket.close();
    }

    @Test
    public void sslServer() throws Exception {
        // The client trusts the key store that the server's certificate comes from, found through
        // the same system properties.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(System.getProperty("javax.net.ssl.keyStore")),
                System.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // Passing no key managers means the client presents no certificate of its own.
        context.init(null, tmf.getTrustManagers(), null);
        Socket socket = context.getSocketFactory().createSocket(HOST, port("ssl"));
        socket.setSoTimeout(10000);
        exchange(socket);
    }

    private static void sendCtrl(DatagramSocket socket, int messageId, String line) throws IOException {
        byte[] payload = line.getBytes(PureProtocolUtil.PURE_CHARSET);
        // A CTRL packet carries the command text as its payload, and the message id is what the
        // ACK must echo.
        byte[] bytes = new PureUdpPacket(PureUdpPacket.Type.CTRL, messageId, payload.length, payload).encode();
        socket.send(new DatagramPacket(bytes, bytes.length));
    }

    private static PureUdpPacket receive(DatagramSocket socket) throws IOException {
        DatagramPacket dp = new DatagramPacket(new byte[2048], 2048);
        socket.receive(dp);
        // The copy cuts the buffer to the received length so that decode sees only this datagram,
        // and the size check confirms the decoded packet accounts for every byte.
        PureUdpPacket packet = PureUdpPacket.decode(java.util.Arrays.copyOf(dp.getData(), dp.getLength()));
        assertEquals(dp.getLength(), packet.getSize());
        return packet;
    }

    /**
     * Checks that the reply is an ACK for the given request and returns its trimmed text.
     */
    private static String ack(PureUdpPacket packet, int messageId) {
        assertEquals(PureUdpPacket.Type.ACK, packet.getType());
        assertEquals(messageId, packet.getMessageId());
        return new String(packet.getPayload(), PureProtocolUtil.PURE_CHARSET).trim();
    }

    @Test
    public void udpServer() throws Exception {
        // Bound to an ephemeral loopback port and connected, so sends need no address and receive
        // only accepts datagrams from the server.
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(HOST, 0));
        socket.connect(new InetSocketAddress(HOST, port("udp")));
        socket.setSoTimeout(10000);

        // The two DATA_NOACK datagrams that follow, ids 2 and 3 with 1000 bytes each, make up the
        // 2000 bytes in 2 datagrams announced here.
        sendCtrl(socket, 1, "SEND 2000 2");
        assertEquals("0 0 0", ack(receive(socket), 1));
        for (int id = 2; id <= 3; id++) {
            byte[] data = new PureUdpPacket(PureUdpPacket.Type.DATA_NOACK, id, 1000, null).encode();
            socket.send(new DatagramPacket(data, data.length));
        }

        sendCtrl(socket, 10, "RETR 3000 0");
        // 1472 bytes a datagram, 7 of them header: 1465 + 1465 + 70
        assertEquals("0 3000 3", ack(receive(socket), 10));
        // The three data datagrams must add up to the 3000 bytes that were requested.
        int bytes = 0;
        for (int i = 0; i < 3; i++) {
            PureUdpPacket data = receive(socket);
            assertEquals(PureUdpPacket.Type.DATA_NOACK, data.getType());
            bytes += data.getPayloadLength();
        }
        assertEquals(3000, bytes);

        sendCtrl(socket, 20, "CLOSE 0 0");
        assertEquals("0 0 0", ack(receive(socket), 20));
        socket.close();

        // 5 datagrams received; the statistics file gets a line that counts them
        File stats = new File(System.getProperty("server.udp.stats.path"));
        // Polls for about 30 seconds, 100 ms apart, since the statistics line is written by the
        // server on its own interval.
        for (int i = 0; !statisticsCount(stats, " received datagrams: 5 "); i++) {
            assertTrue("no statistics line", i < 300);
            Thread.sleep(100);
        }
    }

    @Test
    public void udpServerStopEndsItsThreads() throws Exception {
        // A snapshot of the live threads, so that any thread started by the server below shows up
        // in the difference.
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        PureServer udp = server.createServer(new PureNetServer.ServerInfo("UDP", HOST, 0, -1, -1, 50, 1472, 1, null, false));
        udp.start();
        udp.stop();
        // Waits up to about 30 seconds for the new threads to end, because stop may return before
        // they do.
        for (int i = 0; ; i++) {
            Set<Thread> left = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
            left.removeAll(before);
            if (left.isEmpty()) {
                break;
            }
            assertTrue("threads left: " + left, i < 300);
            Thread.sleep(100);
        }
    }

    /**
     * False while the file does not yet exist. Only the last line is checked, so the count must
     * appear in the newest statistics line.
     */
    private static boolean statisticsCount(File stats, String count) throws IOException {
        if (!stats.exists()) {
            return false;
        }
        List<String> lines = Files.readAllLines(stats.toPath());
        return !lines.isEmpty() && lines.get(lines.size() - 1).contains(count);
    }
}
