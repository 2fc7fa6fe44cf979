/*
 * Reads the JVM's heap usage at the moment of each call from the platform memory MXBean and keeps
 * nothing between calls.
 */
package com.brinoro.util.memusage;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

public class MemoryUsageUtil {

    /**
     * @return the JVM's current heap usage
     */
    public static MemoryUsage getHeapUsage() {
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
    }
}
