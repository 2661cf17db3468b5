/*
 * Ties one ItemLoader request to the activity and the tapped item. onLoaded passes the result on
 * together with that item, so handleLoadResult can tell a stale answer from the current one.
 * onError only records the message; it shows nothing and closes no dialog.
 */
package com.ixvomex.dalexapps;

/**
 * Forwards an item's load result to the activity. Load errors with codes other than -3 and -1
 * leave loadErrorMessage unchanged.
 */
final class Audioplayer_1582183348_67159a4347_ItemLoadCallback
    implements ItemLoader.LoadCallback
{

    final Audioplayer_1582183348_67159a4347 activity;
    final AudioItem item;

    Audioplayer_1582183348_67159a4347_ItemLoadCallback(Audioplayer_1582183348_67159a4347 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result)
    {
        activity.handleLoadResult(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only error codes -3 and -1 keep their message
        if(code == ItemLoader.ERROR_UNREADABLE || code == ItemLoader.ERROR_CANNOT_OPEN)
            activity.loadErrorMessage = message;
    }
}
