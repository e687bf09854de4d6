// Stand-in for Paper's API: an entity with health and effects.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Entity {

    AttributeInstance getAttribute(Attribute attribute);

    double getHealth();

    void setHealth(double health);

    void damage(double amount);

    boolean addPotionEffect(PotionEffect effect);

    Collection<PotionEffect> getActivePotionEffects();

    void removePotionEffect(PotionEffectType type);

    Player getKiller();

    Entity getTargetEntity(int maxDistance);

    Block getTargetBlockExact(int maxDistance);
}
