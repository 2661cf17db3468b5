package com.ixvomex.dalexapps;

final class Audioplayer_1582413844_971a30fce4$18
    implements Runnable
{

    /**
     * Fills the same fields that $17 fills for a null track info. Here prepareTrackInfoDialog runs
     * before the fields are set, whereas $17 runs it after.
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
        outer.infoReady = true;
        outer.showDialog(2);
    }

    final Audioplayer_1582413844_971a30fce4 outer;
    final AudioItem item;

    Audioplayer_1582413844_971a30fce4$18(Audioplayer_1582413844_971a30fce4 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
}
