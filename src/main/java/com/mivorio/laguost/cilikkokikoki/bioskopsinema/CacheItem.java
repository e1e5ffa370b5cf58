package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

/** What the cache knows of one track: its state, and its file once downloaded. */
public class CacheItem {
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /** True while the track's file is on disk. */
    boolean isCached;
    String filePath = "";
    CacheState state = CacheState.NONE;
    int size;

    /** A fresh item that knows nothing. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
