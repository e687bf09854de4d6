package net.lorletix.command.lib.mariadb.util.timeout;

/**
 * Class for handling query timeout.
 */
public interface QueryTimeoutHandler extends AutoCloseable {

  /**
   * Initialize query timeout instance.
   *
   * @param queryTimeout timeout in seconds
   * @return new instance
   */
  QueryTimeoutHandler create(final int queryTimeout);

  /**
   * Redeclared without throws so try-with-resources needs no checked catch.
   */
  @Override
  void close();

}
