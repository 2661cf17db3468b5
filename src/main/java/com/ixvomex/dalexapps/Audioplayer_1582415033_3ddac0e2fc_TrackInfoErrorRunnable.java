/*
 * Posted by handleLoadResult when LoadResult.error is nonzero. It runs on the UI thread and uses
 * the activity as the toast's context.
 */
package com.ixvomex.dalexapps;

import android.widget.Toast;

/**
 * Failure path: dismisses dialog 3 and tells the user the track info is unavailable.
 */
final class Audioplayer_1582415033_3ddac0e2fc_TrackInfoErrorRunnable implements Runnable {
    
    final Audioplayer_1582415033_3ddac0e2fc activity;
    
    Audioplayer_1582415033_3ddac0e2fc_TrackInfoErrorRunnable(final Audioplayer_1582415033_3ddac0e2fc audioplayer) {
        this.activity = audioplayer;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // LENGTH_LONG keeps the message up longer than LENGTH_SHORT.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
