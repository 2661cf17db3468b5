package com.ixvomex.dalexapps;

/**
 Callbacks for track lookup
 */
final class TrackLookupCallback implements ItemLoader.LoadCallback
{
    final Audioplayer_1621470042_fb84f9b623 audioplayer;
    final AudioItem item;

    TrackLookupCallback(
        Audioplayer_1621470042_fb84f9b623 audioplayer,
        AudioItem item)
    {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result)
    {
        // Forwards the result together with the item given at construction.
        audioplayer.onTrackLookupResult(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only these codes keep the error message
        switch (code)
        {
            // Only codes -3 and -1 store the message. Other codes leave the previous errorMessage as
            // it was.
            case ItemLoader.ERROR_UNREADABLE:
            case ItemLoader.ERROR_CANNOT_OPEN:
                audioplayer.errorMessage = message;
                break;
        }
    }
}
