/*
 * Adapts ItemLoader's load callback to one AudioItem of Audioplayer_1582413844_971a30fce4. A
 * finished load goes to the player's handleLoadResult, paired with the item kept here. An error
 * with one of two codes leaves its message in the player's lastErrorMessage.
 */
package com.ixvomex.dalexapps;

//LoadCallback for loading a single AudioItem

final class Audioplayer_1582413844_971a30fce4_ItemLoadCallback
    implements ItemLoader.LoadCallback
{

    /**
     * Hands the loaded result to the player together with the item this callback was created for.
     */
    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        outer.handleLoadResult(item, loadresult);
    }

    /**
     * Writes a single field and does no dialog or toast work.
     */
    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep their message. Every other status code is ignored.
        if(code == ItemLoader.ERROR_UNREADABLE || code == ItemLoader.ERROR_CANNOT_OPEN)
            outer.lastErrorMessage = message;
    }

    final Audioplayer_1582413844_971a30fce4 outer;
    /**
     * Fixed at construction, so every result is reported against the item this callback was
     * created for.
     */
    final AudioItem item;

    Audioplayer_1582413844_971a30fce4_ItemLoadCallback(Audioplayer_1582413844_971a30fce4 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
}
