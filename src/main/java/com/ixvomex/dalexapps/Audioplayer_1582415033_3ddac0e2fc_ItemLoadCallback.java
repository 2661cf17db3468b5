/*
 * Connects ItemLoader to Audioplayer_1582415033_3ddac0e2fc for one tapped track. onLoaded runs on
 * the loader's thread and hands off to handleLoadResult, which compares the item kept here with
 * the activity's trackInfoItem to drop stale answers.
 */
package com.ixvomex.dalexapps;

/**
 * Load callback bound to one audio item; results are forwarded to the activity together with that
 * item.
 */
final class Audioplayer_1582415033_3ddac0e2fc_ItemLoadCallback implements ItemLoader.LoadCallback {
    
    final AudioItem item;
    
    final Audioplayer_1582415033_3ddac0e2fc activity;
    
    Audioplayer_1582415033_3ddac0e2fc_ItemLoadCallback(final Audioplayer_1582415033_3ddac0e2fc activity, final AudioItem audioitem) {
        this.activity = activity;
        this.item = audioitem;
    }
    
    @Override
    public final void onLoaded(final LoadResult loadResult) {
        this.activity.handleLoadResult(this.item, loadResult);
    }
    
    /**
     * Writes errorMessage and does nothing else.
     */
    @Override
    public final void onError(final String message, final int code) {
        // Only error codes -3 and -1 keep the message; all other codes are ignored.
        if (code == ItemLoader.ERROR_UNREADABLE || code == ItemLoader.ERROR_CANNOT_OPEN) {
            this.activity.errorMessage = message;
        }
    }
}
