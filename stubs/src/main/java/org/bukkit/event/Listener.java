// Stand-in for Paper's API: marker for classes with event handlers.
package org.bukkit.event;

public interface Listener {
}
