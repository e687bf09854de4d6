package net.lorletix.command.license;

/**
 * What a license allows: how many commands, menus, triggers and
 * schedules may be loaded, and which optional features are on.
 */
public record Limits(
        int maxCommands,
        int maxMenus,
        int maxTriggers,
        int maxSchedules,
        boolean mysql,
        boolean overrides,
        boolean externalEvents,
        boolean menuSources,
        boolean audit,
        boolean branding) {

    /** Low limits, optional features off, branding on. */
    public static final Limits FREE = new Limits(15, 3, 10, 5,
            false, false, false, false, false, true);

    /** No ceiling, every feature on, no branding. */
    public static final Limits FULL = new Limits(-1, -1, -1, -1,
            true, true, true, true, true, false);

    /** A negative limit is no limit. */
    public boolean unlimited() {
        // True only when all four limits are negative; one non-negative limit makes this false
        // even if the others are unlimited.
        return maxCommands < 0 && maxMenus < 0 && maxTriggers < 0 && maxSchedules < 0;
    }

    /** {@code loaded} is how many already are: this answers for one more. */
    public boolean allowsAnotherCommand(int loaded) {
        // With a limit of 15, loaded 14 gives true and loaded 15 gives false; a limit of 0 never
        // allows one.
        return maxCommands < 0 || loaded < maxCommands;
    }

    public boolean allowsAnotherMenu(int loaded) {
        return maxMenus < 0 || loaded < maxMenus;
    }

    public boolean allowsAnotherTrigger(int loaded) {
        return maxTriggers < 0 || loaded < maxTriggers;
    }

    public boolean allowsAnotherSchedule(int loaded) {
        return maxSchedules < 0 || loaded < maxSchedules;
    }

    /** "10" or "unlimited", for a message. */
    public static String describe(int limit) {
        // Any negative limit reads as "unlimited", e.g. -1; 0 reads as "0".
        return limit < 0 ? "unlimited" : String.valueOf(limit);
    }
}
