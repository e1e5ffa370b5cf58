package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

/** Told a track's tags on the main thread; null when they could not be read. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
