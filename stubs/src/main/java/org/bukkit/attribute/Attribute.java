// Stand-in for Paper's API: entity attributes.
package org.bukkit.attribute;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Attribute implements Keyed {
    MAX_HEALTH, MOVEMENT_SPEED, FLYING_SPEED, ATTACK_DAMAGE, ATTACK_SPEED, ATTACK_KNOCKBACK, ARMOR,
    ARMOR_TOUGHNESS, KNOCKBACK_RESISTANCE, LUCK, MAX_ABSORPTION, SCALE, STEP_HEIGHT, JUMP_STRENGTH, GRAVITY,
    SAFE_FALL_DISTANCE, FALL_DAMAGE_MULTIPLIER, BLOCK_INTERACTION_RANGE, ENTITY_INTERACTION_RANGE,
    FOLLOW_RANGE;

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
