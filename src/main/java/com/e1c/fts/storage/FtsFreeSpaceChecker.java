/*
 * Decides whether the disk holding a folder has too little free space and throws
 * FtsFreeSpaceNotEnoughException when it does. The last measurement is cached, so the file system
 * is queried at most once per update period. checkFreeSpace uses a five-second period.
 * checkFreeSpaceFast first reads the volatile flag and measures only while it is set, using twice
 * the period. The last check time, free bytes and percent are written together under the object's
 * monitor, and the flag is volatile so it can be read without locking.
 */
package com.e1c.fts.storage;

import com.e1c.core.io.Fs;
import com.e1c.fts.api.exception.FtsFreeSpaceNotEnoughException;
import com.e1c.fts.api.storage.IFtsFreeSpaceChecker;
import com.e1c.meta.Threadsafe;

import java.util.Objects;

@Threadsafe
public class FtsFreeSpaceChecker implements IFtsFreeSpaceChecker {

  //--------------------------- common fields --------------------------------//

  /** The hard-drive partition to check free space. */
  protected final String checkFolder;

  /**
   * The limit (in milliseconds) of time after which free space must be
   * definitely updated in the file system.
   */
  protected final long minUpdatePeriod = 5000;

  /** The last time (in millis) the free space check was done. */
  protected long lastCheckTime;

  /** The last free space in percents. */
  protected double lastFreeSpacePercent;

  /** The last free space in bytes. */
  protected long lastFreeSpace;

  /**
   * Is the engine shutting down because of a limit of free disk space.
   */
  protected volatile boolean isFreeSpaceNotEnough;

  /** The minimum free disk space in percent to run the search engine. */
  protected int minFreeSpacePercent = 10;

  /**
   * The minimum free disk space in gigabytes to run the search engine. When
   * the free space percent is below its limit, the search engine keeps
   * running as long as the free space is not less than this value.
   * <p>
   * It's useful when the total disk space represents a big value. For
   * example, on a 1-Tb disk a 5% free space is still about 50 Gb.
   * <p>
   * A non-positive value will be turned to -1 to signal that the flag is not
   * used to verify free space limit.
   */
  protected int minFreeSpaceInGigaBytes = 25;


  public FtsFreeSpaceChecker(
      String checkFolderPath,
      int minFreeSpacePercent,
      int minFreeSpaceInGigaBytes)
  {
    // A percent outside 1..100 is rejected. A non-positive gigabyte limit becomes -1, which turns
    // off the gigabyte fallback.
    if (minFreeSpacePercent < 1 || minFreeSpacePercent > 100) {
      throw new IllegalArgumentException("The parameter minFreeSpacePercent must " +
          "be in range [1..100].");
    }

    if (minFreeSpaceInGigaBytes <= 0) {
      minFreeSpaceInGigaBytes = -1;
    }

    this.checkFolder = Objects.requireNonNull(checkFolderPath);
    // A zero last check time makes the first check always query the file system.
    this.lastCheckTime = 0;
    this.lastFreeSpace = 0;
    this.isFreeSpaceNotEnough = false;
    this.lastFreeSpacePercent = 0.0;

    this.minFreeSpacePercent = minFreeSpacePercent;
    this.minFreeSpaceInGigaBytes = minFreeSpaceInGigaBytes;
  }

  //---------------------------- public api ----------------------------------//

  protected final long getLastFreeSpace() {
    synchronized (this) {
      return lastFreeSpace;
    }
  }

  @Override
  public void checkFreeSpace() throws FtsFreeSpaceNotEnoughException {
    if (updatedFreeSpaceNotEnough(minUpdatePeriod)) {
      throw newFreeSpaceNotEnoughException(getLastFreeSpace());
    }
  }

  @Override
  public void checkFreeSpaceFast() throws FtsFreeSpaceNotEnoughException {
    // While the flag is false, nothing is measured or thrown, so this path costs one volatile read
    // until a full check sets the flag.
    if (isFreeSpaceNotEnough && updatedFreeSpaceNotEnough(minUpdatePeriod * 2)) {
      throw newFreeSpaceNotEnoughException(getLastFreeSpace());
    }
  }

  public boolean isFreeSpaceNotEnough() {
    return isFreeSpaceNotEnough;
  }

  public long getLastCheckTime() {
    synchronized (this) {
      return lastCheckTime;
    }
  }

  //------------------------ protected methods -------------------------------//

  protected boolean updatedFreeSpaceNotEnough(long updatePeriod) {
    long time = System.currentTimeMillis();
    long delta = time - getLastCheckTime();
    // Inside the period, the cached flag is returned without touching the disk.
    if (delta < updatePeriod) {
      return isFreeSpaceNotEnough;
    }

    long total = Fs.getTotalSpace(checkFolder);
    long free = Fs.getFreeSpace(checkFolder);
    // Example: 40 GB free of 500 GB gives 8.0 percent. A zero total makes the double division
    // yield infinity or NaN, not an exception.
    double percent = (((double)free) * 100) / total;

    boolean notEnough;
    synchronized (this) {
      lastFreeSpacePercent = percent;
      lastFreeSpace = free;
      lastCheckTime = time;

      // The cached values and the flag are set in one synchronized block, so readers under the
      // same lock never mix the time of one measurement with the bytes of another.
      isFreeSpaceNotEnough = isFreeSpaceNotEnough(lastFreeSpacePercent,
          total, free);
      notEnough = isFreeSpaceNotEnough;
    }

    return notEnough;
  }

  protected boolean isFreeSpaceNotEnough(double freeSpacePercent,
      long totalSpace, long freeSpace)
  {
    // Space is enough when the percent meets the limit. Otherwise the gigabyte limit decides, if
    // it is enabled.
    if (freeSpacePercent >= minFreeSpacePercent) {
      return false;
    }

    if (minFreeSpaceInGigaBytes < 0) {
      return true;
    }

    // Free space counts in whole gibibytes, rounded down. With 8 percent free and a 25 GB limit,
    // 24.9 GiB counts as 24 and is not enough, while 30 GiB is enough.
    long freeSpaceInGb = freeSpace / 1073741824L;
    if (freeSpaceInGb < minFreeSpaceInGigaBytes) {
      return true;
    }

    return false;
  }

  protected FtsFreeSpaceNotEnoughException newFreeSpaceNotEnoughException(
      long lastFreeSpaceInBytes)
  {
    // The exception is thrown here rather than returned, so the throw statements at the call sites
    // are never reached.
    throw FtsFreeSpaceNotEnoughException.limitReached(lastFreeSpaceInBytes);
  }
}
