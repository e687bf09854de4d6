// Stand-in server: an online player held in memory; what is sent to it is printed as [name] ...
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

final class HostPlayer extends HostSender implements Player {

    private final Host host;
    private final String name;
    private final UUID id;
    private final HostPlayerInventory inventory = new HostPlayerInventory(this);
    private final HostInventory enderChest = new HostInventory(InventoryType.ENDER_CHEST, 27, null, null);
    private final HostView own = new HostView(this, new HostInventory(InventoryType.CRAFTING, 5, null, null),
            Component.text("Crafting"));
    private final Map<Attribute, Instance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final long joinedAt;
    /** As on Paper: whether data existed at login, for the whole session. */
    private final boolean playedBefore;
    private Locale locale;
    /** The command list last sent (what PlayerCommandSendEvent left): a client completes labels from it. */
    private volatile List<String> commands = List.of();
    private Location location;
    private HostView open;
    private ItemStack cursor;
    private double health = 20;
    private int food = 20;
    private float saturation = 5;
    private float exp;
    private int level;
    private int totalExperience;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight;
    private boolean flying;
    private Component displayName;
    private Component customName;
    private boolean customNameVisible;
    private Vector velocity = new Vector(0, 0, 0);
    private int fireTicks;
    private boolean invulnerable;
    private boolean glowing;

    HostPlayer(Host host, String name, Locale locale, Location location) {
        this.host = host;
        this.name = name;
        this.id = uuidOf(name);
        this.locale = locale;
        this.location = location.clone();
        this.joinedAt = host.ticker().currentTick();
        this.playedBefore = host.offlinePlayer(name).hasPlayedBefore();
    }

    /** The offline-mode UUID of a name, as servers without authentication derive it. */
    static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    ItemStack cursor() {
        return this.cursor;
    }

    void cursor(ItemStack item) {
        this.cursor = item == null || item.isEmpty() ? null : item;
    }

    List<String> commands() {
        return this.commands;
    }

    void commands(Collection<String> sent) {
        this.commands = List.copyOf(sent);
    }

    void locale(Locale locale) {
        this.locale = locale;
    }

    /** Sets the location without events (the host fires them). */
    void place(Location to) {
        this.location = to.clone();
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public UUID getUniqueId() {
        return this.id;
    }

    @Override
    public boolean isOnline() {
        return this.host.isOnline(this);
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return this.playedBefore;
    }

    @Override
    public Component displayName() {
        return this.displayName == null ? Component.text(this.name) : this.displayName;
    }

    @Override
    public void displayName(Component name) {
        this.displayName = name;
    }

    @Override
    public Locale locale() {
        return this.locale;
    }

    @Override
    public void updateCommands() {
        this.host.commands().sendList(this);
    }

    @Override
    public boolean performCommand(String command) {
        return this.host.dispatchCommand(this, command);
    }

    @Override
    public void chat(String message) {
        this.host.chat(this, message);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // The sound is only printed, and the location, volume and pitch are ignored.
        show("sound " + sound);
    }

    /**
     * Empty body: no sound state is kept, so there is nothing to stop.
     */
    @Override
    public void stopAllSounds() {
    }

    @Override
    public void stopSound(Sound sound) {
    }

    @Override
    public boolean getAllowFlight() {
        return this.allowFlight;
    }

    @Override
    public void setAllowFlight(boolean flight) {
        this.allowFlight = flight;
        if (!flight) {
            this.flying = false;
        }
    }

    @Override
    public boolean isFlying() {
        return this.flying;
    }

    @Override
    public void setFlying(boolean value) {
        if (value && !this.allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        this.flying = value;
    }

    @Override
    public boolean isSneaking() {
        return false;
    }

    @Override
    public void setFlySpeed(float value) {
        // Only the range is checked; the speed is not stored.
        checkSpeed(value);
    }

    @Override
    public void setWalkSpeed(float value) {
        checkSpeed(value);
    }

    /** The stand-in does not move players by speed; it only refuses what Bukkit refuses. */
    private static void checkSpeed(float value) {
        if (value < -1 || value > 1) {
            throw new IllegalArgumentException(value + " is too high");
        }
    }

    /** Experience needed to go from {@code level} to the next, as in vanilla. */
    private static int expToNext(int level) {
        return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }

    @Override
    public void giveExp(int amount) {
        int before = this.level;
        this.exp += (float) amount / expToNext(this.level);
        this.totalExperience = Math.max(0, this.totalExperience + amount);
        while (this.exp >= 1) {
            this.exp = (this.exp - 1) * expToNext(this.level);
            this.level++;
            this.exp /= expToNext(this.level);
        }
        while (this.exp < 0 && this.level > 0) {
            this.level--;
            this.exp = 1 + this.exp * expToNext(this.level + 1) / expToNext(this.level);
        }
        this.exp = Math.max(0, this.exp);
        if (this.level != before) {
            this.host.levelChanged(this, before);
        }
    }

    @Override
    public int getTotalExperience() {
        return this.totalExperience;
    }

    @Override
    public void setTotalExperience(int exp) {
        this.totalExperience = Math.max(0, exp);
    }

    @Override
    public int getLevel() {
        return this.level;
    }

    @Override
    public void setLevel(int level) {
        int before = this.level;
        this.level = Math.max(0, level);
        if (this.level != before) {
            this.host.levelChanged(this, before);
        }
    }

    @Override
    public float getExp() {
        return this.exp;
    }

    @Override
    public void setExp(float exp) {
        this.exp = exp;
    }

    @Override
    public void kick(Component message) {
        show("kicked: " + Out.plain(message));
        this.host.quit(this);
    }

    @Override
    public void openBook(ItemStack book) {
        if (book != null && book.getItemMeta() instanceof BookMeta meta) {
            show("book: " + Out.plain(meta.title()) + " by " + Out.plain(meta.author()));
            int page = 1;
            for (Component text : meta.pages()) {
                show("  page " + page++ + ": " + Out.plain(text));
            }
        }
    }

    /**
     * Empty body, because no client is kept in step.
     */
    @Override
    public void updateInventory() {
    }

    @Override
    public int getPing() {
        // Always 0, whereas a server measures the connection's latency.
        return 0;
    }

    @Override
    public InetSocketAddress getAddress() {
        // A loopback address whose port comes from the name's hash, giving a port from 50000 to
        // 59999 that stays the same for a given name.
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), 50000 + Math.abs(this.name.hashCode() % 10000));
    }

    @Override
    public int getStatistic(Statistic statistic) {
        // Only PLAY_ONE_MINUTE is counted, and only as ticks since this join; every other
        // statistic is 0, whereas a server keeps statistics across sessions.
        return statistic == Statistic.PLAY_ONE_MINUTE ? (int) (this.host.ticker().currentTick() - this.joinedAt) : 0;
    }

    // -- HumanEntity ---------------------------------------------------------------------------------

    @Override
    public PlayerInventory getInventory() {
        return this.inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return this.enderChest;
    }

    @Override
    public InventoryView getOpenInventory() {
        return this.open != null ? this.open : this.own;
    }

    /** The menu open, or null when only the player's own inventory is. */
    HostView openView() {
        return this.open;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        Component title = inventory instanceof HostInventory own ? own.title() : Component.text("Inventory");
        if (inventory instanceof HostInventory.Anvil anvil) {
            return show(new HostView.Anvil(this, anvil));
        }
        return show(new HostView(this, inventory, title));
    }

    private InventoryView show(HostView view) {
        if (this.open != null) {
            close(InventoryCloseEvent.Reason.OPEN_NEW);
        }
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        this.host.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        this.open = view;
        this.host.printView(this, view, "menu", false);
        return view;
    }

    private InventoryView openBlock(InventoryType type) {
        if (type == InventoryType.ANVIL) {
            return show(new HostView.Anvil(this, new HostInventory.Anvil(null)));
        }
        return show(new HostView(this, new HostInventory(type, type.getDefaultSize(), null, null),
                Component.text(type.name().charAt(0) + type.name().substring(1).toLowerCase(Locale.ROOT))));
    }

    @Override
    public InventoryView openWorkbench(Location location, boolean force) {
        return openBlock(InventoryType.WORKBENCH);
    }

    @Override
    public InventoryView openAnvil(Location location, boolean force) {
        return openBlock(InventoryType.ANVIL);
    }

    @Override
    public InventoryView openGrindstone(Location location, boolean force) {
        return openBlock(InventoryType.GRINDSTONE);
    }

    @Override
    public InventoryView openCartographyTable(Location location, boolean force) {
        return openBlock(InventoryType.CARTOGRAPHY);
    }

    @Override
    public InventoryView openLoom(Location location, boolean force) {
        return openBlock(InventoryType.LOOM);
    }

    @Override
    public InventoryView openSmithingTable(Location location, boolean force) {
        return openBlock(InventoryType.SMITHING);
    }

    @Override
    public InventoryView openStonecutter(Location location, boolean force) {
        return openBlock(InventoryType.STONECUTTER);
    }

    @Override
    public void closeInventory() {
        close(InventoryCloseEvent.Reason.PLUGIN);
    }

    /** Fires InventoryCloseEvent for the open menu, then returns the cursor item to the inventory. */
    void close(InventoryCloseEvent.Reason reason) {
        HostView view = this.open;
        if (view == null) {
            return;
        }
        this.host.getPluginManager().callEvent(new InventoryCloseEvent(view));
        if (this.open == view) {
            this.open = null;
        }
        if (this.cursor != null) {
            this.inventory.addItem(this.cursor);
            this.cursor = null;
        }
        show("menu closed: " + Out.plain(view.title()));
    }

    @Override
    public GameMode getGameMode() {
        return this.gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        // The mode changes without firing PlayerGameModeChangeEvent, unlike a server, which fires
        // it and may have the change cancelled.
        this.gameMode = mode;
    }

    @Override
    public int getFoodLevel() {
        return this.food;
    }

    @Override
    public void setFoodLevel(int value) {
        this.food = value;
    }

    @Override
    public float getSaturation() {
        return this.saturation;
    }

    @Override
    public void setSaturation(float value) {
        this.saturation = value;
    }

    // -- LivingEntity --------------------------------------------------------------------------------

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        return this.attributes.computeIfAbsent(attribute, Instance::new);
    }

    private double maxHealth() {
        return getAttribute(Attribute.MAX_HEALTH).getValue();
    }

    @Override
    public double getHealth() {
        return Math.min(this.health, maxHealth());
    }

    @Override
    public void setHealth(double health) {
        if (health < 0 || health > maxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth() + "(" + health + ")");
        }
        boolean alive = this.health > 0;
        this.health = health;
        if (alive && health <= 0) {
            this.host.die(this);
        }
    }

    /** Back to full health and food after a death. */
    void revive() {
        this.health = maxHealth();
        this.food = 20;
        this.fireTicks = 0;
        this.effects.clear();
    }

    @Override
    public void damage(double amount) {
        if (!this.host.damageAllowed(this, amount)) {
            return;
        }
        this.health = Math.max(0, getHealth() - amount);
        show("damaged " + amount + " (health " + this.health + ")");
        if (this.health <= 0) {
            this.host.die(this);
        }
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        this.effects.put(effect.getType(), effect);
        show("effect " + effect);
        return true;
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(this.effects.values());
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        this.effects.remove(type);
    }

    @Override
    public Player getKiller() {
        // Always null, so nothing ever counts as having killed this player.
        return null;
    }

    @Override
    public Entity getTargetEntity(int maxDistance) {
        // Always null: no entity is ever found in the line of sight.
        return null;
    }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        double yaw = Math.toRadians(this.location.getYaw());
        double pitch = Math.toRadians(this.location.getPitch());
        double dx = -Math.sin(yaw) * Math.cos(pitch);
        double dy = -Math.sin(pitch);
        double dz = Math.cos(yaw) * Math.cos(pitch);
        Location eye = this.location.clone().add(0, 1.62, 0);
        // The code samples whole blocks every 0.1 blocks and takes the first one that is not air,
        // instead of ray tracing against block shapes as Bukkit does; a thin ray can therefore
        // miss the corner of a block.
        for (double d = 0; d <= maxDistance; d += 0.1) {
            Block block = eye.clone().add(dx * d, dy * d, dz * d).getBlock();
            if (!block.getType().isAir()) {
                return block;
            }
        }
        return null;
    }

    // -- Entity --------------------------------------------------------------------------------------

    @Override
    public Location getLocation() {
        return this.location.clone();
    }

    @Override
    public World getWorld() {
        return this.location.getWorld();
    }

    @Override
    public EntityType getType() {
        return EntityType.PLAYER;
    }

    @Override
    public Component customName() {
        return this.customName;
    }

    @Override
    public void customName(Component name) {
        this.customName = name;
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
        this.customNameVisible = flag;
    }

    @Override
    public boolean isCustomNameVisible() {
        return this.customNameVisible;
    }

    @Override
    public EntityScheduler getScheduler() {
        return this.host.ticker().entityScheduler(this::isOnline);
    }

    @Override
    public boolean teleport(Location location) {
        return this.host.move(this, location, true);
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location location) {
        return CompletableFuture.completedFuture(teleport(location));
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity;
    }

    @Override
    public Vector getVelocity() {
        return this.velocity;
    }

    @Override
    public void setFireTicks(int ticks) {
        this.fireTicks = ticks;
    }

    @Override
    public int getFireTicks() {
        return this.fireTicks;
    }

    @Override
    public void setInvulnerable(boolean flag) {
        this.invulnerable = flag;
    }

    @Override
    public boolean isInvulnerable() {
        return this.invulnerable;
    }

    @Override
    public void setGlowing(boolean flag) {
        this.glowing = flag;
    }

    @Override
    public boolean isGlowing() {
        return this.glowing;
    }

    @Override
    public Entity getVehicle() {
        // Always null, because players never ride anything here.
        return null;
    }

    @Override
    public void remove() {
        kick(Component.text("Removed"));
    }

    @Override
    public boolean isDead() {
        return this.health <= 0;
    }

    /** An attribute with its default base value. */
    private static final class Instance implements AttributeInstance {

        private final Attribute attribute;
        private double base;

        Instance(Attribute attribute) {
            this.attribute = attribute;
            this.base = switch (attribute) {
                case MAX_HEALTH -> 20;
                case MOVEMENT_SPEED -> 0.1;
                case FLYING_SPEED -> 0.05;
                case ATTACK_DAMAGE -> 1;
                case ATTACK_SPEED -> 4;
                // Any other attribute starts at 0, whereas a server gives some of them other
                // defaults.
                default -> 0;
            };
        }

        @Override
        public Attribute getAttribute() {
            return this.attribute;
        }

        @Override
        public double getBaseValue() {
            return this.base;
        }

        @Override
        public void setBaseValue(double value) {
            this.base = value;
        }

        @Override
        public double getValue() {
            // This returns only the base value with no modifiers applied, unlike Bukkit, whose
            // getValue includes them.
            return this.base;
        }
    }
}
