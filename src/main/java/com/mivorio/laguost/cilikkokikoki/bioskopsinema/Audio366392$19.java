package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.widget.Toast;

final class Audio366392$19
implements Runnable {
    final Audio366392 this$0;

    Audio366392$19(Audio366392 audio366392) {
        this$0 = audio366392;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
