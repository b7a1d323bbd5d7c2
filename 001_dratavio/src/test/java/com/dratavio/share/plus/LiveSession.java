package com.dratavio.share.plus;

import android.content.Context;
import com.dratavio.plus.ui.TermsAcceptanceStore;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test code: an activated live session behind the licence check, as SessionStore keeps it, with
 * the terms accepted. Robolectric has no Android keystore, so a test one holding a single AES key
 * under every alias is put in its place.
 */
final class LiveSession {
    static final String REQUEST = "req-0000000000000001";
    static final String TOKEN = "ab".repeat(32);

    static void set(Context context) throws Exception {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new Provider("AndroidKeyStore", "1", "test keystore") {
            { put("KeyStore.AndroidKeyStore", Keys.class.getName()); }
        });
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, Keys.KEY);
        Base64.Encoder base64 = Base64.getEncoder();
        String sealed = base64.encodeToString(cipher.getIV()) + ":"
                + base64.encodeToString(cipher.doFinal(TOKEN.getBytes(StandardCharsets.UTF_8)));
        context.getSharedPreferences("live_v061", Context.MODE_PRIVATE).edit()
                .putString("encrypted_session_key", sealed).putString("request_id", REQUEST)
                .putInt("session_no", 1).putBoolean("active", true).commit();
        TermsAcceptanceStore.accept(context);
    }

    public static final class Keys extends KeyStoreSpi {
        static final Key KEY = new SecretKeySpec(new byte[16], "AES");

        @Override public Key engineGetKey(String alias, char[] password) { return KEY; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {}
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {}
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {}
        @Override public void engineDeleteEntry(String alias) {}
        @Override public Enumeration<String> engineAliases() { return Collections.emptyEnumeration(); }
        @Override public boolean engineContainsAlias(String alias) { return true; }
        @Override public int engineSize() { return 1; }
        @Override public boolean engineIsKeyEntry(String alias) { return true; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }
}
