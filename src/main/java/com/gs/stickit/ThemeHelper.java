package com.gs.stickit;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * The legacy screens' theme helpers, over Utils.
 */
public class ThemeHelper {

    /**
     * The style for the "theme" setting: an index 0-4 as the current screens store it, or a style
     * the legacy screens pass as their default.
     */
    public static int getThemeResId(int theme) {
        return theme >= 0 && theme <= 4 ? Utils.getTheme(theme) : theme;
    }

    public static Drawable tintIcon(Drawable icon, Context context) {
        return Utils.createIconThumbnail(icon, context);
    }
}
