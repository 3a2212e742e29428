// Stand-in for the battle runner library, which no registry serves: the final results, best first.
package dev.robocode.tankroyale.runner;

import java.util.List;

public final class BattleResults {
    private final int numberOfRounds;
    private final List<BotResult> results;

    BattleResults(int numberOfRounds, List<BotResult> results) {
        this.numberOfRounds = numberOfRounds;
        this.results = results;
    }

    public int getNumberOfRounds() { return numberOfRounds; }
    public List<BotResult> getResults() { return results; }
}
