// Stand-in for the battle runner library, which no registry serves: a bot directory D, holding D/<name of D>.json
// and the start script D/<name of D>.sh.
package dev.robocode.tankroyale.runner;

import java.nio.file.Path;

public final class BotEntry {
    final Path dir;

    private BotEntry(Path dir) { this.dir = dir; }

    public static BotEntry of(String botDir) { return new BotEntry(Path.of(botDir)); }
}
