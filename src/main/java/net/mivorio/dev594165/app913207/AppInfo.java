/*
 * Gives the screens the app's theme colour, resolved from the colorPrimary attribute of the given
 * context's theme, and the app's name from the string resources.
 */
package net.mivorio.dev594165.app913207;

import android.content.Context;

/**
 * Facts about the app that the screens show.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The app's theme colour. */
    public static int getDefaultColor(final Context context) {
        return ThemeUtils.getAttributeColor(context, R.attr.colorPrimary);
    }

    /**
     * The app's name, as shared when nothing is playing.
     *
     * @param themeColor the colour the screen shows the name in.
     */
    public static String getAppName(final Context context, final int themeColor) {
        return context.getString(R.string.app_name);
    }
}
