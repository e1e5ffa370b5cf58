/*
 * Holds the counts, bitrate and song title read from a stream server's status page, all in final
 * fields set once by the constructor. empty() hands out one shared instance with zero counts and
 * an empty title for when nothing is known.
 */
package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

/** What a stream server's status page tells of the stream. */
final class StreamMetadata {
    /**
     * Created once when the class loads; since empty() always returns this object, callers can
     * test for it with ==.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    StreamMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "nothing known". */
    static StreamMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
