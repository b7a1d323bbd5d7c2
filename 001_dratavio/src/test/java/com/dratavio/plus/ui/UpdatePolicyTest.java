/*
 * Checks UpdatePolicy.compare against three remote builds and expects NEWER, CURRENT and
 * INCOMPATIBLE. The first is one version code above the installed 60134 with the same signer
 * digest, the second has the same code, and the third is higher but carries a different signer
 * digest.
 */
package com.dratavio.plus.ui;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import org.junit.Test;

public class UpdatePolicyTest {
    private static final String SHA = "ab".repeat(32);
    private static final String SIGNER = "cd".repeat(32);

    /**
     * Builds metadata for the app's own package in which only the version code varies. The URL's
     * sha256 query and the digest field carry the same 64-character value.
     */
    private static UpdatePolicy.Metadata remote(long code) {
        return new UpdatePolicy.Metadata(UpdatePolicy.PACKAGE, code, "6.26",
                "https://updates.example/wp-json/dratavio-updates/v1/download?sha256=" + SHA, SHA, SIGNER, 1000);
    }

    @Test public void offersOnlyANewerVersionFromTheSameSigner() {
        assertEquals(UpdatePolicy.Result.NEWER,
                UpdatePolicy.compare(remote(60135), UpdatePolicy.PACKAGE, 60134, Collections.singleton(SIGNER)));
        assertEquals(UpdatePolicy.Result.CURRENT,
                UpdatePolicy.compare(remote(60134), UpdatePolicy.PACKAGE, 60134, Collections.singleton(SIGNER)));
        assertEquals(UpdatePolicy.Result.INCOMPATIBLE,
                UpdatePolicy.compare(remote(60135), UpdatePolicy.PACKAGE, 60134, Collections.singleton("ef".repeat(32))));
    }
}
