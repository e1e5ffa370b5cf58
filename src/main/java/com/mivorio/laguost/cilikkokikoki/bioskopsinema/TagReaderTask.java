/*
 * Reads a track's tags off the main thread. The subclass's setSource points a
 * MediaMetadataRetriever at the first parameter, and doInBackground extracts artist, album and
 * year into a TrackInfo. onPostExecute then passes that TrackInfo, or null on any failure, to the
 * callback on the main thread.
 */
package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.media.MediaMetadataRetriever;

/**
 * Reads artist, album and year with MediaMetadataRetriever; the subclass points it at its source.
 */
abstract class TagReaderTask<Params> extends TrackInfoTask<Params, TrackInfo> {
    private final TrackInfoCallback callback;

    TagReaderTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * Only sources[0] reaches this method; anything it throws makes the task report null.
     */
    abstract void setSource(MediaMetadataRetriever retriever, Params source) throws Exception;

    @Override
    protected final TrackInfo doInBackground(Params... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, sources[0]);
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (Exception e) {
            return null;
        } finally {
            try {
                // Released in finally so the retriever is freed however reading ends; a failing
                // release is swallowed so it cannot replace the returned value.
                retriever.release();
            } catch (Exception e) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected final void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
