// Stand-in for Paper's API: the command registrar of the COMMANDS lifecycle event.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface Commands {

    /** Registers label and aliases; returns the labels actually registered. */
    Set<String> register(String label, String description, Collection<String> aliases, BasicCommand basicCommand);

    default Set<String> register(String label, BasicCommand basicCommand) {
        return register(label, null, List.of(), basicCommand);
    }

    default Set<String> register(String label, String description, BasicCommand basicCommand) {
        return register(label, description, List.of(), basicCommand);
    }

    default Set<String> register(String label, Collection<String> aliases, BasicCommand basicCommand) {
        return register(label, null, aliases, basicCommand);
    }
}
