// Stand-in for the host platform: restores an RSA private key from its PKCS#8 bytes (throws on other bytes).
package kd.bos.util;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

public class EncryptUtils {

    private EncryptUtils() {
    }

    public static PrivateKey restorePrivateKey(byte[] keyBytes) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
    }
}
