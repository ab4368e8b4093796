package evsato.dev.hstats;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import evsato.dev.hstats.pipe.PipeStatsSender;

/**
 * Reads the lines that the pipe received in this test JVM.
 */
public final class PipeLines {
    private static final Path PIPE = Path.of(PipeStatsSender.PIPE_PATH);
    /**
     * Captures event names made of capital letters and underscores only.
     */
    private static final Pattern EVENT = Pattern.compile("\"event\":\"([A-Z_]+)\"");

    private PipeLines() {
    }

    /** The lines received so far that contain the marker. */
    public static List<String> lines(Object marker) {
        try {
            // Before anything has been written, the missing pipe file reads as no lines instead of
            // an error.
            List<String> all = Files.exists(PIPE) ? Files.readAllLines(PIPE) : List.of();
            // The marker is matched through toString, so a UUID selects the lines that mention
            // that player.
            return all.stream().filter(line -> line.contains(marker.toString())).toList();
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /** The lines that contain the marker, once one of them also contains {@code last}. */
    public static List<String> sent(Object marker, String last) {
        // Gives up after 5 s, polling every 10 ms; fail throws, which ends the loop.
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (true) {
            List<String> lines = lines(marker);
            if (lines.stream().anyMatch(line -> line.contains(last))) {
                return lines;
            }
            if (System.nanoTime() > deadline) {
                fail("The pipe received no line with " + marker + " and " + last + ": " + lines);
            }
            LockSupport.parkNanos(10_000_000L);
        }
    }

    /** The event name of each line. */
    public static List<String> events(List<String> lines) {
        // Lines without an event field are dropped, so the result can be shorter than the input.
        return lines.stream().map(EVENT::matcher).filter(Matcher::find).map(found -> found.group(1)).toList();
    }
}
