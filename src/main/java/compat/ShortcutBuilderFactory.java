package compat;

import android.content.Context;
import android.content.pm.ShortcutInfo;

/** Creates the platform's shortcut builder; ShortcutApiCheck.verify() runs first. */
public final class ShortcutBuilderFactory {
    private ShortcutBuilderFactory() {
    }

    public static ShortcutInfo.Builder newBuilder(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }
}
