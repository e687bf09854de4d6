package net.lorletix.command.trigger.listener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.command.CommandCore;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.trigger.TriggerDefinition;
import net.lorletix.command.trigger.TriggerType;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * Listens to arbitrary Bukkit events. A trigger of type {@code bukkit-event} names a
 * class ({@code filter.class: com.example.VoteEvent}); this registers a Bukkit listener
 * for it, reads its getters into placeholders, and fires the trigger when it is called.
 *
 * <p>A class that cannot be found or listened to is not an error, just a
 * {@link #failedClasses() note} telling you why nothing is happening.</p>
 */
public final class DynamicEvents implements Listener {

  /** Getters that are wiring, not data. */
  private static final Set<String> BORING = Set.of(
      "getHandlers", "getHandlerList", "getEventName", "getClass", "isAsynchronous",
      "hashCode", "toString", "isCancelled");

  private final CommandCore core;
  /**
   * Both caches are keyed by the event's runtime class and are cleared on every register.
   */
  private final Map<Class<?>, Map<String, Method>> readers = new ConcurrentHashMap<>();
  private final Map<Class<?>, Method> playerGetters = new ConcurrentHashMap<>();
  private final List<String> registered = new ArrayList<>();
  private final List<String> failed = new ArrayList<>();

  public DynamicEvents(CommandCore core) { this.core = core; }

  public List<String> registeredClasses() { return registered; }
  public List<String> failedClasses() { return failed; }

  /**
   * Removes every handler this listener holds and resets the lists and caches, so calling register
   * again never doubles a handler.
   */
  public void unregisterAll() {
    HandlerList.unregisterAll(this);
    registered.clear();
    failed.clear();
    readers.clear();
    playerGetters.clear();
  }

  public void register(Plugin plugin) {
    unregisterAll();

    // Group by class so two triggers on one event share a handler, and a malformed one
    // cannot stop the others.
    Map<String, EventPriority> wanted = new LinkedHashMap<>();
    for (TriggerDefinition d : core.triggers().of(TriggerType.BUKKIT_EVENT)) {
      if (!d.enabled()) continue;
      String cls = d.filter("class");
      if (cls == null || cls.isBlank()) {
        core.errors().note("bukkit-event",
            Msg.of("note.no-class", "trigger", d.name()));
        continue;
      }
      EventPriority existing = wanted.get(cls);
      // Listen at the lowest priority any of its triggers wants.
      if (existing == null || d.priority().ordinal() < existing.ordinal()) wanted.put(cls, d.priority());
    }
    if (wanted.isEmpty()) return;

    for (Map.Entry<String, EventPriority> entry : wanted.entrySet()) {
      String cls = entry.getKey();
      Class<?> type = resolve(cls);
      // A class that loads but is not an Event is reported as not found.
      if (type == null || !Event.class.isAssignableFrom(type)) {
        failed.add(cls);
        core.errors().note("bukkit-event",
            Msg.of("note.class-not-found", "class", cls));
        continue;
      }
      try {
        // ignoreCancelled is false, so the handler also sees events that are already cancelled.
        // A class without its own handler list shares its parent's, so other events are skipped.
        Bukkit.getPluginManager().registerEvent(type, this, entry.getValue(),
            (listener, event) -> { if (type.isInstance(event)) handle(cls, event); }, plugin, false);
        registered.add(cls);
      } catch (Throwable ex) {
        failed.add(cls);
        core.errors().note("bukkit-event",
            Msg.of("note.listen-failed", "class", cls, "error", ex.getClass().getSimpleName()));
      }
    }

    if (!registered.isEmpty())
      core.logger().info("External events listened to: " + registered.size()
          + " (" + String.join(", ", shortNames(registered)) + ")");
  }

  private Class<?> resolve(String className) {
    // Loaded without running static initializers. This plug-in's own loader is tried first.
    try { return Class.forName(className, false, getClass().getClassLoader()); }
    catch (Throwable ignored) {}
    // The class usually lives in another plug-in, which we cannot see directly, but its
    // loader can.
    for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
      // Disabled plug-ins are skipped, and the first loader that finds the name wins.
      if (!p.isEnabled()) continue;
      try { return Class.forName(className, false, p.getClass().getClassLoader()); }
      catch (Throwable ignored) {}
    }
    return null;
  }

  private void handle(String className, Event event) {
    try {
      Map<String, String> values = read(event);
      // Put after the getter values, so these keys override a getter that maps to the same name.
      values.put("class", className);
      values.put("event", className);
      values.put("event_name", event.getEventName());

      Player who = playerOf(event);
      boolean cancelled = core.triggers().fire(TriggerType.BUKKIT_EVENT,
          who == null ? Bukkit.getConsoleSender() : who, event, values);

      // A non-cancellable event ignores a true result.
      if (cancelled && event instanceof Cancellable c) c.setCancelled(true);
    } catch (Throwable ex) {
      // A failing event is noted rather than thrown into the event dispatch.
      core.errors().note("bukkit-event",
          Msg.of("note.handle-failed", "class", className, "error", ex.getClass().getSimpleName()));
    }
  }

  // ---- reading -----------------------------------------------------------------------

  /** Every scalar getter, snake_cased: {@code getVoteName()} becomes {@code vote_name}. */
  private Map<String, String> read(Event event) {
    Map<String, Method> getters = readers.computeIfAbsent(event.getClass(), this::scan);
    Map<String, String> out = new LinkedHashMap<>();
    for (var e : getters.entrySet()) {
      try {
        Object value = e.getValue().invoke(event);
        if (value == null) continue;
        out.put(e.getKey(), value instanceof Player p ? p.getName() : String.valueOf(value));
      } catch (Throwable ignored) {
        // Getters that throw are skipped; the rest are still read.
      }
    }
    return out;
  }

  private Map<String, Method> scan(Class<?> type) {
    Map<String, Method> out = new LinkedHashMap<>();
    // getMethods includes inherited public methods in no set order. When two getters map to one
    // name, which one is kept is arbitrary.
    for (Method m : type.getMethods()) {
      if (m.getParameterCount() != 0) continue;
      if (BORING.contains(m.getName())) continue;
      if (m.getDeclaringClass() == Event.class || m.getDeclaringClass() == Object.class
          || m.getDeclaringClass() == Cancellable.class) continue;
      Class<?> r = m.getReturnType();
      if (!interesting(r)) continue;
      String name = property(m.getName());
      if (name.isEmpty() || out.containsKey(name)) continue;
      m.setAccessible(true);
      out.put(name, m);
    }
    return out;
  }

  /**
   * Accepts only return types that read well as one string: strings, primitives, enums, numbers,
   * Boolean, UUID and players.
   */
  private static boolean interesting(Class<?> r) {
    return r == String.class || r.isPrimitive() || r.isEnum() || Number.class.isAssignableFrom(r)
        || r == Boolean.class || r == UUID.class || Player.class.isAssignableFrom(r);
  }

  /**
   * Drops one leading get or is, then snake-cases the rest. getVoteName gives vote_name, isOnline
   * gives online, and getURL gives u_r_l.
   */
  private static String property(String method) {
    String name = method;
    if (name.startsWith("get") && name.length() > 3) name = name.substring(3);
    else if (name.startsWith("is") && name.length() > 2) name = name.substring(2);
    StringBuilder sb = new StringBuilder(name.length() + 4);
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (Character.isUpperCase(c) && i > 0) sb.append('_');
      sb.append(Character.toLowerCase(c));
    }
    return sb.toString();
  }

  /** Cached marker for event classes that have no player getter. */
  private static final Method NONE;
  static {
    Method m = null;
    try { m = Object.class.getMethod("toString"); } catch (NoSuchMethodException ignored) {}
    NONE = m;
  }

  /** The player the event is about, if there is one. */
  private Player playerOf(Event event) {
    Method getter = playerGetters.computeIfAbsent(event.getClass(), type -> {
      // Named getters are tried first, in this order. Each counts only if its declared return type
      // is a Player.
      for (String name : new String[]{"getPlayer", "player", "getWhoClicked", "getEntity"}) {
        try {
          Method m = type.getMethod(name);
          if (Player.class.isAssignableFrom(m.getReturnType())) { m.setAccessible(true); return m; }
        } catch (Throwable ignored) {}
      }
      // As a fallback, any no-argument public method returning a Player is used, in getMethods
      // order.
      for (Method m : type.getMethods()) {
        if (m.getParameterCount() == 0 && Player.class.isAssignableFrom(m.getReturnType())) {
          m.setAccessible(true);
          return m;
        }
      }
      return NONE;
    });
    if (getter == NONE) return null;
    try { return (Player) getter.invoke(event); }
    catch (Throwable ignored) { return null; }
  }

  /**
   * Gives simple names, with duplicates from different packages listed once.
   */
  private static List<String> shortNames(List<String> classes) {
    Set<String> out = new LinkedHashSet<>();
    for (String c : classes) {
      int dot = c.lastIndexOf('.');
      out.add(dot < 0 ? c : c.substring(dot + 1));
    }
    return new ArrayList<>(out);
  }
}
