/*
 * Posted by handleLoadResult when a load succeeds without track info. It fills the activity's
 * track fields from the item's title and path and shows dialog 2.
 */
package com.ixvomex.dalexapps;

/**
 * Fallback that shows the track-info dialog with only title and path filled in.
 */
final class Audioplayer_1582415033_3ddac0e2fc_ShowItemRunnable implements Runnable {
    
    final AudioItem item;
    
    final Audioplayer_1582415033_3ddac0e2fc activity;
    
    Audioplayer_1582415033_3ddac0e2fc_ShowItemRunnable(final Audioplayer_1582415033_3ddac0e2fc activity, final AudioItem audioitem) {
        this.activity = activity;
        this.item = audioitem;
    }
    
    @Override
    public final void run() {
        // Same sequence as the track-info listener but with every info field blank. Here the
        // dialog is prepared before the fields are set.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoRequest();
        // Running prepareTrackInfoDialog before the field writes gives the same dialog as running
        // it after. removeDialog(2) only drops the cached dialog, and onCreateDialog reads
        // trackTitle and trackInfoText when showDialog(2) runs.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackPath = this.item.path;
        this.activity.applyTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
