/*
 * Resolves attributes of a context's theme into resource ids and colour ints, with a fallback when
 * the theme lacks the attribute. Every method makes a fresh TypedValue and calls resolveAttribute
 * with reference resolving on. It then reads either the resource the attribute ends at or the
 * inline data it holds. The methods are static and share no state.
 */
package net.mivorio.dev594165.app913207;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** @return the resource an attribute of the theme refers to, or 0. */
    public static int getAttributeResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme does not define the attribute, and that
        // maps to 0 here.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(final Context context, final int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getAttributeColor(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // A non-zero resourceId means the attribute ended at a colour resource, which is loaded
        // against the theme; otherwise data already holds the colour.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }

    private static int getTextColor(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return Color.BLACK;
        }
        // Text colours may be state lists, so the colour of the list's default state is taken.
        return value.resourceId != 0
                ? context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor() : value.data;
    }

    public static int getPrimaryTextColor(final Context context) {
        return getTextColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the primary colour at half strength. */
    public static int getSecondaryTextColor(final Context context, final int primaryColor) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)) {
            // Keeps the RGB bits and sets alpha to 0x80, so 0xFF202020 becomes 0x80202020.
            return (primaryColor & 0x00FFFFFF) | 0x80000000;
        }
        return getTextColor(context, android.R.attr.textColorSecondary);
    }
}
