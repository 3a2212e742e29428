// Stand-in for the battle runner library, which no registry serves: one bot's radar swept over another,
// which stood at (x, y).
package dev.robocode.tankroyale.client.model;

public class ScannedBotEvent extends Event {
    private final int scannedByBotId, scannedBotId;
    private final double x, y;

    public ScannedBotEvent(int scannedByBotId, int scannedBotId, double x, double y) {
        this.scannedByBotId = scannedByBotId;
        this.scannedBotId = scannedBotId;
        this.x = x;
        this.y = y;
    }

    public int getScannedByBotId() { return scannedByBotId; }
    public int getScannedBotId() { return scannedBotId; }
    public double getX() { return x; }
    public double getY() { return y; }
}
