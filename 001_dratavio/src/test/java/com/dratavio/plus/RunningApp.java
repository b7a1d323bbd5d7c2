package com.dratavio.plus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dratavio.plus.look.HomeChoice;
import com.dratavio.plus.ui.TermsAcceptanceStore;
import com.dratavio.stubs.StubServers;
import com.dratavio.stubs.host.keystore.MemoryKeyStore;
import com.dratavio.stubs.host.storage.SharedStorage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.StorageVolumeBuilder;

/**
 * The app as it starts on the stood-in host, against the stand-in servers serving the demo kit
 * (target/kit, under the file names data/kit.json gives them). Shared by the job tests.
 */
public abstract class RunningApp {
    @Rule public final TemporaryFolder kitFolder = new TemporaryFolder();
    protected final Application app = RuntimeEnvironment.getApplication();
    protected StubServers servers;
    protected Path kit;

    @Before public void host() throws Exception {
        MemoryKeyStore.install();
        SharedStorage.install(64L << 30);
        // The user has agreed to the terms and allows installs from this app and overlays.
        TermsAcceptanceStore.accept(app);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ShadowSettings.setCanDrawOverlays(true);
        kit = kitFolder.getRoot().toPath();
        Path built = Paths.get("target/kit");
        for (String name : new String[] {"dratavio-test-a.apk", "dratavio-test-b.apk", "igo-kit.zip"}) {
            Files.copy(built.resolve(name), kit.resolve(name));
        }
    }

    /** Registers the shared storage root as the primary volume, which the map screens look up. */
    protected File primaryVolume() {
        File root = Environment.getExternalStorageDirectory();
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", root, "Internal storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setIsEmulated(true).build());
        return root;
    }

    protected void startServers() throws Exception {
        servers = StubServers.start(Paths.get("../stubs/servers/data"), kit, 0);
    }

    @After public void stopServers() {
        if (servers != null) servers.stop();
    }

    protected static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        idle();
        return activity;
    }

    /** Taps START, which leads through the availability probe to CODE. */
    static void tapStart(MainActivity activity) {
        click(button(activity.body, HomeChoice.startLabel(activity, activity.t("resume"))));
    }

    /**
     * Runs what is due on the main looper, at most a bounded number of tasks: on CODE the layout
     * listeners keep asking for another pass, which idle() would follow for ever.
     */
    protected static void idle() {
        for (int i = 0; i < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** Lets the app's worker threads and the servers answer while the main looper runs. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    static Button button(View root, String text) {
        return find(root, Button.class, button -> button.getText().toString().equals(text));
    }

    static TextView textStarting(View root, String prefix) {
        return find(root, TextView.class, view -> view.getText().toString().startsWith(prefix));
    }

    static boolean shows(View root, String text) {
        return find(root, TextView.class, view -> view.isShown() && view.getText().toString().contains(text)) != null;
    }

    /** The first view of the type that matches, depth first from root itself. */
    private static <T extends View> T find(View root, Class<T> type, Predicate<T> match) {
        if (type.isInstance(root) && match.test(type.cast(root))) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }

    /** The dialog on top, if one is showing. */
    protected static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Ticks both boxes of the consent card, if one is up, and continues. */
    protected static void acceptConsent(android.app.Activity activity) {
        View overlay = activity.getWindow().getDecorView().findViewWithTag("dratavio.consent.overlay");
        if (overlay == null || !overlay.isShown()) return;
        tick(overlay);
        click(overlay.findViewWithTag("dratavio.consent.continue"));
    }

    private static void tick(View view) {
        if (view.getClass().getSimpleName().equals("CheckView")) click(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) tick(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Accepts the privacy note when the purchase path shows it. */
    static void acceptPrivacy() {
        AlertDialog dialog = dialog();
        if (dialog != null && dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        }
    }
}
