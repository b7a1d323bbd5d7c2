/*
 * Fades and slides an activity's main content into place when its page changes, or when the
 * activity is reached through a user action. A per-thread depth counter marks code running inside
 * a user action. start, finish and nativeBack use it to record a pending Arrival, which
 * onActivityResumed later matches against the resumed activity. built compares a page key kept per
 * activity in State with the new key and asks Policy whether to animate. A generation counter in
 * each State lets any stop, new body or new schedule invalidate posted work from older runs.
 */
package com.dratavio.share.plus;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Short fade-and-rise motion for page changes in Share+ activities.
 */
public final class PageTransitions implements Application.ActivityLifecycleCallbacks {
    public static final long DURATION_MS = 500L;

    /**
     * Nesting depth of manual scopes on the current thread; an absent entry or zero means no user
     * action is running.
     */
    private static final ThreadLocal<Integer> manualDepth = new ThreadLocal<>();
    /**
     * Weak keys, so State never keeps a destroyed activity reachable.
     */
    private static final Map<Activity, State> states = new WeakHashMap<>();
    /**
     * Resumed activities in resume order, newest last; markReturn walks it from the end to find
     * the page a back action will reveal.
     */
    private static final ArrayList<WeakReference<Activity>> stack = new ArrayList<>();

    private static boolean installed;

    /**
     * One pending arrival at a time; a newer start or return overwrites it, and it expires 5000 ms
     * of uptime after creation.
     */
    private static Arrival arrival;

    public static void install(Application application) {
        if (installed) return;
        installed = true;
        application.registerActivityLifecycleCallbacks(new PageTransitions());
    }

    /**
     * Creates State lazily, so callers always get a non-null State.
     */
    private static State state(Activity activity) {
        State state = states.get(activity);
        if (state == null) {
            state = new State();
            states.put(activity, state);
        }
        return state;
    }

    /**
     * True only while a manual(Activity, Runnable) call is running on this thread.
     */
    private static boolean manual() {
        Integer depth = manualDepth.get();
        return depth != null && depth > 0;
    }

    /**
     * Runs the mutation as a manual (user-initiated) action; nested calls are counted.
     */
    public static void manual(Activity activity, Runnable mutation) {
        // The outer depth is saved so finally restores it exactly: nested calls go 1, 2, back to
        // 1, and then the entry is removed rather than left at zero. The activity argument is not
        // read.
        Integer previous = manualDepth.get();
        manualDepth.set(previous == null ? 1 : previous + 1);
        try {
            mutation.run();
        } finally {
            if (previous == null) manualDepth.remove();
            else manualDepth.set(previous);
        }
    }

    /** Returns a one-use permit when called inside manual(), otherwise null. */
    public static Request request(Activity listener) {
        // Taking the permit inside the user action lets a later built call, even one made after
        // asynchronous work, still animate once for that activity.
        return manual() ? new Request(listener) : null;
    }

    /**
     * Returns a one-use permit regardless of the manual state.
     */
    public static Request incoming(Activity activity) {
        return new Request(activity);
    }

    /**
     * Unwraps ContextWrapper layers to find the activity, giving up after 16 layers, on a
     * non-wrapper, or on a wrapper whose base is itself.
     */
    private static Activity activity(Context context) {
        for (int depth = 0; context != null && depth < 16; depth++) {
            if (context instanceof Activity) return (Activity) context;
            if (!(context instanceof ContextWrapper)) return null;
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) return null;
            context = base;
        }
        return null;
    }

    /** Sets a click listener whose clicks run as manual actions. */
    public static void setClick(View control, View.OnClickListener listener) {
        // An existing Click is reused so a second setClick does not wrap twice; null clears the
        // listener.
        control.setOnClickListener(listener == null ? null
                : listener instanceof Click ? listener : new Click(listener));
    }

    /**
     * Starts an activity; inside manual(), an arrival in this package is marked
     * for animation.
     */
    public static void start(Context context, Intent intent) {
        // Restored if startActivity throws, so no mark is left for an activity that never starts.
        Arrival previous = arrival;
        ComponentName target = intent == null ? null : intent.getComponent();
        // Only explicit intents naming a component in the caller's package are marked; implicit
        // intents never animate on arrival.
        boolean own = target != null && context.getPackageName().equals(target.getPackageName());
        if (manual() && own) {
            // A null activity makes any resumed instance of that class match.
            arrival = new Arrival(target.getClassName(), null);
        }
        try {
            context.startActivity(intent);
        } catch (RuntimeException exception) {
            arrival = previous;
            throw exception;
        }
    }

    /**
     * Does nothing outside a user action. Otherwise the newest live entry that is not closing
     * becomes an exact arrival: with stack [A, B, C] and C closing, B is chosen, and only that
     * instance of B matches on resume.
     */
    private static void markReturn(Activity closing) {
        if (!manual()) return;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity candidate = stack.get(i).get();
            if (candidate != null && candidate != closing
                    && !candidate.isFinishing() && !candidate.isDestroyed()) {
                arrival = new Arrival(candidate.getClass().getName(), candidate);
                return;
            }
        }
    }

    /** Finishes the activity, marking the previous live activity as the arrival when manual. */
    public static void finish(Activity closing) {
        // finish starts no manual scope, so a return is only marked when the caller is already
        // inside one.
        markReturn(closing);
        closing.finish();
    }

    /** Invokes the activity's named back handler as a manual action. */
    public static void nativeBack(Activity closing, final String handler) {
        // Runs the no-argument method declared on the activity's own class inside a manual scope,
        // so any start or finish it performs counts as a user action.
        manual(closing, () -> {
            try {
                Method method = closing.getClass().getDeclaredMethod(handler);
                method.setAccessible(true);
                method.invoke(closing);
                // A return is marked only if the handler actually began finishing; a handler that
                // keeps the activity open records none.
                if (closing.isFinishing()) markReturn(closing);
            } catch (InvocationTargetException exception) {
                // Rethrows the handler's own RuntimeException or Error unchanged; checked causes
                // are wrapped.
                Throwable cause = exception.getCause();
                if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                if (cause instanceof Error) throw (Error) cause;
                throw new RuntimeException(cause);
            } catch (ReflectiveOperationException exception) {
                // Other reflective failures, such as a handler name that is not declared, surface
                // as IllegalStateException.
                throw new IllegalStateException(exception);
            }
        });
    }

    /**
     * Searches the class and then its superclasses for a declared field; returns null when none
     * declares it, which looks the same as a field holding null.
     */
    private static Object field(Object owner, String name) {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }

    /**
     * Uses the string form of navigation.current() as the page key. If a field or method is
     * missing, the call ends silently, because a null from field leads to a caught
     * NullPointerException.
     */
    public static void mainBuilt(Activity activity) {
        try {
            Object nav = field(activity, "navigation");
            Object current = nav.getClass().getMethod("current").invoke(nav);
            Object body = field(activity, "body");
            if (body instanceof View) {
                // String.valueOf turns a null current() into the key "null" rather than null.
                built(activity, (View) body, String.valueOf(current));
            }
        } catch (ReflectiveOperationException | NullPointerException ignored) {
        }
    }

    public static void built(Activity activity, View body, String key) {
        built(activity, body, key, null);
    }

    /**
     * Does nothing when the activity or body is null. The new key is stored even when nothing
     * animates, so the next call compares against it.
     */
    public static void built(Activity activity, View body, String key, Request permit) {
        if (activity == null || body == null || activity.isDestroyed()) return;
        State state = state(activity);
        // A matching permit is spent here even if Policy then refuses, for example when the key is
        // unchanged.
        boolean granted = permit != null && permit.take(activity);
        boolean motion = Policy.animate(state.key, key, manual(), granted);
        state.key = key;
        replaceBody(state, body);
        if (motion) schedule(activity, state, body);
    }

    /**
     * A different view stops any animation on the old body and starts fully visible and in place;
     * the same view is left as it is, running animation included.
     */
    private static void replaceBody(State state, View body) {
        if (state.body == body) return;
        stop(state);
        state.body = body;
        body.setAlpha(1f);
        body.setTranslationY(0f);
    }

    private static void stop(State state) {
        // Bumping generation first invalidates posted starts and pending end actions from earlier
        // schedule calls.
        state.generation++;
        if (state.body != null) {
            if (state.detach != null) {
                state.body.removeOnAttachStateChangeListener(state.detach);
                state.detach = null;
            }
            if (state.moving) {
                state.body.animate().setListener(null).cancel();
                // Cancelling must still leave the body fully visible and in place.
                state.body.setAlpha(1f);
                state.body.setTranslationY(0f);
            }
        }
        state.moving = false;
    }

    private static void schedule(Activity activity, State state, View body) {
        stop(state);
        final int generation = state.generation;
        // With animators turned off system-wide, the start pose is never applied and the body
        // stays as it was.
        if (!ValueAnimator.areAnimatorsEnabled()) return;
        state.moving = true;
        body.setAlpha(0f);
        // Start pose is invisible and 8 dp lower: at density 3 that is 24 px.
        body.setTranslationY(8f * body.getResources().getDisplayMetrics().density);
        body.post(() -> {
            // Bails out if a stop, a newer schedule or a body change happened after posting.
            if (state.generation != generation || state.body != body) return;
            // If the page is closing or the body has left its window, stop resets it rather than
            // animating.
            if (activity.isFinishing() || activity.isDestroyed() || !body.isAttachedToWindow()) {
                stop(state);
                return;
            }
            // If the body detaches mid-animation, stop cancels and resets it, but only while it is
            // still the tracked body.
            View.OnAttachStateChangeListener listener = new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) {}
                @Override public void onViewDetachedFromWindow(View view) {
                    view.removeOnAttachStateChangeListener(this);
                    if (state.body == view) stop(state);
                }
            };
            state.detach = listener;
            body.addOnAttachStateChangeListener(listener);
            body.animate().alpha(1f).translationY(0f)
                    .setStartDelay(0L).setDuration(DURATION_MS)
                    .setInterpolator(new DecelerateInterpolator())
                    .withEndAction(() -> {
                        body.removeOnAttachStateChangeListener(listener);
                        // Only reset when no newer animation has taken over.
                        if (state.generation == generation && state.body == body) {
                            state.moving = false;
                            state.detach = null;
                            body.setAlpha(1f);
                            body.setTranslationY(0f);
                        }
                    })
                    .start();
        });
    }

    /**
     * Runs each click inside a manual scope; the activity is looked up from the view's context and
     * may be null, which manual ignores.
     */
    private static final class Click implements View.OnClickListener {
        final View.OnClickListener original;

        Click(View.OnClickListener original) { this.original = original; }

        @Override public void onClick(View view) {
            manual(activity(view.getContext()), () -> original.onClick(view));
        }
    }

    /**
     * One-use permit held weakly for one activity; take succeeds at most once and only for that
     * same instance.
     */
    public static final class Request {
        private final WeakReference<Activity> owner;
        private boolean used;

        private Request(Activity owner) {
            this.owner = new WeakReference<>(owner);
        }

        private boolean take(Activity activity) {
            if (used || owner.get() != activity) return false;
            used = true;
            return true;
        }
    }

    private static final class Arrival {
        /**
         * Deadline fixed when the arrival is created.
         */
        final long until = SystemClock.uptimeMillis() + 5000L;
        final String name;
        final WeakReference<Activity> target;
        final boolean exact;

        Arrival(String name, Activity activity) {
            this.name = name;
            this.target = new WeakReference<>(activity);
            // Returns set an exact arrival that must match one instance; starts match any instance
            // of the class name.
            this.exact = activity != null;
        }

        boolean matches(Activity activity) {
            return SystemClock.uptimeMillis() <= until
                    && name.equals(activity.getClass().getName())
                    && (!exact || target.get() == activity);
        }
    }

    /**
     * moving stays true from schedule until the end action or stop; detach is the listener
     * attached for the running animation.
     */
    private static final class State {
        String key;
        View body;
        View.OnAttachStateChangeListener detach;
        boolean moving;
        int generation;
    }

    @Override public void onActivityCreated(Activity activity, Bundle ignored) { state(activity); }

    /**
     * Moves the activity to the top of the stack and drops cleared references and older entries
     * for it, so each activity appears once.
     */
    @Override public void onActivityResumed(Activity activity) {
        for (Iterator<WeakReference<Activity>> iterator = stack.iterator(); iterator.hasNext();) {
            Activity existing = iterator.next().get();
            if (existing == null || existing == activity) iterator.remove();
        }
        stack.add(new WeakReference<>(activity));
        if (arrival == null) return;
        // An expired arrival is dropped even when a different activity is resuming.
        if (SystemClock.uptimeMillis() > arrival.until) { arrival = null; return; }
        if (!arrival.matches(activity)) return;
        // Cleared before posting so a later resume does not animate again.
        arrival = null;
        // Animate the arriving page once the window has been laid out.
        activity.getWindow().getDecorView().post(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            View body = content(activity);
            if (body == null) return;
            State state = state(activity);
            replaceBody(state, body);
            schedule(activity, state, body);
        });
    }

    /**
     * Tries the fields body, document and scroll, taking the first attached View. Failing that, if
     * the content frame has a single LinearLayout child, returns that child's first child with
     * positive weight. Returns null otherwise.
     */
    private static View content(Activity activity) {
        for (String name : new String[]{"body", "document", "scroll"}) {
            Object value = field(activity, name);
            if (value instanceof View && ((View) value).isAttachedToWindow()) {
                return (View) value;
            }
        }
        ViewGroup frame = activity.findViewById(android.R.id.content);
        if (frame != null && frame.getChildCount() == 1) {
            View root = frame.getChildAt(0);
            if (root instanceof LinearLayout) {
                LinearLayout linear = (LinearLayout) root;
                for (int i = 0; i < linear.getChildCount(); i++) {
                    View child = linear.getChildAt(i);
                    if (child.getLayoutParams() instanceof LinearLayout.LayoutParams
                            && ((LinearLayout.LayoutParams) child.getLayoutParams()).weight > 0f) {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Pausing stops any animation and leaves the body visible, so a page returned to is never
     * stuck mid-fade.
     */
    @Override public void onActivityPaused(Activity activity) {
        State state = states.get(activity);
        if (state != null) stop(state);
    }

    @Override public void onActivitySaveInstanceState(Activity ignored, Bundle outState) {}
    @Override public void onActivityStarted(Activity ignored) {}
    @Override public void onActivityStopped(Activity ignored) {}
    /**
     * Removing the stack entry keeps markReturn from ever choosing a destroyed activity.
     */
    @Override public void onActivityDestroyed(Activity activity) {
        State state = states.remove(activity);
        if (state != null) stop(state);
        for (Iterator<WeakReference<Activity>> iterator = stack.iterator(); iterator.hasNext();) {
            Activity existing = iterator.next().get();
            if (existing == null || existing == activity) iterator.remove();
        }
    }

    /** Decides whether a change of page key is animated. */
    static final class Policy {
        /**
         * Never animates to null, to the same key or to "CHECKING". Otherwise it needs a user
         * action, a granted permit, or a move from "INSTALLATION" to "COMPLETE". A move from "A"
         * to "B" with neither returns false.
         */
        static boolean animate(String from, String to, boolean manual, boolean permitted) {
            if (to == null || to.equals(from) || "CHECKING".equals(to)) return false;
            return manual || permitted || ("INSTALLATION".equals(from) && "COMPLETE".equals(to));
        }
    }
}
