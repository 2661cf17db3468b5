package com.ixvomex.dalexapps;

//LoadCallback for loading a single AudioItem

final class Audioplayer_1582413844_971a30fce4$16
    implements TrackLoader.LoadCallback
{

    /**
     * Hands the loaded result to the player together with the item this callback was created for.
     */
    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        Audioplayer_1582413844_971a30fce4.access$3300(outer, item, loadresult);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 keep their message. Every other status code is ignored.
        if(code == -3 || code == -1)
            outer.lastErrorMessage = message;
    }

    final Audioplayer_1582413844_971a30fce4 outer;
    final AudioItem item;

    Audioplayer_1582413844_971a30fce4$16(Audioplayer_1582413844_971a30fce4 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
}
