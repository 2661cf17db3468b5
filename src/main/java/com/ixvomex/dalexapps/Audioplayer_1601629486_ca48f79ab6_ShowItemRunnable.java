/*
 * Posted by the owner's handleLoadResult when a load succeeds without track info. It removes
 * dialog 3, clears the pending request, fills the fields from the item's title and path with blank
 * tags, formats the text and shows dialog 2.
 */
package com.ixvomex.dalexapps;

final class Audioplayer_1601629486_ca48f79ab6_ShowItemRunnable implements Runnable {
    final Audioplayer_1601629486_ca48f79ab6 owner;
    final AudioItem item;

    Audioplayer_1601629486_ca48f79ab6_ShowItemRunnable(Audioplayer_1601629486_ca48f79ab6 audioActivity, AudioItem item) {
        this.owner = audioActivity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoRequest();
        // Calling this before the field writes changes nothing, since onCreateDialog reads the
        // fields only when showDialog(2) builds the dialog.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoGenre = "";
        this.owner.trackInfoComment = "";
        this.owner.trackInfoLocation = this.item.path;
        this.owner.applyTrackInfo();
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
