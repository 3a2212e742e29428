// Stand-in for the battle runner library, which no registry serves: a bot's line in the final results.
package dev.robocode.tankroyale.runner;

import dev.robocode.tankroyale.client.model.Results;

public final class BotResult extends Results {
    BotResult(int rank, String name, int totalScore) { super(rank, name, totalScore); }
}
