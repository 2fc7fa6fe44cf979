package com.brinoro.util.memusage;

import java.util.EventListener;

/**
 * Receives low-memory events from MemoryUsageHandler. Calls come on the JMX notification thread,
 * so implementations should return quickly.
 */
public interface MemoryUsageListener extends EventListener {
    /**
     * The memory usage is low in the monitored memory pool.
     * <p/>
     * The listener will be notified of the event if memory to the JVM starts
     * to run low.
     * <p/>
     * The {@link MemoryUsageEvent} will contain details on
     * the poolName of the pool being monitored, the number of bytes used at
     * the time of the event, the maximum number of bytes available, and
     * heap statistics for the JVM at the time the notification was sent.
     *
     * @param event the event.
     */
    void memoryUsageLow(MemoryUsageEvent event);
}
