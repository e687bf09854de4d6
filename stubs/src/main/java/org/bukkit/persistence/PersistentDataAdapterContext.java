// Stand-in for Paper's API: context handed to PersistentDataType conversions.
package org.bukkit.persistence;

public interface PersistentDataAdapterContext {

    PersistentDataContainer newPersistentDataContainer();
}
