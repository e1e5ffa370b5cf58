package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track at a remote address. */
final class TrackUrlTask extends TagReaderTask<String> {
    TrackUrlTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String uri) {
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
