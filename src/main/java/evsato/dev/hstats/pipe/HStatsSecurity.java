package evsato.dev.hstats.pipe;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs pipe envelopes so the launcher can tell them from forged ones.
 */
public final class HStatsSecurity {

    /**
     * The same name selects the Mac and tags the key spec, so both refer to one algorithm.
     */
    private static final String ALGORITHM = "HmacSHA256";

    private HStatsSecurity() {
    }

    /** HMAC-SHA256 of the UTF-8 data under the UTF-8 key, as lowercase hex. */
    public static String computeHmacHex(String key, String data) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            return HexFormat.of().formatHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException error) {
            // HmacSHA256 is one of the Mac algorithms every Java platform must provide, so this
            // only fails on a broken runtime and is thrown unchecked.
            throw new IllegalStateException("HMAC-SHA256 is unavailable", error);
        }
    }
}
