// Stand-in server: the plain in-memory server behind org.bukkit.Server (worlds, players, plug-ins, commands, ticks).
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/** The server. Everything that changes game state runs on the ticker's "Server thread". */
final class Host implements Server {

    private static volatile Host current;
    private static final String PLAYERS = "standin-players.txt";

    private final Path workDir;
    private final Ticker ticker = new Ticker();
    private final HostPluginManager pluginManager = new HostPluginManager(this);
    private final HostServices services = new HostServices();
    private final HostCommands commands = new HostCommands(this);
    private final HostConsole console = new HostConsole();
    private final Map<String, HostWorld> worlds = new LinkedHashMap<>();
    private final Map<String, HostPlayer> online = new LinkedHashMap<>();
    private final Map<String, HostOffline> known = new LinkedHashMap<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();

    private Host(Path workDir) {
        this.workDir = workDir;
        for (String name : List.of("world", "world_nether", "world_the_end")) {
            this.worlds.put(name, new HostWorld(this, name));
        }
        try {
            Path file = workDir.resolve(PLAYERS);
            for (String line : Files.exists(file) ? Files.readAllLines(file) : List.<String>of()) {
                String[] parts = line.split(" ");
                HostOffline record = offlinePlayer(parts[0]);
                record.played();
                record.setOp(parts.length > 1 && parts[1].equals("op"));
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Who has played (and who is op), kept across starts on the same folder as a server keeps its player data. */
    private void savePlayers() {
        StringBuilder out = new StringBuilder();
        synchronized (this.known) {
            for (HostOffline record : this.known.values()) {
                if (record.hasPlayedBefore()) {
                    out.append(record.getName()).append(record.isOp() ? " op" : "").append('\n');
                }
            }
        }
        try {
            Files.writeString(this.workDir.resolve(PLAYERS), out);
        } catch (java.io.IOException e) {
            Logger.getLogger("server").warning("Could not save " + PLAYERS + ": " + e);
        }
    }

    static Host current() {
        return current;
    }

    /**
     * Starts a server in {@code workDir}: bStats off, the stand-in suite plug-ins, then the plug-in jar or folder and
     * the further ones in order, loaded and enabled, then the COMMANDS event. Returns once all that ran on the tick
     * thread.
     */
    static Host start(Path workDir, Path plugin, Path... more) {
        Out.routeLogging();
        Host host = new Host(workDir.toAbsolutePath());
        current = host;
        Bukkit.setServer(host);
        host.ticker.onMain(() -> {
            host.boot(plugin, more);
            return null;
        });
        return host;
    }

    private void boot(Path pluginPath, Path... more) throws Exception {
        Path bStats = this.workDir.resolve("plugins/bStats/config.yml");
        Files.createDirectories(bStats.getParent());
        Files.writeString(bStats, "enabled: false\nserverUuid: " + UUID.nameUUIDFromBytes("standin".getBytes())
                + "\nlogFailedRequests: false\nlogSentData: false\nlogResponseStatusText: false\n");
        List<Plugin> loaded = new ArrayList<>();
        try {
            Class<?> suite = Class.forName("standin.suite.SuitePlugins");
            @SuppressWarnings("unchecked")
            Map<String, Supplier<JavaPlugin>> all = (Map<String, Supplier<JavaPlugin>>) suite.getMethod("all").invoke(null);
            for (Map.Entry<String, Supplier<JavaPlugin>> entry : all.entrySet()) {
                JavaPlugin plugin = entry.getValue().get();
                init(plugin, new PluginDescriptionFile(entry.getKey(), "1.0", plugin.getClass().getName()),
                        getClass().getClassLoader());
                loaded.add(plugin);
            }
        } catch (ClassNotFoundException absent) {
            // No stand-in suite in this build.
        }
        List<Path> paths = new ArrayList<>(List.of(more));
        if (pluginPath != null) {
            paths.add(0, pluginPath);
        }
        for (Path path : paths) {
            Plugin plugin = load(path);
            if (plugin != null) {
                loaded.add(plugin);
            }
        }
        // Plug-ins load and enable in list order only; Paper instead sorts them by depend,
        // softdepend and loadbefore before loading any.
        for (Plugin plugin : loaded) {
            try {
                plugin.onLoad();
            } catch (Throwable failure) {
                plugin.getLogger().log(Level.SEVERE, "Error initializing plugin " + plugin.getName(), failure);
            }
        }
        for (Plugin plugin : loaded) {
            this.pluginManager.enablePlugin(plugin);
        }
        for (Plugin plugin : loaded) {
            this.commands.fireCommands(plugin, ReloadableRegistrarEvent.Cause.INITIAL);
        }
        Out.line("console", "Done: " + loaded.size() + " plug-in(s) loaded; type a line, or stop");
    }

    /**
     * Loads a plug-in jar or classes folder as Paper does: its plugin.yml, its own class loader (which also sees the
     * classes of the plug-ins loaded before it, as a {@code depend} does), its data folder.
     */
    private Plugin load(Path path) {
        try {
            URLClassLoader loader = new PluginLoader(path.toAbsolutePath().toUri().toURL(), getClass().getClassLoader(),
                    List.copyOf(this.loaders));
            this.loaders.add(loader);
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) {
                throw new IllegalArgumentException("no plugin.yml in " + path);
            }
            PluginDescriptionFile description;
            Map<?, ?> raw;
            try (InputStream in = yml.openStream()) {
                description = new PluginDescriptionFile(in);
            }
            try (InputStream in = yml.openStream()) {
                raw = new Yaml().load(in);
            }
            JavaPlugin plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance();
            init(plugin, description, loader);
            if (raw.get("permissions") instanceof Map<?, ?> permissions) {
                permissions.forEach((name, spec) -> addDeclared(String.valueOf(name), spec));
            }
            return plugin;
        } catch (Throwable failure) {
            Logger.getLogger("server").log(Level.SEVERE, "Could not load '" + path + "'", failure);
            return null;
        }
    }

    private void init(JavaPlugin plugin, PluginDescriptionFile description, ClassLoader loader) {
        Plugin[] owner = {plugin};
        File dataFolder = this.workDir.resolve("plugins").resolve(description.getName()).toFile();
        plugin.init(this, description, dataFolder, loader, this.commands.lifecycle(owner));
        this.pluginManager.add(plugin);
    }

    /** A permission from plugin.yml's permissions section, with its default. */
    private void addDeclared(String name, Object spec) {
        // Only default and description are read; a children section is ignored here, though Bukkit
        // builds child permissions from it, and any unrecognised default counts as op, where
        // Bukkit rejects an unknown value.
        PermissionDefault value = Permission.DEFAULT_PERMISSION;
        String description = null;
        if (spec instanceof Map<?, ?> map) {
            Object given = map.get("default");
            if (given != null) {
                value = switch (String.valueOf(given).toLowerCase(Locale.ROOT).replace(" ", "")) {
                    case "true" -> PermissionDefault.TRUE;
                    case "false" -> PermissionDefault.FALSE;
                    case "!op", "notop", "!operator", "notoperator", "!admin", "notadmin" -> PermissionDefault.NOT_OP;
                    default -> PermissionDefault.OP;
                };
            }
            description = map.get("description") == null ? null : String.valueOf(map.get("description"));
        }
        if (this.pluginManager.getPermission(name) == null) {
            this.pluginManager.addPermission(new Permission(name, description, value));
        }
    }

    /** Disables the plug-ins (last loaded first), drops the players and stops the threads. Tick thread. */
    void shutdown() {
        Plugin[] plugins = this.pluginManager.getPlugins();
        for (int i = plugins.length - 1; i >= 0; i--) {
            this.pluginManager.disablePlugin(plugins[i]);
        }
        for (HostPlayer player : players()) {
            offlinePlayer(player.getName()).setOp(player.isOp());
        }
        savePlayers();
        synchronized (this.online) {
            this.online.clear();
        }
        for (URLClassLoader loader : this.loaders) {
            try {
                loader.close();
            } catch (java.io.IOException ignored) {
                // Nothing left to do with it.
            }
        }
    }

    /** Stops the threads; after shutdown(). */
    void halt() {
        this.ticker.shutdown();
        if (current == this) {
            current = null;
            Bukkit.setServer(null);
        }
    }

    /** One tick: world clocks, then the due tasks. Tick thread. */
    void tick() {
        this.worlds.values().forEach(HostWorld::tick);
        this.ticker.tick();
    }

    Ticker ticker() {
        return this.ticker;
    }

    HostServices services() {
        return this.services;
    }

    HostCommands commands() {
        return this.commands;
    }

    HostConsole console() {
        return this.console;
    }

    List<HostPlayer> players() {
        synchronized (this.online) {
            return new ArrayList<>(this.online.values());
        }
    }

    HostPlayer online(String name) {
        synchronized (this.online) {
            return this.online.get(name.toLowerCase(Locale.ROOT));
        }
    }

    boolean isOnline(HostPlayer player) {
        return online(player.getName()) == player;
    }

    HostOffline offlinePlayer(String name) {
        synchronized (this.known) {
            return this.known.computeIfAbsent(name.toLowerCase(Locale.ROOT),
                    k -> new HostOffline(this, name, HostPlayer.uuidOf(name)));
        }
    }

    void dropAttachments(Plugin plugin) {
        this.console.dropAttachments(plugin);
        players().forEach(p -> p.dropAttachments(plugin));
    }

    // -- what the console lines do --------------------------------------------------------------------

    /** A player joins: AsyncPlayerPreLoginEvent (on the pool), PlayerJoinEvent, then the command list. */
    void join(String name, boolean op, Locale locale) throws Exception {
        if (online(name) != null) {
            Out.line("console", name + " is already online");
            return;
        }
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name, InetAddress.getLoopbackAddress(),
                HostPlayer.uuidOf(name));
        // No PlayerLoginEvent fires between pre-login and join here, while Paper fires one on the
        // main thread before the player is added.
        this.ticker.submitAsync(() -> this.pluginManager.callEvent(login)).get(30, TimeUnit.SECONDS);
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            Out.line(name, "kicked: " + Out.plain(login.kickMessage()));
            return;
        }
        HostOffline record = offlinePlayer(name);
        HostPlayer player = new HostPlayer(this, name, locale, this.worlds.get("world").getSpawnLocation());
        player.setOp(op || record.isOp());
        synchronized (this.online) {
            this.online.put(name.toLowerCase(Locale.ROOT), player);
        }
        PlayerJoinEvent event = new PlayerJoinEvent(player,
                Component.text(name + " joined the game", NamedTextColor.YELLOW));
        this.pluginManager.callEvent(event);
        record.played();
        savePlayers();
        if (event.joinMessage() != null) {
            Out.line("console", Out.plain(event.joinMessage()));
        }
        this.commands.sendList(player);
    }

    /** A player leaves: its menu closes, PlayerQuitEvent, then it is gone. */
    void quit(HostPlayer player) {
        if (!isOnline(player)) {
            return;
        }
        player.close(InventoryCloseEvent.Reason.DISCONNECT);
        PlayerQuitEvent event = new PlayerQuitEvent(player,
                Component.text(player.getName() + " left the game", NamedTextColor.YELLOW));
        this.pluginManager.callEvent(event);
        synchronized (this.online) {
            this.online.remove(player.getName().toLowerCase(Locale.ROOT));
        }
        offlinePlayer(player.getName()).setOp(player.isOp());
        savePlayers();
        player.hideAllBars();
        if (event.quitMessage() != null) {
            Out.line("console", Out.plain(event.quitMessage()));
        }
    }

    /** A chat line: a command when it starts with /, else AsyncChatEvent on the pool, then shown to the console. */
    void chat(HostPlayer player, String message) {
        if (message.startsWith("/")) {
            typed(player, message);
            return;
        }
        Set<Audience> viewers = new LinkedHashSet<>(players());
        viewers.add(this.console);
        // The line is printed for the console only and never delivered to the player viewers,
        // whereas Paper renders it to every audience left in the event's viewers.
        this.ticker.submitAsync(() -> {
            AsyncChatEvent event = new AsyncChatEvent(true, player, viewers, Component.text(message));
            this.pluginManager.callEvent(event);
            if (!event.isCancelled() && event.viewers().contains(this.console)) {
                Out.line("console", "<" + player.getName() + "> " + Out.plain(event.message()));
            }
        });
    }

    /** A command typed by a player: PlayerCommandPreprocessEvent first, then dispatch. */
    void typed(HostPlayer player, String line) {
        String message = line.startsWith("/") ? line : "/" + line;
        Out.line("console", player.getName() + " issued server command: " + message);
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
        this.pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            dispatchCommand(player, event.getMessage().substring(1));
        }
    }

    /** A command typed at the console: ServerCommandEvent first, then dispatch. */
    void typed(String line) {
        ServerCommandEvent event = new ServerCommandEvent(this.console, line.startsWith("/") ? line.substring(1) : line);
        this.pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            dispatchCommand(this.console, event.getCommand());
        }
    }

    /** Moves a player: PlayerMoveEvent (PlayerTeleportEvent for a teleport or another world), then PlayerChangedWorldEvent. */
    boolean move(HostPlayer player, Location to, boolean teleport) {
        Location from = player.getLocation();
        boolean otherWorld = from.getWorld() != to.getWorld();
        if (teleport) {
            player.close(InventoryCloseEvent.Reason.TELEPORT);
        }
        PlayerMoveEvent event = teleport || otherWorld
                ? new PlayerTeleportEvent(player, from, to.clone(),
                        teleport ? PlayerTeleportEvent.TeleportCause.PLUGIN : PlayerTeleportEvent.TeleportCause.UNKNOWN)
                : new PlayerMoveEvent(player, from, to.clone());
        this.pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        player.place(event.getTo());
        if (event.getTo().getWorld() != from.getWorld()) {
            this.pluginManager.callEvent(new PlayerChangedWorldEvent(player, from.getWorld()));
        }
        return true;
    }

    /** EntityDamageEvent for a player about to take damage; false when cancelled or the player cannot be hurt. */
    boolean damageAllowed(HostPlayer player, double amount) {
        if (player.isInvulnerable()) {
            return false;
        }
        EntityDamageEvent event = new EntityDamageEvent(player, EntityDamageEvent.DamageCause.CUSTOM, amount);
        this.pluginManager.callEvent(event);
        return !event.isCancelled();
    }

    /** Fires PlayerLevelChangeEvent. */
    void levelChanged(HostPlayer player, int before) {
        this.pluginManager.callEvent(new PlayerLevelChangeEvent(player, before, player.getLevel()));
    }

    /** A player died: PlayerDeathEvent (its message to the console), then at once PlayerRespawnEvent at the spawn. */
    void die(HostPlayer player) {
        PlayerDeathEvent death = new PlayerDeathEvent(player, Component.text(player.getName() + " died"));
        this.pluginManager.callEvent(death);
        if (death.deathMessage() != null) {
            Out.line("console", Out.plain(death.deathMessage()));
        }
        player.close(InventoryCloseEvent.Reason.DEATH);
        // Respawn follows at once at the main world's spawn; in the game it waits for the client's
        // respawn request and may use a bed or respawn anchor.
        player.revive();
        PlayerRespawnEvent respawn = new PlayerRespawnEvent(player, this.worlds.get("world").getSpawnLocation());
        this.pluginManager.callEvent(respawn);
        player.place(respawn.getRespawnLocation());
    }

    /**
     * Prints a view: a heading with its title, then the non-empty top slots, one line per distinct item in the order
     * of its first slot; slots holding the same item share the line ({@code 0-8,17: GRAY_STAINED_GLASS_PANE x1 " "}).
     * With {@code withLore}, each item's lore follows it, one {@code     | line} each.
     */
    void printView(HostPlayer player, org.bukkit.inventory.InventoryView view, String heading, boolean withLore) {
        Inventory top = view.getTopInventory();
        Out.line(player.getName(), heading + ": " + Out.plain(view.title()) + " (" + view.getType() + ", "
                + top.getSize() + " slots)");
        Map<String, List<Integer>> slots = new LinkedHashMap<>();
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item != null && !item.isEmpty()) {
                String text = describe(item);
                if (withLore) {
                    for (String line : lore(item)) {
                        text += "\n    | " + line;
                    }
                }
                slots.computeIfAbsent(text, k -> new ArrayList<>()).add(slot);
            }
        }
        slots.forEach((item, where) -> Out.line(player.getName(), "  " + ranges(where) + ": " + item));
    }

    /** {@code 0-3,7} for 0, 1, 2, 3, 7. */
    private static String ranges(List<Integer> slots) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < slots.size(); i++) {
            int start = slots.get(i);
            while (i + 1 < slots.size() && slots.get(i + 1) == slots.get(i) + 1) {
                i++;
            }
            out.append(out.length() > 0 ? "," : "").append(start);
            if (slots.get(i) != start) {
                out.append('-').append(slots.get(i));
            }
        }
        return out.toString();
    }

    /** {@code MATERIAL xN "name"}, the name when the item has one. */
    static String describe(ItemStack item) {
        StringBuilder out = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) {
            out.append(" \"").append(Out.plain(meta.displayName())).append('"');
        }
        return out.toString();
    }

    /** The lore lines of an item, plain. */
    static List<String> lore(ItemStack item) {
        List<String> out = new ArrayList<>();
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasLore()) {
            meta.lore().forEach(line -> out.add(Out.plain(line)));
        }
        return out;
    }

    static String where(Location location) {
        return String.format(Locale.ROOT, "%.1f, %.1f, %.1f in %s", location.getX(), location.getY(), location.getZ(),
                location.getWorld() == null ? "?" : location.getWorld().getName());
    }

    // -- org.bukkit.Server ----------------------------------------------------------------------------

    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: " + getMinecraftVersion() + ")";
    }

    @Override
    public String getBukkitVersion() {
        return getMinecraftVersion() + "-R0.1-SNAPSHOT";
    }

    @Override
    public String getMinecraftVersion() {
        return "1.21.4";
    }

    @Override
    public int getMaxPlayers() {
        // A fixed limit here, where Paper reads max-players from server.properties.
        return 20;
    }

    @Override
    public boolean getOnlineMode() {
        // Always false here; Paper reports the online-mode setting from server.properties.
        return false;
    }

    @Override
    public double[] getTPS() {
        // Fixed at a full 20 for all three averages, while Paper measures them from recent ticks.
        return new double[] {20, 20, 20};
    }

    @Override
    public Logger getLogger() {
        return Logger.getLogger("server");
    }

    @Override
    public PluginManager getPluginManager() {
        return this.pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this.services;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this.ticker.bukkit;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return this.ticker.global;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return this.ticker.async;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return this.ticker.region;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return this.console;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // Gives a new snapshot list each call, while Paper returns one unmodifiable live view of
        // the online players.
        return players();
    }

    @Override
    public Player getPlayerExact(String name) {
        return online(name);
    }

    @Override
    public Player getPlayer(String name) {
        Player exact = online(name);
        if (exact != null) {
            return exact;
        }
        String prefix = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (HostPlayer player : players()) {
            String lower = player.getName().toLowerCase(Locale.ROOT);
            if (lower.startsWith(prefix) && lower.length() - prefix.length() < delta) {
                found = player;
                delta = lower.length() - prefix.length();
            }
        }
        return found;
    }

    @Override
    public Player getPlayer(UUID id) {
        for (HostPlayer player : players()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = online(name);
        return player != null ? player : offlinePlayer(name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        if (player != null) {
            return player;
        }
        synchronized (this.known) {
            for (HostOffline record : this.known.values()) {
                if (record.getUniqueId().equals(id)) {
                    return record;
                }
            }
        }
        return new HostOffline(this, null, id);
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player player = online(name);
        if (player != null) {
            return player;
        }
        synchronized (this.known) {
            HostOffline record = this.known.get(name.toLowerCase(Locale.ROOT));
            return record != null && record.hasPlayedBefore() ? record : null;
        }
    }

    @Override
    public World getWorld(String name) {
        // The lookup is case-sensitive here; Paper keys its worlds by lower-cased name, so any
        // casing finds them there.
        return this.worlds.get(name);
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(this.worlds.values());
    }

    @Override
    public void reloadData() {
        this.commands.reload();
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return this.commands.dispatch(sender, commandLine);
    }

    @Override
    public boolean isPrimaryThread() {
        return this.ticker.isMainThread();
    }

    @Override
    public boolean isGlobalTickThread() {
        return this.ticker.isMainThread();
    }

    @Override
    public boolean isOwnedByCurrentRegion(Location location) {
        return this.ticker.isMainThread();
    }

    @Override
    public boolean isOwnedByCurrentRegion(Entity entity) {
        return this.ticker.isMainThread();
    }

    @Override
    public boolean isOwnedByCurrentRegion(World world, int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        return this.ticker.isMainThread();
    }

    @Override
    public BlockData createBlockData(String data) {
        return HostBlockData.parse(data);
    }

    @Override
    public BlockData createBlockData(Material material) {
        return new HostBlockData(material, "");
    }

    @Override
    public PlayerProfile createProfile(String name) {
        UUID id = HostPlayer.uuidOf(name);
        return new PlayerProfile() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public UUID getId() {
                return id;
            }
        };
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size <= 0 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got "
                    + size + ")");
        }
        return new HostInventory(InventoryType.CHEST, size, owner, title);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type, Component title) {
        // An anvil made here drops the title argument, where Paper's anvil menu shows the title it
        // was given.
        return type == InventoryType.ANVIL ? new HostInventory.Anvil(owner)
                : new HostInventory(type, type.getDefaultSize(), owner, title);
    }

    /**
     * A plug-in's class loader: its own classes and resources first (so each start gets fresh ones, also when they are
     * on the class path too), the API and the server's from the parent.
     */
    private static final class PluginLoader extends URLClassLoader {

        private static final List<String> SHARED = List.of("java.", "javax.", "org.bukkit.", "io.papermc.",
                "com.destroystokyo.", "net.kyori.", "standin.", "org.yaml.snakeyaml.", "org.slf4j.");

        private final List<URLClassLoader> earlier;

        PluginLoader(URL url, ClassLoader parent, List<URLClassLoader> earlier) {
            super(new URL[] {url}, parent);
            this.earlier = earlier;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (SHARED.stream().anyMatch(name::startsWith)) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> found = findLoadedClass(name);
                if (found == null) {
                    try {
                        found = findClass(name);
                    } catch (ClassNotFoundException notHere) {
                        found = fromEarlier(name);
                    }
                }
                if (resolve) {
                    resolveClass(found);
                }
                return found;
            }
        }

        private Class<?> fromEarlier(String name) throws ClassNotFoundException {
            for (URLClassLoader loader : this.earlier) {
                try {
                    return loader.loadClass(name);
                } catch (ClassNotFoundException notThere) {
                    // The next one may have it.
                }
            }
            return super.loadClass(name, false);
        }

        @Override
        public URL getResource(String name) {
            URL own = findResource(name);
            return own != null ? own : super.getResource(name);
        }
    }
}
