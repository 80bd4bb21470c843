package moe.shizuku.manager.adb;

import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Stand-in for the Shizuku manager's adb key (outside code, not served here). A real RSA 2048
 * key kept in the given prefs under "adbkey" (Base64 of PKCS#8): made once, then loaded.
 */
public class AdbKey {
    private final PrivateKey privateKey;

    public AdbKey(SharedPreferences prefs, String name) throws GeneralSecurityException {
        // name labels the key in adb's public key format, which this stand-in does not write
        String stored = prefs.getString("adbkey", null);
        if (stored != null) {
            byte[] encoded = Base64.decode(stored, Base64.NO_WRAP);
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } else {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            privateKey = generator.generateKeyPair().getPrivate();
            prefs.edit().putString("adbkey", Base64.encodeToString(privateKey.getEncoded(), Base64.NO_WRAP)).apply();
        }
    }
}
