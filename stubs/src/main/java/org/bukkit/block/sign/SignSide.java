// Stand-in for Paper's API: one side of a sign.
package org.bukkit.block.sign;

import java.util.List;
import net.kyori.adventure.text.Component;

public interface SignSide {

    List<Component> lines();

    Component line(int index);

    void line(int index, Component line);
}
