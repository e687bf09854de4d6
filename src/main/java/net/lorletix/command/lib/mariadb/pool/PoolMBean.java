package net.lorletix.command.lib.mariadb.pool;

/**
 * Interface exposed over JMX for monitoring of pool instance.
 */
public interface PoolMBean {

  /**
   * Get connections currently used by clients queries.
   *
   * @return active connection count.
   */
  long getActiveConnections();

  /**
   * Get total connection count.
   *
   * @return total connections count.
   */
  long getTotalConnections();

  /**
   * Get currently idle connections available for clients.
   *
   * @return currently idle connections.
   */
  long getIdleConnections();

  /**
   * Get number of connection requests.
   *
   * @return number of calls
   */
  long getConnectionRequests();

}
