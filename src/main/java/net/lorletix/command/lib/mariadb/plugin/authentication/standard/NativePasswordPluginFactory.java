package net.lorletix.command.lib.mariadb.plugin.authentication.standard;

import net.lorletix.command.lib.mariadb.Configuration;
import net.lorletix.command.lib.mariadb.HostAddress;
import net.lorletix.command.lib.mariadb.plugin.AuthenticationPlugin;
import net.lorletix.command.lib.mariadb.plugin.AuthenticationPluginFactory;

public class NativePasswordPluginFactory implements AuthenticationPluginFactory {

  @Override
  public String type() {
    return "mysql_native_password";
  }

  @Override
  public AuthenticationPlugin initialize(String authenticationData, byte[] seed, Configuration conf, HostAddress hostAddress) {
    // Receives just the password and seed; the configuration and host address play no part in this
    // method.
    return new NativePasswordPlugin(authenticationData, seed);
  }

}
