package com.brinoro.util;

/**
 * Class to schedule something with rate control (based on unit)
 */
public class Limiter {

  /**
   * Length of one accounting window in milliseconds.
   */
  private static final int TIME_LIMIT = 1000;

  private int unitsPerSec;

  private long units;

  private long timestamp;

  /**
   * unitsPerSec must be positive, since the wait time divides by it.
   */
  public Limiter(int unitsPerSec) {
    this.unitsPerSec = unitsPerSec;
    reset();
  }

  /*
   * Blocks until the processing of "n" units may start, then accounts for them.
   */

  public void processUnits(int n) {

    long now = System.currentTimeMillis();
    long endTime = now + getTimeForUnits(n);

    // Sleeps until the computed end time; an interrupt is swallowed and the wait resumes.
    while (endTime > now) {
      try {
        long wait = endTime - now;

        Thread.sleep(wait);
        now = System.currentTimeMillis();
      } catch (InterruptedException e) {

      }
    }
    // Units are charged after the wait, not before it.
    units += n;
  }

  public void reset() {
    timestamp = System.currentTimeMillis();
    units = 0;
  }

  private long getTimeForUnits(int n) {
    long remain = 0; // remaining miliseconds

    // How many units we have to wait for
    long numToWaitFor = n - availableCapacity();
    if (numToWaitFor <= 0)
      numToWaitFor = 0; // enough capacity, no need to wait

    else {
      // Get free miliseconds this second
      remain = TIME_LIMIT - (System.currentTimeMillis() - timestamp);
      if (remain < 0)
        remain = 0;

      // Reduce wait by full seconds (do not wait for these)
      numToWaitFor -= unitsPerSec;

      // Wait only for the remaining units
      if (numToWaitFor < 0)
        numToWaitFor = 0; // don't wait for this exact second
    }

    // Example: unitsPerSec 100, 250 units over capacity and 400 ms left gives 150 further units,
    // 1000 * 150 / 100 + 400 = 1900 ms.
    return (int) (1000 * numToWaitFor / unitsPerSec + remain);
  }

  private long availableCapacity() {
    // Starting a new window here discards units used in the previous one.
    long timeSpent = System.currentTimeMillis() - timestamp;

    // If a second elapsed then reset
    if (timeSpent > TIME_LIMIT)
      reset();

    // Substract used up units from alloted units
    long capacity = unitsPerSec - units;

    // Cannot be negative
    if (capacity < 0)
      capacity = 0;

    return capacity;

  }
}
