/*
 * Called on the UI thread from the runnable that handleLoadResult posts when a load returned track
 * info. It closes dialog 3, copies the tags and the item's title and path into the activity,
 * formats the body text and rebuilds dialog 2.
 */
package com.ixvomex.dalexapps;

/**
 * Shows the track-info dialog for one item once its info arrives.
 */
final class Audioplayer_1582415033_3ddac0e2fc_TrackInfoCallback implements TrackInfoListener {
    
    final AudioItem item;
    
    final Audioplayer_1582415033_3ddac0e2fc activity;
    
    Audioplayer_1582415033_3ddac0e2fc_TrackInfoCallback(final Audioplayer_1582415033_3ddac0e2fc activity, final AudioItem audioitem) {
        this.activity = activity;
        this.item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoRequest();
        this.activity.trackTitle = this.item.title;
        // A null trackInfo still shows the dialog, with blank artist, album and genre.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        }
        else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        // All fields are set before applyTrackInfo() reads them.
        this.activity.trackComment = "";
        this.activity.trackPath = this.item.path;
        this.activity.applyTrackInfo();
        // Set after applyTrackInfo, so the flag is true only once the formatted text matches the
        // fields.
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
