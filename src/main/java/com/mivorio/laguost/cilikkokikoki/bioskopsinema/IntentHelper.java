package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/** Starts what a link asks for: another app, or a screen of this one. */
final class IntentHelper {
    static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.laguost.cilikkokikoki.bioskopsinema.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the screen a mivorio: link names, e.g. mivorio://Html99933/page2.html opens Html99933
     * at /page2.html. False when the link names no screen of this app.
     */
    static boolean handleCustomUri(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.length() == 0) {
            return false;
        }
        ComponentName component = new ComponentName(activity, activity.getPackageName() + "." + screen);
        try {
            activity.getPackageManager().getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        Intent intent = new Intent().setComponent(component);
        String page = uri.getPath();
        if (page != null && page.length() > 0) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
        }
        activity.startActivity(intent);
        return true;
    }

    /** An intent for a messaging link: smsto: composes a message, sms: views the conversation. */
    static Intent createIntent(Uri uri, String scheme) {
        return new Intent("smsto".equalsIgnoreCase(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
