/*
 * Each test drives one utility against real conditions: wall-clock time, string-typed properties,
 * the Swing event dispatch thread, and the JVM's live threads.
 */
package com.brinoro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Limiter, PureProperties, ThreadCommand and ThreadDumper.
 */
public class UtilitiesTest {

    @Test
    public void limiterMakesUnitsPastTheRateWait() {
        long start = System.currentTimeMillis();
        Limiter limiter = new Limiter(10);
        limiter.processUnits(10);
        // With a rate of 10, the first call uses up the 10 units of the current second, so these 5
        // more must wait; 990 rather than 1000 ms leaves room for timer granularity.
        limiter.processUnits(5);
        // the second call waits for the next second
        assertTrue(System.currentTimeMillis() - start >= 990);
    }

    @Test
    public void typedProperties() {
        PureProperties props = new PureProperties();
        props.putInt("port", 80);
        props.putBoolean("debug", true);
        props.setProperty("size", "big");
        assertEquals(80, props.getIntProperty("port", 1));
        // "big" is not a number, so the default 1 comes back, just as for a missing key.
        assertEquals(1, props.getIntProperty("size", 1));
        assertEquals(1, props.getIntProperty("missing", 1));
        assertTrue(props.getBooleanProperty("debug", false));
        // A present value other than "true" reads as false rather than as the default, unlike the
        // missing key on the next line.
        assertFalse(props.getBooleanProperty("size", true));
        assertTrue(props.getBooleanProperty("missing", true));
    }

    @Test
    public void threadCommandFinishesOnEventThread() throws Exception {
        final Thread caller = Thread.currentThread();
        final CountDownLatch finished = new CountDownLatch(1);
        // Array slots let the anonymous class report back what it saw, since it cannot assign
        // local variables.
        final boolean[] seen = new boolean[2];
        new ThreadCommand() {
            protected void execute() {
                seen[0] = Thread.currentThread() != caller && !SwingUtilities.isEventDispatchThread();
            }

            protected void finished() {
                seen[1] = SwingUtilities.isEventDispatchThread();
                finished.countDown();
            }
        }.start();
        assertTrue(finished.await(30, TimeUnit.SECONDS));
        assertTrue("execute() not on its own thread", seen[0]);
        assertTrue("finished() not on the event thread", seen[1]);
    }

    @Test
    public void threadDumpNamesCallingThread() {
        String dump = ThreadDumper.dumpThreadsAndMonitors().toString();
        // Expects each thread's header to be its quoted name followed by " - Thread t@", and the
        // calling thread's stack to include this test method.
        assertTrue(dump.contains("\"" + Thread.currentThread().getName() + "\" - Thread t@"));
        assertTrue(dump.contains("threadDumpNamesCallingThread"));
    }
}
