// Stand-in for the game server that the battle runner library embeds: not the real game, but a
// plain, small set of rules played in this process on the bots' answers.
//
// Each bot is a process (bash D/<name of D>.sh, run in D), spoken to in lines over its stdin/stdout:
//   - each turn, to each live bot: "T x y direction speed radarDirection" (T the turn number),
//     followed by " x y" for each bot that it scanned in the previous turn;
//   - the bot answers "turnRate targetSpeed radarTurnRate firepower" (firepower 0: no shot);
//   - after each round, to every bot: "round-ended N" (no answer);
//   - at the battle's end its stdin is closed, and the bot exits.
// A bot whose output ends leaves the battle: it is in no later tick and in no results.
// Angles are degrees: 0 points along +x, they grow counter-clockwise, and y grows upward.
package dev.robocode.tankroyale.runner;

import dev.robocode.tankroyale.client.model.BotState;
import dev.robocode.tankroyale.client.model.Event;
import dev.robocode.tankroyale.client.model.GameStartedEvent;
import dev.robocode.tankroyale.client.model.Participant;
import dev.robocode.tankroyale.client.model.RoundEndedEvent;
import dev.robocode.tankroyale.client.model.ScannedBotEvent;
import dev.robocode.tankroyale.client.model.TickEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class EmbeddedServer {
    private static final Logger LOG = Logger.getLogger("dev.robocode.tankroyale.runner");
    private static final Pattern NAME = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"");
    private static final int MAX_TURNS = 500;
    private static final double BOT_RADIUS = 18;

    private static final class Bot {
        final int id;
        final String name;
        final Process process;
        final PrintWriter in;
        final BufferedReader out;
        double x, y, direction, speed, radarDirection, energy, gunHeat, score;
        double[] answer;
        String scans = "";

        Bot(int id, String name, Process process) {
            this.id = id;
            this.name = name;
            this.process = process;
            in = new PrintWriter(process.getOutputStream(), true);
            out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        }
    }

    private static final class Bullet {
        final Bot owner;
        final double power, direction;
        double x, y;

        Bullet(Bot owner, double power) {
            this.owner = owner;
            this.power = power;
            // Bullets leave along the radar's direction here, as bots in this stub have no gun; in
            // Robocode Tank Royale a bullet leaves along the gun's direction.
            direction = owner.radarDirection;
            x = owner.x;
            y = owner.y;
        }
    }

    final EventSource<GameStartedEvent> onGameStarted = new EventSource<>();
    final EventSource<TickEvent> onTick = new EventSource<>();
    final EventSource<RoundEndedEvent> onRoundEnded = new EventSource<>();

    private final BattleSetup setup;
    private final boolean quiet;
    private final List<Bot> bots = new ArrayList<>();
    private final Random random = new Random();

    EmbeddedServer(BattleSetup setup, List<BotEntry> entries, boolean quiet) {
        this.setup = setup;
        this.quiet = quiet;
        try {
            for (BotEntry entry : entries) {
                String base = entry.dir.getFileName().toString();
                Path json = entry.dir.resolve(base + ".json"), script = entry.dir.resolve(base + ".sh");
                for (Path p : List.of(entry.dir, json, script)) {
                    if (!Files.exists(p)) throw new IllegalArgumentException("Bot file not found: " + p);
                }
                Matcher name = NAME.matcher(Files.readString(json));
                if (!name.find()) throw new IllegalArgumentException("No \"name\" in " + json);
                Process process = new ProcessBuilder("bash", script.toString())
                        .directory(entry.dir.toFile())
                        .redirectError(ProcessBuilder.Redirect.INHERIT)
                        .start();
                bots.add(new Bot(bots.size() + 1, name.group(1), process));
                log("Bot joined: " + name.group(1));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    BattleResults run() {
        onGameStarted.fire(new GameStartedEvent(
                bots.stream().map(b -> new Participant(b.id, b.name)).toList()));
        for (int round = 1; round <= setup.numberOfRounds; round++) {
            for (Bot b : bots) {
                b.x = BOT_RADIUS + random.nextDouble() * (setup.width - 2 * BOT_RADIUS);
                b.y = BOT_RADIUS + random.nextDouble() * (setup.height - 2 * BOT_RADIUS);
                b.direction = b.radarDirection = random.nextDouble() * 360;
                b.speed = b.gunHeat = 0;
                b.energy = 100;
                b.scans = "";
            }
            List<Bot> alive = new ArrayList<>(bots);
            List<Bullet> bullets = new ArrayList<>();
            int turn = 0;
            while (alive.size() > 1 && turn < MAX_TURNS) {
                playTurn(++turn, alive, bullets);
            }
            for (Bot b : bots) b.in.println("round-ended " + round);
            log("Round " + round + " ended");
            onRoundEnded.fire(new RoundEndedEvent(round, turn, standings()));
        }
        return new BattleResults(setup.numberOfRounds, standings());
    }

    private void playTurn(int turn, List<Bot> alive, List<Bullet> bullets) {
        for (Iterator<Bot> it = alive.iterator(); it.hasNext(); ) {
            Bot b = it.next();
            b.in.println(turn + " " + b.x + " " + b.y + " " + b.direction + " " + b.speed + " "
                    + b.radarDirection + b.scans);
            String answer;
            try {
                answer = b.out.readLine();
            } catch (IOException e) {
                answer = null;
            }
            if (answer == null) {
                it.remove();
                bots.remove(b);
                continue;
            }
            String[] a = answer.trim().split("\\s+");
            b.answer = new double[4];
            for (int i = 0; i < 4; i++) b.answer[i] = Double.parseDouble(a[i]);
        }
        for (Bot b : alive) {
            // The body turn is capped at 10 degrees whatever the speed; Tank Royale lowers that
            // cap by 0.75 degrees for each unit of speed.
            b.direction = normal(b.direction + clamp(b.answer[0], 10));
            double target = clamp(b.answer[1], 8);
            b.speed = target > b.speed ? Math.min(target, b.speed + 1) : Math.max(target, b.speed - 2);
            double x = b.x + b.speed * Math.cos(Math.toRadians(b.direction));
            double y = b.y + b.speed * Math.sin(Math.toRadians(b.direction));
            b.x = Math.max(BOT_RADIUS, Math.min(setup.width - BOT_RADIUS, x));
            b.y = Math.max(BOT_RADIUS, Math.min(setup.height - BOT_RADIUS, y));
            // Hitting a wall only stops the bot here; in Tank Royale a wall hit also costs energy.
            if (b.x != x || b.y != y) b.speed = 0;
        }
        List<Event> events = new ArrayList<>();
        for (Bot b : alive) {
            double from = b.radarDirection, sweep = clamp(b.answer[2], 45);
            b.radarDirection = normal(from + sweep);
            StringBuilder scans = new StringBuilder();
            for (Bot other : alive) {
                double bearing = Math.toDegrees(Math.atan2(other.y - b.y, other.x - b.x));
                double offset = normal(bearing - from + 180) - 180;
                if (other != b && offset * sweep >= 0 && Math.abs(offset) <= Math.abs(sweep)) {
                    events.add(new ScannedBotEvent(b.id, other.id, other.x, other.y));
                    scans.append(' ').append(other.x).append(' ').append(other.y);
                }
            }
            b.scans = scans.toString();
            double power = b.answer[3];
            b.gunHeat = Math.max(0, b.gunHeat - 0.1);
            // gun heat counts as 0 once it is below rounding error
            if (power > 0 && b.gunHeat < 1e-9 && b.energy >= power) {
                b.energy -= power;
                b.gunHeat = 1 + power / 5;
                bullets.add(new Bullet(b, power));
            }
        }
        for (Iterator<Bullet> it = bullets.iterator(); it.hasNext(); ) {
            Bullet u = it.next();
            u.x += (20 - 3 * u.power) * Math.cos(Math.toRadians(u.direction));
            u.y += (20 - 3 * u.power) * Math.sin(Math.toRadians(u.direction));
            Bot hit = alive.stream()
                    .filter(o -> o != u.owner && Math.hypot(o.x - u.x, o.y - u.y) <= BOT_RADIUS)
                    .findFirst().orElse(null);
            if (hit != null) {
                // A hit takes 4 x power energy here, and the shooter gets no energy back; in Tank
                // Royale a bullet with power above 1 does 2 x (power - 1) more damage, and a hit
                // returns 3 x power energy to its shooter.
                hit.energy -= 4 * u.power;
                u.owner.score += 4 * u.power;
            }
            if (hit != null || u.x < 0 || u.y < 0 || u.x > setup.width || u.y > setup.height) it.remove();
        }
        List<BotState> states = alive.stream().map(b -> new BotState(
                b.id, b.name, b.x, b.y, b.direction, b.speed, b.radarDirection)).toList();
        List<Bot> destroyed = alive.stream().filter(b -> b.energy <= 0).toList();
        alive.removeAll(destroyed);
        for (Bot b : alive) b.score += 50 * destroyed.size();
        onTick.fire(new TickEvent(turn, states, events));
    }

    /** Each bot's total score over the rounds so far, ranked by it. */
    private List<BotResult> standings() {
        List<Bot> ranked = new ArrayList<>(bots);
        ranked.sort(Comparator.comparingDouble((Bot b) -> b.score).reversed());
        List<BotResult> results = new ArrayList<>();
        for (Bot b : ranked) results.add(new BotResult(results.size() + 1, b.name, (int) Math.round(b.score)));
        return results;
    }

    void close() {
        for (Bot b : bots) b.in.close();
        for (Bot b : bots) {
            try {
                if (!b.process.waitFor(5, TimeUnit.SECONDS)) b.process.destroyForcibly();
            } catch (InterruptedException e) {
                b.process.destroyForcibly();
            }
        }
    }

    private void log(String message) {
        if (!quiet) LOG.info(message);
    }

    private static double clamp(double value, double limit) {
        return Math.max(-limit, Math.min(limit, value));
    }

    /** The angle in [0, 360). */
    private static double normal(double degrees) {
        return (degrees % 360 + 360) % 360;
    }
}
