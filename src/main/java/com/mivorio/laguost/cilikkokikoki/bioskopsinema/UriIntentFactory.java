package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.net.Uri;

/** Turns the links a page follows into the Uris that are handed to other apps. */
final class UriIntentFactory {
    private UriIntentFactory() {
    }

    /**
     * The Uri to launch for a link, its scheme in lower case as intent filters expect. The code
     * is the caller's tag for the kind of launch and does not change the Uri.
     */
    static Uri prepare(Uri uri, int code) {
        return uri.normalizeScheme();
    }

    /** The address to open outside the app for a link that isn't the archive's own. */
    static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
