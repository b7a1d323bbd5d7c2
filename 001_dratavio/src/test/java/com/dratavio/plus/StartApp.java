package com.dratavio.plus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dratavio.stubs.StubServers;
import com.dratavio.stubs.host.keystore.MemoryKeyStore;
import com.dratavio.stubs.host.screen.ScreenCapture;
import com.dratavio.stubs.host.storage.SharedStorage;

import java.io.File;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start command (build-tools/start.sh), not a test: the host's part of starting the app.
 * Starts the stand-in servers on the demo kit the build made, puts in the stood-in keystore and
 * shared storage, stores the UI language chosen with -Dstart.language (none = the device's),
 * starts MainActivity as the launcher does, lets its main thread run for a while, then prints the
 * screen's visible texts and saves it to -Dstart.png. Conscrypt is off for the in-process servers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartApp {
    @Test public void start() throws Exception {
        StubServers servers = StubServers.start(Paths.get("../stubs/servers/data"), Paths.get("target/kit"), 0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            MemoryKeyStore.install();
            SharedStorage.install(32L << 30);
            String language = System.getProperty("start.language", "");
            if (!language.isEmpty()) {
                app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("language", language).commit();
            }
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, MainActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                Thread.sleep(100);
            }
            ScreenCapture.show(activity, new File(System.getProperty("start.png", "target/start-app.png")));
        } finally {
            servers.stop();
        }
    }
}
