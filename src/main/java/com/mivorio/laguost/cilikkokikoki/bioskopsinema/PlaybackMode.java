package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

/** How podcast episodes are played. */
enum PlaybackMode {
    STREAM
}
