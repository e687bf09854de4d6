package net.lorletix.command.lib.mariadb.export;

import java.sql.SQLException;

import net.lorletix.command.lib.mariadb.BasePreparedStatement;
import net.lorletix.command.lib.mariadb.client.Client;
import net.lorletix.command.lib.mariadb.client.ColumnDecoder;

/**
 * A server-prepared statement: its id plus parameter and column decoders. The columns can be
 * replaced after preparation.
 */
public interface Prepare {

  /**
   * Server prepare close.
   *
   * @throws SQLException if any error occur.
   */
  void close(Client client) throws SQLException;

  void decrementUse(Client client, BasePreparedStatement stmt) throws SQLException;

  int getStatementId();

  ColumnDecoder[] getParameters();

  ColumnDecoder[] getColumns();

  void setColumns(ColumnDecoder[] columns);
}
