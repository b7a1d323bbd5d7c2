/*
 * Decides whether the app runs in demo mode and switches it to live mode, using flags in the
 * demo_v061, live_v061, settings and flow preference files. demo and switchToLive share one lock,
 * so a mode check never interleaves with a switch.
 */
package com.dratavio.plus;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppMode {
    private static final Object LOCK = new Object();

    private AppMode() {
    }

    public static boolean demo(Context context) {
        synchronized (LOCK) {
            SharedPreferences demo = context.getSharedPreferences("demo_v061", Context.MODE_PRIVATE);
            SharedPreferences live = context.getSharedPreferences("live_v061", Context.MODE_PRIVATE);
            SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            return resolveDemo(
                    demo.getBoolean("active", false),
                    live.getBoolean("active", false),
                    demo.getBoolean("completed", false),
                    settings.getBoolean("demo", false)
            );
        }
    }

    public static boolean demoFinished(Context context) {
        SharedPreferences demo = context.getSharedPreferences("demo_v061", Context.MODE_PRIVATE);
        // Finished means the demo run completed and is no longer active.
        return demo.getBoolean("completed", false) && !demo.getBoolean("active", false);
    }

    public static boolean switchToLive(Context context) {
        synchronized (LOCK) {
            SharedPreferences demo = context.getSharedPreferences("demo_v061", Context.MODE_PRIVATE);
            SharedPreferences live = context.getSharedPreferences("live_v061", Context.MODE_PRIVATE);
            // The switch is refused while either run is active or DemoWorkService reports running,
            // and nothing is written.
            if (demo.getBoolean("active", false) || live.getBoolean("active", false) || DemoWorkService.isRunning()) return false;
            // commit is used so that a failure can be reported; if clearing the demo setting
            // fails, the flow state is left unchanged.
            if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("demo", false).commit()) return false;
            // Resets the flow to phase NEW and drops the pending APK, error, title and progress
            // values, so the live run carries over no demo progress.
            return context.getSharedPreferences("flow", Context.MODE_PRIVATE).edit()
                    .putString("phase", "NEW")
                    .remove("pending_apk").remove("error").remove("title")
                    .remove("progress").remove("total").commit();
        }
    }

    public static boolean allowDemoSelection() {
        return false;
    }

    static boolean resolveDemo(boolean demoActive, boolean liveActive, boolean demoCompleted, boolean settingsDemo) {
        // The result depends only on demoActive; the other three flags do not change it.
        if (demoActive) return true;
        return false;
    }
}
