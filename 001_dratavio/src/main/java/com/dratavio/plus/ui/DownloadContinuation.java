/*
 * Runs ResumableDownload.fetch through reflection and repeats it after I/O failures that coincide
 * with a lost or changed network. Installation progress is reported to SlowConnectionMonitor
 * before the first attempt and ended after the last one, whatever the outcome.
 */
package com.dratavio.plus.ui;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

public final class DownloadContinuation {
    private DownloadContinuation() {}

    public static void fetch(
            File target,
            long size,
            String hash,
            Object links,
            String id,
            Object progress) throws Exception {
        Method fetch = Class.forName("com.dratavio.plus.ResumableDownload").getDeclaredMethod(
                "fetch", File.class, long.class, String.class,
                Class.forName("com.dratavio.plus.ResumableDownload$Links"),
                String.class,
                Class.forName("com.dratavio.plus.ResumableDownload$Progress"));
        // Access checks are switched off so the method can be invoked even when it is not public.
        fetch.setAccessible(true);
        JSONObject manifest = new JSONObject().put("id", id).put("sha256", hash);
        SlowConnectionMonitor.installationProgress(TermsAcceptanceStore.context(), manifest, target.length(), size);
        try {
            while (true) {
                // Captured before each attempt, so a failure can be compared with the network
                // identity seen when that attempt started.
                String before = SlowConnectionMonitor.networkIdentity(TermsAcceptanceStore.context());
                try {
                    fetch.invoke(null, target, size, hash, links, id, progress);
                    return;
                } catch (InvocationTargetException exception) {
                    Throwable cause = exception.getCause();
                    // Retry only I/O failures caused by a lost or switched network.
                    if (cause instanceof IOException
                            && !ServiceAvailability.disabledFailure(cause)
                            && !Thread.currentThread().isInterrupted()
                            && (!SlowConnectionMonitor.connected(TermsAcceptanceStore.context())
                            || !before.equals(SlowConnectionMonitor.networkIdentity(TermsAcceptanceStore.context())))) {
                        // Blocks until SlowConnectionMonitor reports a connection, then the loop
                        // starts a new attempt with the same arguments.
                        SlowConnectionMonitor.awaitConnection(TermsAcceptanceStore.context());
                        continue;
                    }
                    // Non-retryable failures are unwrapped from the reflection wrapper and
                    // rethrown as they are. A Throwable that is neither an Exception nor an Error
                    // is wrapped in an IOException.
                    if (cause instanceof Exception) throw (Exception) cause;
                    if (cause instanceof Error) throw (Error) cause;
                    throw new IOException("Download failed", cause);
                }
            }
        } finally {
            // Sits outside the retry loop, so it runs once, on success or on any exception.
            SlowConnectionMonitor.endInstallation();
        }
    }
}
