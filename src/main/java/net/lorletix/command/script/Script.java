package net.lorletix.command.script;

import java.util.List;
import java.util.Map;

/**
 * A compiled script: its steps, label positions and original source lines.
 */
public record Script(String id, String file, List<Step> steps, Map<String, Integer> labels,
                     List<String> sourceLines) {

    /**
     * Shared placeholder with no steps; where(0) gives " -> ".
     */
    public static final Script EMPTY = new Script("", "", List.of(), Map.of(), List.of());

    public int size() { return steps.size(); }

    public boolean isEmpty() { return steps.isEmpty(); }

    /**
     * Throws for an out-of-range index, unlike sourceLine and where.
     */
    public Step step(int index) { return steps.get(index); }

    /** Original source line of this step (or "" for out-of-range steps or lines). */
    public String sourceLine(int step) {
        // Out-of-range steps or line numbers give "" instead of throwing.
        if (step < 0 || step >= steps.size()) return "";
        int line = steps.get(step).sourceLine();
        return line < 0 || line >= sourceLines.size() ? "" : sourceLines.get(line);
    }

    /**
     * Source location of this step: file, script id and the 1-based source line;
     * without the line for out-of-range steps.
     */
    public String where(int step) {
        if (step < 0 || step >= steps.size()) return file + " -> " + id;
        // Stored line numbers start at 0 but are shown starting at 1. A step with sourceLine 4
        // gives "file -> id:5".
        return file + " -> " + id + ":" + (steps.get(step).sourceLine() + 1);
    }
}
