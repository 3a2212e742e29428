// Stand-in for the battle runner library, which no registry serves: starts battles on the embedded
// server, the only mode it has (see EmbeddedServer).
package dev.robocode.tankroyale.runner;

import java.util.List;
import java.util.function.Consumer;

public final class BattleRunner implements AutoCloseable {
    private boolean suppressServerOutput;

    public static BattleRunner create(Consumer<Builder> config) {
        BattleRunner runner = new BattleRunner();
        config.accept(runner.new Builder());
        return runner;
    }

    public final class Builder {
        public Builder embeddedServer() { return this; }

        public Builder suppressServerOutput() {
            suppressServerOutput = true;
            return this;
        }
    }

    /** Starts the bots' processes; the turns run in BattleHandle.awaitResults. */
    public BattleHandle startBattleAsync(BattleSetup setup, List<BotEntry> bots) {
        return new BattleHandle(new EmbeddedServer(setup, bots, suppressServerOutput));
    }

    @Override
    public void close() {
    }
}
