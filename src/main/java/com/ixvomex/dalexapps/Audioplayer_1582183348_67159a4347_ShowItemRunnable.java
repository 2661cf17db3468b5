/*
 * Runs on the UI thread when a load succeeded without track info. It closes dialog 3, ends the
 * request, fills the info fields with the item's title and path and blanks for the rest, then
 * shows a freshly built dialog 2.
 */
package com.ixvomex.dalexapps;

final class Audioplayer_1582183348_67159a4347_ShowItemRunnable
    implements Runnable
{

    final Audioplayer_1582183348_67159a4347 activity;
    final AudioItem item;

    Audioplayer_1582183348_67159a4347_ShowItemRunnable(Audioplayer_1582183348_67159a4347 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfoRequest();
        activity.prepareTrackInfoDialog();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        activity.applyTrackInfo();
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
