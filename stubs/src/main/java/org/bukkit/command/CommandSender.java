// Stand-in for Paper's API: anything that can send commands and receive messages.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {

    String getName();

    Server getServer();
}
