/*
 * Keeps the known requirements in two places: a map from lower-cased id and alias, for lookup, and
 * a list in registration order, for all(), size() and catalogue(). register fills both, and get
 * lowercases its query, so lookups ignore case. Registering a name again replaces the map entry,
 * but the list keeps both entries, so size() counts registrations rather than distinct names.
 */
package net.lorletix.command.requirement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

import net.lorletix.command.script.ExecContext;

/**
 * Los requisitos disponibles, por nombre y alias, y en orden de registro.
 */
public final class RequirementRegistry {

    private final Map<String, Requirement> byName = new ConcurrentHashMap<>();
    private final List<Requirement> ordered = new ArrayList<>();

    public void register(Requirement requirement) {

        // A null requirement or null id is dropped without notice.
        if (requirement == null || requirement.id() == null) {
            return;
        }

        byName.put(requirement.id().toLowerCase(Locale.ROOT), requirement);

        // Blank aliases are skipped. An alias can overwrite the key of another requirement's id.
        for (String alias : requirement.aliases()) {
            if (alias != null && !alias.isBlank()) {
                byName.put(alias.toLowerCase(Locale.ROOT), requirement);
            }
        }

        ordered.add(requirement);
    }

    /** Registro cómodo sin tener que crear la clase. */
    public void register(String id, String usage, String description, BiPredicate<ExecContext, String> test,
                         String... aliases) {

        // Wraps the predicate in an anonymous Requirement. denyKey keeps its default, so it is
        // still "requirement." plus the id.
        register(new Requirement() {

            @Override
            public String id() {
                return id;
            }

            @Override
            public List<String> aliases() {
                return alias;
            }

            // A null varargs array becomes an empty list. The field is set when the instance is
            // built, so it is ready before register calls aliases().
            private final List<String> alias = aliases == null ? List.of() : List.of(aliases);

            @Override
            public boolean test(ExecContext ctx, String value) {
                return test.test(ctx, value);
            }

            @Override
            public String usage() {
                return usage;
            }

            @Override
            public String description() {
                return description;
            }
        });
    }

    public Requirement get(String id) {
        return id == null ? null : byName.get(id.toLowerCase(Locale.ROOT));
    }

    public boolean has(String id) {
        return get(id) != null;
    }

    /**
     * Returns a copy, so callers cannot change the order list.
     */
    public List<Requirement> all() {
        return List.copyOf(ordered);
    }

    public int size() {
        return ordered.size();
    }

    /** Id y descripción de cada requisito, en orden de registro. */
    public Map<String, String> catalogue() {

        Map<String, String> result = new LinkedHashMap<>();

        // A repeated id keeps its first position but takes the later description.
        for (Requirement requirement : ordered) {
            result.put(requirement.id(), requirement.description());
        }

        return result;
    }

    public List<String> names() {

        // Includes aliases as well as ids, all in lower case and sorted: an id "Money" with alias
        // "cash" gives ["cash", "money"].
        List<String> result = new ArrayList<>(byName.keySet());
        result.sort(String::compareTo);

        return result;
    }
}
