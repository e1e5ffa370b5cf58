package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

/** Something that follows the status of cached tracks. */
public interface CacheStatusListener {
    /** Told each time a track's cache status changes. */
    interface Callback {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
