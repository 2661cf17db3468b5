/*
 * Runnable that removes dialog 3 from the given audioplayer, then shows a long toast reporting
 * that track info could not be obtained.
 */
package com.ixvomex.dalexapps;

import android.widget.Toast;

/**
 * Reports a failure to get track info
 */
final class TrackInfoErrorTask implements Runnable
{
    final Audioplayer_1621470042_fb84f9b623 audioplayer;

    TrackInfoErrorTask(Audioplayer_1621470042_fb84f9b623 audioplayer)
    {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        // The audioplayer is passed as the Context that the toast needs.
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
