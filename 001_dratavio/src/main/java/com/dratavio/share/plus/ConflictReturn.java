/*
 * Tracks, for each activity, a package launched from a conflict screen, and continues the install
 * flow once that package is gone. launched saves the package and a mode (preflight, resume or apk)
 * in memory and in its own preferences file. resumed restores the screen if needed, registers a
 * package-removed receiver and starts a poll that evaluate repeats every 250 ms until a 5-second
 * window closes. dispatch posts one hand-off to the activity's own methods, reached by reflection,
 * after checking again that the activity is idle and still on the matching screen. beforeConflicts
 * and beforePending report whether a hand-off was queued, and paused and destroyed tear down the
 * poll and receiver.
 */
package com.dratavio.share.plus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConflictReturn {

  /**
   * Separate preferences file for the pending record (package, mode, component, created), so the
   * record outlives the activity instance; conflicts, errors and pending_apk are read from the
   * "flow" file instead.
   */
  private static final String PREFS = "dratavio_conflict_return";
  private static final String PREFLIGHT = "preflight";
  private static final String RESUME = "resume";
  private static final String APK = "apk";
  /**
   * POLL_MS and RETURN_WINDOW_MS are measured on the uptime clock from resume; PENDING_MAX_AGE_MS
   * is compared against wall-clock time, because the saved creation time comes from
   * System.currentTimeMillis.
   */
  private static final long POLL_MS = 250;
  private static final long RETURN_WINDOW_MS = 5000;
  private static final long PENDING_MAX_AGE_MS = 10 * 60 * 1000L;
  /**
   * Three-way result of installed(): UNKNOWN covers an empty name or a runtime failure from the
   * package manager, which must not be read as a removal.
   */
  private static final int PRESENT = 1;
  private static final int ABSENT = 0;
  private static final int UNKNOWN = -1;

  /**
   * Polls, receiver callbacks and hand-offs are all posted to the main looper.
   */
  private static final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Weak keys let the state of a collected activity go away; destroyed also removes it explicitly.
   */
  private static final Map<Activity, State> states = new WeakHashMap<>();

  private ConflictReturn() {}

  /**
   * New states load any unexpired saved record, so the first call after recreation picks up a
   * package launched by an earlier instance.
   */
  private static State state(Activity activity) {
    State state = states.get(activity);
    if (state == null) {
      state = new State(activity);
      states.put(activity, state);
    }
    return state;
  }

  private static SharedPreferences flow(Activity activity) {
    return activity.getSharedPreferences("flow", Context.MODE_PRIVATE);
  }

  /**
   * getDeclaredField searches only the exact runtime class, so an inherited field throws, and
   * every caller treats that as failure.
   */
  private static Object field(Object owner, String name) throws Exception {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  private static Object invoke(
      Object owner,
      String name,
      Class<?>[] parameterTypes,
      Object... arguments) throws Exception {
    // As with field(), only methods declared on the runtime class itself are found, and the
    // parameter types must match exactly.
    Method method = owner.getClass().getDeclaredMethod(name, parameterTypes);
    method.setAccessible(true);
    return method.invoke(owner, arguments);
  }

  private static Object invoke(Object owner, String name) throws Exception {
    return invoke(owner, name, new Class<?>[0]);
  }

  // An unreadable flag counts as set, which keeps the flow from dispatching.
  private static boolean flag(Activity activity, String name) {
    try {
      return Boolean.TRUE.equals(field(activity, name));
    } catch (Exception ignored) {
      return true;
    }
  }

  /**
   * A reflection failure gives "", and a null current screen gives "null", so neither matches any
   * screen name compared below.
   */
  private static String screen(Activity activity) {
    try {
      return String.valueOf(invoke(field(activity, "navigation"), "current"));
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * A missing error defaults to "", which never contains the marker.
   */
  private static boolean conflictError(Activity activity) {
    return flow(activity).getString("error", "").contains("APP_CONFLICT");
  }

  /**
   * Any reflection failure, including on the static DemoWorkService.isRunning call, counts as not
   * idle, so dispatch is held back instead of going ahead.
   */
  private static boolean idle(Activity activity) {
    if (activity.isFinishing()
        || activity.isDestroyed()
        || !flag(activity, "visible")
        || flag(activity, "closing")
        || flag(activity, "busy")
        || flag(activity, "serviceRequested")) {
      return false;
    }
    try {
      return !Boolean.TRUE.equals(Class
          .forName("com.dratavio.plus.DemoWorkService")
          .getMethod("isRunning")
          .invoke(null));
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Flags 0 only ask whether the package exists; NameNotFoundException is the sole proof of
   * absence.
   */
  private static int installed(Activity activity, String packageName) {
    if (packageName == null || packageName.isEmpty()) {
      return UNKNOWN;
    }
    try {
      activity.getPackageManager().getPackageInfo(packageName, 0);
      return PRESENT;
    } catch (PackageManager.NameNotFoundException ignored) {
      return ABSENT;
    } catch (RuntimeException ignored) {
      return UNKNOWN;
    }
  }

  /**
   * Rows that are present or undeterminable stay in remaining, and original keeps the raw text for
   * the attempt key. Example: three rows with two uninstalled and one installed give total 3,
   * absent 2, remaining 1. A row that is not an object reads as package "" and so as UNKNOWN; a
   * parse failure leaves total 0 and unknown true.
   */
  private static Scan scan(Activity activity) {
    Scan result = new Scan();
    result.original = flow(activity).getString("conflicts", "[]");
    try {
      JSONArray rows = new JSONArray(result.original);
      result.total = rows.length();
      for (int index = 0; index < rows.length(); index++) {
        JSONObject row = rows.optJSONObject(index);
        String packageName = row == null ? "" : row.optString("package", "");
        int installState = installed(activity, packageName);
        if (installState == ABSENT) {
          result.absent++;
          continue;
        }
        if (installState == UNKNOWN) {
          result.unknown = true;
        }
        result.remaining.put(rows.get(index));
      }
    } catch (Exception ignored) {
      result.unknown = true;
    }
    return result;
  }

  /**
   * The list is rewritten only when some rows went and some stay; when all are gone it is left
   * whole, so total stays above zero for the readiness check in dispatch. commit writes
   * synchronously, so the next read sees the shorter list.
   */
  private static void prunePartial(Activity activity, Scan result) {
    if (result.absent > 0 && result.remaining.length() > 0) {
      flow(activity).edit()
          .putString("conflicts", result.remaining.toString())
          .commit();
    }
  }

  /**
   * Acts only on the BLOCKED screen or on INSTALLATION with a stored conflict error, and returns
   * true only when every stored row is absent and a hand-off was queued. The attempt key carries
   * the raw list text, so the same list is not dispatched twice in a row.
   */
  public static boolean beforeConflicts(
      Activity activity,
      Runnable preflightRetry) {
    try {
      State current = state(activity);
      String currentScreen = screen(activity);
      String mode = "";
      if ("BLOCKED".equals(currentScreen)) {
        mode = PREFLIGHT;
      } else if ("INSTALLATION".equals(currentScreen) && conflictError(activity)) {
        mode = RESUME;
      }
      if (mode.isEmpty()) {
        return false;
      }
      // The retry is bound even when this returns false, so a later dispatch from evaluate in the
      // same mode can still run it.
      current.retry = preflightRetry;
      current.boundMode = mode;
      Scan result = scan(activity);
      prunePartial(activity, result);
      // allAbsent uses the counts from before pruning, so a partly pruned list never passes here.
      return result.allAbsent()
          && dispatch(activity, current, mode, "rows:" + mode + ":" + result.original);
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Binds the apk mode and drops any retry, then dispatches only when the tracked record is an apk
   * record for the same package and component and that package is already absent. The key is
   * creation time plus package, which is unique per launched record.
   */
  public static boolean beforePending(
      Activity activity,
      Object pendingInstall) {
    try {
      State current = state(activity);
      if (!pendingConflict(activity, pendingInstall)) {
        return false;
      }
      current.boundMode = APK;
      current.retry = null;
      Pending pending = current.pending;
      if (pending == null
          || !APK.equals(pending.mode)
          || !samePending(activity, pending, pendingInstall)
          || installed(activity, pending.packageName) != ABSENT) {
        return false;
      }
      return dispatch(
          activity,
          current,
          APK,
          "request:" + pending.created + ":" + pending.packageName);
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Reaches the install coordinator through its static get(Context) and returns its current
   * snapshot.
   */
  private static Object snapshot(Activity activity) throws Exception {
    Object coordinator = Class
        .forName("com.dratavio.plus.install.InstallCoordinator")
        .getMethod("get", Context.class)
        .invoke(null, activity);
    return invoke(coordinator, "snapshot");
  }

  /**
   * Requires the INSTALLATION screen, the activity's matchesPending accepting this snapshot, state
   * FAILED, and ApkConflict.needsUninstall agreeing from the installer status and message. A null
   * message is passed as "null".
   */
  private static boolean pendingConflict(
      Activity activity,
      Object snapshot) throws Exception {
    if (!"INSTALLATION".equals(screen(activity))
        || !Boolean.TRUE.equals(invoke(
            activity,
            "matchesPending",
            new Class<?>[] { snapshot.getClass() },
            snapshot))
        || !"FAILED".equals(String.valueOf(field(snapshot, "state")))) {
      return false;
    }
    return Boolean.TRUE.equals(Class
        .forName("com.dratavio.plus.core.ApkConflict")
        .getMethod(
            "needsUninstall",
            Integer.TYPE,
            String.class)
        .invoke(
            null,
            ((Number) field(snapshot, "installerStatus")).intValue(),
            String.valueOf(field(snapshot, "installerMessage"))));
  }

  private static JSONObject pendingApk(Activity activity) throws Exception {
    // A missing entry parses as {}, whose package reads as "", so no real package matches it.
    return new JSONObject(flow(activity).getString("pending_apk", "{}"));
  }

  private static boolean samePending(
      Activity activity,
      Pending pending,
      Object snapshot) throws Exception {
    // The record must name the package in pending_apk and the component the snapshot carries now.
    return pending.packageName.equals(pendingApk(activity).optString("package", ""))
        && pending.component.equals(String.valueOf(field(snapshot, "componentId")));
  }

  /**
   * Ignores empty names and the app's own package. The mode is chosen from the screen in order:
   * BLOCKED with an APP_CONFLICT blocking error gives preflight, INSTALLATION with a conflict
   * error gives resume, and otherwise a conflicting failed install whose pending_apk package
   * matches gives apk.
   */
  public static void launched(Activity activity, String packageName) {
    try {
      if (packageName == null
          || packageName.isEmpty()
          || packageName.equals(activity.getPackageName())) {
        return;
      }
      State current = state(activity);
      String currentScreen = screen(activity);
      String mode = "";
      String component = "";
      if ("BLOCKED".equals(currentScreen)
          && String.valueOf(field(activity, "blockingError")).contains("APP_CONFLICT")) {
        mode = PREFLIGHT;
      } else if ("INSTALLATION".equals(currentScreen) && conflictError(activity)) {
        mode = RESUME;
      } else {
        Object snapshot = snapshot(activity);
        if (pendingConflict(activity, snapshot)
            && packageName.equals(pendingApk(activity).optString("package", ""))) {
          mode = APK;
          component = String.valueOf(field(snapshot, "componentId"));
        }
      }
      if (mode.isEmpty()) {
        return;
      }
      if (!APK.equals(mode)) {
        // Only packages listed among the stored conflicts are tracked.
        JSONArray rows = new JSONArray(flow(activity).getString("conflicts", "[]"));
        boolean found = false;
        for (int index = 0; index < rows.length(); index++) {
          JSONObject row = rows.optJSONObject(index);
          if (row != null && packageName.equals(row.optString("package"))) {
            found = true;
          }
        }
        if (!found) {
          return;
        }
      }
      // The old poll and receiver are stopped first, so they never act on the replacement record.
      stop(current);
      Pending pending = new Pending();
      pending.packageName = packageName;
      pending.mode = mode;
      pending.component = component;
      pending.created = System.currentTimeMillis();
      current.pending = pending;
      // Screen restoring applies only to records loaded from preferences; a record made here
      // already has its screen showing.
      current.restorePending = false;
      // In row modes the attempt key is just the list text, which may equal an earlier one, so the
      // key is reset to let the new record dispatch.
      current.lastAttempt = "";
      activity
          .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .edit()
          .putString("package", pending.packageName)
          .putString("mode", pending.mode)
          .putString("component", pending.component)
          .putLong("created", pending.created)
          .commit();
    } catch (Exception ignored) {
    }
  }

  /**
   * Each resume starts from a clean poll. An expired record, or one whose screen no longer
   * matches, is cleared; otherwise the 5-second window starts and an immediate first check is
   * posted.
   */
  public static void resumed(Activity activity) {
    try {
      State current = state(activity);
      stop(current);
      current.resumed = true;
      if (current.pending == null) {
        return;
      }
      if (!fresh(current.pending.created, System.currentTimeMillis())) {
        clear(activity, current);
        return;
      }
      restoreConflictScreen(activity, current);
      if (!scope(activity, current, current.pending.mode)) {
        clear(activity, current);
        return;
      }
      current.deadline = SystemClock.uptimeMillis() + RETURN_WINDOW_MS;
      // The poll reads the activity through the weak reference, so a queued poll never keeps it
      // alive.
      current.poll = () -> {
        Activity owner = current.activity.get();
        if (owner != null) {
          evaluate(owner, current);
        }
      };
      // Only a real removal of the pending package, not a replacement during an update, triggers
      // an early check; it posts the same poll runnable that evaluate reschedules.
      current.receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          Pending pending = current.pending;
          Runnable poll = current.poll;
          if (pending == null
              || poll == null
              || !Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
              || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
              || intent.getData() == null
              || !pending.packageName.equals(intent.getData().getSchemeSpecificPart())) {
            return;
          }
          ui.post(poll);
        }
      };
      IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
      filter.addDataScheme("package");
      try {
        // From API 33 the receiver is registered with the not-exported flag; older levels use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          activity.registerReceiver(
              current.receiver,
              filter,
              Context.RECEIVER_NOT_EXPORTED);
        } else {
          activity.registerReceiver(current.receiver, filter);
        }
      } catch (RuntimeException ignored) {
        // Without a receiver, the 250 ms poll alone has to see the removal within the window.
        current.receiver = null;
      }
      ui.post(current.poll);
    } catch (Exception ignored) {
    }
  }

  // Brings back the conflict screen when the activity was recreated on its start screen.
  private static void restoreConflictScreen(
      Activity activity,
      State current) throws Exception {
    // Runs once, only for a record loaded at state creation, only when the activity is back on
    // START with the conflict error still stored, and never for apk records.
    if (!current.restorePending
        || current.pending == null
        || !"START".equals(screen(activity))
        || !conflictError(activity)
        || APK.equals(current.pending.mode)) {
      return;
    }
    Object navigation = field(activity, "navigation");
    Class<?> screenType = Class.forName("com.dratavio.plus.core.ScreenFlow$Screen");
    Object screen = screenType
        .getField(PREFLIGHT.equals(current.pending.mode) ? "BLOCKED" : "INSTALLATION")
        .get(null);
    // For preflight the blocking error is refilled from the stored error, so scope's APP_CONFLICT
    // check passes after the screen is shown.
    if (PREFLIGHT.equals(current.pending.mode)) {
      Field blocking = activity.getClass().getDeclaredField("blockingError");
      blocking.setAccessible(true);
      blocking.set(activity, flow(activity).getString("error", ""));
    }
    invoke(navigation, "show", new Class<?>[] { screenType }, screen);
    // Cleared before render, so later resumes do not switch screens again.
    current.restorePending = false;
    invoke(activity, "render");
  }

  /**
   * Checks again that the activity is still on the screen that fits the mode; any reflection
   * failure returns false, which makes callers clear the record.
   */
  private static boolean scope(
      Activity activity,
      State current,
      String mode) {
    try {
      if (PREFLIGHT.equals(mode)) {
        return "BLOCKED".equals(screen(activity))
            && String.valueOf(field(activity, "blockingError")).contains("APP_CONFLICT");
      }
      if (RESUME.equals(mode)) {
        return "INSTALLATION".equals(screen(activity)) && conflictError(activity);
      }
      if (APK.equals(mode)) {
        Object snapshot = snapshot(activity);
        return current.pending != null
            && pendingConflict(activity, snapshot)
            && samePending(activity, current.pending, snapshot);
      }
      return false;
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * With 250 ms polls in a 5-second window, about twenty checks run before the record is dropped.
   * When the package is gone, apk mode dispatches at once; row modes rescan the list first. A
   * refused dispatch falls through and keeps polling until the deadline.
   */
  private static void evaluate(Activity activity, State current) {
    if (!current.resumed
        || current.pending == null
        || activity.isFinishing()
        || activity.isDestroyed()) {
      return;
    }
    if (!scope(activity, current, current.pending.mode)) {
      clear(activity, current);
      return;
    }
    boolean removed = installed(activity, current.pending.packageName) == ABSENT;
    String mode = current.pending.mode;
    if (removed) {
      if (APK.equals(mode)) {
        if (dispatch(
            activity,
            current,
            mode,
            "request:" + current.pending.created + ":" + current.pending.packageName)) {
          return;
        }
      } else {
        Scan result = scan(activity);
        // remaining also holds undeterminable rows, so unknown is handled first: it only waits,
        // while known installed rows end tracking.
        if (result.unknown || result.remaining.length() > 0) {
          if (result.unknown) {
            if (SystemClock.uptimeMillis() >= current.deadline) {
              clear(activity, current);
              return;
            }
            ui.postDelayed(current.poll, POLL_MS);
            return;
          }
          // Other conflicts still installed: the shorter list is saved, tracking ends and the
          // screen is redrawn to show it.
          prunePartial(activity, result);
          clear(activity, current);
          render(activity);
          return;
        }
        if (dispatch(activity, current, mode, "rows:" + mode + ":" + result.original)) {
          return;
        }
      }
    }
    if (SystemClock.uptimeMillis() >= current.deadline) {
      clear(activity, current);
      return;
    }
    ui.postDelayed(current.poll, POLL_MS);
  }

  /**
   * Refuses while a hand-off is queued, when the key repeats the last one, when the activity is
   * busy or off-screen, or while the pending package is still installed. True means queued, not
   * handed off; the posted task checks everything again, since state may change before it runs.
   */
  private static boolean dispatch(
      Activity activity,
      State current,
      String mode,
      String attempt) {
    if (current.dispatching
        || attempt.equals(current.lastAttempt)
        || !idle(activity)
        || !scope(activity, current, mode)) {
      return false;
    }
    if (current.pending != null && installed(activity, current.pending.packageName) != ABSENT) {
      return false;
    }
    current.dispatching = true;
    ui.post(() -> {
      boolean handed = false;
      try {
        if (!current.resumed
            || !idle(activity)
            || !scope(activity, current, mode)) {
          return;
        }
        boolean ready;
        if (APK.equals(mode)) {
          ready = current.pending != null
              && installed(activity, current.pending.packageName) == ABSENT;
        } else {
          Scan result = scan(activity);
          // Row modes are ready only when the pending package is gone (or none is tracked), every
          // row is known absent, and something was tracked. Example: an empty list with no pending
          // record is not ready.
          ready = current.pending == null
              || installed(activity, current.pending.packageName) == ABSENT;
          ready = ready
              && !result.unknown
              && result.remaining.length() == 0
              && (result.total > 0 || current.pending != null);
        }
        if (!ready) {
          return;
        }
        // A retry is used only when it was bound for this same mode; beforePending binds apk and
        // drops it.
        Runnable retry = mode.equals(current.boundMode) ? current.retry : null;
        // The key is stored before clear, so a later evaluate with the same key is refused; clear
        // stops polling before the flow code runs.
        current.lastAttempt = attempt;
        clear(activity, current);
        handed = true;
        if (APK.equals(mode)) {
          invoke(activity, "continueApk", new Class<?>[] { boolean.class }, Boolean.TRUE);
        } else if (retry != null) {
          retry.run();
        } else {
          // Preflight mode calls the activity's preflight method; resume mode calls resumeFlow.
          invoke(activity, PREFLIGHT.equals(mode) ? PREFLIGHT : "resumeFlow");
        }
      } catch (Exception ignored) {
        // A failed hand-off is rendered again like an unfinished one.
        handed = false;
      } finally {
        current.dispatching = false;
        // Without a hand-off, whether refused or failed, a resumed activity is redrawn from its
        // current state.
        if (!handed && current.resumed) {
          render(activity);
        }
      }
    });
    return true;
  }

  private static void render(Activity activity) {
    try {
      if (!activity.isFinishing() && !activity.isDestroyed()) {
        invoke(activity, "render");
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Keeps the pending record in memory and in preferences, so the next resume carries on; only the
   * poll, receiver and retry go.
   */
  public static void paused(Activity activity) {
    State current = states.get(activity);
    if (current != null) {
      current.resumed = false;
      stop(current);
      current.retry = null;
    }
  }

  /**
   * The saved record stays, so a recreated instance loads it through a new state.
   */
  public static void destroyed(Activity activity) {
    State current = states.remove(activity);
    if (current != null) {
      current.resumed = false;
      stop(current);
      current.retry = null;
    }
  }

  /**
   * Unregistering is skipped once the activity is collected, and a failed unregister is ignored;
   * both references are dropped either way.
   */
  private static void stop(State current) {
    if (current.poll != null) {
      ui.removeCallbacks(current.poll);
    }
    Activity activity = current.activity.get();
    if (current.receiver != null && activity != null) {
      try {
        activity.unregisterReceiver(current.receiver);
      } catch (RuntimeException ignored) {
      }
    }
    current.receiver = null;
    current.poll = null;
  }

  /**
   * Ends tracking in memory and in preferences; lastAttempt and retry are kept.
   */
  private static void clear(Activity activity, State current) {
    stop(current);
    current.pending = null;
    activity
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .remove("package")
        .remove("mode")
        .remove("component")
        .remove("created")
        .commit();
  }

  /**
   * Returns null when the record is expired (a missing time reads as 0), names no package or the
   * app's own package, or has an unknown mode.
   */
  private static Pending load(Activity activity) {
    SharedPreferences preferences = activity.getSharedPreferences(
        PREFS,
        Context.MODE_PRIVATE);
    long created = preferences.getLong("created", 0);
    if (!fresh(created, System.currentTimeMillis())) {
      return null;
    }
    Pending pending = new Pending();
    pending.created = created;
    pending.packageName = preferences.getString("package", "");
    pending.mode = preferences.getString("mode", "");
    pending.component = preferences.getString("component", "");
    return pending.packageName.isEmpty()
        || pending.packageName.equals(activity.getPackageName())
        || !(PREFLIGHT.equals(pending.mode)
            || RESUME.equals(pending.mode)
            || APK.equals(pending.mode))
        ? null
        : pending;
  }

  /**
   * Example: created 1000 and current 601000 differ by exactly 600000 ms, so the record is still
   * fresh; at 601001 it is stale. A clock set behind created also counts as stale.
   */
  static boolean fresh(long created, long current) {
    return created > 0
        && current >= created
        && current - created <= PENDING_MAX_AGE_MS;
  }

  private static final class Pending {
    String packageName;
    String mode;
    String component;
    long created;
  }

  private static final class State {
    final WeakReference<Activity> activity;
    Pending pending;
    BroadcastReceiver receiver;
    Runnable poll;
    Runnable retry;
    boolean resumed;
    boolean restorePending;
    boolean dispatching;
    String boundMode = "";
    String lastAttempt = "";
    long deadline;

    State(Activity activity) {
      this.activity = new WeakReference<>(activity);
      this.pending = load(activity);
      // Only a record loaded here may have its conflict screen restored on resume.
      this.restorePending = pending != null;
    }
  }

  private static final class Scan {
    final JSONArray remaining = new JSONArray();
    int total;
    int absent;
    boolean unknown;
    String original;

    /**
     * An empty or unreadable list never counts as all absent.
     */
    boolean allAbsent() {
      return total > 0 && absent == total && !unknown;
    }
  }
}
