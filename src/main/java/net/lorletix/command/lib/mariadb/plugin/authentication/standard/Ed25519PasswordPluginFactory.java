package net.lorletix.command.lib.mariadb.plugin.authentication.standard;

import net.lorletix.command.lib.mariadb.Configuration;
import net.lorletix.command.lib.mariadb.HostAddress;
import net.lorletix.command.lib.mariadb.plugin.AuthenticationPlugin;
import net.lorletix.command.lib.mariadb.plugin.AuthenticationPluginFactory;

public class Ed25519PasswordPluginFactory implements AuthenticationPluginFactory {

  @Override
  public String type() {
    return "client_ed25519";
  }

  @Override
  public AuthenticationPlugin initialize(String authenticationData, byte[] seed, Configuration conf, HostAddress hostAddress) {
    // Only the password and server seed are passed on; the configuration and host address are
    // unused by this factory.
    return new Ed25519PasswordPlugin(authenticationData, seed);
  }

}
