/*
 * Passes an item loader's outcome to the player: a result goes to handleLoadResult with the stored
 * item, and only unreadable or cannot-open errors set the player's statusMessage.
 */
package com.ixvomex.dalexapps;

final class ItemLoadCallback
    implements ItemLoader.LoadCallback
{

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        player.handleLoadResult(item, loadresult);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Other error codes are dropped and leave statusMessage unchanged.
        if (code == ItemLoader.ERROR_UNREADABLE || code == ItemLoader.ERROR_CANNOT_OPEN)
        {
            player.statusMessage = message;
        }
    }

    final AudioItem item;
    final Audioplayer_1582412939_b0d31034e5 player;

    ItemLoadCallback(Audioplayer_1582412939_b0d31034e5 player, AudioItem audioitem)
    {
        this.player = player;
        item = audioitem;
    }
}
