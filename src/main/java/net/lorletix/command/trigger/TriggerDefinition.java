package net.lorletix.command.trigger;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.lorletix.command.core.text.Text;
import net.lorletix.command.script.Script;

import org.bukkit.event.EventPriority;

/**
 * One trigger read from a file under {@code triggers/}. Everything but the enabled flag and the
 * fired counter is fixed at load; a reload builds new definitions.
 */
public final class TriggerDefinition {

    private final String name;
    private final String file;
    private final TriggerType type;
    /** Filter keys are lower-cased, like the keys of the values a listener passes. */
    private final Map<String, String> filters;
    private final boolean cancel;
    private final long cooldownMillis;
    private final EventPriority priority;
    private final String createPermission;
    private final Script script;
    /** Changed in memory only, by the admin GUI. */
    private volatile boolean enabled;
    private final AtomicLong fired = new AtomicLong();

    TriggerDefinition(String name, String file, TriggerType type, boolean enabled, Map<String, String> filters,
                      boolean cancel, long cooldownMillis, EventPriority priority, String createPermission,
                      Script script) {
        this.name = name;
        this.file = file;
        this.type = type;
        this.enabled = enabled;
        this.filters = filters;
        this.cancel = cancel;
        this.cooldownMillis = cooldownMillis;
        this.priority = priority;
        this.createPermission = createPermission;
        this.script = script;
    }

    public String name() { return name; }

    public String file() { return file; }

    public TriggerType type() { return type; }

    public boolean enabled() { return enabled; }

    public void enabled(boolean value) { this.enabled = value; }

    /** One filter value, or null when the trigger has no such filter. */
    public String filter(String key) {
        return key == null ? null : filters.get(key.toLowerCase(Locale.ROOT));
    }

    public Map<String, String> filters() { return filters; }

    /** When it matches, the event that fired it is cancelled. */
    public boolean cancel() { return cancel; }

    /** Time between two runs for the same player (or the console); 0 means none. */
    public long cooldownMillis() { return cooldownMillis; }

    public EventPriority priority() { return priority; }

    /** Permission needed to arm a sign for a sign-click trigger; null or blank lets anyone. */
    public String createPermission() { return createPermission; }

    /** How many times it ran since it was loaded; a reload starts the count again. */
    public long fired() { return fired.get(); }

    Script script() { return script; }

    void count() { fired.incrementAndGet(); }

    /**
     * Every filter must find its key among the values with the same text, ignoring case and
     * formatting codes. A filter whose key the event does not pass never matches.
     */
    boolean matches(Map<String, String> values) {
        for (Map.Entry<String, String> filter : filters.entrySet()) {
            String value = values.get(filter.getKey());
            if (value == null) return false;
            // The plain comparison first, so most events never parse any formatting.
            if (!value.equalsIgnoreCase(filter.getValue())
                    && !Text.strip(filter.getValue()).equalsIgnoreCase(Text.strip(value))) return false;
        }
        return true;
    }
}
