package net.lorletix.command.lib.mariadb.plugin.authentication.standard;

import net.lorletix.command.lib.mariadb.Configuration;
import net.lorletix.command.lib.mariadb.HostAddress;
import net.lorletix.command.lib.mariadb.plugin.AuthenticationPlugin;
import net.lorletix.command.lib.mariadb.plugin.AuthenticationPluginFactory;

public class SendPamAuthPacketFactory implements AuthenticationPluginFactory {

  @Override
  public String type() {
    return "dialog";
  }

  @Override
  public AuthenticationPlugin initialize(String authenticationData, byte[] seed, Configuration conf, HostAddress hostAddress) {
    // Gets the password and configuration but not the seed, unlike the password-hashing factories.
    return new SendPamAuthPacket(authenticationData, conf);
  }

}
