/*
 * Runnable for a failed track-info fetch in Audioplayer_1582413844_971a30fce4: it removes dialog 3
 * and shows a long toast with the unable_to_get_track_info string, using the player as context;
 * both calls need the UI thread.
 */
package com.ixvomex.dalexapps;

import android.widget.Toast;

//closes the progress dialog and shows a toast when the track info could not be fetched

final class Audioplayer_1582413844_971a30fce4_TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        // The progress dialog is removed first so the toast is not shown behind it.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1582413844_971a30fce4 outer;

    Audioplayer_1582413844_971a30fce4_TrackInfoErrorRunnable(Audioplayer_1582413844_971a30fce4 audioplayer)
    {
        outer = audioplayer;
    }
}
