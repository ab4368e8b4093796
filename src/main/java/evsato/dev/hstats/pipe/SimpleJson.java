package evsato.dev.hstats.pipe;

import java.util.Map;

/**
 * Writes a flat stat payload as one compact JSON object, keys in the map's order.
 */
public final class SimpleJson {

    private SimpleJson() {
    }

    /**
     * Numbers and booleans are written as Java prints them, null as null, and anything else as an
     * escaped string.
     */
    public static String stringify(Map<String, Object> payload) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : payload.entrySet()) {
            // Anything past the opening brace means an entry was already written, so the comma
            // goes between entries only. An empty map gives {}.
            if (json.length() > 1) {
                json.append(',');
            }
            appendString(json, entry.getKey());
            json.append(':');
            Object value = entry.getValue();
            if (value == null || value instanceof Number || value instanceof Boolean) {
                // StringBuilder.append(Object) writes a null value as the literal null.
                json.append(value);
            } else {
                appendString(json, value.toString());
            }
        }
        return json.append('}').toString();
    }

    private static void appendString(StringBuilder json, String text) {
        json.append('"');
        // Works on UTF-16 chars: non-ASCII text and surrogate pairs are copied unescaped.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"' -> json.append("\\\"");
                case '\\' -> json.append("\\\\");
                case '\n' -> json.append("\\n");
                case '\r' -> json.append("\\r");
                case '\t' -> json.append("\\t");
                default -> {
                    // Other control characters have no short escape and take a six-character unicode escape.
                    if (c < 0x20) {
                        json.append(String.format("\\u%04x", (int) c));
                    } else {
                        json.append(c);
                    }
                }
            }
        }
        json.append('"');
    }
}
