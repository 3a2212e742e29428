// Stand-in for the battle runner library, which no registry serves: the arena and the number of rounds.
package dev.robocode.tankroyale.runner;

import java.util.function.Consumer;

public final class BattleSetup {
    final int width, height;
    int numberOfRounds = 10;

    private BattleSetup(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** An 800 x 600 arena. */
    public static BattleSetup classic(Consumer<Builder> config) {
        BattleSetup setup = new BattleSetup(800, 600);
        config.accept(setup.new Builder());
        return setup;
    }

    public final class Builder {
        public Builder setNumberOfRounds(int rounds) {
            numberOfRounds = rounds;
            return this;
        }
    }
}
