/*
 * Background runs of the companion-package check. schedule sets an hourly periodic job once (an
 * already pending one is kept), and dueIn a single run after a refusal pause; both need a network.
 * A run hands over to PkgUpdater.background and keeps the job open while the pass it started
 * runs on its own thread, looking every five seconds.
 */
package com.dratavio.plus.traffic;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class PkgCheckJob extends JobService {
    private static final int PERIODIC = 63601;
    private static final int DUE = 63602;
    private static final long HOUR = 60L * 60 * 1000L;

    private final Handler main = new Handler(Looper.getMainLooper());

    static void schedule(Context app) {
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        if (jobs.getPendingJob(PERIODIC) != null) return;
        jobs.schedule(new JobInfo.Builder(PERIODIC, new ComponentName(app, PkgCheckJob.class))
                .setPeriodic(HOUR)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    static void dueIn(Context c, long delayMs) {
        // Replaces an earlier one-off run, so only the latest pause counts.
        c.getSystemService(JobScheduler.class).schedule(
                new JobInfo.Builder(DUE, new ComponentName(c, PkgCheckJob.class))
                        .setMinimumLatency(delayMs)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        PkgUpdater.background(getApplicationContext());
        if (!PkgUpdater.busy()) return false;
        main.postDelayed(new Runnable() {
            public void run() {
                if (PkgUpdater.busy()) main.postDelayed(this, 5000);
                else jobFinished(params, false);
            }
        }, 5000);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // The pass itself goes on; the next periodic run picks up whatever it left.
        main.removeCallbacksAndMessages(null);
        return false;
    }
}
