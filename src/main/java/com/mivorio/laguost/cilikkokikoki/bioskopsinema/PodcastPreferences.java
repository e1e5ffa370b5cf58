/*
 * Reads the playback mode from the default shared preferences, where it is stored as the name of a
 * PlaybackMode constant.
 */
package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.content.Context;
import android.preference.PreferenceManager;

/** The podcast settings, kept in the default preferences. */
final class PodcastPreferences {
    static final String KEY_PLAYBACK_MODE = "playback_mode";

    private PodcastPreferences() {
    }

    static PlaybackMode getPlaybackMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name());
        // A missing key yields STREAM; a stored string that names no constant makes valueOf throw
        // IllegalArgumentException.
        return PlaybackMode.valueOf(name);
    }
}
