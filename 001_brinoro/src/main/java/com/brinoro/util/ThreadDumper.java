/*
 * Builds a text thread dump of the running JVM through ThreadMXBean. It writes a timestamp and a
 * VM header, then for each thread its name, id, state and stack frames, what the top frame waits
 * on, the monitors locked at each frame, monitors held without a frame, and owned synchronizers.
 * dumpThread writes one thread; dumpMonitors and dumpLock format the lock lines. A runtime failure
 * yields a one-line error text instead of a partial dump.
 */
package com.brinoro.util;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public final class ThreadDumper {
 
  /**
   * Because the method is synchronized, concurrent callers produce their dumps one at a time.
   */
  public static synchronized StringBuilder dumpThreadsAndMonitors() {
    try {
      ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
      
      StringBuilder sb = new StringBuilder(4096);
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      Properties props = System.getProperties();
      sb.append(sdf.format(new Date())).append("\n");
      sb.append("Full thread dump ").append(props.getProperty("java.vm.name")).append(" (")
         .append(props.getProperty("java.vm.version")).append(" ")
         .append(props.getProperty("java.vm.info")).append("):\n");
      
      // Asks for locked monitors and synchronizers. A JVM without that support throws
      // UnsupportedOperationException, which the catch below turns into the error text.
      ThreadInfo[] threads = threadBean.dumpAllThreads(true, true);
      
      for (ThreadInfo thread : threads) {
         if (thread != null) {
            dumpThread(sb, threadBean, thread);
         }
      }
      
      return sb;
   } catch (RuntimeException e) {
      StringBuilder sb = new StringBuilder();
      sb.append("Failed to dump threads: ").append(e.toString());
      return sb;
   }
  }
  
  private static void dumpThread(StringBuilder sb, ThreadMXBean threadBean,
                                    ThreadInfo threadInfo) {
     MonitorInfo[] monitorInfos = null;
     
     // Without monitor support, monitorInfos stays null and dumpMonitors writes nothing.
     if (threadBean.isObjectMonitorUsageSupported()) {
        monitorInfos = threadInfo.getLockedMonitors();
     }
     
     sb.append("\n\"").append(threadInfo.getThreadName()).append("\" - Thread t@").append(threadInfo.getThreadId()).append("\n");
     sb.append("   java.lang.Thread.State: ").append(threadInfo.getThreadState());
     sb.append("\n");
     
     // depth is the frame index, with 0 as the top frame, in the same numbering as
     // MonitorInfo.getLockedStackDepth.
     int depth = 0;
     for (StackTraceElement elt : threadInfo.getStackTrace()) {
        LockInfo lock = threadInfo.getLockInfo();
        String lockOwner = threadInfo.getLockOwnerName();
        
        sb.append("\tat ").append(elt.toString()).append("\n");
        
        // Only the top frame says why the thread is blocked. Inside Object.wait it prints "waiting
        // on"; a lock with no owner is a park on a java.util.concurrent lock; a lock with an owner
        // also names the blocking thread and its id.
        if (depth == 0) {
           if ("java.lang.Object".equals(elt.getClassName())
                 && "wait".equals(elt.getMethodName())) {
              // We are waiting on lock
              if (lock != null) {
                 sb.append("\t- waiting on ");
                 dumpLock(sb, lock);
                 sb.append("\n");
              }
           } else if (lock != null) {
              if (lockOwner == null) {
                 // Parking on java.util.concurrent.locks
                 // (ArrayBlockingQueue$ConditionObject for example)
                 sb.append("\t- parking to wait for ");
                 dumpLock(sb, lock);
                 sb.append("\n");
              } else {
                 // We are blocking
                 sb.append("\t- waiting to lock ");
                 dumpLock(sb, lock);
                 sb.append(" owned by \"").append(lockOwner).append("\" t@").append(threadInfo.getLockOwnerId()).append("\n");
              }
           }
        }
        
        // Lists the monitors locked at this frame directly under that frame's line.
        dumpMonitors(sb, monitorInfos, depth);
        depth++;
     }
     
     StringBuilder sbJNI = new StringBuilder(); 
     // Passing -1 selects the monitors recorded without a stack frame, such as those locked from
     // native code. The heading is written only when at least one is found.
     dumpMonitors(sbJNI, monitorInfos, -1);
     if (sbJNI.length() > 0) {
        sb.append("   JNI locked monitors:\n");
        sb.append(sbJNI);
     }
     
     // Without synchronizer support this section is left out. With support but nothing held, it
     // shows "- None".
     if (threadBean.isSynchronizerUsageSupported()) {
        sb.append("\n   Locked ownable synchronizers:");
        LockInfo[] lockedSynchronizers = threadInfo.getLockedSynchronizers();
        if (lockedSynchronizers == null || lockedSynchronizers.length == 0) {
           sb.append("\n\t- None\n");
        } else {
           for (LockInfo lockInfo : lockedSynchronizers) {
              sb.append("\n\t- locked ");
              dumpLock(sb, lockInfo);
              sb.append("\n");
           }
        }
     }
  }

  private static void dumpLock(StringBuilder sb, LockInfo lockInfo) {
     // For example, identity hash 305419896 with class java.lang.Object prints as "<12345678> (a
     // java.lang.Object)". MonitorInfo values are also passed here, since MonitorInfo extends
     // LockInfo.
     String id = Integer.toHexString(lockInfo.getIdentityHashCode());
     String className = lockInfo.getClassName();
     sb.append("<").append(id).append("> (a ").append(className).append(")");
  }
  
  private static void dumpMonitors(StringBuilder sb, MonitorInfo[] monitors, int depth) {
     if (monitors != null) {
        for (MonitorInfo mi : monitors) {
           if (mi.getLockedStackDepth() == depth) {
              sb.append("\t- locked ");
              dumpLock(sb, mi);
              sb.append("\n");
           }
        }
     }
  }
 }
