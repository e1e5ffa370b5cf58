/*
 * Hands a tag reader an asset track by pointing the retriever at that asset's bytes within the
 * packed file.
 */
package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a track packed in the app's assets. */
final class AssetTrackTask extends TagReaderTask<AssetFileDescriptor> {
    AssetTrackTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws Exception {
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            // The descriptor is closed whether or not setDataSource throws, so this method owns it
            // once it is called.
            fd.close();
        }
    }
}
