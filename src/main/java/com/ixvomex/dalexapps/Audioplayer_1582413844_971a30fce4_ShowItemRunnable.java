/*
 * Runnable that closes dialog 3 of Audioplayer_1582413844_971a30fce4, clears the pending request,
 * fills the info fields from one AudioItem's title and description with empty tags, and shows
 * dialog 2; the dialog calls need the UI thread.
 */
package com.ixvomex.dalexapps;

final class Audioplayer_1582413844_971a30fce4_ShowItemRunnable
    implements Runnable
{

    /**
     * Fills the same fields that TrackInfoCallback fills for a null track info. Here
     * prepareTrackInfoDialog runs before the fields are set, whereas TrackInfoCallback runs it after.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfoRequest();
        outer.prepareTrackInfoDialog();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.applyTrackInfo();
        // infoReady turns true only after applyTrackInfo has run on the filled fields.
        outer.infoReady = true;
        outer.showDialog(2);
    }

    final Audioplayer_1582413844_971a30fce4 outer;
    final AudioItem item;

    Audioplayer_1582413844_971a30fce4_ShowItemRunnable(Audioplayer_1582413844_971a30fce4 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
}
