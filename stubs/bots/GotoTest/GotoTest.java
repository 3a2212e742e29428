// Stand-in for the GotoTest bot, following the stand-in game's line protocol (README): it drives to
// the arena's centre (400, 300), turning toward it and slowing down as it gets near, and stops there.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class GotoTest {
    public static void main(String[] args) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("round-ended")) continue;
            String[] t = line.split(" ");
            double dx = 400 - Double.parseDouble(t[1]), dy = 300 - Double.parseDouble(t[2]);
            double distance = Math.hypot(dx, dy);
            double turn = ((Math.toDegrees(Math.atan2(dy, dx)) - Double.parseDouble(t[3])) % 360 + 540) % 360 - 180;
            if (distance < 1) System.out.println("0 0 0 0");
            // turns on the spot while it faces away, so it never circles the centre
            else System.out.println(turn + " " + (Math.abs(turn) > 20 ? 0 : Math.min(8, distance / 4)) + " 0 0");
        }
    }
}
