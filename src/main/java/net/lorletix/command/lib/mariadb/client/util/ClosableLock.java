package net.lorletix.command.lib.mariadb.client.util;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Explicit lock class, released by {@link #close()} so it can be used in try-with-resources.
 */
public final class ClosableLock extends ReentrantLock implements AutoCloseable {

  private static final long serialVersionUID = -8041187539350329669L;

  /**
   * Lock current object.
   * @return current lock object
   */
  public ClosableLock closeableLock() {
    // Locks before returning, so try (ClosableLock l = lock.closeableLock()) releases exactly the
    // hold taken here.
    lock();
    return this;
  }

  @Override
  public void close() {
    unlock();
  }

}
