package net.lorletix.command.lib.mariadb.plugin.authentication.addon;

import net.lorletix.command.lib.mariadb.Configuration;
import net.lorletix.command.lib.mariadb.HostAddress;
import net.lorletix.command.lib.mariadb.plugin.AuthenticationPlugin;
import net.lorletix.command.lib.mariadb.plugin.AuthenticationPluginFactory;

public class SendGssApiAuthPacketFactory implements AuthenticationPluginFactory {

  @Override
  public String type() {
    return "auth_gssapi_client";
  }

  @Override
  public AuthenticationPlugin initialize(String authenticationData, byte[] seed, Configuration conf, HostAddress hostAddress) {
    // The password and host address are not passed on; only the server seed and configuration
    // reach the plugin.
    return new SendGssApiAuthPacket(seed, conf);
  }

}
