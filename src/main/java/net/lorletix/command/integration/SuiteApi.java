package net.lorletix.command.integration;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * The call surface a suite plugin is reached through by reflection, without
 * compiling against it. Methods are resolved once on first use, and a
 * failure turns into a quiet default answer.
 */
public final class SuiteApi {

    /** Stored under a key to mark that a warning for it was already logged. */
    private static final Method NO_METHOD;

    static {
        // Object.toString always exists, so the marker is never null. It has to be non-null
        // because a ConcurrentHashMap rejects null values.
        Method marker = null;
        try {
            marker = Object.class.getMethod("toString");
        } catch (NoSuchMethodException ignored) {
        }
        NO_METHOD = marker;
    }

    private final String pluginName;
    private final Object instance;
    private final Class<?> type;
    private final Logger logger;
    /**
     * Holds resolved methods and "warned:" markers in the same map.
     */
    private final Map<String, Method> cache = new ConcurrentHashMap<>();

    private SuiteApi(String pluginName, Object instance, Class<?> type, Logger logger) {
        this.pluginName = pluginName;
        this.instance = instance;
        this.type = type;
        this.logger = logger;
    }

    /**
     * Finds the service behind a suite plugin's API class, loading the class
     * through the providing plugin's class loader. Null when the plugin is
     * absent, disabled, or has no service registered for the class.
     */
    public static SuiteApi attach(String pluginName, String className, Logger logger) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin(pluginName);
        if (plugin == null || !plugin.isEnabled()) {
            return null;
        }
        try {
            // Loaded without initialising, through the providing plugin's loader, so the class
            // matches the one registered as the service.
            Class<?> type =
                    Class.forName(className, false, plugin.getClass().getClassLoader());
            RegisteredServiceProvider<?> reg =
                    Bukkit.getServicesManager().getRegistration(type);
            if (reg == null || reg.getProvider() == null) {
                return null;
            }
            return new SuiteApi(pluginName, reg.getProvider(), type, logger);
        } catch (Throwable t) {
            return null;
        }
    }

    public String pluginName() {
        return this.pluginName;
    }

    /** What the other plugin says its version is, or "?". */
    public String version() {
        Object value = call("version", new Class[0]);
        return value == null ? "?" : String.valueOf(value);
    }

    /**
     * Calls a method by name and parameter types, cached by both, returning
     * null on any failure. Each kind of failure is logged
     * once per method.
     */
    public Object call(String method, Class<?>[] parameters, Object... args) {
        // The key holds the parameter types, so two overloads with the same count keep apart
        // entries ("give[class java.util.UUID, long]").
        String key = method + Arrays.toString(parameters);
        Method resolved = this.cache.get(key);
        if (resolved == null) {
            try {
                resolved = this.type.getMethod(method, parameters);
                resolved.setAccessible(true);
                this.cache.put(key, resolved);
            } catch (Throwable t) {
                warnOnce(key, "method " + method + " not found");
                return null;
            }
        }
        try {
            return resolved.invoke(this.instance, args);
        } catch (Throwable t) {
            // The "!" suffix keeps call-failure warnings apart from lookup warnings, so each is
            // logged once.
            warnOnce(key + "!", "the call to " + method + " failed: " + t.getClass().getSimpleName());
            return null;
        }
    }

    /** Calls a no-argument accessor on a value, or returns null. */
    public Object component(Object value, String accessor) {
        if (value == null) {
            return null;
        }
        try {
            Method method = value.getClass().getMethod(accessor);
            method.setAccessible(true);
            return method.invoke(value);
        } catch (Throwable t) {
            return null;
        }
    }

    /** {@link #call} narrowed to a number, or zero. */
    public long asLong(String method, Class<?>[] parameters, Object... args) {
        Object value = call(method, parameters, args);
        // Narrowing truncates: 3.9 read through asInt gives 3.
        return value instanceof Number n ? n.longValue() : 0L;
    }

    /** {@link #call} narrowed to a number, or zero. */
    public int asInt(String method, Class<?>[] parameters, Object... args) {
        Object value = call(method, parameters, args);
        return value instanceof Number n ? n.intValue() : 0;
    }

    /** {@link #call} narrowed to a number, or zero. */
    public double asDouble(String method, Class<?>[] parameters, Object... args) {
        Object value = call(method, parameters, args);
        return value instanceof Number n ? n.doubleValue() : 0.0D;
    }

    /** {@link #call} narrowed to a flag, or false. */
    public boolean asBool(String method, Class<?>[] parameters, Object... args) {
        Object value = call(method, parameters, args);
        // Null or a non-Boolean answer gives false.
        return value instanceof Boolean b && b;
    }

    /** {@link #call} rendered as text, or an empty string. */
    public String asString(String method, Class<?>[] parameters, Object... args) {
        Object value = call(method, parameters, args);
        return value == null ? "" : String.valueOf(value);
    }

    private void warnOnce(String key, String message) {
        // putIfAbsent is atomic, so concurrent callers log a warning only once.
        if (this.cache.putIfAbsent("warned:" + key, NO_METHOD) != null) {
            return;
        }
        this.logger.fine(this.pluginName + ": " + message);
    }
}
