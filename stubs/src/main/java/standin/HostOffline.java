// Stand-in server: a player known by name who may be offline.
package standin;

import java.util.UUID;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

final class HostOffline implements OfflinePlayer {

    private final Host host;
    private final String name;
    private final UUID id;
    /**
     * Only the host's call to played() sets this, whereas a server reads it from stored player
     * data.
     */
    private boolean playedBefore;
    private boolean op;

    HostOffline(Host host, String name, UUID id) {
        this.host = host;
        this.name = name;
        this.id = id;
    }

    void played() {
        this.playedBefore = true;
    }

    @Override
    public UUID getUniqueId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public Player getPlayer() {
        return this.name == null ? null : this.host.getPlayerExact(this.name);
    }

    @Override
    public boolean hasPlayedBefore() {
        return this.playedBefore;
    }

    @Override
    public boolean isOp() {
        Player online = getPlayer();
        return online != null ? online.isOp() : this.op;
    }

    @Override
    public void setOp(boolean value) {
        this.op = value;
        Player online = getPlayer();
        if (online != null) {
            online.setOp(value);
        }
    }
}
