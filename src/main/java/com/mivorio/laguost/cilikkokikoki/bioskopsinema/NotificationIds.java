package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a fresh id for each notification or PendingIntent request code. */
final class NotificationIds {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private NotificationIds() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
