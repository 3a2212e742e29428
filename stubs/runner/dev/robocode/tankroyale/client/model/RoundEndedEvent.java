// Stand-in for the battle runner library, which no registry serves: a round is over; the results rank the
// total scores so far.
package dev.robocode.tankroyale.client.model;

import java.util.List;

public class RoundEndedEvent {
    private final int roundNumber, turnNumber;
    private final List<? extends Results> results;

    public RoundEndedEvent(int roundNumber, int turnNumber, List<? extends Results> results) {
        this.roundNumber = roundNumber;
        this.turnNumber = turnNumber;
        this.results = results;
    }

    public int getRoundNumber() { return roundNumber; }
    public int getTurnNumber() { return turnNumber; }
    public List<? extends Results> getResults() { return results; }
}
