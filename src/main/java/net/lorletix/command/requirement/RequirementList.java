package net.lorletix.command.requirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.command.CommandCore;
import net.lorletix.command.core.text.MessageService;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.script.ExecContext;
import net.lorletix.command.script.ScriptCompiler;

import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Lista de requisitos de un request o de una opción de menú, con la lógica de
 * combinación incluida.
 */
public final class RequirementList {

    /** Cómo se combinan los requisitos: todos, alguno o ninguno. */
    public enum Mode { ALL, ANY, NONE }

    /** Uno ya compilado: el requisito, su argumento, y cómo se rechaza. */
    public record Entry(Requirement requirement, String argument, String deny, String sound) {}

    /**
     * This shared list means "no requirements" and always passes. parse returns it whenever
     * nothing compiled, whatever mode was asked for.
     */
    public static final RequirementList EMPTY = new RequirementList(List.of(), Mode.ALL);

    private final List<Entry> entries;
    private final Mode mode;

    public RequirementList(List<Entry> entries, Mode mode) {
        this.entries = entries;
        this.mode = mode;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public List<Entry> entries() {
        return entries;
    }

    public Mode mode() {
        return mode;
    }

    /**
     * Comprueba la lista.
     *
     * @return el entry que hace fallar la lista, o {@code null} si pasa.
     *         Con {@code any} se devuelve el primero solo si fallan todos;
     *         con {@code none}, el primero que se cumple.
     */
    public Entry check(ExecContext ctx) {

        if (entries.isEmpty()) {
            return null;
        }

        switch (mode) {

            case ALL -> {
                // The loop stops at the first failing entry, and later entries are not tested.
                for (Entry entry : entries) {
                    if (!safeTest(ctx, entry)) {
                        return entry;
                    }
                }
                return null;
            }

            case ANY -> {
                for (Entry entry : entries) {
                    if (safeTest(ctx, entry)) {
                        return null;
                    }
                }
                // Every entry failed here, and the first one stands for the denial.
                return entries.get(0);
            }

            case NONE -> {
                for (Entry entry : entries) {
                    // Any entry that holds blocks the list. A requirement that throws counts as
                    // not met, so it never blocks in this mode.
                    if (safeTest(ctx, entry)) {
                        return entry;
                    }
                }
                return null;
            }

            default -> {
                return null;
            }
        }
    }

    public boolean passes(ExecContext ctx) {
        return check(ctx) == null;
    }

    private boolean safeTest(ExecContext ctx, Entry entry) {

        try {
            // The argument is resolved on each test, so placeholders reflect the moment of the
            // check.
            String argument = ctx.resolve(entry.argument());
            return entry.requirement().test(ctx, argument);
        } catch (Exception ex) {
            // Un requisito que revienta cuenta como no cumplido, pero deja
            // constancia del error para poder saber por qué.
            ctx.core().errors().note("requirement:" + entry.requirement().id(),
                    Msg.literal(ex.getClass().getSimpleName()
                            + (ex.getMessage() == null ? "" : " " + ex.getMessage())));
            return false;
        }
    }

    /** Avisa de una negación. Respeta {@code deny} y la clave del requisito. */
    public void deny(ExecContext ctx, Entry entry) {

        // check returns a null entry on success, so its result can be passed straight in. Silent
        // contexts and contexts without an actor get nothing.
        if (entry == null || ctx.silent() || ctx.actor() == null) {
            return;
        }

        CommandCore core = ctx.core();

        // Mensaje propio del requisito, si lo puso.
        if (entry.deny() != null && !entry.deny().isBlank()) {
            // The custom text is sent raw after resolving placeholders. Otherwise the
            // requirement's own key is used with "value", and failing that the generic key with
            // the id as well.
            core.messages().sendRaw(ctx.actor(), ctx.resolve(entry.deny()));
        } else {

            String key = entry.requirement().denyKey();

            if (core.messages().has(key)) {
                core.messages().send(ctx.actor(), key, "value", ctx.resolve(entry.argument()));
            } else {
                core.messages().send(ctx.actor(), "requirement.generic",
                        "requirement", entry.requirement().id(),
                        "value", ctx.resolve(entry.argument()));
            }
        }

        // Sonido: el del entry, y si no, el por defecto en settings.
        String sound = entry.sound() != null ? entry.sound() : core.settings().denySound();

        // An empty sound on the entry is not null, so it silences the default. Unknown sound names
        // play nothing, and only players hear the sound.
        if (sound != null && !sound.isBlank() && ctx.hasPlayer()) {
            Sound found = MessageService.soundOf(sound);
            if (found != null) {
                ctx.player().playSound(ctx.player().getLocation(), found, 0.7f, 0.8f);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Compilación
    // -------------------------------------------------------------------------

    /**
     * Compila una sección de requisitos.
     *
     * Acepta un elemento suelto o una lista. Cada elemento puede ser un texto
     * {@code "id: valor"}, o un mapa o sección con {@code type} (o
     * {@code requirement}), {@code value}, {@code deny} (o {@code message})
     * y {@code sound}.
     *
     * Un requisito que no existe no se ignora: se reporta como problema.
     */
    public static RequirementList parse(CommandCore core, Object source, Mode mode,
                                        String file, String path,
                                        List<ScriptCompiler.Problem> problems) {

        List<Entry> entries = new ArrayList<>();

        if (source == null) {
            return EMPTY;
        }

        // A single item is treated as a one-element list.
        List<?> raw = source instanceof List<?> list ? list : List.of(source);

        for (Object item : raw) {

            Entry entry = parseOne(core, item, file, path, problems);

            if (entry != null) {
                entries.add(entry);
            }
        }

        // Bad or unknown items are dropped after being reported. If none remain the result is
        // EMPTY, which passes even in any or none mode.
        return entries.isEmpty() ? EMPTY : new RequirementList(List.copyOf(entries), mode);
    }

    @SuppressWarnings("unchecked")
    private static Entry parseOne(CommandCore core, Object item, String file, String path,
                                  List<ScriptCompiler.Problem> problems) {

        String id;
        String argument;
        String deny = null;
        String sound = null;

        if (item instanceof String text) {

            // Forma corta: "id: valor", o solo "id".
            String value = text.trim();
            // The split is at the first colon only, so "perm: a.b:c" keeps "a.b:c" as the
            // argument. Without a colon the argument is "".
            int colon = value.indexOf(':');

            id = colon < 0 ? value : value.substring(0, colon).trim();
            argument = colon < 0 ? "" : value.substring(colon + 1).trim();

        } else if (item instanceof Map<?, ?> map) {

            Map<String, Object> data = (Map<String, Object>) map;

            // "type" wins over "requirement". With neither key the id is "", which is then
            // reported as unknown.
            Object type = data.getOrDefault("type", data.getOrDefault("requirement", ""));
            id = String.valueOf(type);

            // Non-text values, such as the number 5, become their text form "5".
            argument = String.valueOf(data.getOrDefault("value", ""));

            Object denyValue = data.get("deny");
            if (denyValue == null) {
                denyValue = data.get("message");
            }
            deny = denyValue == null ? null : String.valueOf(denyValue);

            Object soundValue = data.get("sound");
            sound = soundValue == null ? null : String.valueOf(soundValue);

        } else if (item instanceof ConfigurationSection section) {

            id = section.getString("type", section.getString("requirement", ""));
            argument = section.getString("value", "");
            deny = section.getString("deny", section.getString("message"));
            sound = section.getString("sound");

        } else {
            problems.add(new ScriptCompiler.Problem(file, path, 0,
                    Msg.of("problem.bad-requirement", "item", String.valueOf(item)), null));
            return null;
        }

        // The lookup ignores case.
        Requirement requirement = core.requirements().get(id);

        if (requirement == null) {
            problems.add(new ScriptCompiler.Problem(file, path, 0,
                    Msg.of("problem.unknown-requirement", "requirement", id),
                    Msg.literal(closest(core, id))));
            return null;
        }

        return new Entry(requirement, argument, deny, sound);
    }

    /** Sugerencia para el mensaje de "quisiste decir": un nombre que empiece por el otro. */
    private static String closest(CommandCore core, String unknown) {

        // A blank name would be a prefix of every name, so it gets no suggestion.
        if (unknown == null || unknown.isBlank()) {
            return null;
        }

        // names() holds lowercase ids and aliases in sorted order, so the first alphabetical
        // prefix match in either direction wins: "perm" suggests "permission".
        String wanted = unknown.toLowerCase(Locale.ROOT);

        for (String candidate : core.requirements().names()) {
            if (candidate.startsWith(wanted) || wanted.startsWith(candidate)) {
                return candidate;
            }
        }

        return null;
    }

    /** {@code all|any|none}. Lo que no se reconozca es {@code all}. */
    public static Mode modeOf(String text) {

        if (text == null) {
            return Mode.ALL;
        }

        // "or" and "uno" are also accepted for any, and "not" for none.
        return switch (text.trim().toLowerCase(Locale.ROOT)) {
            case "any", "or", "uno" -> Mode.ANY;
            case "none", "not" -> Mode.NONE;
            default -> Mode.ALL;
        };
    }
}
