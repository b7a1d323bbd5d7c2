/*
 * The preferences file of the traffic part. PkgUpdater keeps its check time, last result,
 * refusals, unknown-build marks and install sessions here; IgoServer and IgoSet keep the edition
 * keys (igo_set, igo_srv_changed, igo_set_done, igo_set_done_install, igo_set_card), which
 * Edition, EditionProvider and PressFeedback reach through prefs by name.
 */
package com.dratavio.plus.traffic;

import android.content.Context;
import android.content.SharedPreferences;

public final class TrafficConfig {
    private TrafficConfig() {}

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("traffic", Context.MODE_PRIVATE);
    }
}
