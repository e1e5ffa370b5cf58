package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

/** Stand-in for the ad network's settings: where an ad goes on a screen. */
final class AdConfig {
    private AdConfig() {
    }

    enum AdPosition {
        CONTENT
    }
}
