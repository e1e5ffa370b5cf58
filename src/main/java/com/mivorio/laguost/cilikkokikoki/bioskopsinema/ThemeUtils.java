package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from a context's theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The theme that a reference attribute names, or 0 when it is unset. */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    static Context wrapContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /** The theme's primary text colour. */
    static int getPrimaryColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or fallback when the theme has none. */
    static int getSecondaryColor(Context context, int fallback) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)) {
            return fallback;
        }
        return toColor(context, value);
    }

    /** The colour an attribute holds, whether given directly or as a colour state list. */
    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return toColor(context, value);
    }

    private static int toColor(Context context, TypedValue value) {
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor();
    }
}
