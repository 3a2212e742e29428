// Stand-in for the trained PPO_Bot, following the stand-in game's line protocol (README); it learns
// nothing. It moves slowly in a circle and turns its radar 45 degrees a turn until a turn line brings
// a scanned bot, then turns its radar onto that bot and fires with power 3. Each round-ended line
// adds 1 to weights/round_counter.txt, standing for the training step the real bot saves each round.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

public class PPO_Bot {
    public static void main(String[] args) throws IOException {
        Path counter = Path.of("weights", "round_counter.txt");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] t = line.split(" ");
            if (t[0].equals("round-ended")) {
                Files.writeString(counter, String.valueOf(Long.parseLong(Files.readString(counter).trim()) + 1));
            } else if (t.length > 7) {
                double dx = Double.parseDouble(t[6]) - Double.parseDouble(t[1]);
                double dy = Double.parseDouble(t[7]) - Double.parseDouble(t[2]);
                double radarTurn = ((Math.toDegrees(Math.atan2(dy, dx)) - Double.parseDouble(t[5])) % 360 + 540) % 360 - 180;
                System.out.println("5 2 " + radarTurn + " 3");
            } else {
                System.out.println("5 2 45 0");
            }
        }
    }
}
