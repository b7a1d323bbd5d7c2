/*
 * Resolves and checks storage directories for map installations; every directory handed back
 * passes through directory(), which rejects symlinks anywhere on the absolute path and returns the
 * canonical form. child() matches names ignoring case, so content() and maps() also find "Content"
 * or "MAP". discover() lists the roots under a storage root that hold a content directory, ranked
 * by preferred(), and probe() checks that content is writable by creating and deleting a temporary
 * file.
 */
package com.dratavio.plus.maps;

import java.io.File;
import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public final class MapStoragePaths {
    private MapStoragePaths() {
    }

    /**
     * Scans parent for an entry whose name equals name ignoring case; two matches such as "Map"
     * and "map" throw rather than pick one. With no match, required throws; otherwise an
     * unchecked, non-canonical File under parent is returned, which may not exist.
     */
    public static File child(File parent, String name, boolean required) throws IOException {
        Path resolved = null;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory(parent).toPath())) {
            for (Path candidate : stream) {
                if (candidate.getFileName().toString().equalsIgnoreCase(name)) {
                    if (resolved != null) throw new IOException("Ambiguous case-insensitive directory: " + name);
                    resolved = candidate;
                }
            }
        }
        if (resolved == null) {
            if (required) throw new IOException("Required directory is absent: " + name);
            return new File(parent, name);
        }
        return directory(resolved.toFile());
    }

    /**
     * Fails unless the path is a real directory and no ancestor of its normalized absolute path is
     * a symbolic link; the canonical file is returned so callers can compare paths with equals.
     */
    public static File directory(File directory) throws IOException {
        if (directory == null || Files.isSymbolicLink(directory.toPath())
                || !Files.isDirectory(directory.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Storage directory is unavailable");
        }
        for (Path current = directory.toPath().toAbsolutePath().normalize(); current != null; current = current.getParent()) {
            if (Files.isSymbolicLink(current)) throw new IOException("Storage path contains a symlink");
        }
        return directory.getCanonicalFile();
    }

    public static File content(File iGoRoot) throws IOException {
        return child(iGoRoot, "content", true);
    }

    public static File maps(File iGoRoot) throws IOException {
        // Not required, so a path comes back even when no map directory exists; callers must check
        // it.
        return child(content(iGoRoot), "map", false);
    }

    public static List<File> discover(File storageRoot) throws IOException {
        File canonicalRoot = directory(storageRoot);
        List<File> candidates = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(canonicalRoot.toPath())) {
            for (Path candidate : stream) {
                String name = candidate.getFileName().toString();
                if (name.startsWith(".") || name.equalsIgnoreCase("content")
                        || Files.isSymbolicLink(candidate)
                        || !Files.isDirectory(candidate, LinkOption.NOFOLLOW_LINKS)
                ) continue;
                try {
                    File canonical = directory(candidate.toFile());
                    // Canonicalization must leave the candidate directly under the root; otherwise
                    // it is skipped.
                    if (!canonicalRoot.equals(canonical.getParentFile())) continue;
                    // Called only as a check: a candidate without a content directory throws and
                    // is dropped by the catches below, as is any other IOException.
                    content(canonical);
                    candidates.add(canonical);
                } catch (AccessDeniedException ignored) {
                } catch (IOException ignored) {
                }
            }
        }
        // false sorts before true, so preferred roots come first, each group ordered by name
        // ignoring case.
        Collections.sort(candidates, Comparator
                .comparing((File candidate) -> !preferred(candidate))
                .thenComparing(File::getName, String.CASE_INSENSITIVE_ORDER)
        );
        return candidates;
    }

    /**
     * True when content/map exists as a directory or the root holds a regular file named sys.txt
     * in any case; any IOException, such as a missing content directory, yields false.
     */
    public static boolean preferred(File iGoRoot) {
        try {
            if (Files.isDirectory(maps(iGoRoot).toPath(), LinkOption.NOFOLLOW_LINKS)) return true;
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(iGoRoot.toPath())) {
                for (Path path : stream) {
                    if (path.getFileName().toString().equalsIgnoreCase("sys.txt")
                            && Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                            && !Files.isSymbolicLink(path)) return true;
                }
                return false;
            }
        } catch (IOException ignored) {
            return false;
        }
    }

    public static void probe(File iGoRoot) throws IOException {
        Path probe = content(iGoRoot).toPath()
                .resolve(".dratavio-write-probe-" + UUID.randomUUID());
        // Set only after CREATE_NEW succeeds, so the finally block never deletes a file this call
        // did not create; if close then fails, the file is still removed.
        boolean created = false;
        try {
            SeekableByteChannel channel = Files.newByteChannel(
                    probe, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            created = true;
            channel.close();
        } finally {
            if (created && Files.exists(probe, LinkOption.NOFOLLOW_LINKS)) {
                if (!Files.isRegularFile(probe, LinkOption.NOFOLLOW_LINKS)
                        || Files.isSymbolicLink(probe)) throw new IOException("Unsafe write probe");
                Files.delete(probe);
            }
        }
    }
}
