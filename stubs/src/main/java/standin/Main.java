// Stand-in server: the start. `java -jar paper-standin-server.jar <plugin.jar> [more.jar ...]` in a working folder;
// console lines on stdin.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Starts the server on the working folder and ticks it 20 times a second; standard input's lines run one after the
 * other through {@link StandIn#run}, as in tests, until {@code stop} or the end of input.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        Path[] more = Arrays.stream(args).skip(1).map(Path::of).toArray(Path[]::new);
        StandIn server = StandIn.start(Path.of("").toAbsolutePath(), args.length > 0 ? Path.of(args[0]) : null, more);
        server.runFree();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null && !server.stopped(); line = in.readLine()) {
                server.run(line);
            }
        }
        server.stop();
        System.out.flush();
        System.exit(0);
    }
}
