/*
 * Persists the flow phase (default NEW) and error text (default empty) in private preferences; set
 * clears the error, error forces phase ERROR, both committing synchronously.
 */
package com.dratavio.plus;

import android.content.Context;
import android.content.SharedPreferences;

final class FlowState {
    final SharedPreferences p;

    FlowState(Context c) {
        p = c.getSharedPreferences("flow", Context.MODE_PRIVATE);
    }

    String phase() {
        return p.getString("phase", "NEW");
    }

    String error() {
        return p.getString("error", "");
    }

    void set(String v) {
        p.edit().putString("phase", v).remove("error").commit();
    }

    void error(String v) {
        p.edit().putString("phase", "ERROR").putString("error", v).commit();
    }
}
