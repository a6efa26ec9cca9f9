// Stand-in for the host platform: reversible encoding of stored secrets (a marked Base64 text); decode gives back
// a text that carries no mark as it is.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {

    private static final String MARK = "enc:";

    private Encrypters() {
    }

    public static String encode(String text) {
        return text == null ? null : MARK + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String text) {
        return text == null || !text.startsWith(MARK) ? text
                : new String(Base64.getDecoder().decode(text.substring(MARK.length())), StandardCharsets.UTF_8);
    }
}
