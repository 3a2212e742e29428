/*
 * Runs one single-round classic battle between the bot in GOTO_BOT_DIR and the Target sample bot
 * as filler, printing only the GotoTest bot's position, direction and speed each turn. The
 * game-start handler and the tick handler share idToName. The tick handler labels each state
 * through the map and filters on that label. The main thread then waits for the final results and
 * prints ranks and scores.
 */
import dev.robocode.tankroyale.client.model.BotState;
import dev.robocode.tankroyale.client.model.Participant;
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
 * Test runner for the GotoTest bot. Runs one round headless and
 * prints GotoTest's position/direction/speed every turn.
 */
public class RunGotoTest {

    static final Map<Integer, String> idToName = new ConcurrentHashMap<>();

    public static void main(String[] args) {
        Logger.getLogger("dev.robocode.tankroyale").setLevel(Level.WARNING);
        // A missing or blank variable exits with status 1 before the runner is created.
        String gotoBotDir    = requireEnv("GOTO_BOT_DIR");
        String sampleBotsDir = requireEnv("SAMPLE_BOTS_DIR");

        try (BattleRunner runner = BattleRunner.create(b ->
                b.embeddedServer().suppressServerOutput())) {

            BattleSetup setup = BattleSetup.classic(b -> b.setNumberOfRounds(1));
            List<BotEntry> entries = List.of(
                    BotEntry.of(gotoBotDir),               // GotoTest
                    BotEntry.of(sampleBotsDir + "/Target") // filler
            );

            Object sub = new Object();
            try (BattleHandle handle = runner.startBattleAsync(setup, entries)) {

                // Participant names are stored by id, and the tick filter below depends on these
                // names.
                handle.getOnGameStarted().on(sub, ev -> {
                    System.out.println("=== GAME STARTED ===");
                    for (Participant p : ev.getParticipants()) {
                        idToName.put(p.getId(), p.getName());
                        System.out.printf("  #%d  %s%n", p.getId(), p.getName());
                    }
                });

                handle.getOnTickEvent().on(sub, t -> {
                    int turn = t.getTurnNumber();
                    for (BotState state : t.getBotStates()) {
                        // Names only fill gaps, and nulls are skipped since ConcurrentHashMap
                        // cannot hold them.
                        if (state.getName() != null)
                            idToName.putIfAbsent(state.getId(), state.getName());
                    }
                    for (BotState state : t.getBotStates()) {
                        // An id with no known name becomes a label like #2, which never matches
                        // the filter below, so that bot's rows are dropped.
                        String name = idToName.getOrDefault(state.getId(), "#" + state.getId());
                        // Only print GotoTest to keep output clean
                        if (name.equals("GotoTest")) {
                            // The turn is left-aligned after a T in a five-wide field, so turn 12
                            // prints as T12 followed by three spaces.
                            System.out.printf("T%-5d  pos=(%-6.1f,%-6.1f)  dir=%-7.2f  spd=%-5.2f%n",
                                    turn, state.getX(), state.getY(),
                                    state.getDirection(), state.getSpeed());
                        }
                    }
                });

                handle.getOnRoundEnded().on(sub, r ->
                    System.out.printf("%n=== ROUND %d ENDED (turn %d) ===%n",
                            r.getRoundNumber(), r.getTurnNumber()));

                // The main thread waits here for the results only after all three handlers are
                // registered.
                BattleResults results = handle.awaitResults();
                System.out.printf("%n=== RESULTS ===%n");
                for (BotResult r : results.getResults())
                    System.out.printf("  #%d  %-25s  %d pts%n",
                            r.getRank(), r.getName(), r.getTotalScore());
            }
        }
    }

    /**
     * Exits with status 1 on an unset or whitespace-only variable, so a returned value is never
     * null or blank.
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
