/*
 * Collects counters and warnings during an import and renders them either as colour-coded chat
 * lines or as a Markdown document. Every text is resolved through the message service for the
 * single reader given at construction. Header lines added through header appear before the summary
 * block in lines() but are left out of asMarkdown(). Counters only ever increase, and callers read
 * converted(), read() and the warnings list directly.
 */
package net.lorletix.command.importer;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.command.core.text.MessageService;
import net.lorletix.command.core.text.Text;

import org.bukkit.command.CommandSender;

/**
 * Esito di un'importazione: conteggi e avvisi, pronti per la chat o come
 * Markdown.
 */
public final class ImportReport {

    private final MessageService messages;
    /** Chi legge il report: i testi vengono presi per lui. */
    private final CommandSender reader;

    /**
     * Header lines in insertion order; they are kept apart from the summary so each lines() call
     * can rebuild that summary fresh.
     */
    private final List<String> lines = new ArrayList<>();
    /**
     * Each entry is stored already formatted with colour codes and its translated text.
     */
    private final List<String> warnings = new ArrayList<>();

    private int files;
    private int read;
    private int converted;
    private int skipped;
    private int menus;
    private int variables;

    public ImportReport(MessageService messages, CommandSender reader) {
        this.messages = messages;
        this.reader = reader;
    }

    private String text(String key, Object... kv) {
        return messages.text(reader, key, kv);
    }

    public void countFile() { files++; }
    public void countRead() { read++; }
    public void countConverted() { converted++; }
    public void countSkipped() { skipped++; }
    public void countMenu() { menus++; }
    public void countVariable() { variables++; }

    /** Un problema puntuale, riportato con il punto del sorgente che lo ha generato. */
    public void warn(String where, String key, Object... kv) {
        // The message is resolved when the warning is recorded, not when the report is rendered.
        warnings.add("  &e\u26a0 &f" + where + " &8- &7" + text(key, kv));
    }

    public int converted() { return converted; }
    public int read() { return read; }
    /**
     * Returns the internal list itself, so callers see warnings added later and any change they
     * make alters the report.
     */
    public List<String> warnings() { return warnings; }

    /** Le righe pronte per la chat. */
    public List<String> lines() {
        // Copies the headers so repeated calls do not pile summary rows into the stored list.
        List<String> out = new ArrayList<>(this.lines);
        out.add("&8&m                                                    ");
        out.add("&f" + text("admin.import.report.title"));
        out.add(row("admin.import.report.files", "&f", files));
        out.add(row("admin.import.report.found", "&f", read));
        out.add(row("admin.import.report.converted", "&a", converted));
        out.add(row("admin.import.report.skipped", "&c", skipped));
        out.add(row("admin.import.report.menus", "&f", menus));
        out.add(row("admin.import.report.variables", "&f", variables));
        if (!warnings.isEmpty()) {
            out.add(row("admin.import.report.warnings", "&e", warnings.size()));
            int shown = 0;
            for (String warning : warnings) {
                // The check runs before the increment, so the first 15 warnings are added and the
                // 16th triggers the closing line; with 20 warnings, 15 are shown plus a count of
                // 5.
                if (shown++ >= 15) {
                    out.add(text("admin.import.report.more", "count", warnings.size() - 15));
                    break;
                }
                out.add(warning);
            }
        }
        out.add("&8&m                                                    ");
        return out;
    }

    private String row(String key, String colour, int value) {
        String label = text(key) + ":";
        // Pads the label to an 18-character column with at least one space; "Files:" (6
        // characters) gets 12 spaces, while a label of 18 or more gets just one.
        return "  &7" + label + " ".repeat(Math.max(1, 18 - label.length())) + colour + value;
    }

    /** Il report in Markdown, da salvare accanto all'importazione. */
    public String asMarkdown() {
        StringBuilder out = new StringBuilder();
        out.append("# ").append(text("admin.import.report.title")).append("\n\n");
        out.append("| ").append(text("admin.import.report.item")).append(" | ")
                .append(text("admin.import.report.count")).append(" |\n");
        out.append("|---|---|\n");
        cell(out, "admin.import.report.files", files);
        cell(out, "admin.import.report.found", read);
        cell(out, "admin.import.report.converted", converted);
        cell(out, "admin.import.report.skipped", skipped);
        cell(out, "admin.import.report.menus", menus);
        cell(out, "admin.import.report.variables", variables);
        out.append('\n');
        // With no warnings, a single line stands in for the warnings section and the method
        // returns early.
        if (warnings.isEmpty()) {
            out.append(text("admin.import.report.no-warnings")).append('\n');
            return out.toString();
        }
        out.append("## ").append(text("admin.import.report.warnings")).append("\n\n");
        for (String warning : warnings) {
            // Text.strip is applied to each stored warning, and trim drops its leading two-space
            // indent.
            out.append("* ").append(Text.strip(warning).trim()).append('\n');
        }
        return out.toString();
    }

    private void cell(StringBuilder out, String key, int value) {
        out.append("| ").append(text(key)).append(" | ").append(value).append(" |\n");
    }

    /** Aggiunge una riga iniziale al report. */
    public void header(String key, Object... kv) {
        // Resolved immediately for the reader, like warnings.
        lines.add(text(key, kv));
    }
}
