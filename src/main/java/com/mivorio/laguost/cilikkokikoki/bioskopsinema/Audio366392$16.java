package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

final class Audio366392$16
implements MetadataTask.ResultListener {
    final Audio366392 this$0;
    final AudioItem finalItem;

    Audio366392$16(Audio366392 audio366392, AudioItem audioItem) {
        this$0 = audio366392;
        finalItem = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata result) {
        Audio366392.access$2900(this$0, finalItem, result);
    }

    @Override
    public final void onError(String html, int localErrorCode) {
        // Only codes -3 and -1 keep the html in lastBadHtml; all other codes are ignored.
        if (localErrorCode == -3) {
            this$0.lastBadHtml = html;
            return;
        }
        if (localErrorCode == -1) {
            this$0.lastBadHtml = html;
            return;
        }
    }
}
