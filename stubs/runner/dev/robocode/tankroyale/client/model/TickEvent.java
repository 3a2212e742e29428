// Stand-in for the battle runner library, which no registry serves: the states of the live bots after a turn,
// and that turn's events.
package dev.robocode.tankroyale.client.model;

import java.util.List;

public class TickEvent {
    private final int turnNumber;
    private final List<BotState> botStates;
    private final List<Event> events;

    public TickEvent(int turnNumber, List<BotState> botStates, List<Event> events) {
        this.turnNumber = turnNumber;
        this.botStates = botStates;
        this.events = events;
    }

    public int getTurnNumber() { return turnNumber; }
    public List<BotState> getBotStates() { return botStates; }
    public List<Event> getEvents() { return events; }
}
