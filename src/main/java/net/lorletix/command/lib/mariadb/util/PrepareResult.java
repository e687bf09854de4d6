package net.lorletix.command.lib.mariadb.util;

/**
 * Prepare result containing sql parsed informations.
 */
public interface PrepareResult {

  /**
   * Get sql statement.
   *
   * @return sql statement
   */
  String getSql();

  /**
   * Get expected param statement in sql statement (permit to avoid parsing again).
   *
   * @return return param count
   */
  int getParamCount();
}
