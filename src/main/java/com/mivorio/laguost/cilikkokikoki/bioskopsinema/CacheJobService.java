package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the cache file services. AudioCacheService starts some of them with
 * startForegroundService, so each goes to the foreground as soon as it is started. Results are
 * published on the main thread, in the order the jobs end.
 */
abstract class CacheJobService extends IntentService {
    static final String EXTRA_FILENAME = AudioCacheService.EXTRA_FILENAME;
    private final int notificationId = NotificationIds.next();
    volatile boolean cancelled;

    CacheJobService(String name) {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /** Runs publish, then delivers the broadcast, both on the main thread. */
    void publish(final Intent result, final Runnable publish) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (publish != null) {
                    publish.run();
                }
                LocalBroadcastManager.getInstance(CacheJobService.this).sendBroadcastSync(result);
            }
        });
    }
}
