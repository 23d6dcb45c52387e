package com.talsatia.lightestandroid;

import android.app.Activity;

/**
 * Stored look of the screens: text size (200 keeps the layout's sizes), theme and dark mode.
 */
class Style extends StoreKeyValue {

    Style(Activity parent) {
        super(parent);
    }

    private static final String Size = "com.talsatia.style.size";
    private static final String Theme = "com.talsatia.style.theme";
    private static final String Dark = "com.talsatia.style.dark";

    int getSize() { return getIntValue(Size, 200); }
    int getStyleTheme() { return getIntValue(Theme, 0); }
    boolean isStyleDark() { return getBooleanValue(Dark, true); }
}
