/*
 * Names every event a trigger can listen to, pairing each constant with the lowercase, hyphenated
 * key used to refer to it and a Family grouping. of() turns user-written text into a constant by
 * normalizing it, matching it against the keys and then against short aliases, and returns null
 * when nothing matches.
 */
package net.lorletix.command.trigger;

import java.util.Locale;

/** All events a trigger can listen to. */
public enum TriggerType {

    PLAYER_JOIN("player-join", Family.PLAYER),
    PLAYER_FIRST_JOIN("player-first-join", Family.PLAYER),
    PLAYER_QUIT("player-quit", Family.PLAYER),
    PLAYER_DEATH("player-death", Family.PLAYER),
    PLAYER_KILL("player-kill", Family.PLAYER),
    PLAYER_RESPAWN("player-respawn", Family.PLAYER),
    PLAYER_WORLD_CHANGE("player-world-change", Family.PLAYER),
    PLAYER_TELEPORT("player-teleport", Family.PLAYER),
    PLAYER_LEVEL_UP("player-level-up", Family.PLAYER),
    PLAYER_CHAT("player-chat", Family.PLAYER),
    PLAYER_COMMAND("player-command", Family.PLAYER),
    PLAYER_DAMAGE("player-damage", Family.PLAYER),
    PLAYER_SNEAK("player-sneak", Family.PLAYER),
    PLAYER_ITEM_HELD("player-item-held", Family.PLAYER),
    PLAYER_CONSUME("player-consume", Family.PLAYER),
    PLAYER_FISH("player-fish", Family.PLAYER),
    PLAYER_CRAFT("player-craft", Family.PLAYER),
    PLAYER_DROP("player-drop", Family.PLAYER),
    PLAYER_PICKUP("player-pickup", Family.PLAYER),
    PLAYER_BED_ENTER("player-bed-enter", Family.PLAYER),
    PLAYER_PORTAL("player-portal", Family.PLAYER),
    PLAYER_MOVE_BLOCK("player-move-block", Family.MOVE),

    BLOCK_BREAK("block-break", Family.BLOCK),
    BLOCK_PLACE("block-place", Family.BLOCK),
    BLOCK_INTERACT("block-interact", Family.BLOCK),
    SIGN_CLICK("sign-click", Family.BLOCK),
    SIGN_CREATE("sign-create", Family.BLOCK),
    ITEM_CLICK("item-click", Family.BLOCK),
    ENTITY_CLICK("entity-click", Family.BLOCK),

    REGION_ENTER("region-enter", Family.REGION),
    REGION_EXIT("region-exit", Family.REGION),

    SERVER_START("server-start", Family.SERVER),
    SERVER_STOP("server-stop", Family.SERVER),
    PLUGIN_RELOAD("plugin-reload", Family.SERVER),
    SERVER_PING("server-ping", Family.PING),

    BUKKIT_EVENT("bukkit-event", Family.CUSTOM),
    MANUAL("manual", Family.NONE);

    private final String key;
    private final Family family;

    TriggerType(String key, Family family) { this.key = key; this.family = family; }

    public String key() { return key; }
    public Family family() { return family; }

    public static TriggerType of(String name) {
        if (name == null || name.isBlank()) return null;
        // Trimming, lowercasing and turning underscores into hyphens lets both the key and the
        // constant name match, so " PLAYER_JOIN " becomes player-join; Locale.ROOT keeps the case
        // mapping the same whatever the server's default locale.
        String s = name.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        // Keys are checked before the aliases, and the scan is linear over all constants.
        for (TriggerType t : values()) if (t.key.equals(s)) return t;
        // friendly aliases
        return switch (s) {
            // Aliases are matched against the already normalized string, so Login, LOGIN and login
            // all map to PLAYER_JOIN, and first_join reaches the first-join case.
            case "join", "login" -> PLAYER_JOIN;
            case "first-join", "firstjoin" -> PLAYER_FIRST_JOIN;
            case "quit", "leave", "logout" -> PLAYER_QUIT;
            case "death", "die" -> PLAYER_DEATH;
            case "respawn" -> PLAYER_RESPAWN;
            case "chat" -> PLAYER_CHAT;
            case "command" -> PLAYER_COMMAND;
            case "break" -> BLOCK_BREAK;
            case "place" -> BLOCK_PLACE;
            case "interact" -> BLOCK_INTERACT;
            case "sign" -> SIGN_CLICK;
            case "move" -> PLAYER_MOVE_BLOCK;
            case "event", "custom-event", "bukkitevent" -> BUKKIT_EVENT;
            // Unrecognized names, like null and blank ones, yield null, so callers must check the
            // result.
            default -> null;
        };
    }

    /**
     * MOVE, PING, CUSTOM and NONE each hold a single constant: PLAYER_MOVE_BLOCK, SERVER_PING,
     * BUKKIT_EVENT and MANUAL.
     */
    public enum Family { PLAYER, MOVE, BLOCK, REGION, SERVER, PING, CUSTOM, NONE }
}
