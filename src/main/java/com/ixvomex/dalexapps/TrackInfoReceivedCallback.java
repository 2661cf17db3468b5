/*
 * Ends one playlist item's track-info load: it closes dialog 3, copies the tags (or blanks) with
 * the item's title and path into the player's fields, applies them, and then shows dialog 2.
 */
package com.ixvomex.dalexapps;

/**
 * Callback for receiving track info
 */
final class TrackInfoReceivedCallback implements TrackInfoListener
{
    /**
     * The callback updates this player's fields and dialogs. The item supplies the title and
     * location, which the tags never override.
     */
    final Audioplayer_1621470042_fb84f9b623 audioplayer;
    final AudioItem item;

    TrackInfoReceivedCallback(
        Audioplayer_1621470042_fb84f9b623 audioplayer,
        AudioItem item)
    {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 and the loading state end first, whatever the lookup returned.
        audioplayer.removeDialog(3);
        audioplayer.onTrackInfoLoadingDone();
        audioplayer.trackInfoTitle = item.title;

        // A null trackInfo blanks these fields, so values from a previous track are not shown.
        if (trackInfo != null)
        {
            audioplayer.trackInfoArtist = trackInfo.artist;
            audioplayer.trackInfoDescription = trackInfo.description;
            audioplayer.trackInfoAlbum = trackInfo.album;
        }
        else
        {
            audioplayer.trackInfoArtist = "";
            audioplayer.trackInfoDescription = "";
            audioplayer.trackInfoAlbum = "";
        }

        // Duration is always cleared here. The fields are set and applied before the dialog is
        // prepared and shown.
        audioplayer.trackInfoDuration = "";
        audioplayer.trackInfoLocation = item.path;
        audioplayer.applyTrackInfo();
        audioplayer.showingTrackInfo = true;
        audioplayer.prepareTrackInfoDialog();
        audioplayer.showDialog(2);
    }

}
