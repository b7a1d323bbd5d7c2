/*
 * Keeps one request's session state in private preferences, with demo and live in separate files
 * and keystore aliases. A 64-hex-character session token is minted once, stored only as AES-GCM
 * ciphertext under a keystore key, and read back for authenticated calls. requested records a
 * request id, activated accepts the server's echo of the token and session number, and complete
 * closes the session. Receipts are kept per request, session number and phase.
 */
package com.dratavio.plus;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Request/session state, with the session token protected by an Android Keystore key. */
final class SessionStore {
  // All read-check-create-write paths hold the global lock. Preferences commit()
  // makes successful token, request, completion, and receipt boundaries durable.
  private static final Object LOCK = new Object();
  final SharedPreferences p;
  private final String alias;

  SessionStore(Context context, boolean demo) {
    p = context.getSharedPreferences(demo ? "demo_v061" : "live_v061", Context.MODE_PRIVATE);
    alias = context.getPackageName() + (demo ? ".demo.session" : ".live.session");
  }

  private SecretKey encryptionKey(boolean create) throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    // The Android keystore is loaded with a null parameter.
    keyStore.load(null);
    if (!keyStore.containsAlias(alias)) {
      // A missing key is acceptable only before a token exists. After that point,
      // creating a replacement would leave the stored ciphertext undecryptable.
      if (!create) throw new IOException("SESSION_KEY_UNAVAILABLE");
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(alias,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
      generator.generateKey();
    }
    return (SecretKey) keyStore.getKey(alias, null);
  }

  String key() throws Exception {
    synchronized (LOCK) {
      return lockedKey();
    }
  }

  /**
   * Caller must hold LOCK. Decrypts and checks the stored token, or mints, stores and returns a
   * new one when none is stored and no session is active or completed.
   */
  private String lockedKey() throws Exception {
    String encoded = p.getString("encrypted_session_key", null);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    if (encoded != null) {
      // Stored form is base64 IV, a colon, then base64 ciphertext; the -1 limit keeps an empty
      // trailing part, so a missing ciphertext fails the checks below.
      String[] parts = encoded.split(":", -1);
      if (parts.length != 2) throw new IOException("SESSION_KEY_UNAVAILABLE");
      byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
      byte[] ciphertext = Base64.decode(parts[1], Base64.NO_WRAP);
      // A 12-byte GCM IV is required, and ciphertext must at least hold the 16-byte tag.
      if (iv.length != 12 || ciphertext.length < 16) throw new IOException("SESSION_KEY_UNAVAILABLE");
      cipher.init(Cipher.DECRYPT_MODE, encryptionKey(false), new GCMParameterSpec(128, iv));
      String token = new String(cipher.doFinal(ciphertext), "UTF-8");
      if (!token.matches("[a-fA-F0-9]{64}")) throw new IOException("SESSION_KEY_UNAVAILABLE");
      return token;
    }
    // A session already started or finished must not get a new token, which would replace the one
    // it was activated with.
    if (p.getBoolean("active", false) || p.getBoolean("completed", false)) {
      throw new IOException("SESSION_KEY_UNAVAILABLE");
    }
    byte[] key = new byte[32];
    new SecureRandom().nextBytes(key);
    StringBuilder token = new StringBuilder();
    // Masking with 0xff prints negative bytes as two digits, e.g. -1 as ff, giving 64 characters.
    for (byte b : key) token.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    // No IV is passed; the cipher picks one and getIV reads it back for storage.
    cipher.init(Cipher.ENCRYPT_MODE, encryptionKey(true));
    encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
        + Base64.encodeToString(cipher.doFinal(token.toString().getBytes("UTF-8")), Base64.NO_WRAP);
    // The token is returned only after the ciphertext is committed, so later calls decrypt the
    // same token.
    if (!p.edit().putString("encrypted_session_key", encoded).commit()) {
      throw new IOException("SESSION_SAVE_FAILED");
    }
    return token.toString();
  }

  JSONObject auth() throws Exception {
    synchronized (LOCK) {
      // The empty default fails validateRequest, so auth needs a recorded request first.
      String request = p.getString("request_id", "");
      validateRequest(request);
      return new JSONObject().put("request_id", request).put("session_token", lockedKey());
    }
  }

  boolean active() {
    return p.getBoolean("active", false);
  }

  void activated(JSONObject response) throws Exception {
    synchronized (LOCK) {
      // key() takes LOCK again, which Java allows for the thread already holding it.
      if (!key().equals(response.getString("session_token"))) {
        throw new IOException("TOKEN_MISMATCH");
      }
      String request = response.getString("request_id");
      int number = response.getInt("session_no");
      validateRequest(request);
      if (number <= 0) throw new IOException("INVALID_SESSION");
      SharedPreferences.Editor edit = p.edit()
          .putString("request_id", request)
          .putInt("session_no", number)
          .putBoolean("active", true)
          .putBoolean("completed", false);
      // The editor is uncommitted here, so these reads see the old values; complete_requested is
      // dropped only when the request id or session number changes.
      if (!request.equals(p.getString("request_id", ""))
          || number != p.getInt("session_no", 0)) {
        edit.remove("complete_requested");
      }
      if (!edit.commit()) throw new IOException("SESSION_SAVE_FAILED");
    }
  }

  void requested(JSONObject response) throws Exception {
    synchronized (LOCK) {
      String request = response.getString("request_id");
      validateRequest(request);
      // While a session is active, only its own request id may be recorded again.
      if (p.getBoolean("active", false)
          && !request.equals(p.getString("request_id", ""))) {
        throw new IOException("SESSION_ALREADY_ACTIVE");
      }
      if (!p.edit()
          .putString("request_id", request)
          .putInt("number", response.getInt("number"))
          .commit()) {
        throw new IOException("SESSION_SAVE_FAILED");
      }
    }
  }

  private static void validateRequest(String value) throws IOException {
    // Accepts 16 to 128 letters, digits, underscores or hyphens.
    if (!value.matches("[A-Za-z0-9_-]{16,128}")) throw new IOException("INVALID_REQUEST_ID");
  }

  String receiptKey(String phase) {
    // Request r with session number 3 stores phase x under receipt.r.3.x, so a new session never
    // reads an older session's receipts.
    return "receipt." + p.getString("request_id", "") + "."
        + p.getInt("session_no", 0) + "." + phase;
  }

  void receipt(String phase, JSONObject receipt) throws Exception {
    synchronized (LOCK) {
      if (!p.edit().putString(receiptKey(phase), receipt.toString()).commit()) {
        throw new IOException("RECEIPT_SAVE_FAILED");
      }
    }
  }

  JSONObject receipt(String phase) throws Exception {
    synchronized (LOCK) {
      String saved = p.getString(receiptKey(phase), null);
      // Null when nothing was saved for this phase in the current session.
      return saved == null ? null : new JSONObject(saved);
    }
  }

  void complete() throws Exception {
    synchronized (LOCK) {
      // Both flags change in one commit; once completed is set, lockedKey will not mint a
      // replacement token.
      if (!p.edit().putBoolean("active", false).putBoolean("completed", true).commit()) {
        throw new IOException("SESSION_SAVE_FAILED");
      }
    }
  }
}
