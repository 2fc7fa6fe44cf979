/*
 * Immutable snapshot of one memory pool's name and its used and maximum byte counts, with megabyte
 * views of both. The string forms go through one shared formatter, which each MB-as-string method
 * locks while formatting, so concurrent calls never use it at the same time.
 */
package com.brinoro.util.memusage;

import java.text.DecimalFormat;

public class PoolMemoryUsage {
    private final String name;
    private final long usedMemory;
    private final long maxMemory;

    /**
     * A float, so the division yields fractional megabytes; 3,670,016 bytes gives 3.5.
     */
    private final static float MB = 1024 * 1024F;

    public PoolMemoryUsage(String name, long used, long max) {
        this.name = name;
        this.usedMemory = used;
        this.maxMemory = max;
    }

    public String getName() {
        return name;
    }

    public long getUsedMemory() {
        return usedMemory;
    }

    /**
     * DecimalFormat is not thread-safe, and this instance is shared by all objects, so it is used
     * under its own lock. At most one decimal is shown, for example "1.5" or "512".
     */
    private static final DecimalFormat MBFormatter = new DecimalFormat("######.#");

    public float getUsedMemoryMB() {
        return usedMemory / MB;
    }

    public String getUsedMemoryMBAsString() {
        synchronized (MBFormatter) {
            return MBFormatter.format(getUsedMemoryMB());
        }
    }

    public long getMaxMemory() {
        return maxMemory;
    }

    public float getMaxMemoryMB() {
        return maxMemory / MB;
    }

    public String getMaxMemoryMBAsString() {
        synchronized (MBFormatter) {
            return MBFormatter.format(getMaxMemoryMB());
        }
    }

    /**
     * Reports the raw byte counts, not the megabyte values.
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(PoolMemoryUsage.class.getSimpleName());
        sb.append("{name='").append(name).append('\'');
        sb.append(", usedMemory=").append(usedMemory);
        sb.append(", maxMemory=").append(maxMemory);
        sb.append('}');
        return sb.toString();
    }
}
