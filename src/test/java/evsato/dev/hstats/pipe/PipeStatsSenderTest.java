/*
 * Sends payloads through PipeStatsSender and checks that each arrives as one line. The line is an
 * envelope holding a sequence number, a session id, an HMAC-SHA256 hex signature and the raw data.
 * The signature is recomputed with the same key lookup the sender's environment offers, and
 * consecutive sends must get consecutive numbers.
 */
package evsato.dev.hstats.pipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import evsato.dev.hstats.PipeLines;

import org.junit.jupiter.api.Test;

class PipeStatsSenderTest {
    /**
     * Group 1 is seq, 2 is sessionId, 3 is the lowercase hex hmac, and 4 is the data up to the
     * final brace.
     */
    private static final Pattern ENVELOPE =
            Pattern.compile("\\{\"seq\":(\\d+),\"sessionId\":\"([^\"]*)\",\"hmac\":\"([0-9a-f]*)\",\"data\":(.*)}");

    @Test
    void eachStatArrivesAsOneNumberedSignedLine() throws Exception {
        // The random marker lets PipeLines.sent pick out only this run's lines.
        String marker = UUID.randomUUID().toString();
        // The newline, quote and backslash must be escaped so that the payload stays on one line
        // and comes back byte for byte.
        String first = payload(marker, "first line\nwith a \"quote\" and a \\ backslash");
        String second = payload(marker, "second");
        PipeStatsSender.sendStatAsync(first);
        // Blank and null stats must be dropped, which is why only two lines are expected.
        PipeStatsSender.sendStatAsync(" ");
        PipeStatsSender.sendStatAsync(null);
        PipeStatsSender.sendStatAsync(second);

        List<String> lines = PipeLines.sent(marker, "second");
        assertEquals(2, lines.size(), lines.toString());
        Matcher one = envelope(lines.get(0), first);
        Matcher two = envelope(lines.get(1), second);
        // The dropped inputs use up no sequence number, so the second line's seq is exactly one
        // more than the first's.
        assertEquals(Long.parseLong(one.group(1)) + 1, Long.parseLong(two.group(1)));
    }

    private static Matcher envelope(String line, String data) throws Exception {
        Matcher envelope = ENVELOPE.matcher(line);
        assertTrue(envelope.matches(), line);
        assertEquals(data, envelope.group(4));
        String env = System.getenv("HSTATS_SECRET_KEY");
        // Uses HSTATS_SECRET_KEY trimmed when it is set and non-blank, otherwise the
        // hstats.secretKey system property.
        String key = env != null && !env.isBlank() ? env.trim() : System.getProperty("hstats.secretKey");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The signed text is seq, sessionId and data joined by colons, for example
        // 7:abc:{"event":"TEST",...}.
        String signed = envelope.group(1) + ":" + envelope.group(2) + ":" + data;
        assertEquals(HexFormat.of().formatHex(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8))), envelope.group(3));
        return envelope;
    }

    private static String payload(String marker, String note) {
        // LinkedHashMap keeps insertion order so the expected JSON is fixed; the long and boolean
        // values cover output that is not text.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("event", "TEST");
        payload.put("marker", marker);
        payload.put("note", note);
        payload.put("count", 2L);
        payload.put("valid", true);
        return SimpleJson.stringify(payload);
    }
}
