/*
 * Maps configuration words and platform click types onto one set of click kinds, and each kind
 * back to a key. of(String) normalises a word and returns null for any word it does not know,
 * while of(ClickType) never returns null for a non-null type: any click type without a kind of its
 * own falls to ANY. The string key() gives for a kind is one of the words of(String) accepts, so
 * of(k.key()) returns k.
 */
package net.lorletix.command.menu;

import java.util.Locale;

import org.bukkit.event.inventory.ClickType;

/**
 * The kind of click on an item; a slot may have one action per kind.
 */
public enum ClickKind {
    LEFT,
    RIGHT,
    SHIFT_LEFT,
    SHIFT_RIGHT,
    MIDDLE,
    DROP,
    DOUBLE,
    NUMBER,
    /** Any click, and any click type without a kind of its own. */
    ANY;

    /** The spelling of the {@code click_<kind>:} key. */
    public static ClickKind of(String word) {
        if (word == null) {
            return null;
        }
        // Trimming, lowering in the root locale and turning underscores into hyphens lets
        // "Shift_Left" match as "shift-left", giving SHIFT_LEFT.
        return switch (word.trim().toLowerCase(Locale.ROOT).replace('_', '-')) {
            case "left-click", "left", "sinistro" -> LEFT;
            case "right-click", "right", "destro" -> RIGHT;
            case "shift-left-click", "shift-left" -> SHIFT_LEFT;
            case "shift-right-click", "shift-right" -> SHIFT_RIGHT;
            case "middle-click", "middle", "centrale" -> MIDDLE;
            case "drop-click", "drop" -> DROP;
            case "double-click", "double" -> DOUBLE;
            case "number-key-click", "number-key", "numero" -> NUMBER;
            case "click", "any-click", "qualsiasi" -> ANY;
            // Unknown words give null rather than ANY, so a caller can tell a key it does not
            // recognise from the catch-all one.
            default -> null;
        };
    }

    /**
     * Java throws a NullPointerException when a switch is given a null enum value, so type must
     * not be null.
     */
    public static ClickKind of(ClickType type) {
        return switch (type) {
            case LEFT -> LEFT;
            case RIGHT -> RIGHT;
            case SHIFT_LEFT -> SHIFT_LEFT;
            case SHIFT_RIGHT -> SHIFT_RIGHT;
            case MIDDLE -> MIDDLE;
            // Both drop variants count as one kind, so a single drop-click script answers both.
            case DROP, CONTROL_DROP -> DROP;
            case DOUBLE_CLICK -> DOUBLE;
            case NUMBER_KEY -> NUMBER;
            // Every other click type, such as CREATIVE or the window-border clicks, becomes ANY
            // and is handled by the item's catch-all script.
            default -> ANY;
        };
    }

    public String key() {
        return switch (this) {
            case LEFT -> "left-click";
            case RIGHT -> "right-click";
            case SHIFT_LEFT -> "shift-left-click";
            case SHIFT_RIGHT -> "shift-right-click";
            case MIDDLE -> "middle-click";
            case DROP -> "drop-click";
            case DOUBLE -> "double-click";
            case NUMBER -> "number-key-click";
            case ANY -> "click";
        };
    }
}
