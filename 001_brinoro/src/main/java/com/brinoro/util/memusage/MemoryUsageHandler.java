/*
 * Watches one heap memory pool and tells registered listeners when the JVM reports that its usage
 * threshold was exceeded. A single instance, built when the class loads, picks the pool and
 * registers a notification listener on the platform MemoryMXBean; the static methods forward to
 * it. setPercentageUsageThreshold sets the threshold on that pool, and the JVM then emits
 * MEMORY_THRESHOLD_EXCEEDED notifications. The handler turns each notification into a
 * MemoryUsageEvent and sends it to every listener. The listener list is replaced rather than
 * changed in place, so dispatch can iterate a snapshot while listeners are added or removed.
 */
package com.brinoro.util.memusage;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.List;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;

public class MemoryUsageHandler {
    /**
     * Created during class initialization; if no suitable pool exists, the AssertionError from
     * findTenuredGenPool makes class initialization fail.
     */
    private static final MemoryUsageHandler instance = new MemoryUsageHandler();
    private final MemoryPoolMXBean memoryPool;
    /**
     * Replaced as a whole under the instance lock and never modified after it is assigned, so a
     * reference taken by doSendEvent stays stable.
     */
    private List<MemoryUsageListener> listenerList;

    private MemoryUsageHandler() {
        this.memoryPool = findTenuredGenPool();
        listenerList = new ArrayList<MemoryUsageListener>(0);

        init();
    }

    /**
     * Set memory usage warning threshold, as a percentage (0-1.0) of the
     * maximum available memory (i.e. the max available memory for the Tenured
     * Gen pool).
     * <p/>
     * An exception is thrown if the percentage value is > 1.0.
     * <p/>
     * Uses the first Tenured Gen Pool.
     *
     * @param percentage
     */
    public static void setPercentageUsageThreshold(double percentage) {
        instance.doSetPercentageUsageThreshold(percentage);
    }

    public static void addListener(MemoryUsageListener listener) {
        instance.doAddListener(listener);
    }

    public static void removeListener(MemoryUsageListener listener) {
        instance.doRemoveListener(listener);
    }

    public static void removeAllListeners() {
        instance.doRemoveAllListeners();
    }

    public static MemoryPoolMXBean getMemoryPool() {
        return instance.memoryPool;
    }

    public static boolean isUsageThresholdExceeded() {
        // A threshold of 0 turns off threshold checking in the pool, yet this comparison then
        // reports true whenever any memory is used.
        final long threshold = instance.memoryPool.getUsageThreshold();
        final MemoryUsage usage = instance.memoryPool.getUsage();
        return (usage.getUsed() > threshold);
    }

    private void init() {
        final MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
        final NotificationEmitter emitter = (NotificationEmitter) mbean;
        // The handler checks only the notification type, and describes memoryPool as it is when
        // the notification arrives.
        emitter.addNotificationListener(
                new NotificationListener() {
                    public void handleNotification(Notification notification, Object handback) {
                        if (notification.getType().equals(MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED)) {
                            final String poolName = memoryPool.getName();
                            final MemoryUsage poolUsage = memoryPool.getUsage();
                            final MemoryUsageEvent event = new MemoryUsageEvent(MemoryUsageHandler.this,
                                    new PoolMemoryUsage(poolName, poolUsage.getUsed(), poolUsage.getMax()),
                                    MemoryUsageUtil.getHeapUsage());
                            doSendEvent(event);
                        }
                    }
                }, null, null
        );
    }

    private void doSetPercentageUsageThreshold(double percentage) {
        if (percentage > 1.0) {
            throw new IllegalArgumentException("Percentage must be <= 1.0");
        }

        // Zero or negative values set threshold 0, which turns off threshold checking for the
        // pool, so no further notifications come from it.
        if (percentage <= 0) {
            memoryPool.setUsageThreshold(0);
        } else {
            final long maxMemory = memoryPool.getUsage().getMax();
            // The cast truncates toward zero; with a max of 1,000,000,000 bytes and 0.75, the
            // threshold is 750,000,000 bytes.
            final long warningThreshold = (long) (maxMemory * percentage);
            memoryPool.setUsageThreshold(warningThreshold);
        }
    }

    private MemoryPoolMXBean findTenuredGenPool() {
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            // I don't know whether this approach is better, or whether
            // we should rather check for the pool name "Tenured Gen"?
            if (pool.getType() == MemoryType.HEAP &&
                    pool.isUsageThresholdSupported()) {
                return pool;
            }
        }
        throw new AssertionError("Could not find tenured memory pool");
    }

    private void doAddListener(MemoryUsageListener listener) {
        synchronized (this) {
            // Duplicates are allowed; a listener added twice is called twice per event.
            final List<MemoryUsageListener> newList = new ArrayList<MemoryUsageListener>(listenerList.size() + 1);
            newList.addAll(listenerList);
            newList.add(listener);
            listenerList = newList;
        }
    }

    private void doRemoveListener(MemoryUsageListener listener) {
        synchronized (this) {
            List<MemoryUsageListener> newList = new ArrayList<MemoryUsageListener>(listenerList);
            // Walking backward keeps indexes valid after a removal. Every entry identical (==) to
            // the listener is removed, but entries that are merely equal are kept.
            for (int i = newList.size() - 1; i >= 0; i--) {
                MemoryUsageListener li = newList.get(i);
                if (li == listener) {
                    newList.remove(i);
                }
            }
            listenerList = newList;
        }
    }

    private void doRemoveAllListeners() {
        synchronized (this) {
            listenerList = new ArrayList<MemoryUsageListener>(0);
        }
    }

    private void doSendEvent(MemoryUsageEvent event) {
        if (event == null) return;

        final List<MemoryUsageListener> currentList;
        synchronized (this) {
            // Only the reference is read under the lock and listeners run outside it, so a
            // listener may add or remove listeners without blocking; such changes affect only
            // later events.
            currentList = listenerList;
        }
        int size = currentList.size();
        for (int i = 0; i < size; i++) {
            MemoryUsageListener li = currentList.get(i);
            // Exceptions from a listener are swallowed so the remaining listeners still get the
            // event.
            try {
                li.memoryUsageLow(event);
            } catch (Exception e) {
                // Ignore
            }
        }
    }
}
