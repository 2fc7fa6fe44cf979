package com.brinoro.net.pnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PNCClientServerTest {

    public interface Calculator {
        int add(int a, int b);

        long sum(long... values);

        String divide(double a, double b) throws IOException;

        void reset();
    }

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

    private static PNCServer server;
    private static PNCClient client;

    @BeforeClass
    public static void start() throws IOException {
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
        assertEquals(10L, calc.sum(1, 2, 3, 4));
        assertEquals(0L, calc.sum());
        assertEquals("2.5", calc.divide(5, 2));
        calc.reset();
        try {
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
}
