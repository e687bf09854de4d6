// Stand-in for Paper's API: an online player.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Locale;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.inventory.ItemStack;

public interface Player extends HumanEntity, OfflinePlayer {

    Component displayName();

    void displayName(Component name);

    Locale locale();

    void updateCommands();

    boolean performCommand(String command);

    void chat(String message);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void stopAllSounds();

    void stopSound(Sound sound);

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    boolean isFlying();

    void setFlying(boolean value);

    boolean isSneaking();

    void setFlySpeed(float value);

    void setWalkSpeed(float value);

    void giveExp(int amount);

    int getTotalExperience();

    void setTotalExperience(int exp);

    int getLevel();

    void setLevel(int level);

    float getExp();

    void setExp(float exp);

    void kick(Component message);

    void openBook(ItemStack book);

    void updateInventory();

    int getPing();

    InetSocketAddress getAddress();

    int getStatistic(Statistic statistic);
}
