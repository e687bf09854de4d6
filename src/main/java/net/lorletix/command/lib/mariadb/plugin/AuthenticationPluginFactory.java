package net.lorletix.command.lib.mariadb.plugin;

import net.lorletix.command.lib.mariadb.Configuration;
import net.lorletix.command.lib.mariadb.HostAddress;

/**
 * Password mechanism plugin factory.
 */
public interface AuthenticationPluginFactory {

  /**
   * Return plugin type name.
   * @return plugin type
   */
  String type();

  /**
   * Create plugin instance.
   * @param authenticationData password
   * @param seed seed send by server
   * @param conf connection string options
   * @param hostAddress server address
   * @return authentication plugin instance
   */
  AuthenticationPlugin initialize(String authenticationData, byte[] seed, Configuration conf, HostAddress hostAddress);

  /**
   * Indicate that SSL is required before doing authentication.
   * @return true if ssl connection is needed before authentication.
   */
  default boolean requireSsl() {
    // Defaults to false so most factories need not override. A factory returning true needs SSL
    // established before authentication starts.
    return false;
  }
}
