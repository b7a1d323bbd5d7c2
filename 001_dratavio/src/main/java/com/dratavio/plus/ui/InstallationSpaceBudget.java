/*
 * Stores a release's space figures in private preferences and uses them before installing. The
 * checks confirm that storage access is granted, that the storage root passes the destination
 * check, that the map directory accepts a new file, and that free space meets the requirement.
 * observe writes the parsed plan, and required reads it back or falls back to the caller's figure.
 * preflight, facts and description compare that figure with the free byte count, which comes
 * through reflection. All shared state is this one preferences file, so every check reflects the
 * last successful observe.
 */
package com.dratavio.plus.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.dratavio.plus.maps.InstallationSpacePlan;
import com.dratavio.plus.maps.MapSpacePolicy;
import com.dratavio.plus.maps.MapStoragePaths;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

import org.json.JSONObject;

public final class InstallationSpaceBudget {
    private static final String PREF = "dratavio_install_space";
    private InstallationSpaceBudget() {}
    private static android.content.SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREF, Context.MODE_PRIVATE); }
    /**
     * Returns without writing when the context is null or the plan does not parse, so earlier
     * stored values stay in place. commit is synchronous, and a false result becomes IOException
     * "state_write".
     */
    public static void observe(Context context, JSONObject release) throws IOException {
        if (context == null) return;
        InstallationSpacePlan plan = InstallationSpacePlan.parse(release);
        if (plan == null) return;
        Long minimum = plan.minimum;
        long size = plan.size, unpacked = plan.unpacked, required = plan.required;
        SharedPreferences.Editor editor = prefs(context).edit()
                .putLong("size", size).putLong("unpacked", unpacked).putLong("required", required)
                .putBoolean("has_minimum", minimum != null);
        // The old key is removed, not left alone, so a plan without a minimum cannot inherit the
        // minimum of an earlier plan.
        if (minimum == null) editor.remove("minimum"); else editor.putLong("minimum", minimum);
        if (!editor.commit()) throw new IOException("state_write");
    }
    /**
     * A stored "required" always wins, even over a larger request. Only when nothing is stored is
     * the request used. For example, requested 5000 gives 5000, while requested 0 or a negative
     * value gives the built-in default.
     */
    public static long required(Context context, long requested) {
        if (context == null || !prefs(context).contains("required")) {
            return requested > 0 ? requested : 20401094656L;
        }
        return prefs(context).getLong("required", 20401094656L);
    }
    /**
     * Calls a static StorageAccess method by name. An IOException thrown by that method is
     * rethrown unchanged, and any other failure inside it is wrapped as "Storage failure". Lookup
     * or access errors, such as a missing class or method, become "Storage unavailable".
     */
    private static Object storage(String name, Class<?>[] types, Object... args) throws IOException {
        try {
            Method method = Class.forName("com.dratavio.plus.StorageAccess").getDeclaredMethod(name, types);
            method.setAccessible(true); return method.invoke(null, args);
        } catch (java.lang.reflect.InvocationTargetException error) {
            Throwable cause = error.getCause(); if (cause instanceof IOException) throw (IOException) cause;
            throw new IOException("Storage failure", cause);
        } catch (Exception error) { throw new IOException("Storage unavailable", error); }
    }
    public static void preflightAccess(Context context) throws IOException {
        // Boolean.TRUE.equals counts a null or non-Boolean result as not granted, so the check
        // fails.
        if (!Boolean.TRUE.equals(storage("granted", new Class<?>[]{Context.class}, context))) throw new IOException("PERMISSION_REQUIRED");
        File root = (File) storage("root", new Class<?>[0]);
        // The destination check on the root uses the same unwrapping as storage. It runs only
        // after permission passes, so a missing permission is reported first.
        try {
            Method method = Class.forName("com.dratavio.plus.core.SafeZipExtractor")
                    .getDeclaredMethod("assertDestinationAbsent", File.class);
            method.setAccessible(true); method.invoke(null, root);
        } catch (java.lang.reflect.InvocationTargetException error) {
            Throwable cause = error.getCause(); if (cause instanceof IOException) throw (IOException) cause;
            throw new IOException("Storage preflight failed", cause);
        } catch (Exception error) { throw new IOException("Storage preflight unavailable", error); }
        // The random name, used with CREATE_NEW below, means the probe never opens an existing
        // file. If the name is already taken, creation fails and the call reports NO_WRITE_ACCESS.
        Path probe = MapStoragePaths.directory(root).toPath()
                .resolve(".dratavio-install-probe-" + UUID.randomUUID());
        boolean created = false;
        try {
            java.nio.channels.SeekableByteChannel channel =
                    Files.newByteChannel(probe, StandardOpenOption.CREATE_NEW,
                            StandardOpenOption.WRITE);
            // Set only after the channel opens, so the finally block never deletes a file this
            // call did not create.
            created = true;
            if (channel != null) channel.close();
        } catch (IOException error) {
            throw new IOException("NO_WRITE_ACCESS", error);
        } finally {
            // Remove the probe file only if it is still a plain file that this call created
            if (created && Files.exists(probe, LinkOption.NOFOLLOW_LINKS)) {
                if (Files.isSymbolicLink(probe)
                        || !Files.isRegularFile(probe, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("NO_WRITE_ACCESS");
                }
                Files.delete(probe);
            }
        }
    }

    public static void preflight(Context context, long requested) throws IOException {
        preflightAccess(context);
        // Access checks come first, so missing permission is reported before missing space. Free
        // equal to required passes, and only strictly less throws SPACE_REQUIRED.
        if (((Long) storage("free", new Class<?>[0])) < required(context, requested)) {
            throw new IOException("SPACE_REQUIRED");
        }
    }
    /**
     * A null context yields an empty object. required_bytes is put before the free lookup runs, so
     * if storage fails the swallowed exception leaves only required_bytes in the result.
     */
    public static JSONObject facts(Context context) {
        JSONObject r = new JSONObject();
        if (context == null) return r;
        try {
            r.put("required_bytes", required(context, 0)).put("free_bytes", ((Long) storage("free",
                    new Class<?>[0])).longValue()).put("storage", "internal");
        } catch (Exception ignored) {}
        return r;
    }
    public static String description(Context context) {
        // If facts lacked free_bytes, free defaults to 0, so the shortage shown equals the whole
        // requirement. The package size reads the stored "size" and is 0 before any observe.
        JSONObject f = facts(context); long required = f.optLong("required_bytes", required(context, 0));
        long free = f.optLong("free_bytes", 0);
        String language = MapStorageText.lang(context); String packageSize = MapSpacePolicy.gb(prefs(context).getLong("size", 0), true, language), requiredGb = MapSpacePolicy.gb(required, true, language);
        String value = MapStorageText.t(context, "Комплект файлов — " + packageSize + " ГБ. Для работы с файлами требуется " + requiredGb + " ГБ свободной памяти.", "Комплект файлів — " + packageSize + " ГБ. Для роботи з файлами потрібно " + requiredGb + " ГБ вільної пам’яті.", "Zestaw plików: " + packageSize + " GB. Do pracy z plikami potrzeba " + requiredGb + " GB wolnego miejsca.", "File package: " + packageSize + " GB. File operations require " + requiredGb + " GB of free storage.");
        // The shortfall paragraph is added only when free is strictly below required. For example,
        // required 10000 and free 4000 pass 6000 as the missing amount.
        if (free < required) {
            String freeGb = MapSpacePolicy.gb(free, false, language), missingGb = MapSpacePolicy.gb(required - free, true, language);
            value += "\n\n" + MapStorageText.t(context,
                    "Свободно " + freeGb + " ГБ. Освободите ещё " + missingGb + " ГБ.",
                    "Вільно " + freeGb + " ГБ. Звільніть ще " + missingGb + " ГБ.",
                    "Wolne: " + freeGb + " GB. Zwolnij jeszcze " + missingGb + " GB.",
                    "Free: " + freeGb + " GB. Free another " + missingGb + " GB.");
        }
        return value;
    }
}
