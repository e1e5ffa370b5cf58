/*
 * Relays a MetadataTask's outcome for one stream to the Audio366392 screen, pairing each result
 * with the item the task was started for; no error is shown on the screen.
 */
package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

final class StreamInfoListener
implements MetadataTask.ResultListener {
    final Audio366392 activity;
    /**
     * Fixed when the listener is made and passed to showMetadata with every result.
     */
    final AudioItem item;

    StreamInfoListener(Audio366392 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata result) {
        activity.showMetadata(item, result);
    }

    @Override
    public final void onError(String streamUri, int code) {
        // Only EMPTY_PAGE and NOT_IN_FORMAT keep the uri in lastBadHtml; NOT_REACHED is ignored.
        if (code == MetadataTask.EMPTY_PAGE) {
            activity.lastBadHtml = streamUri;
            return;
        }
        if (code == MetadataTask.NOT_IN_FORMAT) {
            activity.lastBadHtml = streamUri;
            return;
        }
    }
}
