package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

final class Audio366392$18
implements Runnable {
    final Audio366392 this$0;
    final AudioItem val$itemNowPlaying;

    Audio366392$18(Audio366392 audio366392, AudioItem audioItem) {
        this$0 = audio366392;
        val$itemNowPlaying = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.trackInfoTitle = val$itemNowPlaying.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$itemNowPlaying.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoPanel();
        this$0.showDialog(2);
    }
}
