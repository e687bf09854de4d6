package net.lorletix.command.lib.mariadb.util;

import javax.net.SocketFactory;

import net.lorletix.command.lib.mariadb.Configuration;

/**
 * Socket factory that use {@link Configuration} settings.
 */
public abstract class ConfigurableSocketFactory extends SocketFactory {

  /**
   * Set configuration.
   *
   * @param conf configuration
   * @param host connection host
   */
  public abstract void setConfiguration(Configuration conf, String host);

}
