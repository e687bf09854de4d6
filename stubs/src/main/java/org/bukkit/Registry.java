// Stand-in for Paper's API: keyed lookups of game constants.
package org.bukkit;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Biome;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;

public interface Registry<T extends Keyed> extends Iterable<T> {

    Registry<PotionEffectType> EFFECT = new SimpleRegistry<>(PotionEffectType.values());
    Registry<Enchantment> ENCHANTMENT = new SimpleRegistry<>(Enchantment.values());
    Registry<Material> MATERIAL = new SimpleRegistry<>(Material.values());
    Registry<Sound> SOUNDS = new SimpleRegistry<>(Sound.values());
    Registry<Attribute> ATTRIBUTE = new SimpleRegistry<>(Attribute.values());
    Registry<Biome> BIOME = new SimpleRegistry<>(Biome.values());

    T get(NamespacedKey key);

    default T match(String input) {
        // Only lowercasing happens before parsing in this stub; Bukkit also turns runs of
        // whitespace into underscores, so an input such as "Note Block" finds nothing here but can
        // match in Bukkit.
        NamespacedKey key = NamespacedKey.fromString(input.toLowerCase(java.util.Locale.ROOT));
        return key == null ? null : get(key);
    }

    Stream<T> stream();

    /** A fixed registry over an array of constants. */
    final class SimpleRegistry<T extends Keyed> implements Registry<T> {

        private final Map<NamespacedKey, T> map = new LinkedHashMap<>();

        SimpleRegistry(T[] values) {
            for (T value : values) {
                this.map.put(value.getKey(), value);
            }
        }

        @Override
        public T get(NamespacedKey key) {
            return this.map.get(key);
        }

        @Override
        public Stream<T> stream() {
            return this.map.values().stream();
        }

        @Override
        public Iterator<T> iterator() {
            return this.map.values().iterator();
        }
    }
}
