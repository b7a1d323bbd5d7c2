/*
 * Chooses a type-specific file name for a share archive and rewrites an outgoing share intent to
 * use it. display opens the zip, reads manifest.json, counts item types and maps a single-type
 * archive to one of four fixed names, caching the last answer. named applies that name to a
 * content URI of the app's share.files authority whose last segment is already one of the fixed
 * names. apply places the renamed URI in the intent's stream extra, subject and clip data, and
 * readUpTo limits how much of the manifest is read.
 */
package com.dratavio.plus.look;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;

import com.dratavio.share.ShareFilesProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Recognises transferable point files and carries their semantic name outside the archive. */
public final class ShareNames {
    private static final String TAG = "DrataVio-PointShare";

    private ShareNames() {
    }
    /**
     * The four fixed names; valid accepts only these exact, case-sensitive strings.
     */
    public static final String COMMON = "My_drive.dratavio";
    public static final String FAVORITES = "My_drive_Favorites.dratavio";
    public static final String ROUTES = "My_drive_Routes.dratavio";
    public static final String KML = "My_drive_KML.dratavio";
    /**
     * Manifests larger than 8 MiB are not parsed.
     */
    private static final int MAX_MANIFEST = 8 * 1024 * 1024;

    /**
     * A single-entry cache shared by display calls; display is synchronized, so key and name are
     * updated together.
     */
    private static String cachedKey = "";
    private static String cachedName = COMMON;

    public static boolean valid(String name) {
        return COMMON.equals(name) || FAVORITES.equals(name) || ROUTES.equals(name) || KML.equals(name);
    }

    /** Name an archive by the item types in its manifest; cached by path, size and modification time. */
    public static synchronized String display(File archive) {
        try {
            if (archive == null || !archive.isFile()) return COMMON;
            // Size and modification time are part of the key, so an archive rewritten at the same
            // path is read again.
            String key = archive.getAbsolutePath() + "|" + archive.length() + "|" + archive.lastModified();
            if (key.equals(cachedKey)) return cachedName;
            String result = COMMON;
            byte[] manifest = null;
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    if ("manifest.json".equals(entry.getName())) {
                        // Reading one byte past the cap lets the length check below tell an
                        // oversized manifest from one that fits exactly.
                        manifest = readUpTo(zip, MAX_MANIFEST + 1);
                        break;
                    }
                }
            }
            // A missing or oversized manifest leaves COMMON, and that result is cached like any
            // other.
            if (manifest != null && manifest.length <= MAX_MANIFEST) {
                JSONArray items = new JSONObject(new String(manifest, StandardCharsets.UTF_8)).optJSONArray("items");
                int favorites = 0, routes = 0, kml = 0, other = 0;
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    String type = item == null ? "" : item.optString("type");
                    if ("favorite".equals(type)) favorites++;
                    else if ("route".equals(type)) routes++;
                    else if ("kmlpoint".equals(type)) kml++;
                    else other++;
                }
                // Any unknown or missing type forces COMMON, as does a mix of types or an empty
                // list: 3 favorites gives FAVORITES, while 3 favorites and 1 route gives COMMON.
                if (other == 0) {
                    if (favorites > 0 && routes == 0 && kml == 0) result = FAVORITES;
                    else if (routes > 0 && favorites == 0 && kml == 0) result = ROUTES;
                    else if (kml > 0 && favorites == 0 && routes == 0) result = KML;
                }
            }
            cachedKey = key;
            cachedName = result;
            return result;
        } catch (Throwable error) {
            Log.i(TAG, "name: " + error);
            return COMMON;
        }
    }

    /** Rename a DrataVio share-file URI to the semantic basename of its archive. */
    public static Uri named(Context context, Uri uri) {
        if (context == null || uri == null) return uri;
        try {
            List<String> parts = uri.getPathSegments();
            // Only a two-segment path whose second segment is already a fixed name is handled;
            // every other URI passes through unchanged.
            if (parts.size() != 2 || !valid(parts.get(1))) return uri;
            if (!(context.getPackageName() + ".share.files").equals(uri.getAuthority())) return uri;
            // The first segment is resolved to the archive file through ShareFilesProvider.file.
            File internal = ShareFilesProvider.file(context, parts.get(0));
            String semantic = display(internal);
            // Returning the same Uri object when the name already matches lets apply detect that
            // nothing changed.
            if (semantic.equals(parts.get(1))) return uri;
            return uri.buildUpon().path("/" + parts.get(0) + "/" + semantic).build();
        } catch (Throwable error) {
            Log.i(TAG, "named: " + error);
            return uri;
        }
    }

    public static void apply(Context context, Intent intent) {
        if (context == null || intent == null) return;
        try {
            Parcelable extra = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (!(extra instanceof Uri)) return;
            Uri original = (Uri) extra;
            Uri semantic = named(context, original);
            String name = semantic.getLastPathSegment();
            // The intent is left untouched when the name is invalid or the URI was not renamed.
            if (name == null || !valid(name) || semantic.equals(original)) return;
            intent.putExtra(Intent.EXTRA_STREAM, semantic);
            intent.putExtra(Intent.EXTRA_SUBJECT, name);
            // Clip data is replaced as well, so that it carries the renamed URI with the new name
            // as its label.
            intent.setClipData(ClipData.newUri(context.getContentResolver(), name, semantic));
            Log.i(TAG, "share file named " + name);
        } catch (Throwable error) {
            Log.i(TAG, "apply: " + error);
        }
    }

    private static byte[] readUpTo(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        // Each read asks for at most limit minus what is already held, so the output never grows
        // past limit.
        while (output.size() < limit) {
            int read = input.read(chunk, 0, Math.min(chunk.length, limit - output.size()));
            if (read <= 0) break;
            output.write(chunk, 0, read);
        }
        return output.toByteArray();
    }
}
