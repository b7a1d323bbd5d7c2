/*
 * Part of the stand-in servers (see StubServers): one file taken from the kit directory, with the
 * facts the real servers publish about it computed from its bytes when it is loaded: size, SHA-256,
 * for an APK the SHA-256 of its first signing certificate (v2/v3 signing block, else the v1
 * META-INF certificate), and for a ZIP the entry count and unpacked sizes. Nothing is written by
 * hand; a missing file is simply absent (load returns null).
 */
package com.dratavio.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class ServedFile {
    final Path path;
    final long size;
    final String sha256;

    private ServedFile(Path path, long size, String sha256) {
        this.path = path;
        this.size = size;
        this.sha256 = sha256;
    }

    static ServedFile load(Path dir, String name) throws IOException {
        Path path = dir.resolve(name);
        if (!Files.isRegularFile(path)) return null;
        MessageDigest digest = sha();
        try (InputStream in = Files.newInputStream(path)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return new ServedFile(path, Files.size(path), hex(digest.digest()));
    }

    /** SHA-256 of the first signer's certificate, or null when the APK carries none. */
    String signer() throws Exception {
        byte[] certificate = blockCertificate();
        if (certificate != null) return hex(sha().digest(certificate));
        try (ZipFile zip = new ZipFile(path.toFile())) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                if (!entry.getName().matches("META-INF/[^/]+\\.(RSA|EC|DSA)")) continue;
                // A v1 signature block is PKCS#7; the certificate factory reads its certificates.
                try (InputStream in = zip.getInputStream(entry)) {
                    for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                        return hex(sha().digest(c.getEncoded()));
                    }
                }
            }
        }
        return null;
    }

    /** Number of ZIP entries, directories included. */
    int entries() throws IOException {
        try (ZipFile zip = new ZipFile(path.toFile())) {
            return zip.size();
        }
    }

    /** Counts (sizes false) or sums the sizes of (sizes true) the file entries whose name passes. */
    long files(Predicate<String> name, boolean sizes) throws IOException {
        long total = 0;
        try (ZipFile zip = new ZipFile(path.toFile())) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                if (!entry.isDirectory() && name.test(entry.getName())) total += sizes ? entry.getSize() : 1;
            }
        }
        return total;
    }

    /**
     * Reads the APK signing block that sits just before the central directory and returns the first
     * certificate of the first signer of a v3 or v2 signature, or null without such a block.
     */
    private byte[] blockCertificate() throws IOException {
        try (FileChannel channel = FileChannel.open(path)) {
            int tailLength = (int) Math.min(channel.size(), 65557);
            ByteBuffer tail = read(channel, channel.size() - tailLength, tailLength);
            for (int i = tailLength - 22; i >= 0; i--) {
                if (tail.getInt(i) != 0x06054b50) continue;
                long directory = tail.getInt(i + 16) & 0xffffffffL;
                if (directory < 32) return null;
                ByteBuffer footer = read(channel, directory - 24, 24);
                byte[] magic = new byte[16];
                footer.position(8);
                footer.get(magic);
                if (!"APK Sig Block 42".equals(new String(magic, StandardCharsets.US_ASCII))) return null;
                long blockSize = footer.getLong(0);
                if (blockSize < 24 || blockSize > directory - 8) return null;
                ByteBuffer pairs = read(channel, directory - blockSize - 8 + 8, (int) blockSize - 24);
                byte[] found = null;
                while (pairs.remaining() >= 12) {
                    int length = (int) pairs.getLong();
                    int id = pairs.getInt();
                    ByteBuffer value = slice(pairs, length - 4);
                    if (id == 0xf05368c0 || id == 0x7109871a && found == null) {
                        ByteBuffer signer = prefixed(prefixed(value));
                        ByteBuffer signedData = prefixed(signer);
                        prefixed(signedData); // digests
                        found = bytes(prefixed(prefixed(signedData)));
                    }
                }
                return found;
            }
            return null;
        }
    }

    private static ByteBuffer read(FileChannel channel, long position, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining() && channel.read(buffer, position + buffer.position()) > 0) { }
        return buffer.flip();
    }

    /** Takes the next uint32-length-prefixed part of buffer. */
    private static ByteBuffer prefixed(ByteBuffer buffer) {
        return slice(buffer, buffer.getInt());
    }

    private static ByteBuffer slice(ByteBuffer buffer, int length) {
        ByteBuffer part = buffer.slice().order(ByteOrder.LITTLE_ENDIAN);
        part.limit(length);
        buffer.position(buffer.position() + length);
        return part;
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] out = new byte[buffer.remaining()];
        buffer.get(out);
        return out;
    }

    static MessageDigest sha() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }
}
