/*
 * Sends the user back to the main activity's start screen, reaching that activity's private
 * navigation field and render method by reflection. open starts the main activity with CLEAR_TOP
 * and SINGLE_TOP plus a boolean extra, and finishes the caller inside a PageTransitions manual
 * transition. The main activity then calls acceptCurrent or accept, which consumes the extra and
 * drives its navigation. isHome reports whether the navigation's current() reads START.
 */
package com.dratavio.share.plus;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Возврат MainActivity на экран «Старт» через её навигацию.
 */
public final class MainHome {
    private static final String MAIN = "com.dratavio.plus.MainActivity";
    private static final String EXTRA = "com.dratavio.share.OPEN_HOME";

    private MainHome() {
    }

    /**
     * getDeclaredField searches only the activity's own class, not its superclasses.
     */
    private static Object navigation(Activity activity) throws ReflectiveOperationException {
        Field field = activity.getClass().getDeclaredField("navigation");
        field.setAccessible(true);
        return field.get(activity);
    }

    public static boolean isHome(Activity activity) {
        // Matches the exact class name, so a subclass of the main activity also returns false.
        if (activity == null || !MAIN.equals(activity.getClass().getName())) return false;
        try {
            Object navigation = navigation(activity);
            Method current = navigation.getClass().getMethod("current");
            // Compares the string form, so the check works whether current() returns an enum or a
            // string.
            return "START".equals(String.valueOf(current.invoke(navigation)));
        } catch (ReflectiveOperationException | RuntimeException absent) {
            return false;
        }
    }

    public static void open(Activity activity) {
        // CLEAR_TOP brings an existing instance forward and finishes the activities above it.
        // SINGLE_TOP delivers the intent to that instance instead of recreating it.
        Intent home = new Intent().setClassName(activity.getPackageName(), MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA, true);
        PageTransitions.manual(activity, () -> {
            PageTransitions.start(activity, home);
            activity.finish();
        });
    }

    public static void acceptCurrent(Activity activity) {
        accept(activity, activity.getIntent());
    }

    public static void accept(Activity activity, Intent intent) {
        if (intent == null || !intent.getBooleanExtra(EXTRA, false)) return;
        // The extra is removed first, so accepting the same intent again does not navigate a
        // second time.
        intent.removeExtra(EXTRA);
        try {
            Object navigation = navigation(activity);
            navigation.getClass().getMethod("back").invoke(navigation);
            Method render = activity.getClass().getDeclaredMethod("render");
            render.setAccessible(true);
            render.invoke(activity);
        } catch (ReflectiveOperationException error) {
            // Unlike isHome, a reflective failure here is not swallowed but rethrown as an
            // IllegalStateException.
            throw new IllegalStateException("App home unavailable", error);
        }
    }
}
