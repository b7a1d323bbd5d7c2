/*
 * Keeps a single pending import queue that is shared between static helpers in this app and other
 * apps calling in through the content provider. stage() writes the packed entries to "<id>.Dratavio"
 * and records the id, count and a processing flag in queue.json. A caller then uses call("peek")
 * to see what is pending, call("claim") to mark it as processing, and openFile("pending/<id>") to
 * read the payload. It reports the outcome with call("result"), which writes "<id>.result.json"
 * for result() to read. Every step runs under LOCK, so the id checks and the queue.json rewrites
 * never interleave within the process.
 */
package com.dratavio.share.plus;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.dratavio.share.Edition;
import com.dratavio.share.core.Exchange;
import com.dratavio.share.core.Store;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class QueueProvider extends ContentProvider {
    public static final Uri URI = Uri.parse("content://com.dratavio.plus.share.queue");
    /**
     * Single process-wide monitor for every read-modify-write of queue.json and the payload files.
     * Provider calls arrive on binder threads while the static helpers run on app threads, so both
     * sides must take it.
     */
    private static final Object LOCK = new Object();

    /**
     * Called before every file access and creates the directory on demand; the mkdirs result is
     * ignored because an already existing directory is the normal case.
     */
    private static File root(Context context) {
        File file = new File(context.getFilesDir(), "dratavio-share");
        file.mkdirs();
        return file;
    }

    private static File meta(Context context) { return new File(root(context), "queue.json"); }

    /**
     * A missing queue.json gives an empty object, so the id reads as "" and processing as false;
     * malformed JSON escapes as an unchecked JSONException through sneaky.
     */
    private static JSONObject state(Context context) throws IOException {
        try {
            File file = meta(context);
            return file.isFile() ? new JSONObject(Exchange.text(Exchange.read(file.toPath()))) : new JSONObject();
        } catch (JSONException exception) {
            throw sneaky(exception);
        }
    }

    /**
     * Rewrites the whole queue.json from the given object as UTF-8 through Store.atomic; fields
     * absent from the object are dropped.
     */
    private static void save(Context context, JSONObject object) throws IOException {
        Store.atomic(meta(context).toPath(), object.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Returns "" both when nothing was ever staged and after a successful result has cleared the
     * queue.
     */
    public static String pending(Context context) throws IOException {
        synchronized (LOCK) { return state(context).optString("id", ""); }
    }

    public static String stage(Context context, List<JSONObject> resolved, boolean allowReplacement) throws IOException {
        if (!Edition.full(context)) throw new IOException("Обмен доступен только в версии Full.");
        try {
            synchronized (LOCK) {
                JSONObject current = state(context);
                // This check comes before the replacement check, so even with allowReplacement an
                // import that is already claimed can never be swapped out from under its reader.
                if (current.optBoolean("processing"))
                    throw new IOException("Навигация применяет предыдущий импорт. Дождитесь результата.");
                if (!allowReplacement && !current.optString("id", "").isEmpty())
                    throw new IOException("Уже подготовлен другой импорт");
                // The payload is written before queue.json, so the state never names an id whose
                // .Dratavio file has not been written yet.
                String id = UUID.randomUUID().toString();
                Store.atomic(new File(root(context), id + ".Dratavio").toPath(), Exchange.pack(resolved));
                // The fresh object discards every earlier field; processing starts false and only
                // call("claim") sets it.
                save(context, new JSONObject().put("id", id).put("count", resolved.size()).put("processing", false));
                return id;
            }
        } catch (JSONException exception) {
            throw sneaky(exception);
        }
    }

    public static JSONObject result(Context context, String id) throws IOException {
        try {
            synchronized (LOCK) {
                // The id is validated before it is used in a file name, so it can only be 36
                // hex-or-hyphen characters and cannot reach another path. A null return means no
                // receipt has been written yet.
                checkId(id);
                File file = new File(root(context), id + ".result.json");
                return file.isFile() ? new JSONObject(Exchange.text(Exchange.read(file.toPath()))) : null;
            }
        } catch (JSONException exception) {
            throw sneaky(exception);
        }
    }

    /**
     * Clears only the processing flag and only when the id is still the current one, so the same
     * import can be claimed again. Any failure is swallowed and leaves the state unchanged.
     */
    public static void release(Context context, String id) {
        synchronized (LOCK) {
            try {
                JSONObject current = state(context);
                if (current.optString("id").equals(id)) {
                    current.put("processing", false);
                    save(context, current);
                }
            } catch (Exception ignored) { }
        }
    }

    private static void checkId(String id) throws IOException {
        // Accepts exactly 36 characters drawn from lowercase hex digits and '-', the shape
        // produced by UUID.randomUUID().toString(). Uppercase digits or surrounding braces are
        // rejected.
        if (id == null || !id.matches("[a-f0-9-]{36}")) throw new IOException("Invalid import identifier");
    }

    @Override public boolean onCreate() { return true; }

    /**
     * Errors never propagate: every failure, including JSON errors rethrown through sneaky,
     * becomes an "error" string in the returned Bundle. Callers must check for that key rather
     * than rely on "ok".
     */
    @Override public Bundle call(String method, String argument, Bundle extras) {
        synchronized (LOCK) {
            Bundle output = new Bundle();
            try {
                JSONObject current = state(getContext());
                String id = current.optString("id", "");
                if (method.equals("peek")) {
                    // Outside the Full edition the queue looks empty, so count is 0 and processing
                    // is false whatever queue.json holds.
                    if (!Edition.full(getContext())) id = "";
                    output.putString("id", id);
                    output.putInt("count", id.isEmpty() ? 0 : current.optInt("count"));
                    output.putBoolean("processing", !id.isEmpty() && current.optBoolean("processing"));
                } else if (method.equals("claim")) {
                    if (!Edition.full(getContext())) throw new IOException("Обмен доступен только в версии Full.");
                    checkId(argument);
                    // A claim succeeds only for the current id and only once. A second claim, or a
                    // claim for an id replaced by stage(), fails until release() or a failed
                    // result resets processing.
                    if (!argument.equals(id) || current.optBoolean("processing"))
                        throw new IOException("Импорт уже изменён или выполняется");
                    current.put("processing", true);
                    save(getContext(), current);
                    output.putBoolean("ok", true);
                } else if (method.equals("result")) {
                    checkId(argument);
                    // Missing extras count as a failure with an empty message.
                    boolean success = extras != null && extras.getBoolean("success");
                    String message = extras == null ? "" : extras.getString("message", "");
                    // Longer messages are cut, for example a 2500-character message keeps its
                    // first 2000 characters.
                    if (message.length() > 2000) message = message.substring(0, 2000);
                    JSONObject receipt = new JSONObject()
                        .put("success", success).put("message", message).put("time", System.currentTimeMillis());
                    // The receipt is written for any well-formed id, even one that is no longer
                    // current, so result() can still read a late outcome.
                    Store.atomic(new File(root(getContext()), argument + ".result.json").toPath(),
                        receipt.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    if (argument.equals(id)) {
                        // Success empties the queue, so pending() then returns "". Failure keeps
                        // the id and clears processing so the import can be claimed again.
                        if (success) save(getContext(), new JSONObject());
                        else { current.put("processing", false); save(getContext(), current); }
                    }
                    output.putBoolean("ok", true);
                } else throw new IOException("Unsupported request");
            } catch (Exception exception) { output.putString("error", exception.getMessage()); }
            return output;
        }
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        synchronized (LOCK) {
            try {
                List<String> path = uri.getPathSegments();
                // Only read access to a URI path of exactly two segments, "pending" and an id, is
                // served.
                if (!mode.equals("r") || path.size() != 2 || !path.get(0).equals("pending"))
                    throw new IOException("Unsupported request");
                String id = path.get(1);
                checkId(id);
                // A stale id is refused, so a reader holding an id replaced by stage() cannot open
                // the newer payload.
                if (!id.equals(state(getContext()).optString("id"))) throw new IOException("Import changed");
                return ParcelFileDescriptor.open(new File(root(getContext()), id + ".Dratavio"),
                    ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException exception) { throw new FileNotFoundException(exception.getMessage()); }
        }
    }

    /**
     * The provider exposes no table, so queries return null and every mutation throws.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { return null; }
    @Override public String getType(Uri uri) { return "application/vnd.dratavio.drive"; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { throw new UnsupportedOperationException(); }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable thrown) throws T {
        // The generic cast is erased, so the original checked exception propagates unchanged and
        // nothing is ever returned; the RuntimeException return type only lets callers write
        // "throw sneaky(...)".
        throw (T) thrown;
    }
}
