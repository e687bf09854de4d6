// Stand-in server: non-player entities (spawned, dropped, lightning) as plain property bags.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Entities other than players: a proxy of the asked interface whose setters store and getters read back. */
final class HostEntity implements InvocationHandler {

    /**
     * Getters and setters that the switch below does not handle read and write this map, keyed by
     * the method name minus its "get", "is" or "set" prefix.
     */
    private final Map<String, Object> values = new HashMap<>();
    private final UUID id = UUID.randomUUID();
    private final EntityType type;
    private Location location;

    private HostEntity(EntityType type, Location location) {
        this.type = type;
        this.location = location.clone();
    }

    static EntityType typeOf(Class<?> type) {
        if (Firework.class.isAssignableFrom(type)) {
            return EntityType.FIREWORK_ROCKET;
        }
        if (Item.class.isAssignableFrom(type)) {
            return EntityType.ITEM;
        }
        if (LightningStrike.class.isAssignableFrom(type)) {
            return EntityType.LIGHTNING_BOLT;
        }
        if (Player.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("Players cannot be spawned");
        }
        // Every other entity type is reported as UNKNOWN, while a server reports the entity's real
        // type.
        return EntityType.UNKNOWN;
    }

    /** Spawns an entity, printed as {@code [world] spawned TYPE at x, y, z}. */
    static <T extends Entity> T spawn(Class<T> api, EntityType type, Location location, ItemStack item) {
        HostEntity entity = new HostEntity(type, location);
        if (item != null) {
            entity.values.put("ItemStack", item.clone());
        }
        Out.line(location.getWorld().getName(), "spawned " + type + (item == null ? "" : " " + Host.describe(item))
                + " at " + Host.where(location));
        return api.cast(Proxy.newProxyInstance(HostEntity.class.getClassLoader(), new Class<?>[] {api}, entity));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        int arity = args == null ? 0 : args.length;
        switch (name) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return this.id.hashCode();
            case "toString":
                return "Entity{" + this.type + " " + this.id + "}";
            case "getUniqueId":
                return this.id;
            case "getType":
                return this.type;
            case "getName":
                return this.type.name().toLowerCase(Locale.ROOT);
            case "getLocation":
                return this.location.clone();
            case "getWorld":
                return this.location.getWorld();
            case "getServer":
                return org.bukkit.Bukkit.getServer();
            case "getScheduler":
                return Host.current().ticker().entityScheduler(() -> !Boolean.TRUE.equals(this.values.get("Dead")));
            case "teleport":
                this.location = ((Location) args[0]).clone();
                // The entity always moves and the call returns true, whereas a server can refuse a
                // teleport and return false.
                return true;
            case "teleportAsync":
                this.location = ((Location) args[0]).clone();
                return java.util.concurrent.CompletableFuture.completedFuture(true);
            case "remove":
                this.values.put("Dead", true);
                return null;
            case "getFireworkMeta":
                // The same meta object is returned on each call, so edits show up even without
                // setFireworkMeta, unlike Bukkit, where getFireworkMeta gives a copy.
                return this.values.computeIfAbsent("FireworkMeta",
                        k -> new ItemStack(Material.FIREWORK_ROCKET).getItemMeta());
            case "detonate":
                this.values.put("Dead", true);
                return null;
            default:
                break;
        }
        if (method.isDefault()) {
            return InvocationHandler.invokeDefault(proxy, method, args);
        }
        if (arity == 1 && (name.startsWith("set") || method.getReturnType() == void.class)) {
            this.values.put(name.startsWith("set") ? name.substring(3) : name, args[0]);
            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
        }
        if (arity == 0) {
            String key = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : name;
            Object value = this.values.get(key);
            if (value != null) {
                return value;
            }
        }
        // A getter for a value that nothing has set answers zero, false or null, so isValid is
        // false even before removal, unlike a server, which computes such values.
        return zero(method.getReturnType());
    }

    private static Object zero(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == double.class) {
            return 0.0;
        }
        if (type == float.class) {
            return 0f;
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        if (type == short.class) {
            return (short) 0;
        }
        if (type == char.class) {
            return (char) 0;
        }
        return null;
    }
}
