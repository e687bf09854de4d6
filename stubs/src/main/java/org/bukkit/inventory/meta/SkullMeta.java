// Stand-in for Paper's API: meta of player heads.
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;
import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {

    boolean hasOwner();

    OfflinePlayer getOwningPlayer();

    boolean setOwningPlayer(OfflinePlayer owner);

    PlayerProfile getPlayerProfile();

    void setPlayerProfile(PlayerProfile profile);

    @Override
    SkullMeta clone();
}
