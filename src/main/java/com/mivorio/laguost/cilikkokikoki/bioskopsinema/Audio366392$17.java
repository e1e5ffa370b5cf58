package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

final class Audio366392$17
implements TrackInfoCallback {
    final Audio366392 this$0;
    final AudioItem val$itemNowPlaying;

    Audio366392$17(Audio366392 audio366392, AudioItem audioItem) {
        this$0 = audio366392;
        val$itemNowPlaying = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        // Title and description always come from the captured item, never from info.
        this$0.trackInfoTitle = val$itemNowPlaying.title;
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$itemNowPlaying.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoPanel();
        this$0.showDialog(2);
    }
}
