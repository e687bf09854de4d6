package net.lorletix.command.script.expr;

/**
 * What an expression calls back to for the data it cannot derive itself.
 */
public interface Env {

    /** Resolves a placeholder key to text. */
    String placeholder(String key);

    /** Resolves a PlaceholderAPI reference (sans the {@code %} signs). */
    String papi(String key);

    /** Whether comparisons ignore case. */
    default boolean caseInsensitive() { return true; }

    /**
     * Every lookup resolves to empty text, so placeholders and PlaceholderAPI references evaluate
     * as empty.
     */
    Env NONE = new Env() {
        @Override public String placeholder(String key) { return ""; }
        @Override public String papi(String key) { return ""; }
    };
}
