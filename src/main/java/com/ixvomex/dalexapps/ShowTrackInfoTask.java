package com.ixvomex.dalexapps;

/**
 * Display dialog to show the details of the current track
 */
final class ShowTrackInfoTask implements Runnable
{
    final Audioplayer_1621470042_fb84f9b623 audioplayer;
    final AudioItem item;

    ShowTrackInfoTask(
        Audioplayer_1621470042_fb84f9b623 audioplayer,
        AudioItem item)
    {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        audioplayer.onTrackInfoLoadingDone();
        // Unlike TrackInfoReceivedCallback, this prepares the dialog before filling fields. Only
        // title and location come from the item; the rest are blanked.
        audioplayer.prepareTrackInfoDialog();
        audioplayer.trackInfoTitle = item.title;
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoDescription = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoDuration = "";
        audioplayer.trackInfoLocation = item.path;
        audioplayer.applyTrackInfo();
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
    }
}
