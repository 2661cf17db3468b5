/*
 * Runs on the UI thread after a failed load: it closes dialog 3 and shows a toast, leaving the
 * info fields, dialog 2 and trackInfoItem as they were.
 */
package com.ixvomex.dalexapps;

import android.widget.Toast;

final class Audioplayer_1582183348_67159a4347_TrackInfoErrorRunnable
    implements Runnable
{

    final Audioplayer_1582183348_67159a4347 activity;

    Audioplayer_1582183348_67159a4347_TrackInfoErrorRunnable(Audioplayer_1582183348_67159a4347 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
