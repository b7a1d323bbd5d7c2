/*
 * Stand-in for com.google.android.gms.tasks.Task (Google Play services tasks), with only the
 * members the app calls. The stand-in FirebaseMessaging makes its token at once, so every task
 * here is already complete and successful; a listener is still called on the main thread, as
 * the real one is.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public TResult getResult() {
        return result;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
