package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

final class UntaggedTrackInfo
implements Runnable {
    final Audio366392 activity;
    final AudioItem itemNowPlaying;

    UntaggedTrackInfo(Audio366392 activity, AudioItem itemNowPlaying) {
        this.activity = activity;
        this.itemNowPlaying = itemNowPlaying;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.trackInfoTitle = itemNowPlaying.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = itemNowPlaying.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoPanel();
        activity.showDialog(2);
    }
}
