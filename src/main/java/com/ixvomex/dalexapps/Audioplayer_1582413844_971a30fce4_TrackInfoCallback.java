/*
 * Fills the info fields of Audioplayer_1582413844_971a30fce4 for one AudioItem, copying tags from
 * a TrackInfo or leaving them empty when none is given, then shows dialog 2. Dialog 3 is removed
 * and the pending request cleared before any field changes. prepareTrackInfoDialog runs after the
 * fields are set, just before showDialog(2).
 */
package com.ixvomex.dalexapps;

//Listener for track info, implements TrackInfoListener interface
final class Audioplayer_1582413844_971a30fce4_TrackInfoCallback
    implements TrackInfoListener
{

    /**
     * Title and description always come from the item. Without track info, artist, album and genre
     * are left empty. infoReady is set only after every field is filled, just before dialog 2 is
     * shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.clearTrackInfoRequest();
        outer.infoTitle = item.title;
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        // The comment is empty in both branches; no TrackInfo field feeds it.
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.applyTrackInfo();
        outer.infoReady = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    final Audioplayer_1582413844_971a30fce4 outer;
    final AudioItem item;

    Audioplayer_1582413844_971a30fce4_TrackInfoCallback(Audioplayer_1582413844_971a30fce4 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
}
