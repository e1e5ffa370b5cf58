package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.os.Environment;

/** Whether tracks may be cached: downloads go to shared storage, so it must be mounted. */
final class CachePrefs {
    private CachePrefs() {
    }

    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isAllowed() {
        return isStorageAvailable();
    }

    static boolean isDownloadAllowed() {
        return isAllowed();
    }
}
