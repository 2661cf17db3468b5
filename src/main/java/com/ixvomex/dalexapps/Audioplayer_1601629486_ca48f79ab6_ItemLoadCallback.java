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

    @Override // com.ixvomex.dalexapps.ItemLoader.LoadCallback
    public final void onLoaded(LoadResult loadResult) {
        this.owner.handleLoadResult(this.item, loadResult);
    }

    @Override // com.ixvomex.dalexapps.ItemLoader.LoadCallback
    public final void onError(String tag, int error) {
        // Only codes -3 and -1 record the tag on the owner; all other codes are dropped.
        if (error == -3 || error == -1) {
            this.owner.errorTag = tag;
        }
    }
}
