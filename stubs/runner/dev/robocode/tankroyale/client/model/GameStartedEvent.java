// Stand-in for the battle runner library, which no registry serves: the battle has begun.
package dev.robocode.tankroyale.client.model;

import java.util.List;

public class GameStartedEvent {
    private final List<Participant> participants;

    public GameStartedEvent(List<Participant> participants) { this.participants = participants; }

    public List<Participant> getParticipants() { return participants; }
}
