/*
 * Holds three int constants; sefeedback_icon_fonts is set in the static block, so it is not a
 * compile-time constant.
 */
package com.se.module.sefeedback;

public abstract class IconIds {
    public static final int se_icon = 2131296256;
    public static final int sefeedback_icon_fonts;
    public static final int seui_icon_fonts = 2131296258;

    static {
        sefeedback_icon_fonts = 2131296257;
    }
}
