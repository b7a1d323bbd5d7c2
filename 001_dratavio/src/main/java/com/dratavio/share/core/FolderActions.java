/*
 * Finds, renames to a timestamped backup, or recursively deletes the one entry named "igo" in any
 * letter case directly under a chosen root, and refuses to act when anything involved is a link,
 * has moved, or has changed identity. Root holds the root's real path and the attributes seen when
 * it was opened, and check() confirms both still hold. Node pairs a path with the attributes seen
 * when the entry was found, and same() compares such snapshots. Each public call builds a fresh
 * Root, locates the target through find() or expected(), and rechecks the root and target around
 * every call that changes the file system. The public methods are synchronized on the class, so
 * within one JVM they run one at a time.
 */
package com.dratavio.share.core;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SecureDirectoryStream;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class FolderActions {
	private static final LinkOption[] NOFOLLOW = {LinkOption.NOFOLLOW_LINKS};
	private static final DateTimeFormatter STAMP =
			DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

	public enum Reason { INVALID_ROOT, INVALID_TARGET, AMBIGUOUS_TARGET, LINK_NOT_ALLOWED, CHANGED }

	public static final class SafetyException extends IOException {
		public final Reason reason;

		/**
		 * The message reads "REASON: detail [path]"; path may be null, as for a missing root, and
		 * then prints as "null".
		 */
		SafetyException(Reason reason, Path path, String detail) {
			super(reason + ": " + detail + " [" + path + "]");
			this.reason = reason;
		}
	}

	private static class Node {
		final Path path;
		final BasicFileAttributes attributes;

		Node(Path path, BasicFileAttributes attributes) {
			this.path = path;
			this.attributes = attributes;
		}
	}

	/**
	 * path is the real path, resolved once; requested is the caller's input made absolute and
	 * normalized, and check() demands that it still resolves to path.
	 */
	private static final class Root extends Node {
		private final Path requested;

		Root(Path input) throws IOException {
			// rootPath validates and resolves the input before the delegated constructor reads
			// attributes, because Java requires the this(...) call to come first.
			this(rootPath(input), input.toAbsolutePath().normalize());
		}

		/**
		 * Attributes are read here from the real path, but check() reads them from requested, so
		 * the identity comparison ties the two spellings together.
		 */
		private Root(Path path, Path requested) throws IOException {
			super(path, attributes(path));
			this.requested = requested;
			check();
		}

		/**
		 * Called before and after each mutating step; the closing checkDirectory also demands that
		 * the root is readable and that its real path is still path.
		 */
		void check() throws IOException {
			BasicFileAttributes actual = attributes(requested);
			if (actual.isSymbolicLink() || !actual.isDirectory()
					|| !same(attributes, actual) || !requested.toRealPath().equals(path)) {
				throw failure(Reason.CHANGED, requested, "Selected root changed");
			}
			checkDirectory(this);
		}

		private static Path rootPath(Path input) throws IOException {
			if (input == null) throw failure(Reason.INVALID_ROOT, null, "Missing root");
			Path path = input.toAbsolutePath().normalize();
			BasicFileAttributes actual = attributes(path);
			if (actual.isSymbolicLink()) {
				throw failure(Reason.LINK_NOT_ALLOWED, path, "Root cannot be a symbolic link");
			}
			if (!actual.isDirectory()) {
				throw failure(Reason.INVALID_ROOT, path, "Root is not a directory");
			}
			// Resolves links in parent components too, so a root reached through a linked parent
			// gets a real path that differs from requested.
			return path.toRealPath();
		}
	}

	private FolderActions() {}

	/**
	 * Returns null when no "igo" entry exists, and throws AMBIGUOUS_TARGET when two entries differ
	 * only in case.
	 */
	public static synchronized Path resolve(Path root) throws IOException {
		Node target = find(new Root(root));
		return target == null ? null : target.path;
	}

	/**
	 * Renames iGO to an unused backup name without replacing anything.
	 */
	public static synchronized Path rename(Path input, Path expected) throws IOException {
		return rename(input, expected, Clock.systemDefaultZone());
	}

	/**
	 * The Clock fixes the timestamp, so names follow Backup_iGO_yyyyMMdd_HHmmss, then the same
	 * with _1, _2 and so on.
	 */
	static synchronized Path rename(Path input, Path expected, Clock clock) throws IOException {
		Root root = new Root(input);
		Node target = expected(root, expected);
		String base = "Backup_iGO_" + STAMP.format(LocalDateTime.now(clock));
		// Tries the bare name, then suffixes _1 through _9999; when all are taken the loop ends in
		// FileAlreadyExistsException.
		for (int i = 0; i < 10_000; i++) {
			String suffix = i == 0 ? "" : "_" + i;
			Path backup = root.path.resolve(base + suffix);
			// Existing names are skipped untouched. This test can race, so the catch below also
			// treats a move that finds its destination taken as a reason to try the next suffix.
			if (attributesOrAbsent(backup) != null) continue;
			// The root and target are revalidated immediately before the move, so the move acts on
			// the directory that was found.
			root.check();
			checkDirectory(target);
			try {
				Files.move(target.path, backup);
			} catch (FileAlreadyExistsException raced) {
				continue;
			}
			root.check();
			// The entry now at the backup name must match the snapshot taken at discovery; a
			// mismatch means something else was moved.
			BasicFileAttributes moved = attributes(backup);
			if (!same(target.attributes, moved)) {
				// Rollback moves the entry back only if the original name is still free and the
				// backup still matches what was just read. A failed rollback is attached as
				// suppressed, and the CHANGED error is thrown either way.
				SafetyException original = failure(
						Reason.CHANGED, backup, "Source identity changed during rename");
				try {
					root.check();
					if (attributesOrAbsent(target.path) != null) {
						throw new FileAlreadyExistsException(target.path.toString());
					}
					checkIdentity(new Node(backup, moved));
					Files.move(backup, target.path);
				} catch (IOException rollback) {
					original.addSuppressed(rollback);
				}
				throw original;
			}
			// The backup must also be a real directory whose real path is exactly its own path
			// under the root.
			if (moved.isSymbolicLink() || !moved.isDirectory()
					|| !backup.toRealPath().equals(backup)) {
				throw failure(
						Reason.CHANGED, backup, "Moved folder is no longer a direct real directory");
			}
			return backup;
		}
		throw new FileAlreadyExistsException(
				root.path.resolve(base).toString(), null, "No unused backup name");
	}

	/** Deletes the verified iGO directory, using a secure directory stream where the platform supports it. */
	public static synchronized void delete(Path input, Path expected) throws IOException {
		Root root = new Root(input);
		Node target = expected(root, expected);
		// On platforms whose stream is a SecureDirectoryStream, later steps work relative to this
		// open handle instead of resolving paths again.
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(root.path)) {
			root.check();
			if (stream instanceof SecureDirectoryStream) {
				@SuppressWarnings("unchecked")
				SecureDirectoryStream<Path> secure = (SecureDirectoryStream<Path>) stream;
				BasicFileAttributes opened =
						secure.getFileAttributeView(BasicFileAttributeView.class).readAttributes();
				// Matches the open handle against the Root snapshot, so the handle belongs to the
				// validated directory.
				if (!same(root.attributes, opened)) {
					throw failure(Reason.CHANGED, root.path, "Opened root changed");
				}
				// The list holds the directories currently open below the root, and checkChain
				// revalidates it before each step.
				deleteSecure(root, secure, target, new ArrayList<>());
			} else {
				// Path-based fallback: the parent chain and identities are revalidated right
				// before each delete call.
				deleteChecked(root, target, new ArrayList<>());
			}
		} catch (DirectoryIteratorException ex) {
			throw ex.getCause();
		}
		// A final check confirms that the root is intact after the removal.
		root.check();
	}

	/**
	 * Works depth first and reads every attribute through the parent handle without following
	 * links. For the top-level target, the first comparison checks the snapshot taken by path in
	 * find(). For children, the snapshot was read from this same handle just before.
	 */
	private static void deleteSecure(Root root, SecureDirectoryStream<Path> parent, Node target,
			List<Node> directories) throws IOException {
		checkChain(root, directories);
		Path name = target.path.getFileName();
		BasicFileAttributes actual = parent.getFileAttributeView(
				name, BasicFileAttributeView.class, NOFOLLOW).readAttributes();
		if (!same(target.attributes, actual)) {
			throw failure(Reason.CHANGED, target.path, "Child identity changed");
		}
		// A link, even one that points at a directory, takes this branch and is removed by name
		// rather than opened.
		if (!actual.isDirectory() || actual.isSymbolicLink()) {
			checkChain(root, directories);
			if (!same(target.attributes, parent.getFileAttributeView(
					name, BasicFileAttributeView.class, NOFOLLOW).readAttributes())) {
				throw failure(Reason.CHANGED, target.path, "Entry changed before removal");
			}
			parent.deleteFile(name);
			return;
		}
		checkDirectory(target);
		try (SecureDirectoryStream<Path> directory =
				parent.newDirectoryStream(name, NOFOLLOW)) {
			BasicFileAttributes opened =
					directory.getFileAttributeView(BasicFileAttributeView.class).readAttributes();
			if (!same(target.attributes, opened)) {
				throw failure(Reason.CHANGED, target.path, "Opened child changed");
			}
			// Pushed before iterating and popped in finally, so the list tracks the recursion
			// depth even when a child fails.
			directories.add(target);
			try {
				for (Path child : directory) {
					Path childName = child.getFileName();
					// direct() rejects any name that is not one plain component, so the path used
					// for path-based checks stays one level below target.
					Path childPath = direct(target.path, childName);
					checkChain(root, directories);
					BasicFileAttributes childAttributes = directory.getFileAttributeView(
							childName, BasicFileAttributeView.class, NOFOLLOW).readAttributes();
					deleteSecure(root, directory, new Node(childPath, childAttributes), directories);
				}
			} catch (DirectoryIteratorException ex) {
				throw ex.getCause();
			} finally {
				directories.remove(directories.size() - 1);
			}
		}
		// Identity is checked again just before removal; if an entry appeared meanwhile,
		// deleteDirectory fails because the directory is not empty.
		checkChain(root, directories);
		checkDirectory(target);
		if (!same(target.attributes, parent.getFileAttributeView(
				name, BasicFileAttributeView.class, NOFOLLOW).readAttributes())) {
			throw failure(Reason.CHANGED, target.path, "Directory changed before removal");
		}
		parent.deleteDirectory(name);
	}

	/**
	 * The path-based fallback uses the same depth-first order. Each child's snapshot is taken when
	 * it is listed, so replacing an entry between listing and deletion is detected, though every
	 * call resolves the path again.
	 */
	private static void deleteChecked(Root root, Node target, List<Node> directories)
			throws IOException {
		checkChain(root, directories);
		checkIdentity(target);
		// Links are never descended into; Files.delete removes the link itself.
		if (target.attributes.isDirectory() && !target.attributes.isSymbolicLink()) {
			checkDirectory(target);
			directories.add(target);
			try (DirectoryStream<Path> stream = Files.newDirectoryStream(target.path)) {
				checkChain(root, directories);
				for (Path child : stream) {
					Path childPath = direct(target.path, child.getFileName());
					checkChain(root, directories);
					deleteChecked(root, new Node(childPath, attributes(childPath)), directories);
				}
			} catch (DirectoryIteratorException ex) {
				throw ex.getCause();
			} finally {
				directories.remove(directories.size() - 1);
			}
		}
		checkChain(root, directories);
		checkIdentity(target);
		if (target.attributes.isDirectory() && !target.attributes.isSymbolicLink()) {
			checkDirectory(target);
		}
		Files.delete(target.path);
	}

	/**
	 * The input is made absolute but not normalized, so a path with . or .. components is rejected
	 * rather than cleaned up. Its parent must equal the root's real path, so a root spelled
	 * through a link also fails.
	 */
	private static Node expected(Root root, Path input) throws IOException {
		if (input == null) throw failure(Reason.INVALID_TARGET, root.path, "Missing expected path");
		Path path = input.toAbsolutePath();
		if (!path.equals(path.normalize())
				|| !root.path.equals(path.getParent())
				|| !"igo".equalsIgnoreCase(path.getFileName().toString())) {
			throw failure(
					Reason.INVALID_TARGET, input, "Expected path must be the exact direct iGO child");
		}
		Node target = find(root);
		if (target == null) throw new NoSuchFileException(path.toString());
		if (!target.path.equals(path)) {
			throw failure(
					Reason.INVALID_TARGET, input, "Expected path differs from the discovered iGO folder");
		}
		return target;
	}

	/**
	 * Scans every entry instead of stopping at the first match, so case duplicates are caught. A
	 * matching entry that is not a real, readable directory throws instead of being skipped.
	 */
	private static Node find(Root root) throws IOException {
		Node found = null;
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(root.path)) {
			for (Path name : stream) {
				if (!"igo".equalsIgnoreCase(name.getFileName().toString())) continue;
				if (found != null) {
					throw failure(
							Reason.AMBIGUOUS_TARGET, root.path, "Multiple case-insensitive iGO entries");
				}
				Path path = direct(root.path, name.getFileName());
				found = new Node(path, attributes(path));
				checkDirectory(found);
			}
		} catch (DirectoryIteratorException ex) {
			throw ex.getCause();
		}
		root.check();
		if (found != null) checkDirectory(found);
		return found;
	}

	/**
	 * Rejects names that could resolve outside the parent: "a/b" has two components and "..", "."
	 * or an absolute name fail as well.
	 */
	private static Path direct(Path parent, Path name) throws IOException {
		if (name.isAbsolute() || name.getNameCount() != 1
				|| ".".equals(name.toString()) || "..".equals(name.toString())) {
			throw failure(Reason.INVALID_TARGET, name, "Not a direct child name");
		}
		Path path = parent.resolve(name);
		if (!parent.equals(path.getParent())) {
			throw failure(Reason.INVALID_TARGET, path, "Escaped parent");
		}
		return path;
	}

	/**
	 * Each open ancestor must lie strictly inside the root and still be the same real, readable
	 * directory, so a directory swapped for a link mid-walk stops the walk.
	 */
	private static void checkChain(Root root, List<Node> directories) throws IOException {
		root.check();
		for (Node node : directories) {
			if (!node.path.startsWith(root.path) || node.path.equals(root.path)) {
				throw failure(Reason.INVALID_TARGET, node.path, "Escaped root");
			}
			checkDirectory(node);
		}
	}

	private static void checkDirectory(Node node) throws IOException {
		BasicFileAttributes actual = checkIdentity(node);
		if (actual.isSymbolicLink()) {
			throw failure(Reason.LINK_NOT_ALLOWED, node.path, "Root and iGO directories cannot be symbolic links");
		}
		if (!actual.isDirectory()) {
			throw failure(Reason.INVALID_TARGET, node.path, "Expected a directory");
		}
		// Comparing real paths catches a link in any ancestor component, not only in the final
		// name.
		if (!node.path.toRealPath().equals(node.path)) {
			throw failure(Reason.LINK_NOT_ALLOWED, node.path, "Directory resolves through a link or junction");
		}
		if (!Files.isReadable(node.path)) {
			throw new AccessDeniedException(node.path.toString(), null, "Directory is not readable");
		}
	}

	private static BasicFileAttributes checkIdentity(Node node) throws IOException {
		BasicFileAttributes actual = attributes(node.path);
		if (!same(node.attributes, actual)) {
			throw failure(Reason.CHANGED, node.path, "Entry identity changed");
		}
		return actual;
	}

	/**
	 * Types must match. The file keys are then compared, and if only one side has a key the result
	 * is false. Only when both keys are null is creation time the fallback, so two distinct
	 * entries of one type with equal creation times count as the same.
	 */
	private static boolean same(BasicFileAttributes a, BasicFileAttributes b) {
		if (a.isDirectory() != b.isDirectory()
				|| a.isSymbolicLink() != b.isSymbolicLink()
				|| a.isRegularFile() != b.isRegularFile()
				|| a.isOther() != b.isOther()) return false;
		if (a.fileKey() == null && b.fileKey() == null) {
			return a.creationTime().equals(b.creationTime());
		}
		return Objects.equals(a.fileKey(), b.fileKey());
	}

	private static BasicFileAttributes attributes(Path path) throws IOException {
		// NOFOLLOW makes a link report its own attributes instead of its target's.
		return Files.readAttributes(path, BasicFileAttributes.class, NOFOLLOW);
	}

	/**
	 * Only a missing entry becomes null; other failures, such as access denial, propagate.
	 */
	private static BasicFileAttributes attributesOrAbsent(Path path) throws IOException {
		try {
			return attributes(path);
		} catch (NoSuchFileException absent) {
			return null;
		}
	}

	private static SafetyException failure(Reason reason, Path path, String detail) {
		return new SafetyException(reason, path, detail);
	}
}
