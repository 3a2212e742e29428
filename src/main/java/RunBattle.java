/*
 * Runs one single-round classic battle between the bot in PPO_BOT_DIR and the Target sample bot
 * through a runner with an embedded server, and prints a turn-by-turn table. Three handlers
 * registered on the battle handle share the idToName map. The game-start handler fills it from the
 * participant list. The tick handler adds any missing names from bot states and reads the map to
 * label state rows and scan lines. Once the handlers are registered, the main thread waits for the
 * final results and prints each bot's rank and score, and the handle is closed before the runner.
 */
import dev.robocode.tankroyale.client.model.BotState;
import dev.robocode.tankroyale.client.model.Event;
import dev.robocode.tankroyale.client.model.Participant;
import dev.robocode.tankroyale.client.model.ScannedBotEvent;
import dev.robocode.tankroyale.runner.BattleHandle;
import dev.robocode.tankroyale.runner.BattleResults;
import dev.robocode.tankroyale.runner.BattleRunner;
import dev.robocode.tankroyale.runner.BattleSetup;
import dev.robocode.tankroyale.runner.BotEntry;
import dev.robocode.tankroyale.runner.BotResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Smoke-test: runs one round of PPO_Bot vs Target and logs every turn's
 * bot state and scan events to stdout.
 *
 * Environment variables required:
 *   PPO_BOT_DIR       — absolute path to PPO_Bot bot directory
 *   SAMPLE_BOTS_DIR   — absolute path to the directory that contains Target/
 */
public class RunBattle {

    // Maps bot participant id → display name (populated from GameStartedEvent and tick states)
    static final Map<Integer, String> idToName = new ConcurrentHashMap<>();

    public static void main(String[] args) {
        // Only WARNING and above from the runner's loggers gets through, so its informational
        // logging does not mix into the table on stdout.
        Logger.getLogger("dev.robocode.tankroyale").setLevel(Level.WARNING);
        // Both variables are checked before any battle work starts, and a missing or blank one
        // ends the process with status 1.
        String botDir        = requireEnv("PPO_BOT_DIR");
        String sampleBotsDir = requireEnv("SAMPLE_BOTS_DIR");

        try (BattleRunner runner = BattleRunner.create(b ->
                b.embeddedServer().suppressServerOutput())) {

            // Classic rules are used, with the round count overridden to one.
            BattleSetup setup = BattleSetup.classic(b -> b.setNumberOfRounds(1));
            List<BotEntry> entries = List.of(
                    BotEntry.of(botDir),                          // PPO_Bot
                    BotEntry.of(sampleBotsDir + "/Target")        // Target
            );

            // One key object is shared by all three handlers.
            Object sub = new Object();  // subscriber key for the event handlers
            try (BattleHandle handle = runner.startBattleAsync(setup, entries)) {

                // ── Populate name map when the game begins ────────────────────
                handle.getOnGameStarted().on(sub, ev -> {
                    System.out.println("=== GAME STARTED ===");
                    for (Participant p : ev.getParticipants()) {
                        idToName.put(p.getId(), p.getName());
                        System.out.printf("  #%d  %s%n", p.getId(), p.getName());
                    }
                    System.out.printf("%-6s  %-12s  %-21s  %-12s  %-10s  %-10s%n",
                            "Turn", "Name", "Position", "Direction", "Speed", "RadarDir");
                    System.out.println("-".repeat(80));
                });

                // ── Log every turn ────────────────────────────────────────────
                handle.getOnTickEvent().on(sub, t -> {
                    int turn = t.getTurnNumber();

                    // Populate names for any ids we haven't seen yet (fallback)
                    for (BotState state : t.getBotStates()) {
                        // Null names are skipped because ConcurrentHashMap rejects null values,
                        // and putIfAbsent keeps any name already stored from the game-start list.
                        if (state.getName() != null) {
                            idToName.putIfAbsent(state.getId(), state.getName());
                        }
                    }

                    // Bot states
                    for (BotState state : t.getBotStates()) {
                        // The label falls back to the state's own name and then to the id, so id 3
                        // with no known name prints as #3.
                        String name = idToName.getOrDefault(state.getId(),
                                state.getName() != null ? state.getName() : "#" + state.getId());
                        System.out.printf(
                                "%-6d  %-12s  pos=(%-6.1f,%-6.1f)  dir=%-7.2f  spd=%-6.2f  radar=%-7.2f%n",
                                turn, name,
                                state.getX(), state.getY(),
                                state.getDirection(),
                                state.getSpeed(),
                                state.getRadarDirection()
                        );
                    }

                    // Scan events
                    for (Event ev : t.getEvents()) {
                        // Only scan events are printed, and every other event type in the tick is
                        // ignored.
                        if (ev instanceof ScannedBotEvent e) {
                            // Unknown ids print with a ? prefix, such as ?7, unlike the # used in
                            // state rows.
                            String scanner = idToName.getOrDefault(e.getScannedByBotId(), "?"+e.getScannedByBotId());
                            String scanned = idToName.getOrDefault(e.getScannedBotId(),   "?"+e.getScannedBotId());
                            System.out.printf("%-6d  SCAN  %s scanned %s at (%.1f,%.1f)%n",
                                    turn, scanner, scanned, e.getX(), e.getY());
                        }
                    }
                });

                // ── Round summary ─────────────────────────────────────────────
                handle.getOnRoundEnded().on(sub, r -> {
                    System.out.printf("%n=== ROUND %d ENDED (turn %d) ===%n",
                            r.getRoundNumber(), r.getTurnNumber());
                });

                // ── Wait for results ──────────────────────────────────────────
                BattleResults results = handle.awaitResults();
                // This runs only after awaitResults has returned, and the round count comes from
                // the results rather than from the setup.
                System.out.printf("%n=== RESULTS (%d rounds) ===%n", results.getNumberOfRounds());
                for (BotResult r : results.getResults()) {
                    System.out.printf("  #%d  %-25s  %d pts%n",
                            r.getRank(), r.getName(), r.getTotalScore());
                }
            }
        }
    }

    /**
     * Returns the variable's value, or prints an error and exits with status 1 when it is unset or
     * only whitespace, so callers never receive null or a blank string.
     */
    static String requireEnv(String name) {
        String v = System.getenv(name);
        if (v == null || v.isBlank()) {
            System.err.println("Error: " + name + " env var not set");
            System.exit(1);
        }
        return v;
    }
}
