/*
 * SHA-256 helpers for downloads, archives and signing certificates. Digests are printed as
 * lower-case hex, the form receipts, index files and issue keys compare against.
 */
package com.dratavio.plus.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.security.MessageDigest;

public final class Hashes {
    private Hashes() {}

    /**
     * Two lower-case digits per byte, so a 32-byte digest gives 64 characters.
     */
    public static String hex(byte[] bytes) {
        char[] digits = "0123456789abcdef".toCharArray();
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) out.append(digits[(value >> 4) & 0xf]).append(digits[value & 0xf]);
        return out.toString();
    }

    /**
     * Reads the file in 128 KiB chunks and checks the thread's interrupt flag between reads, so a
     * paused worker stops hashing a large download at once.
     */
    public static String sha256(File file) throws IOException {
        MessageDigest digest = ArchiveIndex.sha256();
        byte[] buffer = new byte[128 * 1024];
        try (InputStream in = Files.newInputStream(file.toPath())) {
            for (int read; (read = in.read(buffer)) != -1;) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("CANCELLED");
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    /**
     * The expected value may use either case.
     */
    public static void verifySha256(File file, String expectedHex) throws IOException {
        if (expectedHex == null || !sha256(file).equalsIgnoreCase(expectedHex)) throw new IOException("SHA-256 mismatch");
    }
}
