/*
 * Decides whether sharing with a hard-coded navigation package can be used and, if not, explains
 * why in a dialog over the current activity. check reads that package's protocol number from its
 * metadata and whether its request activity and file provider are enabled, exported and guarded by
 * PERMISSION. It also checks whether the two apps' signatures match, then maps the
 * Availability.check result to a State that carries installed and ready flags and a message.
 * require runs check and calls show only when the state is not ready. show hides the activity's
 * visible content behind a backdrop view until the dialog window detaches.
 */
package com.dratavio.share.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dratavio.share.Edition;
import com.dratavio.share.core.Availability;

import java.util.ArrayList;
import java.util.List;

final class Compatibility {
    /**
     * Metadata key read as an int from the navigation package; missing metadata or a missing key
     * both give protocol 0.
     */
    static final String PROTOCOL = "com.dratavio.share.PROTOCOL";
    /**
     * Permission name that the request activity's permission and the provider's read permission
     * must both equal for the integration to count as wired.
     */
    static final String PERMISSION = "com.dratavio.permission.SHARE_DATA";

    /**
     * Every user-facing text in this class goes through ShareText.pick with four variants in the
     * same order, the last two Polish and English.
     */
    static String title(Context context) {
        return ShareText.pick(context,
                "\u041e\u0431\u043c\u0435\u043d \u0438\u0437\u0431\u0440\u0430\u043d\u043d\u044b\u043c\u0438 "
                        + "\u0438 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430\u043c\u0438",
                "\u041e\u0431\u043c\u0456\u043d \u043e\u0431\u0440\u0430\u043d\u0438\u043c "
                        + "\u0456 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430\u043c\u0438",
                "Udost\u0119pnianie ulubionych i tras",
                "Share favorites and routes");
    }
    /**
     * Only a failed getApplicationInfo reaches the outer catch and is reported as missing. A
     * failed activity lookup just leaves wired false, and the remaining inputs are still
     * evaluated.
     */
    static State check(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(
                    "jp.pioneer.mbg.avicsync", PackageManager.GET_META_DATA);
            // metaData is null when the package declares no meta-data, so the protocol then falls
            // back to 0 rather than throwing.
            int protocol = info.metaData == null ? 0
                    : info.metaData.getInt(PROTOCOL, 0);
            // Stays false when the activity lookup throws or any provider condition fails.
            boolean wired = false;
            try {
                ActivityInfo activity = pm.getActivityInfo(
                        new ComponentName("jp.pioneer.mbg.avicsync",
                                "com.dratavio.share.igo.RequestActivity"), 0);
                ProviderInfo provider = pm.resolveContentProvider(
                        "jp.pioneer.mbg.avicsync.share.files", 0);
                // Every condition must hold: the activity is enabled, exported and protected by
                // PERMISSION, and the provider resolves by authority, is enabled and exported,
                // belongs to the navigation package itself and is read-protected by PERMISSION.
                // The packageName test rejects a provider with that authority declared by a
                // different app.
                wired = activity.enabled && activity.exported
                        && PERMISSION.equals(activity.permission)
                        && provider != null && provider.enabled && provider.exported
                        && "jp.pioneer.mbg.avicsync".equals(provider.packageName)
                        && PERMISSION.equals(provider.readPermission);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            // Inputs go in this order: a constant true, whether the navigation app is enabled,
            // whether its signature matches this app's, the protocol number, the wired flag and
            // Edition.full(context).
            switch (Availability.check(true, info.enabled,
                    pm.checkSignatures(context.getPackageName(),
                            "jp.pioneer.mbg.avicsync") == PackageManager.SIGNATURE_MATCH,
                    protocol, wired, Edition.full(context))) {
                // MISSING shares its State and message with a failed package lookup through
                // missing().
                case MISSING:
                    return missing(context);
                // STOCK is reported as neither installed nor ready; its English variant says
                // sharing needs the Full version while the Stock package is selected.
                case STOCK:
                    return new State(false, false,
                            ShareText.pick(context,
                            "\u041e\u0431\u043c\u0435\u043d \u0438\u0437\u0431\u0440\u0430\u043d\u043d\u044b\u043c\u0438 "
                                    + "\u0438 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430\u043c\u0438 "
                                    + "\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d \u0432 \u0432\u0435\u0440\u0441\u0438\u0438 Full. "
                                    + "\u0421\u0435\u0439\u0447\u0430\u0441 \u0432\u044b\u0431\u0440\u0430\u043d "
                                    + "\u043d\u0430\u0431\u043e\u0440 Stock.",
                            "\u041e\u0431\u043c\u0456\u043d \u043e\u0431\u0440\u0430\u043d\u0438\u043c "
                                    + "\u0456 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430\u043c\u0438 "
                                    + "\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0438\u0439 "
                                    + "\u0443 \u0432\u0435\u0440\u0441\u0456\u0457 Full. "
                                    + "\u0417\u0430\u0440\u0430\u0437 \u0432\u0438\u0431\u0440\u0430\u043d\u043e "
                                    + "\u043d\u0430\u0431\u0456\u0440 Stock.",
                            "Udost\u0119pnianie ulubionych i tras jest dost\u0119pne w wersji Full. "
                                    + "Obecnie wybrano pakiet Stock.",
                            "Sharing favorites and routes is available in the Full version. "
                                    + "The Stock package is currently selected."));
                // OTHER_NAVIGATION is also reported as not installed even though the package was
                // found, with a message asking for a navigation build with sharing support.
                case OTHER_NAVIGATION:
                    return new State(false, false,
                            ShareText.pick(context,
                            "\u0414\u043b\u044f \u0438\u043c\u043f\u043e\u0440\u0442\u0430 "
                                    + "\u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u0435 "
                                    + "iGO Velmora Plus \u0441 "
                                    + "\u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u043e\u0439 "
                                    + "\u043e\u0431\u043c\u0435\u043d\u0430. "
                                    + "\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u043d\u0430\u044f "
                                    + "\u043d\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435 "
                                    + "\u0434\u0440\u0443\u0433\u0430\u044f \u043d\u0430\u0432\u0438\u0433\u0430\u0446\u0438\u044f "
                                    + "\u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442 "
                                    + "\u043e\u0431\u043c\u0435\u043d Velmora Plus.",
                            "\u0414\u043b\u044f \u0456\u043c\u043f\u043e\u0440\u0442\u0443 "
                                    + "\u0432\u0441\u0442\u0430\u043d\u043e\u0432\u0456\u0442\u044c "
                                    + "iGO Velmora Plus \u0456\u0437 "
                                    + "\u043f\u0456\u0434\u0442\u0440\u0438\u043c\u043a\u043e\u044e "
                                    + "\u043e\u0431\u043c\u0456\u043d\u0443. "
                                    + "\u0406\u043d\u0448\u0430 \u043d\u0430\u0432\u0456\u0433\u0430\u0446\u0456\u044f, "
                                    + "\u0432\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0430 "
                                    + "\u043d\u0430 \u043f\u0440\u0438\u0441\u0442\u0440\u043e\u0457, "
                                    + "\u043d\u0435 \u043f\u0456\u0434\u0442\u0440\u0438\u043c\u0443\u0454 "
                                    + "\u043e\u0431\u043c\u0456\u043d Velmora Plus.",
                            "Aby importowa\u0107, zainstaluj iGO Velmora Plus z "
                                    + "obs\u0142ug\u0105 udost\u0119pniania. Inna aplikacja do "
                                    + "nawigacji zainstalowana na urz\u0105dzeniu nie obs\u0142uguje "
                                    + "udost\u0119pniania w Velmora Plus.",
                            "To import, install iGO Velmora Plus with sharing support. "
                                    + "The other navigation app installed on this device does not "
                                    + "support Velmora Plus sharing."));
                // outdated() marks the app installed but not ready and appends the installed
                // version when it can be read.
                case UPDATE_NAVIGATION:
                    return outdated(context);
                // Installed but not ready; here the message asks the user to update this app,
                // because the navigation side uses a newer sharing version.
                case UPDATE_PLUS:
                    return new State(true, false,
                            ShareText.pick(context,
                            "\u0412 \u043d\u0430\u0432\u0438\u0433\u0430\u0446\u0438\u0438 "
                                    + "\u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0435\u0442\u0441\u044f "
                                    + "\u0431\u043e\u043b\u0435\u0435 \u043d\u043e\u0432\u0430\u044f "
                                    + "\u0432\u0435\u0440\u0441\u0438\u044f \u043e\u0431\u043c\u0435\u043d\u0430. "
                                    + "\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u0435 Velmora Plus.",
                            "\u041d\u0430\u0432\u0456\u0433\u0430\u0446\u0456\u044f "
                                    + "\u0432\u0438\u043a\u043e\u0440\u0438\u0441\u0442\u043e\u0432\u0443\u0454 "
                                    + "\u043d\u043e\u0432\u0456\u0448\u0443 "
                                    + "\u0432\u0435\u0440\u0441\u0456\u044e "
                                    + "\u0444\u0443\u043d\u043a\u0446\u0456\u0457 "
                                    + "\u043e\u0431\u043c\u0456\u043d\u0443. "
                                    + "\u041e\u043d\u043e\u0432\u0456\u0442\u044c Velmora Plus.",
                            "Aplikacja do nawigacji u\u017cywa nowszej wersji "
                                    + "funkcji udost\u0119pniania. "
                                    + "Zaktualizuj Velmora Plus.",
                            "The navigation app uses a newer version of sharing. "
                                    + "Update Velmora Plus."));
                // Every other result counts as installed and ready, with an empty message, which
                // is harmless because require never shows a ready state.
                default:
                    return new State(true, true, "");
            }
        } catch (PackageManager.NameNotFoundException error) {
            return missing(context);
        }
    }

    /**
     * Not installed and not ready; the message asks to install and enable the navigation app and
     * says the option then appears on its own.
     */
    private static State missing(Context context) {
        return new State(false, false, ShareText.pick(context,
                "\u0414\u043b\u044f \u043e\u0431\u043c\u0435\u043d\u0430 \u0443\u0441\u0442\u0430\u043d\u043e"
                        + "\u0432\u0438\u0442\u0435 \u0438 \u0432\u043a\u043b\u044e\u0447\u0438"
                        + "\u0442\u0435 \u043d\u0430\u0432\u0438\u0433\u0430\u0446\u0438\u044e "
                        + "iGO Velmora Plus \u0441 "
                        + "\u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u043e\u0439 \u043e\u0431\u043c"
                        + "\u0435\u043d\u0430. "
                        + "\u041f\u043e\u0441\u043b\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a"
                        + "\u0438 \u043f\u0443\u043d\u043a\u0442 \u043f\u043e\u044f\u0432\u0438\u0442"
                        + "\u0441\u044f \u0432 Velmora Plus "
                        + "\u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438.",
                "\u0414\u043b\u044f \u043e\u0431\u043c\u0456\u043d\u0443 "
                        + "\u0432\u0441\u0442\u0430\u043d\u043e\u0432\u0456\u0442\u044c \u0456 "
                        + "\u0432\u0432\u0456\u043c\u043a\u043d\u0456\u0442\u044c \u043d\u0430\u0432"
                        + "\u0456\u0433\u0430\u0446\u0456\u044e iGO Velmora Plus "
                        + "\u0456\u0437 \u043f\u0456\u0434"
                        + "\u0442\u0440\u0438\u043c\u043a\u043e\u044e \u043e\u0431\u043c"
                        + "\u0456\u043d\u0443. "
                        + "\u041f\u0456\u0441\u043b\u044f \u0432"
                        + "\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u043d\u044f"
                        + " \u043f\u0443\u043d\u043a\u0442 \u0437\u2019\u044f"
                        + "\u0432\u0438\u0442\u044c\u0441\u044f \u0432 "
                        + "Velmora Plus "
                        + "\u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438"
                        + "\u0447\u043d\u043e.",
                "Aby udost\u0119pnia\u0107 dane, zainstaluj i w\u0142\u0105cz iGO Velmora "
                        + "Plus z obs\u0142ug\u0105 udost\u0119pniania. "
                        + "Po instalacji ta opcja pojawi si\u0119 automatycznie w Velmora "
                        + "Plus.",
                "To share data, install and enable iGO Velmora Plus with "
                        + "sharing support. "
                        + "This option will appear automatically in Velmora Plus after "
                        + "installation."));
    }

    private static State outdated(Context context) {
        // Stays empty when the package info lookup fails, so the message then ends without a
        // version line.
        String version = "";
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo("jp.pioneer.mbg.avicsync", 0);
            // The suffix is a blank line, a localized label and the package's versionName.
            version = "\n\n" + ShareText.pick(context,
                    "\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u043d\u0430\u044f "
                            + "\u0432\u0435\u0440\u0441\u0438\u044f: ",
                    "\u0412\u0441\u0442\u0430\u043d\u043e\u0432\u043b"
                            + "\u0435\u043d\u0430 "
                            + "\u0432\u0435\u0440\u0441\u0456\u044f: ",
                    "Zainstalowana wersja: ", "Installed version: ")
                    + info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // The version suffix is appended after ShareText.pick returns, so it follows whichever
        // variant was chosen.
        return new State(true, false, ShareText.pick(context,
                "\u0412\u0430\u0448\u0430 \u0432\u0435\u0440\u0441\u0438\u044f \u043d\u0430\u0432"
                        + "\u0438\u0433\u0430\u0446\u0438\u0438 \u043d\u0435 \u043f\u043e\u0434"
                        + "\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442 \u043e\u0431\u043c"
                        + "\u0435\u043d \u0438\u0437\u0431\u0440\u0430\u043d\u043d\u044b\u043c\u0438 "
                        + "\u0438 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430\u043c\u0438.\n\n"
                        + "\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, "
                        + "\u043e\u0431\u043d\u043e\u0432\u0438\u0442\u0435 \u043f\u0440\u0438\u043b"
                        + "\u043e\u0436\u0435\u043d\u0438\u0435 iGO \u0434\u043e "
                        + "\u0432\u0435\u0440\u0441\u0438\u0438 \u0441 "
                        + "\u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u043e\u0439 "
                        + "\u043e\u0431\u043c\u0435\u043d\u0430.",
                "\u0412\u0430\u0448\u0430 \u0432\u0435\u0440"
                        + "\u0441\u0456\u044f \u043d\u0430\u0432"
                        + "\u0456\u0433\u0430\u0446\u0456\u0457 \u043d\u0435 "
                        + "\u043f\u0456\u0434\u0442\u0440\u0438\u043c\u0443\u0454 "
                        + "\u043e\u0431\u043c\u0456\u043d \u043e\u0431\u0440\u0430"
                        + "\u043d\u0438\u043c \u0456 \u043c\u0430\u0440\u0448\u0440"
                        + "\u0443\u0442\u0430\u043c\u0438.\n\n"
                        + "\u0411\u0443\u0434\u044c \u043b\u0430\u0441\u043a\u0430, "
                        + "\u043e\u043d\u043e\u0432\u0456\u0442\u044c "
                        + "\u0437\u0430\u0441\u0442\u043e\u0441\u0443\u043d\u043e\u043a "
                        + "iGO \u0434\u043e "
                        + "\u0432\u0435\u0440\u0441\u0456\u0457 \u0437 "
                        + "\u043f\u0456\u0434\u0442\u0440\u0438\u043c\u043a\u043e\u044e "
                        + "\u043e\u0431\u043c\u0456\u043d\u0443.",
                "Twoja wersja aplikacji do nawigacji nie obs\u0142uguje "
                        + "udost\u0119pniania ulubionych i tras.\n\n"
                        + "Zaktualizuj aplikacj\u0119 iGO do wersji z obs\u0142ug\u0105 "
                        + "udost\u0119pniania.",
                "Your version of the navigation app does not support sharing "
                        + "favorites and routes.\n\n"
                        + "Please update iGO to a version with sharing support.") + version);
    }

    /**
     * Returns true with no UI when ready; otherwise it shows the dialog and returns false, so a
     * false result means the user has already been told why.
     */
    static boolean require(Activity activity) {
        State state = check(activity);
        if (state.ready) return true;
        show(activity, state);
        return false;
    }

    static void show(Activity activity, State state) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        List<View> hidden = new ArrayList<>();
        // Only children that are visible now are recorded and hidden, so restore brings back
        // exactly those and leaves hidden ones alone; INVISIBLE keeps their layout space, so
        // nothing reflows.
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                hidden.add(child);
                child.setVisibility(View.INVISIBLE);
            }
        }
        // A full-size backdrop styled by DrataVioStyle.background is added over the content while
        // the dialog is up.
        View scrim = new View(activity);
        DrataVioStyle.background(activity, scrim);
        root.addView(scrim, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The undo step is shared by the dismiss path and the failure path: it removes the
        // backdrop and re-shows the recorded children.
        Runnable restore = () -> {
            root.removeView(scrim);
            for (View child : hidden) child.setVisibility(View.VISIBLE);
        };
        try {
            // The positive button has a null listener, so pressing it only dismisses the dialog,
            // which in turn triggers restore through the detach listener.
            AlertDialog dialog = DrataVioStyle.dialog(new AlertDialog.Builder(activity)
                    .setTitle(ShareText.pick(activity,
                            "\u041e\u0431\u043c\u0435\u043d \u043d\u0435\u0434\u043e"
                                    + "\u0441\u0442\u0443\u043f\u0435\u043d",
                            "\u041e\u0431\u043c\u0456\u043d "
                                    + "\u043d\u0435\u0434\u043e\u0441\u0442\u0443"
                                    + "\u043f\u043d\u0438\u0439",
                            "Udost\u0119pnianie niedost\u0119pne",
                            "Sharing unavailable"))
            .setMessage(state.message)
            .setPositiveButton(ShareText.pick(activity,
                    "\u041f\u043e\u043d\u044f\u0442\u043d\u043e",
                    "\u0417\u0440\u043e\u0437\u0443\u043c\u0456\u043b\u043e",
                    "Rozumiem", "OK"), null), true);
            // Centers the window and zeroes its x and y offsets, whatever position its attributes
            // held before.
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.gravity = android.view.Gravity.CENTER;
            params.x = 0;
            params.y = 0;
            dialog.getWindow().setAttributes(params);
            // Restoration is tied to the dialog's decor view detaching from its window, so it runs
            // when the window is removed, whatever closed it.
            dialog.getWindow().getDecorView().addOnAttachStateChangeListener(
                    new View.OnAttachStateChangeListener() {
                        @Override public void onViewAttachedToWindow(View view) {
                        }
                        @Override public void onViewDetachedFromWindow(View view) {
                            // Runs once per detach; the decor view is never attached again in this
                            // method.
                            restore.run();
                        }
                    });
        } catch (RuntimeException error) {
            // If building or adjusting the dialog throws, the content is restored before the error
            // is rethrown so the activity is not left hidden behind the backdrop.
            restore.run();
            throw error;
        }
    }

    /**
     * Result of check. installed is true only for the two update results and the ready result, and
     * ready only for the ready result. message is the text show displays and is empty when ready.
     */
    static final class State {
        final boolean installed;
        final boolean ready;
        final String message;

        State(boolean installed, boolean ready, String message) {
            this.installed = installed;
            this.ready = ready;
            this.message = message;
        }
    }
}
