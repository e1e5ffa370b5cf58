/*
 * Receives the tags read for the track that was playing when the read began, fills the Audio366392
 * screen's track-info fields from those tags and from that item, and opens dialog 2. A null result
 * still opens the dialog, with artist, album and year left empty.
 */
package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

final class TrackTagsCallback
implements TrackInfoCallback {
    final Audio366392 activity;
    final AudioItem itemNowPlaying;

    TrackTagsCallback(Audio366392 activity, AudioItem itemNowPlaying) {
        this.activity = activity;
        this.itemNowPlaying = itemNowPlaying;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        // Every track-info field is assigned after this reset, so none is left holding an earlier
        // track's value.
        activity.resetTrackInfoState();
        // Title and description always come from the captured item, never from info.
        activity.trackInfoTitle = itemNowPlaying.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always empty on this path, because TrackInfo carries only artist, album and year.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = itemNowPlaying.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoPanel();
        activity.showDialog(2);
    }
}
