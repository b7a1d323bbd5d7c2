/*
 * Keeps a repainted installation button white while the `ActionPulse` entry for its screen is
 * blinking and not stopped, and targets that button first. The entry is found in the pulse's
 * static ACTIVE map and read through reflection.
 */
package com.dratavio.share.plus;

import android.graphics.Color;
import android.widget.Button;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.util.Map;

/** Preserves the active action contrast when a live screen is repainted. */
public final class InstallerPulse {
    private InstallerPulse() {}

    private static Object field(Class<?> type, Object owner, String name)
            throws ReflectiveOperationException {
        Field value = type.getDeclaredField(name);
        value.setAccessible(true);
        return value.get(owner);
    }

    public static int textColor(Object screen, Button button, String navigation) {
        int color = button.getCurrentTextColor();
        // An already white color, a null screen or another navigation returns the current color
        // unchanged.
        if (color == Color.WHITE || screen == null
                || !"INSTALLATION".equals(navigation)) {
            return color;
        }
        try {
            Class<?> pulse = button.getContext().getClassLoader()
                    .loadClass("com.dratavio.plus.ui.ActionPulse");
            Object active = ((Map<?, ?>) field(pulse, null, "ACTIVE")).get(screen);
            if (active == null || !Boolean.TRUE.equals(field(pulse, active, "blinking"))
                    || Boolean.TRUE.equals(field(pulse, active, "stopped"))) return color;
            Object[] buttons = (Object[]) field(pulse, active, "buttons");
            // Only the first button reference counts, and it is compared by identity, so an equal
            // but different button keeps its own color; reflection failures also keep it.
            if (buttons.length > 0 && buttons[0] instanceof Reference
                    && ((Reference<?>) buttons[0]).get() == button) return Color.WHITE;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return color;
    }
}
