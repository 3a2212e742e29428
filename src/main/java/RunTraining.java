import dev.robocode.tankroyale.client.model.Results;
import dev.robocode.tankroyale.runner.BattleHandle;
import dev.robocode.tankroyale.runner.BattleRunner;
import dev.robocode.tankroyale.runner.BattleSetup;
import dev.robocode.tankroyale.runner.BotEntry;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Headless PPO training runner:
 *   - Runs PPO_Bot against one opponent for a number of rounds
 *   - Per-round JSON lines appended to PPOB_LOG_FILE
 *   - Aborts with exit code 1 when round_counter stops advancing or
 *     PPO_Bot is missing from the round results
 *   - Post-battle round_counter check
 *
 * Arguments: [opponent] [numRounds]
 *
 * Environment variables required:
 *   PPO_BOT_DIR       — bot directory, must have weights/round_counter.txt
 *   SAMPLE_BOTS_DIR   — directory containing sample bots
 *   PPOB_LOG_FILE     — jsonl log file path
 *
 * Optional:
 *   TRAINING_OPPONENT  — opponent bot name (default: Target)
 *   TRAINING_ROUNDS    — rounds to run (default: 100)
 */
public class RunTraining {

    public static void main(String[] args) throws Exception {
        Logger.getLogger("dev.robocode.tankroyale").setLevel(Level.WARNING);

        String botDir        = requireEnv("PPO_BOT_DIR");
        String sampleBotsDir = requireEnv("SAMPLE_BOTS_DIR");
        String logFile       = requireEnv("PPOB_LOG_FILE");

        String opponent = args.length > 0 ? args[0] :
                          System.getenv().getOrDefault("TRAINING_OPPONENT", "Target");
        // Command-line arguments take precedence over the environment. A non-numeric round count
        // throws NumberFormatException and ends main.
        int numRounds   = args.length > 1 ? Integer.parseInt(args[1]) :
                          Integer.parseInt(System.getenv().getOrDefault("TRAINING_ROUNDS", "100"));

        System.out.printf("Training: PPO_Bot vs %s for %d rounds%n", opponent, numRounds);
        System.out.printf("Log: %s%n", logFile);

        Path counterPath = Paths.get(botDir, "weights", "round_counter.txt");
        // Single-element arrays so the round handler can update them
        long[] lastCounter = {readCounter(counterPath)};
        long counterAtStart = lastCounter[0];
        int[] staleRounds = {0};
        long[] lastCounterChangeMs = {System.currentTimeMillis()};

        try (BattleRunner runner = BattleRunner.create(b ->
                b.embeddedServer().suppressServerOutput())) {

            BattleSetup setup = BattleSetup.classic(b -> b.setNumberOfRounds(numRounds));
            List<BotEntry> entries = List.of(
                    BotEntry.of(botDir),                         // PPO_Bot
                    BotEntry.of(sampleBotsDir + "/" + opponent)  // Opponent
            );

            Object sub = new Object();
            int[] prevTotal = {0};  // cumulative score from last round (for delta)
            Map<String, Integer> prevTotals = new HashMap<>();  // the same for the other bots

            try (BattleHandle handle = runner.startBattleAsync(setup, entries)) {

                // ── Per-round logging ──────────────────────────────────────────
                handle.getOnRoundEnded().on(sub, r -> {
                    int roundNum = r.getRoundNumber();
                    int ticks    = r.getTurnNumber();
                    int total    = 0;
                    boolean ppoBotFound = false;
                    int best = Integer.MIN_VALUE;  // best round score of the other bots
                    for (Results res : r.getResults()) {
                        if (res.getName().equals("PPO_Bot")) {
                            ppoBotFound = true;
                            total = res.getTotalScore();
                        } else {
                            best = Math.max(best, res.getTotalScore() - prevTotals.getOrDefault(res.getName(), 0));
                            prevTotals.put(res.getName(), res.getTotalScore());
                        }
                    }
                    // total is the cumulative score, so the round score is its difference. For
                    // example, 120 after the last round and 150 now gives 30.
                    int score = total - prevTotal[0];
                    prevTotal[0] = total;
                    // The rank is over the cumulative scores, so the round is won by the best round score.
                    boolean win = score > best;

                    // Counter staleness check — process dead or frozen
                    long counter = readCounter(counterPath);
                    // Two -1 reads also compare equal, so a counter file that stays unreadable
                    // counts as stale.
                    if (counter == lastCounter[0]) {
                        staleRounds[0]++;
                        long stalledMs = System.currentTimeMillis() - lastCounterChangeMs[0];
                        // 10 stale rounds + 10s wall-clock before aborting
                        if (staleRounds[0] >= 10 && stalledMs >= 10000) {
                            System.err.printf("PPO_Bot round_counter frozen at %d for %d harness rounds / %.0fs — process dead, aborting for restart%n",
                                    counter, staleRounds[0], stalledMs / 1000.0);
                            // System.exit does not return, so the enclosing try-with-resources
                            // blocks never close the handle or runner.
                            System.exit(1);
                        }
                    } else {
                        lastCounter[0] = counter;
                        staleRounds[0] = 0;
                        lastCounterChangeMs[0] = System.currentTimeMillis();
                    }

                    // Crash detection — PPO_Bot missing from results
                    if (!ppoBotFound) {
                        System.err.println("PPO_Bot missing from round " + roundNum +
                                           " results — process died, aborting battle for restart");
                        System.exit(1);
                    }

                    // Append JSON line
                    String line = String.format(
                            "{\"type\":\"game\",\"round\":%d,\"ticks\":%d,\"score\":%d,\"total_score\":%d,\"win\":%b,\"opponent\":\"%s\"}",
                            roundNum, ticks, score, total, win, opponent);
                    // A failed append is reported but the battle keeps running, and that round's
                    // line is lost.
                    try { appendLine(logFile, line); } catch (IOException e) {
                        System.err.println("Failed to append log line: " + e);
                    }

                    System.out.printf("Round %d/%d — ticks:%d score:%d win:%b%n",
                            roundNum, numRounds, ticks, score, win);
                });

                handle.awaitResults();

                // ── Post-battle round_counter check ────────────────────────────
                // The counter must have advanced by numRounds; wait up to 60s for it to catch up.
                long finalCounter = readCounter(counterPath);
                // For example, a counter of 250 at start with 100 rounds must reach 350.
                long expectedFinal = counterAtStart + numRounds;
                long deadlineMs = System.currentTimeMillis() + 60_000;
                // Polls every 500 ms for up to 60s and stops early once the target is reached. A
                // counter above the target also passes.
                while (finalCounter < expectedFinal && System.currentTimeMillis() < deadlineMs) {
                    Thread.sleep(500);
                    finalCounter = readCounter(counterPath);
                }
                if (finalCounter < expectedFinal) {
                    System.err.printf("PPO_Bot round_counter %d < expected %d (start+%d) at battle end (waited 60s) — %d rounds never trained (corpse?), aborting for restart%n",
                            finalCounter, expectedFinal, numRounds, expectedFinal - finalCounter);
                    System.exit(1);
                }
                System.out.printf("Counter check passed: %d == expected %d%n",
                        finalCounter, expectedFinal);
            }
        }
    }

    /**
     * The file is opened and closed for each line. CREATE with APPEND makes it on first use and
     * never truncates earlier lines.
     */
    static void appendLine(String logFile, String line) throws IOException {
        try (BufferedWriter bw = Files.newBufferedWriter(
                Paths.get(logFile), StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            bw.write(line);
            bw.newLine();
        }
    }

    static long readCounter(Path path) {
        // trim allows a trailing newline, and any read or parse failure gives -1 instead of an
        // exception.
        try { return Long.parseLong(Files.readString(path).trim()); } catch (Exception e) { return -1L; }
    }

    static String requireEnv(String name) {
        String v = System.getenv(name);
        if (v == null || v.isBlank()) {
            System.err.println("Error: " + name + " env var not set");
            System.exit(1);
        }
        return v;
    }
}
