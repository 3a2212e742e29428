// Stand-in for the battle runner library, which no registry serves: a bot in the battle.
package dev.robocode.tankroyale.client.model;

public class Participant {
    private final int id;
    private final String name;

    public Participant(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() { return id; }
    public String getName() { return name; }
}
