/*
 * Turns strings into Base64 text and back with AES in CBC mode, using one key per app data store.
 * The constructor gets that key from loadKey, which reads it from private preferences or generates
 * and commits a new 256-bit one, and encrypt and decrypt then share it. Each encrypt call draws a
 * new 16-byte IV and writes it in front of the cipher bytes, so decrypt splits the decoded bytes
 * at that same offset. Text encrypted under a stored key that is later replaced can no longer be
 * decrypted.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts strings with AES. The key is made once per app install and kept in the
 * app's private preferences; each text gets its own random IV, stored in front of the cipher text,
 * and the result is Base64 text.
 */
public class StringCipher {
    @NonNull
    private static final String PREFS_NAME = PromoStore.sdkPrefsName + ".cipher";
    @NonNull
    private static final String KEY_NAME = "CIPHER_KEY";
    @NonNull
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * AES block size in bytes. CBC needs an IV of exactly one block, and decrypt reads the first
     * 16 decoded bytes back as the IV.
     */
    private static final int IV_LENGTH = 16;
    /**
     * Shared by all instances, so two constructors running at once on first use cannot each
     * generate and store a different key.
     */
    private static final Object lock = new Object();

    @NonNull
    private final SecretKey key;

    public StringCipher(@NonNull Context context) {
        this.key = loadKey(context);
    }

    /**
     * Reads the app's key, or makes and stores a new one the first time.
     */
    @NonNull
    private static SecretKey loadKey(@NonNull Context context) {
        synchronized (lock) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String stored = prefs.getString(KEY_NAME, null);
            if (stored != null) {
                try {
                    // The stored value is the raw key bytes, Base64-encoded without line breaks.
                    // If it cannot be decoded or turned into a key, the code falls through and
                    // makes a new key that overwrites it.
                    return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
                } catch (Exception e) {
                    WalkMeLogger.logError("Failed to read cipher key, making a new one: " + e.getMessage());
                }
            }
            byte[] raw;
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                raw = generator.generateKey().getEncoded();
            } catch (Exception e) {
                // Fallback key of 32 random bytes, the same length as the 256-bit generated key.
                raw = new byte[32];
                new SecureRandom().nextBytes(raw);
            }
            // commit writes synchronously, so the key is on disk before any text is encrypted with
            // it.
            prefs.edit().putString(KEY_NAME, Base64.encodeToString(raw, Base64.NO_WRAP)).commit();
            return new SecretKeySpec(raw, "AES");
        }
    }

    /**
     * Returns the Base64 text of IV + cipher text, or null for null input.
     */
    @Nullable
    public String encrypt(@Nullable String plain) throws Exception {
        if (plain == null) {
            return null;
        }
        byte[] iv = new byte[IV_LENGTH];
        // A new random IV on every call means encrypting the same text twice gives different
        // output.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // Output layout is the IV, then the cipher text. For example, a 5-byte UTF-8 text pads to
        // one 16-byte block, so out is 32 bytes and the Base64 result is 44 characters.
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Reverses encrypt. Returns null for null input; throws when the text was not made with this
     * app's key.
     */
    @Nullable
    public String decrypt(@Nullable String encrypted) throws Exception {
        if (encrypted == null) {
            return null;
        }
        // trim removes surrounding whitespace, such as a trailing newline, before decoding.
        byte[] data = Base64.decode(encrypted.trim(), Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The first IV_LENGTH bytes are the IV that encrypt wrote; the rest is the cipher text.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
        // Only the bytes after the IV are decrypted. Errors, such as a padding failure caused by a
        // different key, are thrown to the caller.
        byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }
}
