package com.ixvomex.dalexapps;

final class Audioplayer_1582183348_67159a4347$17
    implements TrackInfoListener
{

    final Audioplayer_1582183348_67159a4347 this$0;
    final AudioItem val$item;

    Audioplayer_1582183348_67159a4347$17(Audioplayer_1582183348_67159a4347 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1582183348_67159a4347.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        if(trackInfo != null)
        {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoYear = trackInfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        Audioplayer_1582183348_67159a4347.access$5100(this$0);
        this$0.trackInfoReady = true;
        Audioplayer_1582183348_67159a4347.access$5500(this$0);
        this$0.showDialog(2);
    }
}
