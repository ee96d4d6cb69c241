/*
 * Computes a CRC32 checksum of a string's bytes and returns it as a decimal string.
 */
package abbi.io.abbisdk;

import java.util.zip.CRC32;

/**
 * Helpers for hashing strings
 */
public class HashUtils {

    public static String checksum(String message) {
        // Stays empty if hashing throws, e.g. on a null message, so callers get "" instead of an
        // exception.
        String digest = "";
        try {
            byte[] bytes = message.getBytes();
            CRC32 crc32 = new CRC32();
            crc32.update(bytes);
            long getValue = crc32.getValue();
            digest = String.valueOf(getValue);

        } catch (Exception e) {
            WalkMeLogger.logError("Failed to Encrypt CRC32" + e.getLocalizedMessage());
        }
        return digest;
    }
}
