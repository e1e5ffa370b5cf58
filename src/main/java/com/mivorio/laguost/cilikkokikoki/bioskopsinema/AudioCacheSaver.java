/*
 * Saves the in-memory map registered under the given file name to that internal file as a
 * background job, then broadcasts the outcome on the main thread.
 */
package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file of the
 * app's internal storage, and reports SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends CacheJobService {
    private static final String BROADCAST_PREFIX = "com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // Cancellation is checked once, before writing. A file name with no registered map gives
        // ERROR without touching the file.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Nothing has to be registered on success, so no main-thread runnable is passed.
        publish(new Intent(BROADCAST_PREFIX + result).putExtra(EXTRA_FILENAME, filename), null);
    }
}
