/*
 * Registers lifecycle callbacks, installing those of PageTransitions too, that walk each
 * activity's and dialog's view tree and give buttons and clickable text a ripple on press. The
 * walk repeats on every global layout, so two weak maps remember what was applied and skip redoing
 * it. It also enables the IncomingActivity component only for the full edition. When an edition
 * preference flips, it resyncs that component and notifies open screens on their UI threads.
 */
package com.dratavio.share.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dratavio.share.Edition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Adds press feedback ripples to clickable controls in every activity and dialog.
 */
public final class PressFeedback implements Application.ActivityLifecycleCallbacks {
    /**
     * View to the foreground it was given; if the view's foreground later differs, the ripple is
     * rebuilt.
     */
    private static final Map<View, Drawable> installed = new WeakHashMap<>();
    /**
     * Ripple to its last set colour, so an unchanged colour is not reapplied on each layout pass.
     */
    private static final Map<Drawable, Integer> rippleColors = new WeakHashMap<>();
    /**
     * Open activities, held weakly, that are told about edition changes.
     */
    private static final Set<Activity> screens =
            Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private static SharedPreferences.OnSharedPreferenceChangeListener editionListener;

    public static void install(Application application) {
        PageTransitions.install(application);
        application.registerActivityLifecycleCallbacks(new PressFeedback());
        // Seeded before the listener exists, so the first change is compared with the value at
        // install time.
        lastFull = Edition.full(application);
        // Keep the incoming component and open screens in step with edition changes.
        synchronize(application);
        try {
            editionListener = (preferences, key) -> {
                // Only keys with this prefix count, and only an actual flip of the edition leads
                // to work, since writes may repeat the same value.
                if (key == null || !key.startsWith("igo_set")) return;
                boolean full = Edition.full(application);
                if (full == lastFull) return;
                lastFull = full;
                synchronize(application);
                // Iterates over a copy because lifecycle callbacks add and remove screens.
                for (Activity screen : new ArrayList<>(screens)) {
                    screen.runOnUiThread(() -> {
                        if (screen.isFinishing() || screen.isDestroyed()) return;
                        if (screen.getClass().getName().equals("com.dratavio.plus.MainActivity")) Entry.attach(screen);
                        if (screen instanceof ShareActivity) ((ShareActivity) screen).modeChanged();
                    });
                }
            };
            // The listener is kept in a static field because SharedPreferences does not hold a
            // strong reference to it.
            Edition.plusPrefs(application).registerOnSharedPreferenceChangeListener(editionListener);
        } catch (Exception ignored) {
        }
    }

    private static boolean lastFull;

    /**
     * Enables the component for the full edition and disables it otherwise, writing only when the
     * setting differs; DONT_KILL_APP keeps the process alive, and failures are ignored.
     */
    private static void synchronize(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            ComponentName alias = new ComponentName(context, "com.dratavio.share.plus.IncomingActivity");
            int state = Edition.full(context) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            if (manager.getComponentEnabledSetting(alias) != state) {
                manager.setComponentEnabledSetting(alias, state, PackageManager.DONT_KILL_APP);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Recursive walk that applies the brand accent to every TextView. Buttons, image buttons and
     * clickable non-editable text also get a ripple.
     */
    public static void decorate(View root) {
        if (root instanceof TextView) BrandAccent.apply((TextView) root);
        if (root instanceof Button || root instanceof ImageButton
                || (root instanceof TextView && root.isClickable() && !(root instanceof EditText))) {
            Drawable original = root.getBackground();
            // White label text gets a light ripple; everything else the darker one.
            boolean accented = root instanceof TextView
                    && ((TextView) root).getCurrentTextColor() == 0xFFFFFFFF;
            int color = accented ? 0x65FFFFFF : 0x702C8AC8;
            // An existing ripple background is recoloured in place rather than covered by another.
            if (original instanceof RippleDrawable) {
                // Recolour an existing ripple only when its colour changes.
                Integer previous = rippleColors.get(original);
                if (!Integer.valueOf(color).equals(previous)) {
                    ((RippleDrawable) original.mutate()).setColor(ColorStateList.valueOf(color));
                    rippleColors.put(original, color);
                }
            } else {
                Map<View, Drawable> retained = installed;
                // Rebuilds when the view has no record or its foreground was replaced; otherwise a
                // layout pass leaves it alone.
                if (!retained.containsKey(root) || retained.get(root) != root.getForeground()) {
                    // The mask is a copy of the background when it can be copied, else a
                    // DrataVioStyle shape; the ripple has no content layer of its own.
                    Drawable shape = original == null || original.getConstantState() == null
                            ? DrataVioStyle.shape(root.getContext(), 0xFFFFFFFF,
                                    original == null ? 8 : 17)
                            : original.getConstantState().newDrawable(root.getResources()).mutate();
                    Drawable foreground = root.getForeground();
                    Drawable ripple = new RippleDrawable(ColorStateList.valueOf(color), null, shape);
                    // An existing foreground stays beneath the ripple in a layer.
                    Drawable result = foreground == null ? ripple
                            : new LayerDrawable(new Drawable[]{foreground, ripple});
                    root.setForeground(result);
                    retained.put(root, result);
                }
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) decorate(group.getChildAt(i));
        }
    }

    /**
     * Decorates after the first post and again on every layout, so views added later also get
     * feedback.
     */
    public static void dialog(AlertDialog value) {
        View root = value.getWindow().getDecorView();
        root.post(() -> decorate(root));
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> decorate(root));
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        screens.add(activity);
        View root = activity.getWindow().getDecorView();
        // Re-decorates on every global layout so views added after creation are covered too.
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> decorate(root));
    }
    @Override public void onActivityResumed(Activity activity) {
        // Runs ActivationHistory.bootstrap on every resume, then decorates once the current frame
        // is posted.
        ActivationHistory.bootstrap(activity);
        activity.getWindow().getDecorView().post(() -> decorate(activity.getWindow().getDecorView()));
    }
    /**
     * LogoReset runs on both pause and destroy.
     */
    @Override public void onActivityDestroyed(Activity activity) { LogoReset.reset(activity); screens.remove(activity); }
    @Override public void onActivityPaused(Activity activity) { LogoReset.reset(activity); }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}

    /** Attaches ActionPulse by reflection to the first button, if any. */
    @SuppressWarnings("unused")
    public static void mainPulse(Object activity, boolean full,
            Button[] buttons, long[] times, int[] lengths) {
        // Passes only the first button, time and length as one-element arrays, or nulls when there
        // are no buttons; any failure, including empty times or lengths arrays, is ignored.
        try {
            Button[] view = buttons != null && buttons.length != 0 ? new Button[]{buttons[0]} : null;
            long[] value = view == null ? null : new long[]{times[0]};
            int[] length = view == null ? null : new int[]{lengths[0]};
            Class.forName("com.dratavio.plus.ui.ActionPulse")
                    .getMethod("attach", Object.class, boolean.class,
                            Button[].class, long[].class, int[].class)
                    .invoke(null, activity, full, view, value, length);
        } catch (Exception ignored) {
        }
    }
}
