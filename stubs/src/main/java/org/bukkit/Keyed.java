// Stand-in for Paper's API: something with a namespaced key.
package org.bukkit;

public interface Keyed {

    NamespacedKey getKey();
}
