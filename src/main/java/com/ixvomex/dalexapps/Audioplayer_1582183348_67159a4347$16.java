package com.ixvomex.dalexapps;

/**
 * Forwards an item's load result to the activity. Load errors with codes other than -3 and -1
 * leave loadErrorMessage unchanged.
 */
final class Audioplayer_1582183348_67159a4347$16
    implements ItemLoader.Listener
{

    final Audioplayer_1582183348_67159a4347 this$0;
    final AudioItem val$item;

    Audioplayer_1582183348_67159a4347$16(Audioplayer_1582183348_67159a4347 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onLoadResult(LoadResult result)
    {
        Audioplayer_1582183348_67159a4347.access$3300(this$0, val$item, result);
    }

    @Override
    public final void onLoadError(String s, int i)
    {
        // Only error codes -3 and -1 keep their message
        if(i == -3 || i == -1)
            this$0.loadErrorMessage = s;
    }
}
