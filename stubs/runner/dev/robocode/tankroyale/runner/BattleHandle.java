// Stand-in for the battle runner library, which no registry serves: a started battle.
package dev.robocode.tankroyale.runner;

import dev.robocode.tankroyale.client.model.GameStartedEvent;
import dev.robocode.tankroyale.client.model.RoundEndedEvent;
import dev.robocode.tankroyale.client.model.TickEvent;

public final class BattleHandle implements AutoCloseable {
    private final EmbeddedServer server;

    BattleHandle(EmbeddedServer server) { this.server = server; }

    public EventSource<GameStartedEvent> getOnGameStarted() { return server.onGameStarted; }
    public EventSource<TickEvent> getOnTickEvent() { return server.onTick; }
    public EventSource<RoundEndedEvent> getOnRoundEnded() { return server.onRoundEnded; }

    /** Runs the battle on this thread, calling the handlers, and returns the final results. */
    public BattleResults awaitResults() { return server.run(); }

    /** Closes the bots' input and ends any bot process still running. */
    @Override
    public void close() { server.close(); }
}
