package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.content.Context;

/**
 * The app's own settings, read from its resources.
 */
final class AppInfo {
    private AppInfo() {
    }

    static int getDefaultSourceIndex(Context context) {
        return context.getResources().getInteger(R.integer.default_source_index);
    }

    /** The app's name for a source index; an index out of range gives the first name. */
    static String getAppName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.app_names);
        return names[index >= 0 && index < names.length ? index : 0];
    }

    static int getAdMode(Context context) {
        return context.getResources().getInteger(R.integer.ad_mode);
    }
}
