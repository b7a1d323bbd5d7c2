/*
 * Strips background drawables from the views that enclose an AlertDialog's buttons, climbing from
 * each button towards the system button panel. The panel ids are looked up by name in platform
 * resources, and a lookup that returns 0 turns that check off. The content view and parentPanel
 * end the climb untouched, while buttonPanel is cleared and then ends it. Any failure is logged
 * and ignored.
 */
package com.dratavio.plus.look;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;

/** removes the theme fill from the views around the dialog's buttons */
public final class DialogBand {

    private DialogBand() {}

    public static void clear(AlertDialog dialog) {
        if (dialog == null) return;
        try {
            Resources sys = Resources.getSystem();
            int buttonPanel = sys.getIdentifier("buttonPanel", "id", "android");
            int parentPanel = sys.getIdentifier("parentPanel", "id", "android");
            // All three button slots are tried; a button the dialog does not have is null and
            // skipped.
            int[] ids = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
            for (int b : ids) {
                Button btn = dialog.getButton(b);
                if (btn == null) continue;
                View v = btn;
                // walk at most six parents up, stopping at the button panel
                for (int i = 0; i < 6; i++) {
                    ViewParent pp = v.getParent();
                    if (!(pp instanceof View)) break;
                    v = (View) pp;
                    int id = v.getId();
                    if (id == android.R.id.content || parentPanel != 0 && id == parentPanel) break;
                    if (v.getBackground() != null) v.setBackground(null);
                    if (buttonPanel != 0 && id == buttonPanel) break;
                }
            }
        } catch (Throwable t) {
            Log.i("DrataVio-PointShare", "band: " + t);
        }
    }
}
