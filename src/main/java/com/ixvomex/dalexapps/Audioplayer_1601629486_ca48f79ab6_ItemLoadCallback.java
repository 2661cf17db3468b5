/*
 * Bridges ItemLoader and Audioplayer_1601629486_ca48f79ab6 for one tapped track. The item kept
 * here is what handleLoadResult compares with the owner's trackInfoItem, so an answer for a track
 * tapped before the latest one is ignored.
 */
package com.ixvomex.dalexapps;

/**
 * Load callback tied to one item; a successful result is handed to the owner together with that
 * item.
 */
final class Audioplayer_1601629486_ca48f79ab6_ItemLoadCallback implements ItemLoader.LoadCallback {
    final Audioplayer_1601629486_ca48f79ab6 owner;
    final AudioItem item;

    Audioplayer_1601629486_ca48f79ab6_ItemLoadCallback(Audioplayer_1601629486_ca48f79ab6 audioActivity, AudioItem item) {
        this.owner = audioActivity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        this.owner.handleLoadResult(this.item, loadResult);
    }

    /**
     * Stores the message and does nothing more.
     */
    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message on the owner; all other codes are dropped.
        if (code == ItemLoader.ERROR_UNREADABLE || code == ItemLoader.ERROR_CANNOT_OPEN) {
            this.owner.errorMessage = message;
        }
    }
}
