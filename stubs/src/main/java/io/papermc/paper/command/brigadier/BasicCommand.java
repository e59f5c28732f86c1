// Stand-in for the Paper API (stubs/): a simple command with string arguments.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.List;

public interface BasicCommand {
    void execute(CommandSourceStack source, String[] args);

    /** Completions for the last of args. */
    default Collection<String> suggest(CommandSourceStack source, String[] args) {
        return List.of();
    }

    /** The permission the whole command needs, or null for none. */
    default String permission() {
        return null;
    }
}
