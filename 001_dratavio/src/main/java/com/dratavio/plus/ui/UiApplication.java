/*
 * Hooks the app's lifecycle to drive per-screen UI helpers. At start-up it installs shared
 * delivery, press-feedback and text-override behaviour, then listens to all activity callbacks.
 * Each main activity gets its own UiController, which receives resume, pause, state-save, destroy
 * and configuration-change events in step with that activity. The guide activity gets a help and
 * version row injected on resume.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dratavio.share.plus.EditionDelivery;
import com.dratavio.share.plus.InstallationPaint;
import com.dratavio.share.plus.PressFeedback;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Attaches a UiController to each main activity and adds a help row to the
 * guide screen.
 */
public final class UiApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Keyed by instance identity, so each activity object maps to its own controller regardless of
     * equals; entries are removed on destroy.
     */
    private final Map<Activity, UiController> controllers = new IdentityHashMap<>();

    @Override public void onCreate() {
        super.onCreate();
        EditionDelivery.install(this);
        PressFeedback.install(this);
        InstallFailurePresentation.installTextOverrides();
        // Registered after the installs, so lifecycle handling begins only once they have run.
        registerActivityLifecycleCallbacks(this);
    }

    @Override public void onActivityCreated(Activity activity, Bundle bundle) {
        // Activities are matched by exact class name, so subclasses and other screens get no
        // controller.
        if (!activity.getClass().getName().equals("com.dratavio.plus.MainActivity")) return;
        // The saved-state bundle goes to the new controller, so a recreated activity can restore
        // what save wrote into it.
        controllers.put(activity, new UiController(activity, bundle));
    }

    @Override public void onActivityStarted(Activity activity) { }

    @Override public void onActivityResumed(Activity activity) {
        UiController controller = controllers.get(activity);
        if (controller != null) {
            controller.resume();
            // Painting runs only for activities that have a controller, and only after that
            // controller's resume has returned.
            InstallationPaint.afterRender(activity);
        }
        if (activity.getClass().getName().equals("com.dratavio.plus.GuideActivity")) {
            ViewGroup content = activity.findViewById(android.R.id.content);
            // The tag lookup keeps the row from being added again on later resumes. The row is
            // added only when the first content child is a LinearLayout it can be appended to.
            if (content != null && content.findViewWithTag("dratavio.guide.help") == null
                    && content.getChildCount() > 0 && content.getChildAt(0) instanceof LinearLayout) {
                LinearLayout layout = new LinearLayout(activity);
                layout.setTag("dratavio.guide.help");
                layout.setGravity(Gravity.LEFT);
                layout.setPadding(ContactUi.dp(activity, 12), 0, ContactUi.dp(activity, 12), 0);
                // The help button gets an empty callback. The version view has zero width and
                // weight 1, so it fills the space right of the wrap-content button, and the row
                // itself spans the full width.
                layout.addView(ContactUi.helpButton(activity, () -> { }), new LinearLayout.LayoutParams(-2, -2));
                layout.addView(VersionUi.create(activity, null), new LinearLayout.LayoutParams(0, -2, 1));
                ((LinearLayout) content.getChildAt(0)).addView(layout, new LinearLayout.LayoutParams(-1, -2));
            }
        }
    }

    @Override public void onActivityPaused(Activity activity) {
        UiController controller = controllers.get(activity);
        if (controller != null) controller.pause();
    }

    @Override public void onActivityStopped(Activity activity) { }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        UiController controller = controllers.get(activity);
        if (controller != null) controller.save(bundle);
    }

    @Override public void onActivityDestroyed(Activity activity) {
        // remove rather than get, so the map drops the destroyed activity and keeps no reference
        // to it.
        UiController controller = controllers.remove(activity);
        if (controller != null) controller.destroy();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration changes arrive on the application, so they are forwarded to every live
        // controller.
        for (UiController controller : controllers.values()) controller.changedConfiguration();
    }
}
