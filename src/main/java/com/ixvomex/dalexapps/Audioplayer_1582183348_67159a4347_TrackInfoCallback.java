/*
 * Runs on the UI thread with the tags read for a track. It closes dialog 3, ends the request, and
 * copies artist, album and year into the activity, or blanks when trackInfo is null. It then
 * builds the text and shows a rebuilt dialog 2.
 */
package com.ixvomex.dalexapps;

final class Audioplayer_1582183348_67159a4347_TrackInfoCallback
    implements TrackInfoListener
{

    final Audioplayer_1582183348_67159a4347 activity;
    final AudioItem item;

    Audioplayer_1582183348_67159a4347_TrackInfoCallback(Audioplayer_1582183348_67159a4347 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.clearTrackInfoRequest();
        activity.infoTitle = item.title;
        if(trackInfo != null)
        {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // Always blank here; no TrackInfo field is read for the comment.
        activity.infoComment = "";
        activity.infoPath = item.path;
        activity.applyTrackInfo();
        activity.trackInfoReady = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
