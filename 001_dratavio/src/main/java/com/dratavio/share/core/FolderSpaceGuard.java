/*
 * Gates a caller's mutation on a storage budget. run reads one Check, rejects a missing one,
 * throws InsufficientSpace carrying the Check when space falls short, and otherwise runs the
 * mutation exactly once.
 */
package com.dratavio.share.core;

import java.io.IOException;

/** Runs a mutation only after the storage budget check reports enough space. */
public final class FolderSpaceGuard {
	public interface Reader {
		Check read() throws Exception;
	}

	public interface Mutation {
		void run() throws Exception;
	}

	public static final class Check {
		public final long required;
		public final long available;

		/**
		 * A Check with required of zero or less, or with negative available, cannot exist, so
		 * required is always positive.
		 */
		public Check(long required, long available) throws IOException {
			if (required <= 0 || available < 0) {
				throw new IOException("Invalid installation storage budget");
			}
			this.required = required;
			this.available = available;
		}

		public boolean sufficient() {
			// Equal amounts count as enough: required 500 with available 500 passes.
			return available >= required;
		}
	}

	public static final class InsufficientSpace extends IOException {
		public final Check check;

		public InsufficientSpace(Check check) {
			super("FOLDER_SPACE_REQUIRED");
			this.check = check;
		}
	}

	private FolderSpaceGuard() {}

	/**
	 * Exceptions from the reader or the mutation propagate unchanged, and space is not checked
	 * again once the mutation starts.
	 */
	public static void run(Reader reader, Mutation mutation) throws Exception {
		Check check = reader.read();
		if (check == null) throw new IOException("Installation storage budget unavailable");
		if (!check.sufficient()) throw new InsufficientSpace(check);
		mutation.run();
	}
}
