/*
 * Posted by the owner's handleLoadResult when the load's error is nonzero. It closes dialog 3 and
 * shows a long toast with the unable_to_get_track_info string.
 */
package com.ixvomex.dalexapps;

import android.widget.Toast;

final class Audioplayer_1601629486_ca48f79ab6_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1601629486_ca48f79ab6 owner;

    Audioplayer_1601629486_ca48f79ab6_TrackInfoErrorRunnable(Audioplayer_1601629486_ca48f79ab6 audioActivity) {
        this.owner = audioActivity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
