// Stand-in for Paper's API: something with a custom name.
package org.bukkit;

import net.kyori.adventure.text.Component;

public interface Nameable {

    Component customName();

    void customName(Component name);
}
