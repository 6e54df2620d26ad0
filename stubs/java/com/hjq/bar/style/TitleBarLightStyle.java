package com.hjq.bar.style;

import android.graphics.Color;

/**
 * Stand-in for the TitleBar library's light style (com.hjq.bar), which no registry serves:
 * white bar, dark text.
 */
public class TitleBarLightStyle {
    public int getBackgroundColor() {
        return Color.WHITE;
    }

    public int getTextColor() {
        return Color.parseColor("#222222");
    }
}
