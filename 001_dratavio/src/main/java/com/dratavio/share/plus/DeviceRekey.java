/*
 * Moves a saved device recovery binding onto a newly enrolled device key, asking the server first
 * and writing the new binding only after its fields check out. All server, enrollment and file
 * work goes through private static methods of DeviceRecovery, reached by reflection through own.
 * The helpers why and finalNo also use reflection, to read the status and code out of the
 * backend's ApiError. tryOnce is the single entry point. It keeps two SharedPreferences markers,
 * rekey_pending and rekey_final, which survive restarts and each hold a binding id. It also keeps
 * a per-process timestamp that limits attempts to one a minute.
 */
package com.dratavio.share.plus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.dratavio.share.core.DeviceProof;
import com.dratavio.share.core.DeviceRecoveryContract;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

public final class DeviceRekey {

    private static final String TAG = "DrataVioRekey";
    private static final String STATE = "dratavio_device_recovery_state";
    // время последней попытки: к серверу обращаемся не чаще раза в минуту
    private static long lastTry;

    private DeviceRekey() {}

    /**
     * Invokes a DeviceRecovery static method by its exact name and parameter types, so a mismatch
     * in either fails with NoSuchMethodException. An Exception thrown by the target is rethrown
     * unchanged so finalNo can inspect it, while an Error from the target stays wrapped in
     * InvocationTargetException.
     */
    private static Object own(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = DeviceRecovery.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        try {
            return m.invoke(null, args);
        } catch (InvocationTargetException e) {
            Throwable c = e.getTargetException();
            throw c instanceof Exception ? (Exception) c : e;
        }
    }

    private static JSONObject server(Context ctx, JSONObject body) throws Exception {
        return (JSONObject) own("call", new Class[]{Context.class, String.class, JSONObject.class}, ctx, "device-rekey", body);
    }

    private static JSONObject base(Context ctx, String bindingId) throws Exception {
        // Adds the binding id to the request object that DeviceRecovery.base builds and returns
        // that same object.
        return ((JSONObject) own("base", new Class[]{Context.class}, ctx)).put("binding_id", bindingId);
    }

    private static String why(Throwable e) {
        Throwable t = e;
        try {
            // Unwraps at most eight nested InvocationTargetException layers, so the loop ends even
            // if the chain keeps going.
            for (int i = 0; i < 8 && t instanceof InvocationTargetException; i++) t = ((InvocationTargetException) t).getTargetException();
            // For the backend ApiError the log line reads like "server 403 device_rekey_used". Any
            // other error gives its class name and message, and a failure while reading fields
            // falls back to the error's string form.
            if ("com.dratavio.plus.WordPressBackend$ApiError".equals(t.getClass().getName())) {
                Field cd = t.getClass().getDeclaredField("code");
                Field st = t.getClass().getDeclaredField("status");
                cd.setAccessible(true);
                st.setAccessible(true);
                return "server " + st.getInt(t) + " " + cd.get(t);
            }
            return t.getClass().getSimpleName() + " " + t.getMessage();
        } catch (Throwable x) {
            return String.valueOf(t);
        }
    }

    // ответы сервера, после которых повторять перенос для этого binding бессмысленно
    private static boolean finalNo(Throwable e) {
        try {
            Throwable t = e;
            for (int i = 0; i < 8 && t instanceof InvocationTargetException; i++) t = ((InvocationTargetException) t).getTargetException();
            if (!"com.dratavio.plus.WordPressBackend$ApiError".equals(t.getClass().getName())) return false;
            Field cd = t.getClass().getDeclaredField("code");
            Field st = t.getClass().getDeclaredField("status");
            cd.setAccessible(true);
            st.setAccessible(true);
            String code = String.valueOf(cd.get(t));
            int status = st.getInt(t);
            // Only these four exact status and code pairs end retries. A 403 with another code,
            // any other status, or any other error type returns false and leaves later attempts
            // open.
            if (status == 403 && (code.equals("device_rekey_used") || code.equals("device_recovery_denied") || code.equals("device_binding_revoked"))) return true;
            if (status == 409 && code.equals("device_recovery_superseded")) return true;
        } catch (Throwable x) {
            // тип ошибки не подтвердился — значит, повтор позже ещё возможен
        }
        return false;
    }

    // Одна попытка перенести binding на новый ключ iGO. Если нового ключа ещё нет, сервер сначала
    // проверяет, возможен ли перенос, и только тогда ключ создаётся. Вернёт true, если файл переписан.
    public static boolean tryOnce(Context ctx, JSONObject st, Bundle kp) {
        try {
            // A missing field in st throws JSONException, which the outer catch turns into false.
            String bindingId = st.getString("binding_id");
            boolean present = kp.getBoolean("present");
            boolean ours = present && st.getString("key_id").equals(kp.getString("key_id"));

            SharedPreferences sp = ctx.getSharedPreferences(STATE, Context.MODE_PRIVATE);
            // pending means an earlier run committed the marker for this binding and then obtained
            // a key. In that case the server check and enrollment are skipped and the key already
            // in kp is reused.
            boolean pending = present && bindingId.equals(sp.getString("rekey_pending", ""));
            // ключ в файле совпадает с текущим — переносить нечего
            if (ours) return false;
            // ключ есть, но создан не этим переносом
            if (present && !pending) return false;
            // сервер окончательно отказал — этот binding больше не спрашиваем
            if (bindingId.equals(sp.getString("rekey_final", ""))) return false;
            // elapsedRealtime counts from boot, and lastTry is set before any network call, so
            // failed attempts count too. For example, an attempt at 30000 ms blocks one at 75000
            // ms (45000 < 60000) but allows one at 90000 ms. The class lock keeps two threads from
            // both passing the check.
            long now = SystemClock.elapsedRealtime();
            synchronized (DeviceRekey.class) {
                if (lastTry != 0 && now - lastTry < 60000L) return false;
                lastTry = now;
            }
            // Fetched up front because it is passed later to DeviceRecoveryContract.binding.
            String device = (String) own("device", new Class[]{Context.class}, ctx);

            Bundle enOut = kp;
            if (!pending) {
                JSONObject check;
                try {
                    check = server(ctx, base(ctx, bindingId).put("check_only", true));
                } catch (Exception e) {
                    // A final refusal is remembered for this binding id, so later calls stop
                    // before reaching the throttle. Other errors store nothing, and a later call
                    // tries again.
                    if (finalNo(e)) sp.edit().putString("rekey_final", bindingId).commit();
                    Log.i(TAG, "no automatic move: " + why(e));
                    return false;
                }
                // A missing or false rekey_available ends the attempt without enrolling anything.
                if (!check.optBoolean("rekey_available")) return false;

                // новый ключ создаём только когда перенос в самом деле возможен
                Bundle enroll = (Bundle) own("extras", new Class[]{Context.class}, ctx);
                enroll.putBoolean("authorized_completed", true);
                enroll.putString("request_id", st.getString("request_id"));
                enroll.putInt("session_no", st.getInt("session_no"));
                // отметку о начатом переносе сохраняем до создания ключа
                if (!sp.edit().putString("rekey_pending", bindingId).commit()) return false;
                enOut = (Bundle) own("proofCall", new Class[]{Context.class, String.class, Bundle.class}, ctx, "enroll", enroll);
                // If enrollment reports no key, the marker stays set. The next call takes the
                // pending path only when kp reports a key as present.
                if (!enOut.getBoolean("present")) return false;
            }

            String spki = enOut.getString("public_key_spki");
            String keyId = DeviceProof.hash(DeviceProof.publicKey(spki));
            // The key id is recomputed from the SPKI, so a bundle whose key_id disagrees with its
            // own public key is refused. A key equal to the one already bound is refused too,
            // because nothing would move.
            if (!keyId.equals(enOut.getString("key_id")) || keyId.equals(st.getString("key_id"))) return false;

            JSONObject body;
            try {
                body = server(ctx, base(ctx, bindingId).put("public_key_spki", spki));
            } catch (Exception e) {
                // On a final refusal both markers change in one commit, so this binding is neither
                // resumed as pending nor asked about again.
                if (finalNo(e)) sp.edit().putString("rekey_final", bindingId).remove("rekey_pending").commit();
                Log.i(TAG, "move refused: " + why(e));
                return false;
            }
            JSONObject binding = DeviceRecoveryContract.binding(body, device, keyId, spki);
            // The returned binding must keep the stored request_id, number and session_no but
            // carry a new binding id. Any mismatch returns false before the file is touched.
            if (!binding.getString("request_id").equals(st.getString("request_id"))
                    || binding.getInt("number") != st.getInt("number")
                    || binding.getInt("session_no") != st.getInt("session_no")
                    || binding.getString("binding_id").equals(bindingId)) return false;
            // Runs with the old state before the write. If it throws, the outer catch returns
            // false and writeFile is never reached.
            own("unchangedFile", new Class[]{Context.class, JSONObject.class}, ctx, st);

            own("writeFile", new Class[]{Context.class, JSONObject.class}, ctx, binding);
            // The marker is cleared only after the write succeeds, and this commit's result is not
            // checked.
            sp.edit().remove("rekey_pending").commit();
            Log.i(TAG, "the binding moved to the new iGO key; the signed recovery follows");
            return true;
        } catch (Throwable e) {
            Log.i(TAG, "not done: " + why(e));
            return false;
        }
    }
}
