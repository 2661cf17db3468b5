/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained, using the
 * player as the toast's context.
 */
package com.ixvomex.dalexapps;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1582412939_b0d31034e5 player;

    TrackInfoErrorRunnable(Audioplayer_1582412939_b0d31034e5 player)
    {
        this.player = player;
    }

}
