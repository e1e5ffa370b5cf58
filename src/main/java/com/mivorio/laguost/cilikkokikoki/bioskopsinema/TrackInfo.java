package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

/** A track's tags; a missing tag is an empty string. */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }
}
