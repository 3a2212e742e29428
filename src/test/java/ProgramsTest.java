/*
 * Starts the compiled programs RunBattle, RunGotoTest and RunTraining as child JVMs, steered
 * through environment variables and arguments, and checks their exit code, stdout, stderr and, for
 * RunTraining, the JSON-lines log. The run method builds each child's command line and gathers its
 * output. ppoBot and shooter build bot directories inside the per-test temporary directory, so the
 * files under stubs/bots stay unchanged. One test calls RunTraining's static readCounter and
 * appendLine directly.
 */
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs each program as its users do, in a child process, against the stand-in bots. */
class ProgramsTest {

    /**
     * Made absolute so that the directories handed to children do not depend on a child's working
     * directory.
     */
    static final Path BOTS = Path.of("stubs/bots").toAbsolutePath();

    @TempDir
    Path tmp;

    record Run(int exitCode, String out, String err) {}

    /**
     * Uses the java binary of the JDK running the tests, with the classpath target/classes, so the
     * programs must be compiled there first; env is added on top of the inherited environment.
     */
    Run run(Map<String, String> env, String... command) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", "target/classes"));
        cmd.addAll(List.of(command));
        // Stderr goes to a file rather than a pipe because only stdout is read while the child
        // runs; each run truncates the same file.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(tmp.resolve("err").toFile());
        pb.environment().putAll(env);
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return new Run(p.exitValue(), out, Files.readString(tmp.resolve("err")));
    }

    /** A copy of the PPO_Bot stand-in, so its tracked round counter stays as it is. */
    Path ppoBot() throws Exception {
        Path copy = tmp.resolve("PPO_Bot");
        try (Stream<Path> files = Files.walk(BOTS.resolve("PPO_Bot"))) {
            // Files.walk yields the root before its contents, so each directory is created before
            // its files; the root relativizes to an empty path, and copy.resolve("") is copy
            // itself.
            for (Path f : files.toList()) Files.copy(f, copy.resolve(BOTS.resolve("PPO_Bot").relativize(f).toString()));
        }
        return copy;
    }

    @Test
    void runBattlePrintsEveryTurnScansAndResults() throws Exception {
        Run r = run(Map.of("PPO_BOT_DIR", ppoBot().toString(), "SAMPLE_BOTS_DIR", BOTS.toString()), "RunBattle");
        assertEquals(0, r.exitCode(), r.err());
        assertTrue(r.out().contains("=== GAME STARTED ===\n  #1  PPO_Bot\n  #2  Target\n"), r.out());
        assertTrue(r.out().contains("\n1       PPO_Bot       pos=("));
        assertTrue(r.out().contains("\n1       Target        pos=("));
        // (?s) lets .* cross newlines, so this only asks that some line start with a turn number
        // and a SCAN of Target by PPO_Bot.
        assertTrue(r.out().matches("(?s).*\n\\d+ +SCAN  PPO_Bot scanned Target at .*"));
        assertTrue(r.out().matches("(?s).*=== ROUND 1 ENDED \\(turn \\d+\\) ===\n\n"
                + "=== RESULTS \\(1 rounds\\) ===\n  #1  \\S+ +\\d+ pts\n  #2  \\S+ +\\d+ pts\n"), r.out());
    }

    @Test
    void runGotoTestPrintsOnlyGotoTestDrivingToTheCentre() throws Exception {
        Run r = run(Map.of("GOTO_BOT_DIR", BOTS.resolve("GotoTest").toString(), "SAMPLE_BOTS_DIR", BOTS.toString()),
                "RunGotoTest");
        assertEquals(0, r.exitCode(), r.err());
        Matcher rows = Pattern.compile("(?m)^T(\\d+) +pos=\\((\\S+) *,(\\S+) *\\)  dir=\\S+ +spd=(\\S+)").matcher(r.out());
        int count = 0;
        double x = 0, y = 0, speed = -1;
        while (rows.find()) {
            // Turn numbers must run 1, 2, 3 and so on with no gap or repeat, so rows of this form
            // from a second bot would fail the test.
            assertEquals(++count, Integer.parseInt(rows.group(1)), "one row a turn, GotoTest's alone");
            x = Double.parseDouble(rows.group(2));
            y = Double.parseDouble(rows.group(3));
            speed = Double.parseDouble(rows.group(4));
        }
        assertTrue(r.out().contains("=== ROUND 1 ENDED (turn " + count + ")"), r.out());
        // The last row must lie within 3 units of (400, 300), the centre of the 800 x 600 arena,
        // and GotoTest must have stopped.
        assertTrue(Math.hypot(x - 400, y - 300) < 3, x + "," + y);
        assertEquals(0, speed);
    }

    @Test
    void runTrainingLogsEachRoundAndChecksTheCounter() throws Exception {
        Path bot = ppoBot(), log = tmp.resolve("training.jsonl");
        Run r = run(Map.of("PPO_BOT_DIR", bot.toString(), "SAMPLE_BOTS_DIR", BOTS.toString(),
                "PPOB_LOG_FILE", log.toString()), "RunTraining", "Target", "3");
        assertEquals(0, r.exitCode(), r.err());
        List<String> lines = Files.readAllLines(log);
        assertEquals(3, lines.size());
        int sum = 0;
        for (int i = 0; i < 3; i++) {
            Matcher m = Pattern.compile("\\{\"type\":\"game\",\"round\":(\\d+),\"ticks\":\\d+,\"score\":(-?\\d+),"
                    + "\"total_score\":(-?\\d+),\"win\":(true|false),\"opponent\":\"Target\"}").matcher(lines.get(i));
            assertTrue(m.matches(), lines.get(i));
            assertEquals(i + 1, Integer.parseInt(m.group(1)));
            // total_score must be the running sum of the round scores: round scores 10, 0 and 5
            // would need totals 10, 10 and 15.
            sum += Integer.parseInt(m.group(2));
            assertEquals(sum, Integer.parseInt(m.group(3)));
        }
        // The copied PPO_Bot adds 1 at each round-ended line, so after three rounds this holds 3
        // only if the copy started at 0.
        assertEquals("3", Files.readString(bot.resolve("weights/round_counter.txt")).trim());
        assertTrue(r.out().endsWith("Counter check passed: 3 == expected 3\n"), r.out());
    }

    /** A bot that stands still and, in the listed rounds, turns its radar onto the bot it scanned and fires. */
    Path shooter(String name, String rounds) throws Exception {
        Path dir = Files.createDirectories(tmp.resolve(name + "Shooter"));
        Files.writeString(dir.resolve(name + "Shooter.json"), "{\"name\": \"" + name + "\"}");
        // r counts round-ended lines, so r + 1 is the current round, looked up in the space-padded
        // list: ' 1 2 ' holds ' 2 ' but not ' 12 '. Fields 7 and 8 are a scanned bot's position.
        // The bot fires with power 3 only when the radar turn toward that position, brought into
        // [-180, 180), is within 45 degrees. %% keeps a single % through formatted.
        Files.writeString(dir.resolve(name + "Shooter.sh"), """
                exec awk -W interactive -v rounds=' %s ' '$1 == "round-ended" { r++; x = ""; c = "weights/round_counter.txt"
                    if ((getline n < c) > 0) { close(c); print n + 1 > c; close(c) }; next }
                NF > 6 { x = $7; y = $8 }
                { d = 45; p = 0
                  if (x != "" && index(rounds, " " r + 1 " ")) {
                      d = (atan2(y - $3, x - $2) * 45 / atan2(1, 1) - $6) %% 360
                      d = (d + 540) %% 360 - 180
                      if (d > 45 || d < -45) d = 45; else p = 3 }
                  print 0, 0, d, p; fflush() }'
                """.formatted(rounds));
        return dir;
    }

    @Test
    void runTrainingLogsAWinOnlyForARoundThatPpoBotOutscores() throws Exception {
        // PPO_Bot fires only in rounds 1 and 2, and Target only in round 3; neither moves.
        Path bot = shooter("PPO_Bot", "1 2"), log = tmp.resolve("training.jsonl");
        Files.createDirectories(bot.resolve("weights"));
        Files.writeString(bot.resolve("weights/round_counter.txt"), "0");
        shooter("Target", "3");
        Run r = run(Map.of("PPO_BOT_DIR", bot.toString(), "SAMPLE_BOTS_DIR", tmp.toString(),
                "PPOB_LOG_FILE", log.toString()), "RunTraining", "TargetShooter", "3");
        assertEquals(0, r.exitCode(), r.err());
        List<String> lines = Files.readAllLines(log);
        // 158 is nine power-3 hits at 4 x 3 = 12 each, which take Target's 100 energy to -8, plus
        // 50 for outliving it; round 1 scores the same, giving 316.
        assertTrue(lines.get(1).contains("\"score\":158,\"total_score\":316,\"win\":true"), lines.get(1));
        // Round 3 scores 0 and is not a win, although PPO_Bot still leads on total score, so a win
        // follows the round's score alone.
        assertTrue(lines.get(2).contains("\"score\":0,\"total_score\":316,\"win\":false"), lines.get(2));
    }

    @Test
    void runTrainingAbortsWithoutPpoBotOrWithABlankVariable() throws Exception {
        Run missing = run(Map.of("PPO_BOT_DIR", BOTS.resolve("Target").toString(), "SAMPLE_BOTS_DIR", BOTS.toString(),
                "PPOB_LOG_FILE", tmp.resolve("log").toString()), "RunTraining", "Target", "1");
        assertEquals(1, missing.exitCode());
        assertTrue(missing.err().contains("PPO_Bot missing from round 1 results"), missing.err());

        Run blank = run(Map.of("PPO_BOT_DIR", ppoBot().toString(), "SAMPLE_BOTS_DIR", BOTS.toString(),
                "PPOB_LOG_FILE", " "), "RunTraining");
        assertEquals(1, blank.exitCode());
        assertEquals("Error: PPOB_LOG_FILE env var not set\n", blank.err());
    }

    @Test
    void counterAndLogFileRules() throws Exception {
        Path counter = tmp.resolve("counter.txt");
        // readCounter gives -1 both for a missing file and for content that is not a number.
        assertEquals(-1, RunTraining.readCounter(counter));
        Files.writeString(counter, "x");
        assertEquals(-1, RunTraining.readCounter(counter));
        Files.writeString(counter, "42\n");
        assertEquals(42, RunTraining.readCounter(counter));

        Path log = tmp.resolve("sub.jsonl");
        RunTraining.appendLine(log.toString(), "a");
        RunTraining.appendLine(log.toString(), "b");
        assertEquals(List.of("a", "b"), Files.readAllLines(log));
    }
}
