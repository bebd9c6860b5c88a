// Part of the local stand-in server (see SailServer): decrypts the SA and OC headers that the app
// builds with ui.AesCipher, by the same algorithm: AES-128/CBC/PKCS5Padding, key "SailHeaderKey016",
// standard Base64 of a 16-byte IV followed by the ciphertext, UTF-8 text.
package net.valrivio.sail.server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class AesStandIn {
    private static final SecretKeySpec KEY = new SecretKeySpec("SailHeaderKey016".getBytes(StandardCharsets.UTF_8), "AES");

    private AesStandIn() {
    }

    /** Returns null when the text cannot be decrypted. */
    static String decrypt(String text) {
        try {
            byte[] data = Base64.getDecoder().decode(text.trim());
            if (data.length <= 16) return null;
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
