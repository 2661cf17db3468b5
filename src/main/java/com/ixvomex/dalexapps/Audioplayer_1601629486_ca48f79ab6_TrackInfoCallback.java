/*
 * Runs on the UI thread from the runnable that handleLoadResult posts when a load returns track
 * info. It closes dialog 3, clears the pending request, and copies artist, album and genre (blank
 * when given null) plus the item's title and path into the owner.
 */
package com.ixvomex.dalexapps;

final class Audioplayer_1601629486_ca48f79ab6_TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1601629486_ca48f79ab6 owner;
    final AudioItem item;

    Audioplayer_1601629486_ca48f79ab6_TrackInfoCallback(Audioplayer_1601629486_ca48f79ab6 audioActivity, AudioItem item) {
        this.owner = audioActivity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoRequest();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoGenre = trackInfo.genre;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoGenre = "";
        }
        // No TrackInfo field feeds the comment; it is always blank here.
        this.owner.trackInfoComment = "";
        this.owner.trackInfoLocation = this.item.path;
        this.owner.applyTrackInfo();
        // Marked ready only after every field is filled and before dialog 2 is shown.
        this.owner.trackInfoReady = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
