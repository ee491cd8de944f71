/*
 * Version guard that shortcut code calls first: it returns normally on API 25 and above and throws
 * below that.
 */
package compat;

import android.os.Build;

/** Guards the dynamic shortcut API, which starts at API level 25 (N_MR1). */
public final class ShortcutApiCheck {
    /**
     * Private so that the class is used only through its static method.
     */
    private ShortcutApiCheck() {
    }

    /** Throws when the platform has no dynamic shortcut API, so that the caller rejects the call. */
    public static void verify() {
        // Example: API 24 (N) throws, while API 25 (N_MR1) passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            throw new UnsupportedOperationException("Dynamic shortcuts need API level 25");
        }
    }
}
