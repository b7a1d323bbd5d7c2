package com.dratavio.plus;

import android.content.Context;
import com.dratavio.plus.ui.TermsAcceptanceStore;
import com.dratavio.stubs.StubServers;
import com.dratavio.stubs.host.keystore.MemoryKeyStore;
import org.json.JSONObject;

/**
 * Test code: an activated live session behind the licence check, kept by SessionStore as after a
 * successful activation, with the terms accepted. With stand-in servers the request comes from
 * their "request" and the session is opened there too; without, the request id is made up.
 */
public final class LiveSession {
    public static void open(Context context, StubServers servers) throws Exception {
        MemoryKeyStore.install();
        TermsAcceptanceStore.accept(context);
        SessionStore store = new SessionStore(context, false);
        JSONObject request = servers == null
                ? new JSONObject().put("request_id", "req-0000000000000001").put("number", 1)
                : new WordPressBackend("en").call("request", new JSONObject());
        store.requested(request);
        String token = store.key();
        String id = request.getString("request_id");
        store.activated(new JSONObject().put("request_id", id).put("session_token", token)
                .put("session_no", servers == null ? 1 : servers.openInstallSession(id, token)));
    }
}
