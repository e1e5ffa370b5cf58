/*
 * A Runnable that tells the user a track's info could not be read: it removes Audio366392's dialog
 * 3 and then shows a long toast.
 */
package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.widget.Toast;

final class TrackInfoFailedToast
implements Runnable {
    final Audio366392 activity;

    TrackInfoFailedToast(Audio366392 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
