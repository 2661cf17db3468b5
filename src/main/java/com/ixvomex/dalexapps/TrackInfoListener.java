/*
 * One-method callback through which a track's tag lookup returns its TrackInfo.
 */
package com.ixvomex.dalexapps;

/**
 * Told the tags read from one track, on the UI thread.
 */
interface TrackInfoListener
{
    void onTrackInfo(TrackInfo trackInfo);
}
