package net.lorletix.command.variable;

import java.util.Locale;

/**
 * Ambito di una variabile.
 */
public enum Scope {

    /** Legata a un singolo giocatore, owner = UUID. */
    PLAYER,

    /** Uguale per tutti. */
    GLOBAL,

    /** Uguale per tutti, salvata come variabile di server. */
    SERVER;

    /** Legge lo scope da una stringa. */
    public static Scope of(String text, Scope fallback) {
        if (text == null || text.isBlank()) return fallback;
        // Matching ignores case and surrounding spaces. Unknown words also give the fallback.
        return switch (text.trim().toLowerCase(Locale.ROOT)) {
            case "player", "giocatore", "var" -> PLAYER;
            case "global", "globale", "gvar" -> GLOBAL;
            case "server", "svar" -> SERVER;
            default -> fallback;
        };
    }

    /** Per GLOBAL e SERVER l'owner e' sempre lo stesso. */
    public String ownerFor(String owner) {
        // GLOBAL and SERVER collapse every owner to "*", so each name has one shared value
        // whatever owner the caller passes.
        return this == PLAYER ? owner : "*";
    }
}
