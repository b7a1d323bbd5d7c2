/*
 * Works out how many bytes a pending folder install needs, then checks that figure still applies
 * before comparing it with free space. load checks the activity, service state, storage permission
 * and root, reads the session scope from the session's preferences, asks the backend for the file
 * list (active session) or the offline requirements, and parses the required size. It then rereads
 * the scope and root, so a change during the backend call is rejected. The resulting Plan holds
 * that scope, the root and an elapsedRealtime stamp, and recheck refuses it once any of them
 * differs.
 */
package com.dratavio.share.plus;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.dratavio.share.core.FolderSpaceGuard;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class FolderSpaceBudget {
    /**
     * Plan lifetime in elapsedRealtime milliseconds, which is five minutes.
     */
    static final long MAX_AGE_MS = 300_000L;

    private FolderSpaceBudget() {
    }

    /**
     * Scope is read before and after the backend call, so a session that starts, ends or changes
     * request during the round trip fails the load instead of yielding a plan for the wrong
     * session.
     */
    static Plan load(Activity activity, Path expectedRoot) throws Exception {
        Path root = environment(activity, expectedRoot);
        Object session = invoke(method(activity.getClass(), "session"), activity);
        Scope before = scope(session);
        ClassLoader loader = activity.getClassLoader();
        Object backend = invoke(method(
                Class.forName("com.dratavio.plus.DemoWorkService", true, loader),
                "backend", Context.class), null, activity);
        JSONObject snapshot = new JSONObject();
        // For an active session the auth snapshot becomes the request body and must carry the same
        // request_id the preferences hold; an inactive session sends an empty object.
        if (before.active) {
            snapshot = (JSONObject) invoke(
                    method(session.getClass(), "auth"), session);
            if (!before.requestId.equals(snapshot.optString("request_id", ""))) {
                throw new IOException("SESSION_SNAPSHOT_MISMATCH");
            }
        }
        // The action chosen here must match the list key parseRequired expects: "files" for an
        // active session, "components" for the "requirements" reply.
        String action = before.active ? "files" : "requirements";
        JSONObject response = (JSONObject) invoke(method(backend.getClass(), "call",
                String.class, JSONObject.class), backend, action, snapshot);
        long required = parseRequired(response, before.active, before.sessionNo, loader);

        Scope after = scope(invoke(method(activity.getClass(), "session"), activity));
        sameScope(before, after);
        // environment runs in full again, so a service that started, a revoked permission or a
        // moved root during the call all fail the load.
        if (!root.equals(environment(activity, expectedRoot))) {
            throw new IOException("STORAGE_CHANGED");
        }
        // The stamp is taken after every check, so the five-minute window starts only once the
        // plan is complete.
        return new Plan(required, after, SystemClock.elapsedRealtime(), root);
    }

    /**
     * Requires a Plan from load. Free bytes are read only after validate passes, so a Check is
     * never built from a stale or foreign plan.
     */
    static FolderSpaceGuard.Check recheck(
            Activity activity,
            Path expectedRoot,
            Plan plan) throws Exception {
        if (plan == null) {
            throw metadataError();
        }
        Path root = environment(activity, expectedRoot);
        validate(plan, scope(invoke(method(activity.getClass(), "session"), activity)),
                root, SystemClock.elapsedRealtime());
        long available = ((Long) invoke(method(Class.forName(
                "com.dratavio.plus.StorageAccess", true, activity.getClassLoader()), "free"), null));
        return new FolderSpaceGuard.Check(plan.required, available);
    }

    /**
     * This is the shared precondition gate, and the order of checks decides which code a caller
     * sees first. For example, a finishing activity gives FOLDER_ACTION_UNAVAILABLE even when
     * permission is also missing. Both paths are compared after toAbsolutePath().normalize(), so
     * "/a/b/../c" matches "/a/c".
     */
    private static Path environment(Activity activity, Path expectedRoot) throws Exception {
        if (activity == null || expectedRoot == null
                || activity.isFinishing() || activity.isDestroyed()) {
            throw new IOException("FOLDER_ACTION_UNAVAILABLE");
        }
        ClassLoader loader = activity.getClassLoader();
        Class<?> demoService = Class.forName(
                "com.dratavio.plus.DemoWorkService", true, loader);
        if (Boolean.TRUE.equals(invoke(method(demoService, "isRunning"), null))) {
            throw new IOException("INSTALLATION_IN_PROGRESS");
        }
        Class<?> storage = Class.forName(
                "com.dratavio.plus.StorageAccess", true, loader);
        if (!Boolean.TRUE.equals(invoke(method(storage, "granted",
                Context.class), null, activity))) {
            throw new IOException("PERMISSION_REQUIRED");
        }
        Path root = ((File) invoke(method(storage, "root"), null))
                .toPath().toAbsolutePath().normalize();
        if (!root.equals(expectedRoot.toAbsolutePath().normalize())) {
            throw new IOException("STORAGE_CHANGED");
        }
        return root;
    }

    /**
     * Reads the session's SharedPreferences from its field p and checks each type before casting,
     * so a wrongly typed entry becomes SESSION_SNAPSHOT_MISMATCH rather than a ClassCastException.
     * Missing keys default to "", 0 and false, which Scope accepts only as an inactive session.
     */
    private static Scope scope(Object session) throws Exception {
        Map<?, ?> fields = ((SharedPreferences) field(session.getClass(), "p").get(session)).getAll();
        Object active = fields.get("active");
        Object requestId = fields.get("request_id");
        Object sessionNo = fields.get("session_no");
        if ((active != null && !(active instanceof Boolean))
                || (requestId != null && !(requestId instanceof String))
                || (sessionNo != null && !(sessionNo instanceof Integer))) {
            throw new IOException("SESSION_SNAPSHOT_MISMATCH");
        }
        return new Scope(requestId == null ? "" : (String) requestId,
                sessionNo == null ? 0 : (Integer) sessionNo,
                Boolean.TRUE.equals(active));
    }

    /**
     * Example: with measuredAt 1000, a now of 301000 passes, while 301001 (age 300001) or 999 (a
     * clock behind the stamp) gives FOLDER_SPACE_BUDGET_EXPIRED. Root is checked first, then time,
     * then scope.
     */
    static void validate(Plan plan, Scope current, Path root, long now) throws IOException {
        if (plan == null || current == null || !plan.root.equals(root)) {
            throw new IOException("STORAGE_CHANGED");
        }
        if (now < plan.measuredAt || now - plan.measuredAt > MAX_AGE_MS) {
            throw new IOException("FOLDER_SPACE_BUDGET_EXPIRED");
        }
        if (plan.active != current.active || plan.sessionNo != current.sessionNo
                || !plan.requestId.equals(current.requestId)) {
            throw new IOException("SESSION_SNAPSHOT_MISMATCH");
        }
    }

    private static void sameScope(Scope before, Scope after) throws IOException {
        if (before.active != after.active || before.sessionNo != after.sessionNo
                || !before.requestId.equals(after.requestId)) {
            throw new IOException("SESSION_SNAPSHOT_MISMATCH");
        }
    }

    /**
     * online means the session was active and selects which list is required. Example: an online
     * reply with session_no 7 for local sessionNo 7 and a "files" array holding one extract_zip
     * entry plus any install_apk entries reaches the parse step.
     */
    static long parseRequired(
            JSONObject response,
            boolean online,
            int sessionNo,
            ClassLoader loader) throws Exception {
        if (response == null) {
            throw metadataError();
        }
        // The payload may be wrapped in a "data" object.
        if (!response.has("files") && !response.has("components")
                && response.optJSONObject("data") != null) {
            response = response.getJSONObject("data");
        }
        // Offline replies must carry available as a real Boolean true; a string "true" or a
        // missing key gives KIT_UNAVAILABLE.
        if (!online && !Boolean.TRUE.equals(response.opt("available"))) {
            throw new IOException("KIT_UNAVAILABLE");
        }
        // An online reply must echo a session_no of at least 1 equal to the local one, and the
        // local number must itself be positive.
        if (online && (sessionNo <= 0 || integer(response, "session_no", 1L) != sessionNo)) {
            throw new IOException("SESSION_SNAPSHOT_MISMATCH");
        }
        // min_free_bytes must be present as a whole number of zero or more, or the metadata error
        // is thrown.
        integer(response, "min_free_bytes", 0L);
        // Having the other mode's list key is itself an error, so a reply carrying both lists
        // never passes.
        if (response.has(online ? "components" : "files")) {
            throw metadataError();
        }
        JSONArray files = response.optJSONArray(online ? "files" : "components");
        if (files == null || files.length() == 0) {
            throw metadataError();
        }
        // Every entry must be install_apk or extract_zip, and exactly one must be extract_zip. Two
        // zip entries, or only apks, give ONE_IGO_ZIP_REQUIRED.
        int zipCount = 0;
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.optJSONObject(i);
            if (file == null) {
                throw metadataError();
            }
            // Every entry needs size of at least 1, and zip entries also need unpacked_size of at
            // least 1.
            integer(file, "size", 1L);
            String operation = file.optString("operation", "");
            if ("extract_zip".equals(operation)) {
                zipCount++;
                integer(file, "unpacked_size", 1L);
            } else if (!"install_apk".equals(operation)) {
                throw new IOException("UNSUPPORTED_OPERATION");
            }
            if (file.has("unpacked_size")) {
                integer(file, "unpacked_size", 0L);
            }
        }
        if (zipCount != 1) {
            throw new IOException("ONE_IGO_ZIP_REQUIRED");
        }
        // The byte count comes from InstallationSpacePlan.parse, run on the response after any
        // "data" unwrap, read through its public required field. A null plan or a count of zero or
        // less counts as missing metadata.
        Class<?> planClass = Class.forName(
                "com.dratavio.plus.maps.InstallationSpacePlan", true, loader);
        Object plan = invoke(method(planClass, "parse", JSONObject.class), null, response);
        if (plan == null) {
            throw metadataError();
        }
        long required = planClass.getField("required").getLong(plan);
        if (required <= 0L) {
            throw metadataError();
        }
        return required;
    }

    /**
     * Accepts only JSON numbers with an exact long value at or above minimum. For example, 3.0
     * gives 3, while 3.5, the string "3" and 1e30 all throw the metadata error.
     */
    private static long integer(JSONObject source, String key, long minimum)
            throws IOException {
        Object raw = source.opt(key);
        if (!(raw instanceof Number)) {
            throw metadataError();
        }
        try {
            long result = new BigDecimal(raw.toString()).longValueExact();
            if (result < minimum) {
                throw metadataError();
            }
            return result;
        } catch (ArithmeticException | NumberFormatException e) {
            throw metadataError();
        }
    }

    private static IOException metadataError() {
        return new IOException("FOLDER_SPACE_METADATA_UNAVAILABLE");
    }

    /**
     * Walks from owner up through its superclasses, so private methods declared on a parent are
     * found. Parameter types must match exactly, and the most derived declaration wins.
     */
    private static Method method(Class<?> owner, String name, Class<?>... parameters)
            throws NoSuchMethodException {
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod(name, parameters);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Same superclass walk as method, for fields, including private ones.
     */
    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Unwraps InvocationTargetException so callers see the reflected method's own exception, such
     * as an IOException code from the backend. A cause that is neither Exception nor Error is
     * wrapped in the metadata error.
     */
    private static Object invoke(Method method, Object target, Object... arguments)
            throws Exception {
        try {
            return method.invoke(target, arguments);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IOException("FOLDER_SPACE_METADATA_UNAVAILABLE", cause);
        }
    }

    /**
     * Session identity compared across reads.
     */
    static final class Scope {
        final String requestId;
        final int sessionNo;
        final boolean active;

        /**
         * An active scope needs sessionNo ≥ 1 and a requestId of 16–128 characters from letters,
         * digits, "_" and "-". An inactive scope may be "" with 0. Example: active with "abc"
         * throws SESSION_SNAPSHOT_MISMATCH.
         */
        Scope(String requestId, int sessionNo, boolean active) throws IOException {
            if (requestId == null || sessionNo < 0
                    || active && (sessionNo <= 0
                    || !requestId.matches("[A-Za-z0-9_-]{16,128}"))) {
                throw new IOException("SESSION_SNAPSHOT_MISMATCH");
            }
            this.requestId = requestId;
            this.sessionNo = sessionNo;
            this.active = active;
        }
    }

    /**
     * Snapshot that validate compares against. It copies the Scope fields rather than keeping the
     * Scope object.
     */
    static final class Plan {
        final long required;
        final String requestId;
        final int sessionNo;
        final boolean active;
        final long measuredAt;
        final Path root;

        Plan(long required, Scope scope, long measuredAt, Path root) throws IOException {
            if (required <= 0L || measuredAt < 0L || scope == null || root == null) {
                throw metadataError();
            }
            this.required = required;
            this.requestId = scope.requestId;
            this.sessionNo = scope.sessionNo;
            this.active = scope.active;
            this.measuredAt = measuredAt;
            this.root = root;
        }
    }
}
