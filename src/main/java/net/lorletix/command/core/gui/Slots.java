package net.lorletix.command.core.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Slot lists as written in menu files: {@code border}, {@code 10-16,28-34}
 * or a single {@code 10}, joined with commas.
 */
public final class Slots {

    private Slots() {
    }

    /**
     * The slots in written order. Slots past the menu's size are kept, so the caller can report
     * them; parts that do not read as slots are skipped. Never throws.
     */
    public static int[] parse(String spec, int rows) {
        List<Integer> slots = new ArrayList<>();
        if (spec != null) {
            for (String part : spec.split(",")) {
                read(part.trim().toLowerCase(Locale.ROOT), rows, slots);
            }
        }
        int[] result = new int[slots.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = slots.get(i);
        }
        return result;
    }

    private static void read(String part, int rows, List<Integer> slots) {
        if (part.equals("border")) {
            int size = rows * 9;
            for (int slot = 0; slot < size; slot++) {
                int column = slot % 9;
                if (slot < 9 || slot >= size - 9 || column == 0 || column == 8) {
                    slots.add(slot);
                }
            }
            return;
        }
        int dash = part.indexOf('-');
        int from = number(dash < 0 ? part : part.substring(0, dash));
        int to = dash < 0 ? from : number(part.substring(dash + 1));
        if (from < 0 || to < 0) {
            return;
        }
        // A range written high to low is kept in that order.
        int step = from <= to ? 1 : -1;
        for (int slot = from; slot != to + step; slot += step) {
            slots.add(slot);
        }
    }

    /** The slot number, or -1 when the text is not one (numbers are capped at 999). */
    private static int number(String text) {
        String trimmed = text.trim();
        if (trimmed.isEmpty() || trimmed.length() > 3) {
            return -1;
        }
        for (int i = 0; i < trimmed.length(); i++) {
            if (!Character.isDigit(trimmed.charAt(i))) {
                return -1;
            }
        }
        return Integer.parseInt(trimmed);
    }
}
