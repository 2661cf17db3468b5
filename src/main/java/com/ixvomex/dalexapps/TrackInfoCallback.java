/*
 * Fills the player's track info fields from an item and its fetched metadata, then shows dialog 2
 * after removing dialog 3 and closing any track info or secondary dialog.
 */
package com.ixvomex.dalexapps;

final class TrackInfoCallback
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        player.removeDialog(3);
        player.dismissTrackInfoDialog();
        player.infoTitle = item.title;
        // A null TrackInfo counts as no metadata, so the three fields become empty strings instead
        // of keeping values from a track shown earlier.
        if (trackinfo != null)
        {
            player.infoArtist = trackinfo.artist;
            player.infoAlbum = trackinfo.album;
            player.infoGenre = trackinfo.genre;
        } else
        {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        player.infoNotes = "";
        player.infoPath = item.path;
        player.updateTrackInfo();
        player.showingTrackInfo = true;
        player.dismissSecondaryDialog();
        player.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1582412939_b0d31034e5 player;

    TrackInfoCallback(Audioplayer_1582412939_b0d31034e5 player, AudioItem audioitem)
    {
        this.player = player;
        item = audioitem;
    }
}
