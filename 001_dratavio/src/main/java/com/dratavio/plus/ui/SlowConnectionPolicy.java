/*
 * Turns a stream of progress samples into one of three outcomes for SlowConnectionMonitor; each
 * download gets its own instance, and the synchronized methods allow sampling and acknowledging
 * from different threads.
 */
package com.dratavio.plus.ui;

import java.util.ArrayDeque;

/**
 * Decides whether a download should show the slow or offline warning. A download
 * counts as slow when, measured over at least 30 seconds, the remaining bytes would
 * take more than three hours. Each acknowledgement suppresses the warning for 30
 * seconds; after two it stays hidden until the network changes.
 */
public final class SlowConnectionPolicy {
    public static final int NONE = 0;
    public static final int SLOW = 1;
    public static final int OFFLINE = 2;
    private static final long WINDOW = 30_000L;
    private final ArrayDeque<long[]> samples = new ArrayDeque<>();
    private String network = "";
    private int acknowledged;
    private long lastBytes = -1;
    private long quietUntil;

    public synchronized int sample(long now, long done, long expected,
                                   String networkId, boolean connectionAvailable) {
        String id = networkId == null ? "" : networkId;
        // A new non-empty network id discards the speed history and acknowledgements, so the
        // warning can appear again on the new network.
        if (!id.isEmpty() && !id.equals(network)) {
            network = id; samples.clear(); acknowledged = 0;
            quietUntil = 0; lastBytes = -1;
        }
        // A drop in bytes done, as after a restart, discards old samples so no negative rate is
        // computed.
        if (done < lastBytes) samples.clear();
        lastBytes = done;
        samples.addLast(new long[]{now, done});
        // Drops the oldest sample while the next one is at least 30 seconds old; the first sample
        // kept is the newest one covering the full window.
        while (samples.size() > 2) {
            long[] old = samples.removeFirst();
            if (samples.peekFirst()[0] > now - WINDOW) { samples.addFirst(old); break; }
        }
        if (expected > 0 && done >= expected) return NONE;
        if (acknowledged >= 2 || now < quietUntil) return NONE;
        if (!connectionAvailable) return OFFLINE;
        if (expected <= 0 || samples.isEmpty()) return NONE;
        long[] oldest = samples.peekFirst();
        long elapsed = now - oldest[0];
        long delta = done - oldest[1];
        if (elapsed < WINDOW) return NONE;
        if (delta <= 0) return SLOW;
        double rate = delta / (elapsed / 1000.0);
        // Example: 10,000,000 bytes over 30 s gives 333,333 B/s; 4,000,000,000 bytes left would
        // take 12,000 s, more than 10,800, so SLOW.
        return (expected - done) / rate > 3 * 60 * 60 ? SLOW : NONE;
    }

    public synchronized void acknowledge(long now) {
        acknowledged++;
        quietUntil = now + WINDOW;
    }
}
