package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (action SET_DOWNLOADED:
 * KEY downloaded at PATH in AUDIO_CACHE_FILENAME), and reports SAVED, CANCELLED or ERROR with the
 * extras it was given.
 */
public class AudioCacheUpdater extends CacheJobService {
    private static final String PREFIX = "com.mivorio.laguost.cilikkokikoki.bioskopsinema.";
    static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = PREFIX + "AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = "ERROR";
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra(PREFIX + "extra.KEY");
            try {
                File file = getFileStreamPath(filename);
                // A map in use is the newest state of its file.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(file);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setItemPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
                map.setItemFlag(key, true);
                map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    map.write(file);
                    result = "SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        publish(new Intent(BROADCAST_PREFIX + result).putExtras(intent), null);
    }
}
