package net.lorletix.command.core.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.command.core.gui.ItemBuilder;
import net.lorletix.command.core.text.MessageService;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.core.text.NumberUtil;
import net.lorletix.command.core.text.Text;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Items and inventories: material names, counting, taking and giving, and the
 * item spec {@code material [amount] [name:'…'] [lore:'a|b'] [enchant:X:2] [glow] [unbreakable]}.
 */
public final class Items {

    /** The outcome of {@link #parse}: when {@code ok} is false there is no item; problems are warnings otherwise. */
    public record Parsed(boolean ok, List<Msg> problems, ItemStack item) {}

    private static final Map<String, Color> COLOURS = Map.ofEntries(
            Map.entry("white", Color.WHITE), Map.entry("silver", Color.SILVER), Map.entry("gray", Color.GRAY),
            Map.entry("grey", Color.GRAY), Map.entry("black", Color.BLACK), Map.entry("red", Color.RED),
            Map.entry("maroon", Color.MAROON), Map.entry("yellow", Color.YELLOW), Map.entry("olive", Color.OLIVE),
            Map.entry("lime", Color.LIME), Map.entry("green", Color.GREEN), Map.entry("aqua", Color.AQUA),
            Map.entry("teal", Color.TEAL), Map.entry("blue", Color.BLUE), Map.entry("navy", Color.NAVY),
            Map.entry("fuchsia", Color.FUCHSIA), Map.entry("purple", Color.PURPLE), Map.entry("orange", Color.ORANGE));

    private Items() {
    }

    /** A material by name ({@code diamond_sword}, {@code minecraft:stone}), or null. */
    public static Material material(String name) {
        return name == null || name.isBlank() ? null : Material.matchMaterial(name.trim());
    }

    /** How many of {@code material} the player's main inventory holds. */
    public static int count(Player player, Material material) {
        int total = 0;
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item != null && item.getType() == material) {
                total += item.getAmount();
            }
        }
        return total;
    }

    /** Take up to {@code amount} of {@code material}; returns how many were taken. */
    public static int remove(Player player, Material material, int amount) {
        var inventory = player.getInventory();
        int left = amount;
        int slots = inventory.getStorageContents().length;
        for (int slot = 0; slot < slots && left > 0; slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType() != material) {
                continue;
            }
            int taken = Math.min(left, item.getAmount());
            left -= taken;
            if (taken == item.getAmount()) {
                inventory.setItem(slot, null);
            } else {
                item.setAmount(item.getAmount() - taken);
                inventory.setItem(slot, item);
            }
        }
        return amount - left;
    }

    /** Give an item; whatever does not fit is dropped at the player's feet, not lost. */
    public static void give(Player player, ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return;
        }
        for (ItemStack rest : player.getInventory().addItem(item).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), rest);
        }
    }

    /** The shown name: the custom name without formatting, else the material in words. Null gives "". */
    public static String nameOf(ItemStack item) {
        if (item == null) {
            return "";
        }
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) {
            return Text.plain(meta.displayName());
        }
        String words = item.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return words.isEmpty() ? words : Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    /** Free slots in the main inventory. */
    public static int emptySlots(Player player) {
        int free = 0;
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item == null || item.getType().isAir()) {
                free++;
            }
        }
        return free;
    }

    /** A colour by name ({@code red}) or as {@code #rrggbb}, or null. */
    public static Color colour(String name) {
        if (name == null) {
            return null;
        }
        String lower = name.trim().toLowerCase(Locale.ROOT);
        if (lower.matches("#[0-9a-f]{6}")) {
            return Color.fromRGB(Integer.parseInt(lower.substring(1), 16));
        }
        return COLOURS.get(lower);
    }

    /**
     * Split a line into words. Single or double quotes at the start of a word or
     * after a {@code :} keep spaces together and are dropped:
     * {@code greet "Mr Smith" name:'A b'} gives {@code greet}, {@code Mr Smith}, {@code name:A b}.
     */
    public static List<String> tokenize(String line) {
        List<String> tokens = new ArrayList<>();
        if (line == null) {
            return tokens;
        }
        StringBuilder current = new StringBuilder();
        boolean inWord = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                if (inWord) {
                    tokens.add(current.toString());
                    current.setLength(0);
                    inWord = false;
                }
                continue;
            }
            boolean opens = (c == '\'' || c == '"') && (current.length() == 0 || current.charAt(current.length() - 1) == ':');
            int close = opens ? line.indexOf(c, i + 1) : -1;
            if (close > 0) {
                current.append(line, i + 1, close);
                i = close;
            } else {
                current.append(c);
            }
            inWord = true;
        }
        if (inWord) {
            tokens.add(current.toString());
        }
        return tokens;
    }

    /** Read an item spec. Names and lore are drawn by the message service, so they take colour codes. */
    public static Parsed parse(String spec, MessageService messages) {
        List<String> tokens = tokenize(spec);
        List<Msg> problems = new ArrayList<>();
        Material material = tokens.isEmpty() ? null : material(tokens.get(0));
        if (material == null || material.isAir()) {
            problems.add(Msg.of("note.unknown-material", "value", tokens.isEmpty() ? "" : tokens.get(0)));
            return new Parsed(false, problems, null);
        }
        int amount = 1;
        int from = 1;
        if (tokens.size() > 1 && NumberUtil.isNumber(tokens.get(1))) {
            amount = (int) Math.max(1, Math.min(64 * 36, NumberUtil.toLong(tokens.get(1), 1)));
            from = 2;
        }
        ItemBuilder builder = ItemBuilder.of(material);
        for (String token : tokens.subList(from, tokens.size())) {
            String lower = token.toLowerCase(Locale.ROOT);
            if (lower.startsWith("name:")) {
                builder.name(messages.parse(token.substring(5)));
            } else if (lower.startsWith("lore:")) {
                List<Component> lore = new ArrayList<>();
                for (String line : token.substring(5).split("\\|", -1)) {
                    lore.add(messages.parse(line));
                }
                builder.lore(lore);
            } else if (lower.startsWith("enchant:")) {
                String[] parts = token.substring(8).split(":");
                NamespacedKey key = NamespacedKey.fromString(parts[0].toLowerCase(Locale.ROOT));
                Enchantment enchantment = key == null ? null : Registry.ENCHANTMENT.get(key);
                if (enchantment == null) {
                    problems.add(Msg.of("note.unknown-enchant", "value", parts[0]));
                } else {
                    builder.enchant(enchantment, parts.length > 1 ? (int) NumberUtil.toLong(parts[1], 1) : 1);
                }
            } else if (lower.equals("glow")) {
                builder.glow(true);
            } else if (lower.equals("unbreakable")) {
                builder.unbreakable(true);
            } else {
                problems.add(Msg.of("note.unknown-option", "value", token));
            }
        }
        ItemStack item = builder.build();
        item.setAmount(amount);
        return new Parsed(true, problems, item);
    }
}
