package com.brinoro.util.memusage;

import java.lang.management.MemoryUsage;
import java.util.EventObject;

/**
 * Low-memory event: the monitored pool's usage and the JVM's heap usage when it was sent.
 */
public class MemoryUsageEvent extends EventObject {
    private final PoolMemoryUsage poolUsage;
    private final MemoryUsage heapUsage;

    /**
     * EventObject refuses a null source. The usages are stored as given.
     */
    public MemoryUsageEvent(Object source, PoolMemoryUsage poolUsage, MemoryUsage heapUsage) {
        super(source);
        this.poolUsage = poolUsage;
        this.heapUsage = heapUsage;
    }

    public PoolMemoryUsage getPoolUsage() {
        return poolUsage;
    }

    public MemoryUsage getHeapUsage() {
        return heapUsage;
    }
}
