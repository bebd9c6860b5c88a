package net.valrivio.sail.ui;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the SV/SA request headers and the encrypted values in UserPrefs.
 *
 * Format (the server side must do the same):
 * - key: the 16 ASCII bytes of KEY below (AES-128);
 * - cipher: AES/CBC/PKCS5Padding with a fresh random 16-byte IV for every encrypt;
 * - output: standard Base64 (A-Z a-z 0-9 + /, '=' padding, no line breaks, see ui/Base64) of
 *   IV followed by the ciphertext;
 * - the plain text is UTF-8. SV is "<versionName>,<time in base 36>"; SA is
 *   "<email>,<time in base 36>,<user id>,<is_man>,<year>".
 * decrypt returns null for anything that is not in this format.
 */
public class AesCipher {
    private static final String KEY = "SailHeaderKey016";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final SecureRandom random = new SecureRandom();

    private final SecretKeySpec key = new SecretKeySpec(KEY.getBytes(UTF8), "AES");

    public String encrypt(String plain) {
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(UTF8));

            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return new String(Base64.encode(out));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String decrypt(String text) {
        try {
            byte[] data = Base64.decode(text);
            if (data.length <= 16) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), UTF8);
        } catch (Exception e) {
            return null;
        }
    }
}
