package net.lorletix.command.importer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lorletix.command.CommandCore;
import net.lorletix.command.core.text.NumberUtil;
import net.lorletix.command.placeholder.Legacy;
import net.lorletix.command.variable.Scope;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Legge le cartelle <strong>MyCommand</strong> e le trasforma nel formato del
 * Command Core.
 *
 * <p>Le righe che non si sanno tradurre finiscono nel rapporto, con la riga di
 * sorgente, e restano come commento nel file prodotto. Le iconmenu non vengono
 * convertite, solo segnalate.
 *
 * <p>Si legge tutto prima di scrivere. I comandi tradotti vanno in un file nuovo
 * dentro {@code commands/imported}, insieme a RAPPORTO.md.
 */
public final class MyCommandImporter {

    private final CommandCore core;
    private final Set<String> serverVariables = new HashSet<>();

    public MyCommandImporter(CommandCore core) {
        this.core = core;
    }

    /**
     * @param folderName cartella sorgente, oppure {@code null} per la
     *                   {@code plugins/MyCommand} accanto alla nostra.
     * @param dryRun     solo rapporto, senza scrivere nulla.
     * @param disabled   importa gli script spenti.
     */
    public ImportReport run(CommandSender reader, String folderName, boolean dryRun, boolean disabled) {
        ImportReport report = new ImportReport(core.messages(), reader);
        // With no folder given, looks for MyCommand beside this plugin's data folder, in the same
        // parent.
        File source = folderName == null
                ? new File(core.plugin().getDataFolder().getParentFile(), "MyCommand")
                : new File(folderName);
        // A missing folder yields a report with only this header and all counts at zero.
        if (!source.isDirectory()) {
            report.header("admin.import.report.no-folder", "path", source.getPath());
            return report;
        }
        report.header(dryRun ? "admin.import.report.folder-dry" : "admin.import.report.folder", "path", source.getPath());

        // Tutti i .yml di ogni sottocartella di commands, piu' l'eventuale file unico.
        File commandsFolder = new File(source, "commands");
        List<File> files = new ArrayList<>();
        // Files from commands come first and commands.yml last; on a name clash the earlier file
        // keeps the name.
        collect(commandsFolder, files);
        File single = new File(source, "commands.yml");
        if (single.isFile()) {
            files.add(single);
        }

        // The plain values of variables.yml become server variables, so their %name% reads {svar:name}.
        // A missing file reads as empty.
        File variablesFile = new File(source, "variables.yml");
        YamlConfiguration variables = variablesFile.isFile()
                ? YamlConfiguration.loadConfiguration(variablesFile) : new YamlConfiguration();
        for (String key : variables.getKeys(false)) {
            if (!variables.isConfigurationSection(key)) {
                serverVariables.add(key);
            }
        }

        // Insertion order is kept, so commands are written in the order they were read.
        Map<String, Object> converted = new LinkedHashMap<>();
        for (File file : files) {
            report.countFile();
            convertFile(file, converted, report, disabled);
        }

        // Variables are stored straight into the variable store, not into the output file, so a
        // later failure to create or write the target leaves them already imported.
        importVariables(variables, report, dryRun);

        // When no command converts, nothing is written, RAPPORTO.md included.
        if (!dryRun && !converted.isEmpty()) {
            File target = new File(core.configs().folder("commands"), "imported");
            if (!target.exists() && !target.mkdirs()) {
                report.header("admin.import.report.no-target");
                return report;
            }
            YamlConfiguration output = new YamlConfiguration();
            output.set("config-version", 1);
            for (Map.Entry<String, Object> entry : converted.entrySet()) {
                output.set(entry.getKey(), entry.getValue());
            }
            try {
                output.save(freeFile(target, "mycommand", ".yml"));
                // Written after the YAML save, so a failed save also skips the report; a
                // write-failed header added afterwards appears only in chat.
                Files.writeString(new File(target, "RAPPORTO.md").toPath(), report.asMarkdown(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                report.header("admin.import.report.write-failed", "error", String.valueOf(e.getMessage()));
            }
        }
        return report;
    }

    /**
     * Primo nome di file libero: mycommand.yml, poi mycommand-2.yml, mycommand-3.yml
     * e cosi' via. Cosi' un'importazione non sovrascrive quelle precedenti.
     */
    static File freeFile(File folder, String base, String extension) {
        File candidate = new File(folder, base + extension);
        int n = 2;
        // Tries mycommand.yml, then -2, -3 and so on until a name is free, so earlier imports are
        // never overwritten.
        while (candidate.exists()) {
            candidate = new File(folder, base + "-" + n + extension);
            n++;
        }
        return candidate;
    }

    private void collect(File folder, List<File> into) {
        File[] children = folder.listFiles();
        // listFiles gives null for a missing or unreadable folder; that case just contributes no
        // files.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, into);
            } else if (child.getName().toLowerCase(Locale.ROOT).endsWith(".yml")) {
                into.add(child);
            }
        }
    }

    private void convertFile(File file, Map<String, Object> into, ImportReport report, boolean disabled) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (String key : yaml.getKeys(false)) {
            ConfigurationSection section = yaml.getConfigurationSection(key);
            // Top-level keys that are not sections are ignored and not counted as read.
            if (section == null) {
                continue;
            }
            report.countRead();
            String declared = section.getString("command", key);
            String name = declared.startsWith("/") ? declared.substring(1) : declared;
            // Keeps only the first word, lower-cased: command "/Spawn here" becomes "spawn". A
            // blank value gives an empty name and the entry is skipped.
            name = name.trim().split("\\s+")[0].toLowerCase(Locale.ROOT);
            if (name.isEmpty()) {
                report.warn(file.getName() + " -> " + key, "admin.import.report.no-name");
                report.countSkipped();
                continue;
            }
            if (into.containsKey(name)) {
                // The renamed key also becomes the default permission node below,
                // mycommand.<name>-imported; a third one of the name gets -imported-2, and so on.
                String base = name + "-imported";
                name = base;
                for (int n = 2; into.containsKey(name); n++) {
                    name = base + "-" + n;
                }
                report.warn(file.getName() + " -> " + key, "admin.import.report.renamed", "command", name);
            }

            Map<String, Object> command = new LinkedHashMap<>();
            // With disabled set, every imported command is written as disabled.
            command.put("enabled", !disabled);
            String description = section.getString("description");
            if (description != null && !description.isBlank()) {
                command.put("description", description);
            }
            String usage = section.getString("usage");
            if (usage != null && !usage.isBlank()) {
                command.put("usage", usage);
            }
            List<String> aliases = new ArrayList<>();
            for (String alias : section.getStringList("aliases")) {
                aliases.add(alias.startsWith("/") ? alias.substring(1) : alias);
            }
            if (!aliases.isEmpty()) {
                command.put("aliases", aliases);
            }

            // With permission-required, the node defaults to mycommand.<name> and only ops have it
            // by default; without it, an explicit node is still carried over.
            if (section.getBoolean("permission-required", false)) {
                String node = section.getString("permission-node", "mycommand." + name);
                command.put("permission", node);
                command.put("permission-default", "op");
            } else if (section.contains("permission-node")) {
                command.put("permission", section.getString("permission-node"));
            }

            // Il cooldown viene letto in secondi.
            if (section.contains("cooldown")) {
                Object raw = section.get("cooldown");
                // Accepts a number or a string with 0.0 as fallback; fractions are cut, so 2.9
                // becomes "2s", and zero or less is dropped.
                long seconds = raw instanceof Number ? ((Number) raw).longValue()
                        : (long) NumberUtil.toDouble(String.valueOf(raw), 0.0);
                if (seconds > 0) {
                    command.put("cooldown", seconds + "s");
                }
            }

            // Un costo a zero non viene riportato.
            if (section.contains("cost")) {
                double cost = section.getDouble("cost", 0);
                if (cost > 0) {
                    command.put("cost", Map.of("money", cost));
                }
            }
            if (section.contains("register-command")) {
                command.put("register", section.getBoolean("register-command", true));
            }

            // tab-complete: una lista libera, la piu' vicina a un argomento a scelta.
            List<String> completions = section.getStringList("tab-complete");
            if (!completions.isEmpty()) {
                // Free-form completions become one choice argument named arg1; the copy gives a
                // mutable map.
                command.put("arguments", List.of(new LinkedHashMap<>(Map.of(
                        "name", "arg1", "type", "choice", "values", completions))));
            }

            // Il corpo.
            List<String> run = body(section, file.getName() + " -> " + key, report);
            // A command with no body is counted as read and skipped, after its other fields were
            // already read.
            if (run.isEmpty()) {
                report.warn(file.getName() + " -> " + key, "admin.import.report.nothing");
                report.countSkipped();
                continue;
            }
            command.put("run", run);

            String error = section.getString("permission-error");
            if (error != null && !error.isBlank()) {
                command.put("permission-message", convertPlaceholders(error));
            }

            // Commands with an iconmenu are still converted; the menu itself is only warned about
            // and counted.
            if (section.contains("iconmenu")) {
                report.warn(file.getName() + " -> " + key, "admin.import.report.iconmenu");
                report.countMenu();
            }

            into.put(name, command);
            report.countConverted();
        }
    }

    /**
     * Traduce text e runcmd in righe Command Core. Il type del comando decide
     * l'azione delle righe senza prefisso.
     */
    private List<String> body(ConfigurationSection section, String where, ImportReport report) {
        List<String> lines = new ArrayList<>();

        // Le righe di text diventano messaggi, prima di quelle di runcmd.
        for (String text : section.getStringList("text")) {
            lines.add("message: " + convertPlaceholders(text));
        }

        // A missing type means RUN_COMMAND; unknown types also fall back to running as the player.
        String type = section.getString("type", "RUN_COMMAND").toUpperCase(Locale.ROOT);
        String defaultAction = switch (type) {
            case "RUN_CONSOLE", "CONSOLE" -> "console";
            case "RUN_AS_OPPED_PLAYER", "RUN_AS_OP", "OP" -> "op";
            // Null means unprefixed runcmd lines are sent as messages.
            case "TEXT" -> null;
            default -> "command";
        };

        for (String raw : section.getStringList("runcmd")) {
            String line = raw.trim();
            if (line.isEmpty()) {
                continue;
            }
            String converted = convertLine(line, defaultAction, where, report);
            if (converted != null) {
                lines.add(converted);
            }
        }
        return lines;
    }

    private String convertLine(String line, String defaultAction, String where, ImportReport report) {
        String text = convertPlaceholders(line);
        // The leading $word is kept raw, otherwise "$console" would turn into "{console}" and
        // "$$if" into "${if}". Example: "$console say $player" gives "$console say {player}". A
        // line with no space is kept whole and unconverted.
        if (line.startsWith("$")) {
            // Il $comando iniziale resta com'e': solo il resto passa per i placeholder.
            int space = line.indexOf(' ');
            text = space < 0 ? line : line.substring(0, space) + convertPlaceholders(line.substring(space));
        }

        // Controllo di flusso.
        if (text.startsWith("$$if ")) {
            // Each substring offset equals the length of its prefix, space included; keep them in
            // sync when adding prefixes.
            return "if: " + convertCondition(text.substring(5).trim());
        } else if (text.startsWith("$$elseif ")) {
            return "elseif: " + convertCondition(text.substring(9).trim());
        } else if (text.equals("$$else")) {
            return "else:";
        } else if (text.equals("$$endif") || text.equals("$$fi")) {
            return "end";
        } else if (text.equals("$$stop")) {
            return "stop";
        } else if (text.startsWith("$$goto ")) {
            return "goto: " + text.substring(7).trim();
        } else if (text.startsWith("$$label ")) {
            return "label: " + text.substring(8).trim();
        }

        // I $comandi di MyCommand corrispondono quasi uno a uno.
        if (text.startsWith("$console ")) {
            return "console: " + text.substring(9).trim();
        } else if (text.startsWith("$broadcast ")) {
            return "broadcast: " + text.substring(11).trim();
        } else if (text.startsWith("$text ")) {
            return "message: " + text.substring(6).trim();
        } else if (text.startsWith("$sound ")) {
            return "sound: " + text.substring(7).trim();
        } else if (text.startsWith("$delay ")) {
            return "wait: " + text.substring(7).trim();
        } else if (text.startsWith("$title ")) {
            return "title: " + text.substring(7).trim();
        } else if (text.startsWith("$actionbar ")) {
            return "actionbar: " + text.substring(11).trim();
        } else if (text.startsWith("$give ")) {
            return "give: " + text.substring(6).trim();
        } else if (text.startsWith("$tp ")) {
            return "teleport: " + text.substring(4).trim();
        } else if (text.startsWith("$playsound ")) {
            return "sound: " + text.substring(11).trim();
        }

        // Un $comando che non riconosciamo lo riportiamo e lo lasciamo come
        // commento, invece di tentarne una conversione.
        if (text.startsWith("$")) {
            report.warn(where, "admin.import.report.unknown-line", "line", line);
            return "# " + line;
        }

        if (defaultAction == null) {
            return "message: " + text;
        }
        // A leading slash is dropped: "/spawn" with the default type gives "command: spawn".
        return defaultAction + ": " + (text.startsWith("/") ? text.substring(1) : text);
    }

    private String convertCondition(String condition) {
        // Plain text replacements that need the surrounding spaces: "$$if %coins% = 10 and $world
        // = nether" gives "if: {var:coins} == 10 && {world} == nether", while "a=b" is left as is.
        return convertPlaceholders(condition).replace(" = ", " == ")
                .replace(" and ", " && ").replace(" or ", " || ");
    }

    /**
     * {@code $nome} diventa la sua testa ({@code $name} diventa {@code {player}}),
     * {@code %nome%} diventa {@code {var:nome}}, o {@code {svar:nome}} per i valori
     * semplici di variables.yml.
     */
    private String convertPlaceholders(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only $ followed by a letter starts a name, so "$5" stays literal; the name runs over
            // letters, digits and underscores.
            if (c == '$' && i + 1 < text.length() && Character.isLetter(text.charAt(i + 1))) {
                int end = i + 1;
                while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_')) {
                    end++;
                }
                String name = text.substring(i + 1, end);
                String head = Legacy.translate(name);
                out.append('{').append(head == null ? name : head).append('}');
                i = end - 1;
            } else if (c == '%') {
                int close = text.indexOf('%', i + 1);
                // A % with no closing %, or "%%", is copied as a literal percent sign.
                if (close > i + 1) {
                    String inside = text.substring(i + 1, close);
                    // Un placeholder con underscore resta com'e', per PlaceholderAPI.
                    if (inside.contains("_")) {
                        out.append('%').append(inside).append('%');
                    } else {
                        out.append(serverVariables.contains(inside) ? "{svar:" : "{var:").append(inside).append('}');
                    }
                    i = close;
                    continue;
                }
                out.append(c);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    // ---- Variabili ----

    /**
     * In variables.yml ogni chiave di primo livello e' una variabile: se contiene
     * una sezione, i valori sono per giocatore; altrimenti e' una variabile di
     * server.
     */
    private void importVariables(YamlConfiguration yaml, ImportReport report, boolean dryRun) {
        for (String key : yaml.getKeys(false)) {
            Object value = yaml.get(key);
            // A section maps player names to values; anything else is one server-wide value,
            // stored under owner "*".
            if (value instanceof ConfigurationSection section) {
                for (String player : section.getKeys(false)) {
                    String owner = core.variables().ownerOf(player);
                    // Players with no known owner are warned about and not counted.
                    if (owner == null) {
                        report.warn("variables.yml", "admin.import.report.unknown-player", "player", player);
                        continue;
                    }
                    // A dry run still resolves owners, warns and counts, but stores nothing.
                    if (!dryRun) {
                        core.variables().loadIfNeeded(owner);
                        // Values are stored as String.valueOf, so numbers and lists end up as
                        // their text form.
                        core.variables().set(Scope.PLAYER, owner, key, String.valueOf(section.get(player)));
                    }
                    report.countVariable();
                }
            } else {
                if (!dryRun) {
                    core.variables().set(Scope.SERVER, "*", key, String.valueOf(value));
                }
                report.countVariable();
            }
        }
    }
}
