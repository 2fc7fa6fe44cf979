/*
 * Registers a listener, sets the usage threshold so low that it is passed at once, and checks both
 * the handler's flag and the event that reaches the listener.
 */
package com.brinoro.util.memusage;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class MemoryUsageHandlerTest {

    /**
     * The handler's threshold and listeners are static, so they are cleared after each test and do
     * not carry over into the next one.
     */
    @After
    public void reset() {
        MemoryUsageHandler.setPercentageUsageThreshold(0);
        MemoryUsageHandler.removeAllListeners();
    }

    @Test
    public void listenerToldWhenThresholdPassed() throws Exception {
        final BlockingQueue<MemoryUsageEvent> events = new ArrayBlockingQueue<MemoryUsageEvent>(10);
        MemoryUsageHandler.addListener(new MemoryUsageListener() {
            public void memoryUsageLow(MemoryUsageEvent event) {
                events.offer(event);
            }
        });
        System.gc(); // moves live objects into the watched pool
        // A percentage this small is passed by any nonzero usage of the watched pool.
        MemoryUsageHandler.setPercentageUsageThreshold(0.000001);
        assertTrue(MemoryUsageHandler.isUsageThresholdExceeded());
        // The event may come after the threshold call returns, so the queue is polled for up to 60
        // seconds instead of being read at once.
        MemoryUsageEvent event = events.poll(60, TimeUnit.SECONDS);
        assertTrue("no event", event != null);
        assertTrue(event.getPoolUsage().getUsedMemory() > 0);
        assertTrue(event.getHeapUsage().getUsed() > 0);
    }
}
