package com.ixvomex.dalexapps;

final class Audioplayer_1582183348_67159a4347_ShowItemRunnable
    implements Runnable
{

    final Audioplayer_1582183348_67159a4347 this$0;
    final AudioItem val$item;

    Audioplayer_1582183348_67159a4347_ShowItemRunnable(Audioplayer_1582183348_67159a4347 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfoRequest();
        this$0.prepareTrackInfoDialog();
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        this$0.applyTrackInfo();
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
