/*
 * Runs a PNCServer and a PNCClient on loopback and checks remote calls through an interface:
 * primitive and object results, varargs, void, exceptions thrown by the implementation, lookup
 * failures, refusal to read classes outside the bound interfaces, and reconnecting after a failed
 * connect. The first three tests share one server and client; the last makes its own pair on a
 * fresh port.
 */
package com.brinoro.net.pnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PNCClientServerTest {

    /**
     * The bound interface, whose methods cover an int result, long varargs, a String result with a
     * declared checked exception, and void.
     */
    public interface Calculator {
        int add(int a, int b);

        long sum(long... values);

        String divide(double a, double b) throws IOException;

        void reset();
    }

    /**
     * Declares a method like one in Calculator but is a different interface, so looking up "calc"
     * with it must fail.
     */
    public interface Other {
        void reset();
    }

    static class CalculatorImpl implements Calculator {
        public int add(int a, int b) {
            return a + b;
        }

        public long sum(long... values) {
            long sum = 0;
            for (long v : values) {
                sum += v;
            }
            return sum;
        }

        public String divide(double a, double b) throws IOException {
            if (b == 0) {
                throw new IOException("division by zero");
            }
            return String.valueOf(a / b);
        }

        public void reset() {
        }
    }

    /** Notes that an instance was read from a stream. */
    static class Marker implements Serializable {
        /**
         * Volatile because readObject would run on a server thread while the test thread reads the
         * flag afterwards.
         */
        static volatile boolean read;

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            read = true;
        }
    }

    private static PNCServer server;
    private static PNCClient client;

    @BeforeClass
    public static void start() throws IOException {
        // Port 0 lets the system choose; the client then takes the real port from
        // getLocalSocketAddress.
        server = new PNCServer("127.0.0.1", 0);
        server.bind("calc", new CalculatorImpl(), Calculator.class);
        server.start();
        client = new PNCClient("127.0.0.1", server.getLocalSocketAddress().getPort());
    }

    @AfterClass
    public static void stop() throws IOException {
        client.close();
        server.stop();
    }

    @Test
    public void callsReturnValuesAndRemoteExceptions() throws IOException {
        Calculator calc = client.lookup("calc", Calculator.class);
        assertEquals(5, calc.add(2, 3));
        // sum(1, 2, 3, 4) travels as one long array and adds to 10; sum() sends an empty array and
        // gives 0.
        assertEquals(10L, calc.sum(1, 2, 3, 4));
        assertEquals(0L, calc.sum());
        // 5.0 / 2.0 is 2.5, which String.valueOf turns into "2.5" on the server side.
        assertEquals("2.5", calc.divide(5, 2));
        calc.reset();
        try {
            // CalculatorImpl throws IOException for a zero divisor; the client is expected to
            // rethrow it with the same message.
            calc.divide(1, 0);
            fail("remote exception expected");
        } catch (IOException e) {
            assertEquals("division by zero", e.getMessage());
        }
        // the connection is still usable after the remote exception
        assertEquals(7, calc.add(3, 4));
        assertTrue(client.ping() >= 0);
    }

    @Test
    public void lookupRefusesUnboundNameAndOtherInterface() throws IOException {
        try {
            client.lookup("nothing", Calculator.class);
            fail("unbound name accepted");
        } catch (PNCException e) {
            assertEquals("name not bound: nothing", e.getMessage());
        }
        try {
            client.lookup("calc", Other.class);
            fail("interface mismatch accepted");
        } catch (PNCException e) {
            assertTrue(e.getMessage().startsWith("interface mismatch"));
        }
    }

    @Test
    public void serverReadsOnlyClassesOfTheBoundInterfaces() throws IOException {
        // A raw socket writes the handshake bytes by hand, so the server gets a request that
        // PNCClient itself would never send.
        Socket socket = new Socket("127.0.0.1", server.getLocalSocketAddress().getPort());
        socket.setSoTimeout(10000);
        OutputStream out = socket.getOutputStream();
        out.write(1);
        out.write(PNC.MAGIC);
        out.write(1);
        ObjectOutputStream oos = new ObjectOutputStream(out);
        // a lookup whose name is an object of another class
        oos.writeByte(2);
        oos.writeObject(new Marker());
        oos.flush();
        InputStream in = socket.getInputStream();
        // The server is expected to answer with the byte 32 and then close the connection.
        assertEquals(32, in.read());
        while (in.read() >= 0) {
            // until the server closes the connection
        }
        socket.close();
        assertFalse("object of a class not in the interface was read", Marker.read);
    }

    @Test
    public void clientConnectsAgainAfterFailedConnect() throws IOException {
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = free.getLocalPort();
        free.close();
        // The client is built against a port where nothing listens, so its first ping fails; the
        // later ping on the same client shows that one failed connect does not leave it unusable.
        PNCClient lateClient = new PNCClient("127.0.0.1", port);
        try {
            lateClient.ping();
            fail("connected to a closed port");
        } catch (IOException e) {
            // refused
        }
        PNCServer lateServer = new PNCServer("127.0.0.1", port);
        lateServer.start();
        assertTrue(lateClient.ping() >= 0);
        lateClient.close();
        lateServer.stop();
    }
}
