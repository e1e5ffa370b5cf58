/*
 * Reads the named cache file as a background job. On the main thread it then registers the map
 * with AudioCacheService before the result broadcast goes out, so receivers of LOADED can already
 * fetch the map there. The broadcast carries the file name and the merge flag it was given, with
 * the flag defaulting to false.
 */
package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's internal storage into a map, registers it with
 * AudioCacheService.putCacheMap, and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the
 * FILENAME and MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends CacheJobService {
    private static final String BROADCAST_PREFIX = "com.mivorio.laguost.cilikkokikoki.bioskopsinema.AudioCacheLoader.broadcast.";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.laguost.cilikkokikoki.bioskopsinema.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR stays the result for any IOException other than a missing file, and that includes
        // a file that is not valid cache JSON.
        String result = "ERROR";
        AudioCacheMap map = null;
        try {
            map = AudioCacheMap.read(getFileStreamPath(filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A job stopped while it was reading reports CANCELLED and drops the map, even if the read
        // succeeded, so nothing gets registered.
        if (cancelled) {
            result = "CANCELLED";
            map = null;
        }
        // A final copy, because the anonymous Runnable can only capture final locals.
        final AudioCacheMap loaded = map;
        publish(new Intent(BROADCAST_PREFIX + result).putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)), new Runnable() {
            @Override
            public void run() {
                if (loaded != null) {
                    AudioCacheService.putCacheMap(filename, loaded);
                }
            }
        });
    }
}
