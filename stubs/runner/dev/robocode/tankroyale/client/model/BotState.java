// Stand-in for the battle runner library, which no registry serves: a bot's state at the end of a turn
// (units and degrees).
package dev.robocode.tankroyale.client.model;

public class BotState {
    private final int id;
    private final String name;
    private final double x, y, direction, speed, radarDirection;

    public BotState(int id, String name, double x, double y, double direction, double speed,
                    double radarDirection) {
        this.id = id;
        this.name = name;
        this.x = x;
        this.y = y;
        this.direction = direction;
        this.speed = speed;
        this.radarDirection = radarDirection;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getDirection() { return direction; }
    public double getSpeed() { return speed; }
    public double getRadarDirection() { return radarDirection; }
}
