package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Tells what kind of link a web page followed, and how to show it. */
final class UriChecker {
    static final String CUSTOM_SCHEME = "mivorio";
    private static final String ARCHIVE_PREFIX = "/android_asset/";

    private UriChecker() {
    }

    /** A link to a screen of this app, e.g. mivorio://Html99933/page2.html. */
    static boolean isCustomUri(Uri uri) {
        return CUSTOM_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /** A page of the app's own archive, under file:///android_asset/. */
    static boolean isArchiveUri(Uri uri) {
        String path = uri.getPath();
        return "file".equalsIgnoreCase(uri.getScheme()) && path != null && path.startsWith(ARCHIVE_PREFIX);
    }

    /** An archive page as its path in the archive; any other link as it is. */
    static String getDisplayUrl(Uri uri) {
        return isArchiveUri(uri) ? uri.getPath().substring(ARCHIVE_PREFIX.length()) : uri.toString();
    }

    /** A link as a reader sees it, without percent escapes. */
    static String formatUrl(String url) {
        return Uri.decode(url);
    }

    /** A tel: link with the number's visual separators taken out. */
    static Uri getPhoneUri(Uri uri) {
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}
