/*
 * Builds the small version label for the UI by reading the installed versionName from the package
 * manager. When an update action is given, it adds a localized call to action and makes the label
 * a click target that runs that action.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.widget.TextView;

import com.dratavio.share.plus.PageTransitions;

final class VersionUi {
    static TextView create(Activity activity, Runnable update) {
        TextView view = new TextView(activity);
        // Shown when the package lookup fails or the package reports no versionName.
        String version = "—";
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            if (info.versionName != null) version = info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}
        String language = ContactUi.language(activity);
        // Same four strings as the "download" entry in UpdateTexts, chosen by the same
        // ru/uk/pl/other rule.
        String label = "ru".equals(language) ? "Обновить приложение" : "uk".equals(language)
                ? "Оновити застосунок" : "pl".equals(language) ? "Aktualizuj aplikację"
                : "Update the app";
        view.setText("v" + version + (update == null ? "" : "\n" + label));
        // Screen readers hear the app name and version, followed by the action label after a
        // period when the label is tappable.
        view.setContentDescription("DrataVio Plus " + version + (update == null ? "" : ". " + label));
        view.setTextSize(11.5f);
        view.setTextColor(0xFF315E7B);
        view.setGravity(Gravity.CENTER);
        view.setPadding(ContactUi.dp(activity, 6), 0, ContactUi.dp(activity, 6), 0);
        // The 48dp minimum height keeps the label usable as a touch target.
        view.setMinHeight(ContactUi.dp(activity, 48));
        view.setMaxLines(3);
        // Without an update action the label stays non-focusable and non-clickable, so it only
        // shows the version.
        if (update != null) {
            view.setFocusable(true);
            view.setClickable(true);
            PageTransitions.setClick(view, v -> update.run());
        }
        return view;
    }
}
