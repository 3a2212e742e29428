// Stand-in for the sample bot Target, following the stand-in game's line protocol (README): it sits
// still and answers every turn with "0 0 0 0".
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Target {
    public static void main(String[] args) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.startsWith("round-ended")) System.out.println("0 0 0 0");
        }
    }
}
