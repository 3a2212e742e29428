// Stand-in for the battle runner library, which no registry serves: a bot's rank and total score.
package dev.robocode.tankroyale.client.model;

public class Results {
    private final int rank;
    private final String name;
    private final int totalScore;

    public Results(int rank, String name, int totalScore) {
        this.rank = rank;
        this.name = name;
        this.totalScore = totalScore;
    }

    public int getRank() { return rank; }
    public String getName() { return name; }
    public int getTotalScore() { return totalScore; }
}
