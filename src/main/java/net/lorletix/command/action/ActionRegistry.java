package net.lorletix.command.action;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The available actions, by verb and alias, and in registration order. The API may register
 * at any time, so both indexes are safe to read while another thread writes.
 */
public final class ActionRegistry {

    private final Map<String, Action> byName = new ConcurrentHashMap<>();
    private final List<Action> ordered = new CopyOnWriteArrayList<>();

    public void register(Action action) {

        if (action == null || action.id() == null) {
            return;
        }

        // Keys are lowercased here and in get, so lookups ignore case. A later action with the
        // same id or alias takes over the key.
        byName.put(action.id().toLowerCase(Locale.ROOT), action);

        for (String alias : action.aliases()) {
            if (alias != null && !alias.isBlank()) {
                byName.put(alias.toLowerCase(Locale.ROOT), action);
            }
        }

        ordered.add(action);
    }

    public Action get(String id) {
        return id == null ? null : byName.get(id.toLowerCase(Locale.ROOT));
    }

    public boolean has(String id) {
        return get(id) != null;
    }

    public List<Action> all() {
        return List.copyOf(ordered);
    }

    public int size() {
        return ordered.size();
    }

    /** Every verb and alias, sorted. */
    public List<String> names() {

        List<String> result = new ArrayList<>(byName.keySet());
        result.sort(String::compareTo);

        return result;
    }

    /** A "did you mean" hint: the first name that starts with the other, or null. */
    public String closest(String unknown) {

        if (unknown == null || unknown.isBlank()) {
            return null;
        }

        String wanted = unknown.toLowerCase(Locale.ROOT);

        for (String candidate : names()) {
            if (candidate.startsWith(wanted) || wanted.startsWith(candidate)) {
                return candidate;
            }
        }

        return null;
    }
}
