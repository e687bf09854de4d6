/*
 * Builds the list of entries a menu item repeats over. entries reads the item's source name to
 * pick one builder (online players, worlds, visible custom commands, a comma list or a number
 * range), then passes the result through filter and sort. Every builder returns a new mutable list
 * whose entries carry an extras map with "entry" plus keys particular to that source. filter binds
 * those extras into a derived context for each entry to test the item's condition, and sort then
 * reorders the surviving list in place.
 */
package net.lorletix.command.menu.source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.command.CommandCore;
import net.lorletix.command.core.text.NumberUtil;
import net.lorletix.command.custom.CustomCommand;
import net.lorletix.command.menu.MenuItemDefinition;
import net.lorletix.command.script.ExecContext;
import net.lorletix.command.script.expr.Expression;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * The dynamic data sources a menu item can iterate over.
 *
 * <p>A source yields a list of {@link Entry}: the value itself, plus a few
 * per-entry extras that are bound into the context when the entry is filtered.</p>
 */
public final class Sources {

    /** One entry of a source: its value and the extras it exposes. */
    public record Entry(String value, Map<String, String> extras) {
        /**
         * Makes an entry with no extras; filter still binds "entry" to the value.
         */
        public static Entry of(String value) {
            return new Entry(value, Map.of());
        }
    }

    private Sources() {}

    public static List<Entry> entries(CommandCore core, MenuItemDefinition item, ExecContext ctx) {
        // Trimming and lower-casing let " Players " match; a null source becomes "" and falls to
        // the default branch, giving an empty list.
        String source = item.source == null ? "" : item.source.trim().toLowerCase(Locale.ROOT);
        List<Entry> base = switch (source) {
            case "players" -> players(ctx);
            case "worlds" -> worlds();
            case "commands" -> commands(core, ctx);
            case "list" -> list(core, item, ctx);
            case "range" -> range(core, item, ctx);
            default -> new ArrayList<>();
        };
        // Filtering runs before sorting so only kept entries are sorted; sort mutates the list in
        // place, so whatever filter returns must be mutable, and every path here yields an
        // ArrayList.
        List<Entry> filtered = filter(item, ctx, base);
        sort(item, filtered);
        return filtered;
    }

    // ------------------------------------------------------------------
    // Sources
    // ------------------------------------------------------------------

    private static List<Entry> players(ExecContext ctx) {
        List<Entry> out = new ArrayList<>();
        // Reads the players online at the moment of the call, so the menu reflects the current
        // server state.
        for (Player player : Bukkit.getOnlinePlayers()) {
            Map<String, String> extras = new LinkedHashMap<>();
            extras.put("entry", player.getName());
            extras.put("entry_uuid", player.getUniqueId().toString());
            extras.put("entry_world", player.getWorld().getName());
            extras.put("entry_ping", String.valueOf(player.getPing()));
            extras.put("entry_health", NumberUtil.plain(player.getHealth()));
            out.add(new Entry(player.getName(), extras));
        }
        return out;
    }

    private static List<Entry> worlds() {
        List<Entry> out = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            Map<String, String> extras = new LinkedHashMap<>();
            extras.put("entry", world.getName());
            extras.put("entry_players", String.valueOf(world.getPlayers().size()));
            extras.put("entry_time", String.valueOf(world.getTime()));
            out.add(new Entry(world.getName(), extras));
        }
        return out;
    }

    private static List<Entry> commands(CommandCore core, ExecContext ctx) {
        List<Entry> out = new ArrayList<>();
        for (CustomCommand command : core.commands().all()) {
            // Disabled and hidden commands are never listed.
            if (!command.enabled() || command.hidden()) continue;
            String permission = command.permission();
            // A permission is checked only when both it and the actor are present; with no actor,
            // restricted commands are still listed.
            if (permission != null && !permission.isBlank()
                    && ctx.actor() != null && !ctx.actor().hasPermission(permission)) continue;
            Map<String, String> extras = new LinkedHashMap<>();
            extras.put("entry", command.fullName());
            extras.put("entry_description", command.description());
            out.add(new Entry(command.fullName(), extras));
        }
        return out;
    }

    private static List<Entry> list(CommandCore core, MenuItemDefinition item, ExecContext ctx) {
        // sourceValue is resolved through the context first, so placeholders can supply the list.
        String raw = ctx.resolve(item.sourceValue == null ? "" : item.sourceValue);
        List<Entry> out = new ArrayList<>();
        if (raw.isBlank()) return out;
        int index = 0;
        // For "a, ,b" the blank part is skipped before the counter advances, giving "a" index 0
        // and "b" index 1.
        for (String part : raw.split(",")) {
            String value = part.trim();
            if (value.isEmpty()) continue;
            Map<String, String> extras = new LinkedHashMap<>();
            extras.put("entry", value);
            extras.put("entry_index", String.valueOf(index++));
            out.add(new Entry(value, extras));
        }
        return out;
    }

    private static List<Entry> range(CommandCore core, MenuItemDefinition item, ExecContext ctx) {
        // A missing sourceValue means the range "1-9".
        String raw = ctx.resolve(item.sourceValue == null ? "1-9" : item.sourceValue).trim();
        long from = 1;
        long to = 9;
        int dash = raw.indexOf('-');
        // A dash at position 0 is not taken as a separator, so "-5" goes to the single-number
        // branch.
        if (dash > 0) {
            from = NumberUtil.toLong(raw.substring(0, dash), 1);
            to = NumberUtil.toLong(raw.substring(dash + 1), 9);
        } else {
            // A single number is the upper bound with the start left at 1: "5" gives 1 to 5.
            to = NumberUtil.toLong(raw, 9);
        }
        // "1-1000" becomes 1 to 501; when to is below from the loop never runs and the list is
        // empty.
        if (to - from > 500) to = from + 500; // cap the range at 501 entries
        List<Entry> out = new ArrayList<>();
        int index = 0;
        // "3-7" yields the values 3 to 7 with entry_index 0 to 4.
        for (long i = from; i <= to; i++) {
            Map<String, String> extras = new LinkedHashMap<>();
            extras.put("entry", String.valueOf(i));
            extras.put("entry_index", String.valueOf(index++));
            out.add(new Entry(String.valueOf(i), extras));
        }
        return out;
    }

    // ------------------------------------------------------------------
    // Shaping
    // ------------------------------------------------------------------

    /** {@code source-filter} is a condition evaluated per entry, with the
     *  entry's own keys in scope — so it can read a player's health, a world's
     *  player count, whatever the source exposed. */
    private static List<Entry> filter(MenuItemDefinition item, ExecContext ctx, List<Entry> entries) {
        // With no filter the same list comes back unchanged.
        if (item.sourceFilter == null || item.sourceFilter.isBlank()) return entries;
        String expression = item.sourceFilter.trim();
        // An optional "condition:" prefix is accepted and stripped.
        int colon = expression.indexOf(':');
        // Only a "condition" prefix is stripped, in any case; "x:y" stays whole.
        if (colon > 0 && expression.substring(0, colon).equalsIgnoreCase("condition")) {
            expression = expression.substring(colon + 1).trim();
        }
        List<Entry> kept = new ArrayList<>();
        for (Entry entry : entries) {
            // A new derived context for each entry stops one entry's extras leaking into the next
            // test.
            ExecContext scoped = ctx.derive(ctx.sourceId());
            for (Map.Entry<String, String> e : entry.extras().entrySet()) {
                scoped.extra(e.getKey(), e.getValue());
            }
            // Set after the extras so "entry" always holds the entry's value.
            scoped.extra("entry", entry.value());
            try {
                // The expression is compiled again for each entry.
                if (Expression.compile(expression).test(scoped)) {
                    kept.add(entry);
                }
            } catch (Exception failure) {
                // A broken filter must not blank the whole menu: show everything.
                return entries;
            }
        }
        return kept;
    }

    private static void sort(MenuItemDefinition item, List<Entry> entries) {
        // The sort mode is trimmed and lower-cased; a null or unknown mode keeps the order the
        // source produced.
        String mode = item.sourceSort == null ? "none" : item.sourceSort.trim().toLowerCase(Locale.ROOT);
        switch (mode) {
            // Sorts by value, ignoring case.
            case "name", "nome", "alpha" -> entries.sort((a, b) -> a.value().compareToIgnoreCase(b.value()));
            case "random" -> Collections.shuffle(entries);
            default -> { /* keep natural order */ }
        }
    }
}
