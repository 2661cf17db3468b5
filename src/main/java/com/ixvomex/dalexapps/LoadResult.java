/*
 * Passed from ItemLoader to LoadCallback.onLoaded; error 0 together with a null trackInfo marks a
 * stream.
 */
package com.ixvomex.dalexapps;

/**
 * What ItemLoader got for one item.
 */
final class LoadResult
{
    /**
     * 0, or the code of the failed load, as given to LoadCallback.onError.
     */
    final int error;
    /**
     * The tags read; null when the load failed or left nothing to read (a stream).
     */
    final TrackInfo trackInfo;

    LoadResult(int error, TrackInfo trackInfo)
    {
        this.error = error;
        this.trackInfo = trackInfo;
    }
}
