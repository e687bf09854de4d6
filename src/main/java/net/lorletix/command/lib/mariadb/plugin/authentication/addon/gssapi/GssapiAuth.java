package net.lorletix.command.lib.mariadb.plugin.authentication.addon.gssapi;

import java.io.IOException;
import java.sql.SQLException;

import net.lorletix.command.lib.mariadb.client.socket.Reader;
import net.lorletix.command.lib.mariadb.client.socket.Writer;

/**
 * Implementations run the whole GSSAPI exchange directly over the supplied socket writer and
 * reader.
 */
public interface GssapiAuth {

  /**
   * Authenticate with GSSAPI.
   * @param writer socket writer
   * @param reader socket reader
   * @param username username
   * @param password password
   * @throws IOException if connection error
   * @throws SQLException if security plugin not set
   */
  void authenticate(Writer writer, Reader reader, String username, String password)
      throws IOException, SQLException;

}
