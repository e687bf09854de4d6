package net.lorletix.command.menu;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.command.CommandCore;
import net.lorletix.command.core.config.ConfigFile;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.license.Limits;
import net.lorletix.command.requirement.RequirementList;
import net.lorletix.command.script.ExecContext;
import net.lorletix.command.script.ScriptCompiler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Loaded menus and open views.
 *
 * <p>Update policy: a menu refreshes automatically only if its file
 * declares {@code update-interval} or it is animated. Otherwise the
 * inventory is static and changes only via {@link #refresh(Player)} or a reopen.</p>
 */
public final class MenuService {

    private final CommandCore core;
    /**
     * Replaced as a whole by loadAll and not changed afterwards, so readers see either the old map
     * or the complete new one.
     */
    private volatile Map<String, MenuDefinition> menus = new LinkedHashMap<>();
    /**
     * At most one view per player UUID. A new open replaces the previous entry.
     */
    private final Map<UUID, CustomMenuView> open = new ConcurrentHashMap<>();
    private final List<ScriptCompiler.Problem> problems = new ArrayList<>();
    private int ticks;
    private int skipped;

    public MenuService(CommandCore core) {
        this.core = core;
    }

    public void loadAll() {
        Map<String, MenuDefinition> loaded = new LinkedHashMap<>();
        // Problems and the skip count describe only the latest load.
        problems.clear();
        skipped = 0;

        /* The licence limits how many menus may be loaded. */
        Limits limits = core.license().limits();

        MenuLoader loader = new MenuLoader(core);
        for (ConfigFile file : core.configs().inFolder("menus")) {
            // Every file is parsed, even when the limit will skip it, so problems of skipped files
            // are still reported.
            MenuDefinition menu = loader.load(file);
            // The limit is checked against menus accepted so far, before the duplicate check.
            if (!limits.allowsAnotherMenu(loaded.size())) {
                skipped++;
                continue;
            }
            // The first file with a given name wins. Later ones are reported and left out.
            if (loaded.containsKey(menu.name)) {
                problems.add(new ScriptCompiler.Problem(file.id(), menu.name, 0,
                        Msg.of("problem.duplicate-menu"), null));
                continue;
            }
            loaded.put(menu.name, menu);
        }
        problems.addAll(loader.problems());
        // Published only once complete, so get() never sees a half-built map.
        this.menus = loaded;

        /* Report menus left out by the limit. */
        if (skipped > 0) {
            core.logger().info("Free edition: " + loaded.size() + " GUIs loaded, "
                    + skipped + " not. The files stay where they are.");
        }
    }

    /** Number of menus left out by the licence limit on the last load. */
    public int skipped() { return skipped; }

    /** Rereads the menu files, loads new definitions and closes open views of removed menus. */
    public void reload() {
        // The menu files are read from disk again first: removed ones leave, changed and new ones
        // are read in place.
        core.configs().all().values().removeIf(file -> file.id().startsWith("menus/") && !file.file().isFile());
        reread(core.configs().folder("menus"), "menus");
        loadAll();

        // Iterates a copy because entries are removed inside the loop.
        for (Map.Entry<UUID, CustomMenuView> entry : new ArrayList<>(open.entrySet())) {
            // Views whose menu still exists keep their old definition object until reopened.
            MenuDefinition fresh = menus.get(entry.getValue().definition().name);
            if (fresh == null) {
                Player player = core.plugin().getServer().getPlayer(entry.getKey());
                if (player != null) {
                    core.scheduler().entity(player, player::closeInventory);
                }
                // The entry is removed at once, even when the player is offline or the close is
                // still pending.
                open.remove(entry.getKey());
            }
        }
    }

    private void reread(File folder, String id) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String relative = id + "/" + child.getName();
            if (child.isDirectory()) {
                reread(child, relative);
            } else if (relative.toLowerCase(Locale.ROOT).endsWith(".yml")) {
                core.configs().reloadOne(relative);
            }
        }
    }

    public MenuDefinition get(String name) {
        if (name == null) return null;
        return menus.get(name.trim().toLowerCase(Locale.ROOT));
    }

    public Map<String, MenuDefinition> all() {
        return menus;
    }

    public List<String> names() {
        return new ArrayList<>(menus.keySet());
    }

    public int size() {
        return menus.size();
    }

    public List<ScriptCompiler.Problem> problems() {
        return problems;
    }

    /** Menus with an {@code open-command}, command -> definition. */
    public Map<String, MenuDefinition> withOpenCommand() {
        Map<String, MenuDefinition> result = new LinkedHashMap<>();
        for (MenuDefinition menu : menus.values()) {
            if (menu.openCommand != null && !menu.openCommand.isBlank()) {
                // Keys are lower-cased. Two menus with the same command leave the later one in the
                // map.
                result.put(menu.openCommand.toLowerCase(Locale.ROOT), menu);
            }
        }
        return result;
    }

    /* ---- opening -------------------------------------------------------- */

    public boolean open(Player player, String menuName, ExecContext ctx) {
        MenuDefinition definition = get(menuName);
        if (definition == null) return false;
        return open(player, definition, ctx, null);
    }

    public boolean open(Player player, MenuDefinition definition, ExecContext ctx, CustomMenuView parent) {
        // Off the player's owning thread, the whole call is rescheduled and true is returned
        // before any check has run. True therefore means "handled", not "opened"; only an unknown
        // name gives false.
        if (!core.scheduler().owns(player)) {
            core.scheduler().entity(player, () -> open(player, definition, ctx, parent));
            return true;
        }

        /* Open permission, if one is set. */
        if (definition.openPermission != null && !definition.openPermission.isBlank()
                && !player.hasPermission(definition.openPermission)) {
            core.messages().send(player, "command.no-permission", "perm", definition.openPermission);
            return true;
        }

        ExecContext menuCtx = ctx == null ? new ExecContext(core, player, definition.id())
                : ctx.derive(definition.id());

        RequirementList.Entry denied = definition.openRequirements.check(menuCtx);
        if (denied != null) {
            definition.openRequirements.deny(menuCtx, denied);
            return true;
        }

        /* Count the parent chain (stopping at 64) and compare it with the
           configured maximum depth. */
        int depth = 0;
        CustomMenuView cursor = parent;
        // The loop stops at 64 so a cyclic parent chain cannot loop forever. With maxMenuDepth 3,
        // two ancestors open and three are refused.
        while (cursor != null && depth < 64) {
            depth++;
            // A parent that is not a CustomMenuView ends the count.
            cursor = cursor.parent() instanceof CustomMenuView pv ? pv : null;
        }
        if (depth >= core.settings().maxMenuDepth()) {
            core.errors().note("menu", Msg.of("note.nested-menus", "menu", definition.name));
            return true;
        }

        CustomMenuView view = new CustomMenuView(core, player, definition, menuCtx);
        if (parent != null) view.parent(parent);
        // Registered before open() runs, so the view is findable while it opens or while the open
        // is pending.
        open.put(player.getUniqueId(), view);

        /* Open directly when that is safe, otherwise through the entity
           scheduler. */
        if (openNow()) {
            view.open();
        } else {
            core.scheduler().entity(player, view::open);
        }
        return true;
    }

    /**
     * Whether a view may be opened on the current thread: never on Folia,
     * only on the primary thread, and not while an inventory event is being
     * handled.
     */
    private boolean openNow() {
        if (core.scheduler().isFolia()) return false;
        if (!Bukkit.isPrimaryThread()) return false;
        return insideInventoryEvent.get() == 0;
    }

    /**
     * A counter rather than a flag, so nested inventory events unwind correctly.
     */
    private static final ThreadLocal<Integer> insideInventoryEvent =
            ThreadLocal.withInitial(() -> 0);

    /** Bracket an inventory event so that opens inside it go through the scheduler. */
    public static void enterInventoryEvent() {
        insideInventoryEvent.set(insideInventoryEvent.get() + 1);
    }

    public static void exitInventoryEvent() {
        int depth = insideInventoryEvent.get();
        // Never goes below 0, so an unmatched exit does not leave later opens deferred.
        if (depth > 0) insideInventoryEvent.set(depth - 1);
    }

    /* ---- open view registry ---------------------------------------------- */

    public void refresh(Player player) {
        CustomMenuView view = open.get(player.getUniqueId());
        if (view != null) {
            core.scheduler().entity(player, view::refresh);
        }
    }

    public CustomMenuView viewOf(Player player) {
        return open.get(player.getUniqueId());
    }

    public void forget(Player player) {
        open.remove(player.getUniqueId());
    }

    /** Removes only if the view has not since been replaced by a new one. */
    public void forget(Player player, CustomMenuView view) {
        // The two-argument remove only drops the entry while it still maps to this view, so a late
        // close of an old view cannot remove its replacement.
        open.remove(player.getUniqueId(), view);
    }

    public int openCount() {
        return open.size();
    }

    /**
     * Auto-refresh of open menus.
     *
     * <p>A menu is ticked if it declares an {@code update-interval} or is
     * animated. Animated menus without an interval are ticked every 5 calls;
     * views of players who are no longer online are dropped.</p>
     */
    public void tick() {
        // The counter does not advance while nothing is open.
        if (open.isEmpty()) return;
        ticks++;
        for (Map.Entry<UUID, CustomMenuView> entry : new ArrayList<>(open.entrySet())) {
            CustomMenuView view = entry.getValue();
            MenuDefinition definition = view.definition();
            int interval = definition.updateInterval;
            boolean animated = definition.animated();
            if (interval <= 0 && !animated) continue;

            // Animated with no interval gives every 5th call, and update-interval 20 gives every
            // 20th call.
            int every = animated && interval <= 0 ? 5 : Math.max(1, interval);
            // Uses the shared counter, so a view's phase depends on global ticks, not on when it
            // was opened.
            if (ticks % every != 0) {
                continue;
            }
            Player player = core.plugin().getServer().getPlayer(entry.getKey());
            // Offline players' views are dropped only on a tick when their menu is due.
            if (player == null || !player.isOnline()) {
                open.remove(entry.getKey());
                continue;
            }
            core.scheduler().entity(player, view::tick);
        }
    }

    public void closeAll() {
        for (Map.Entry<UUID, CustomMenuView> entry : new ArrayList<>(open.entrySet())) {
            Player player = core.plugin().getServer().getPlayer(entry.getKey());
            if (player != null) {
                // Closes on the calling thread, not through the entity scheduler as reload does.
                player.closeInventory();
            }
        }
        open.clear();
    }
}
