/*
 * Shows the track info dialog (dialog 2) for an item using only its title and path, with artist,
 * album, genre and notes cleared, after removing dialog 3 and closing any open track info or
 * secondary dialog.
 */
package com.ixvomex.dalexapps;

final class ShowItemRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        player.removeDialog(3);
        player.dismissTrackInfoDialog();
        player.dismissSecondaryDialog();
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoNotes = "";
        player.infoPath = item.path;
        player.updateTrackInfo();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1582412939_b0d31034e5 player;

    ShowItemRunnable(Audioplayer_1582412939_b0d31034e5 player, AudioItem audioitem)
    {
        this.player = player;
        item = audioitem;
    }
}
