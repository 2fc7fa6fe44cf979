/*
 * Keeps one shared set of UDP traffic counters and appends them as timestamped lines to a
 * statistics file. Callers open the file with initFilePath before calling print, since print
 * writes through the writer it opens. set replaces every counter at once, and print writes a line
 * only when the received or sent datagram count has changed since its last write.
 */
package com.brinoro.net.pure.statistics;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UdpStatisticsHandler
{
  private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  private static final UdpStatisticsHandler INSTANCE = new UdpStatisticsHandler();

  private long receivedBytes;
  private long sentBytes;
  private long receivedPackages;
  private long sentPackages;
  private long missingPackages;
  private long outOfOrderPackages;

  /**
   * Starting at -1 makes the first print write a line even when both datagram counts are zero.
   */
  private long lastReceivedPackages = -1;
  private long lastSentPackages = -1;

  private PrintWriter statWriter;

  private UdpStatisticsHandler()
  {

  }

  public static UdpStatisticsHandler getInstance()
  {
    return INSTANCE;
  }

  public void initFilePath(final String filePath) throws IOException
  {
    final File file = getStatisticsFile(filePath);
    // Deleting any existing file means each run starts with an empty file. The writer below
    // appends with autoflush, so each println reaches the file at once.
    if (file.exists())
    {
      file.delete();
    }

    statWriter = new PrintWriter(new FileWriter(file, true), true);
  }

  public void set(final long receivedBytes, final long sentBytes, final long receivedPackages, final long sentPackages, final long missingPackages, final long outOfOrderPackages)
  {
    this.receivedBytes = receivedBytes;
    this.sentBytes = sentBytes;
    this.receivedPackages = receivedPackages;
    this.sentPackages = sentPackages;
    this.missingPackages = missingPackages;
    this.outOfOrderPackages = outOfOrderPackages;
  }

  public void print()
  {
    // Changes to bytes, dropped or out-of-order counts alone write nothing. For example, after
    // set(…,10,5,…) and print, calling print again with the same counts is skipped.
    if (lastReceivedPackages != receivedPackages || lastSentPackages != sentPackages)
    {
      final StringBuilder sb = new StringBuilder();
      sb.append(DATE_FORMAT.format(new Date()));
      sb.append(" UDP");
      sb.append(" received bytes: ").append(receivedBytes);
      sb.append(" sent bytes: ").append(sentBytes);
      sb.append(" received datagrams: ").append(receivedPackages);
      sb.append(" sent datagrams: ").append(sentPackages);
      sb.append(" dropped datagrams: ").append(missingPackages);
      sb.append(" out-of-order datagrams: ").append(outOfOrderPackages);

      statWriter.println(sb.toString());

      lastReceivedPackages = receivedPackages;
      lastSentPackages = sentPackages;
    }
  }

  private static File getStatisticsFile(String filePath)
  {
    if (filePath.contains("${hostname}"))
    {
      // If the host lookup fails, the placeholder becomes empty, so "/logs/${hostname}.txt" turns
      // into "/logs/.txt".
      String hostname = "";
      try
      {
        hostname = InetAddress.getLocalHost().getHostName();
      }
      catch (UnknownHostException e)
      {
        // intentionally blank
      }
      filePath = filePath.replace("${hostname}", hostname);
    }

    return new File(filePath);
  }
}
