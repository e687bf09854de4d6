package net.lorletix.command.lib.mariadb.plugin.authentication.standard;

import net.lorletix.command.lib.mariadb.Configuration;
import net.lorletix.command.lib.mariadb.HostAddress;
import net.lorletix.command.lib.mariadb.plugin.AuthenticationPlugin;
import net.lorletix.command.lib.mariadb.plugin.AuthenticationPluginFactory;

public class ParsecPasswordPluginFactory implements AuthenticationPluginFactory {

  @Override
  public String type() {
    return "parsec";
  }

  @Override
  public AuthenticationPlugin initialize(String authenticationData, byte[] seed, Configuration conf, HostAddress hostAddress) {
    // Only the password and seed are forwarded; the configuration and host address are ignored
    // here.
    return new ParsecPasswordPlugin(authenticationData, seed);
  }

}
