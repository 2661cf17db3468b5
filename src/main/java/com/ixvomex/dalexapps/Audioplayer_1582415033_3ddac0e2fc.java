/*
 * Shows one playlist as a list of titles and, on a tap, that track's info. onCreate registers a
 * local receiver and asks the manager service to load the saved playlist; a not-loaded broadcast
 * triggers an expansion from resource arrays, and a loaded or expanded one fills the list. A tap
 * records the track as trackInfoItem, shows dialog 3 and starts ItemLoader. handleLoadResult drops
 * stale answers and posts a runnable that writes the track fields, calls applyTrackInfo and
 * rebuilds dialog 2.
 */
package com.ixvomex.dalexapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tracks of its playlist. A tapped track's info shows in dialog 2; dialog 3 shows while
 * the track is loaded.
 */
public class Audioplayer_1582415033_3ddac0e2fc extends Activity implements AdapterView.OnItemClickListener {

    private static final String PLAYLIST_ID = "1582415033_3ddac0e2fc";
    private static final String PLAYLIST_NAME = "Screen 5";
    /**
     * onCreate loads this name and expandPlaylist gives it as the save target, so the playlist
     * saved after expanding is the one onCreate asks for next time.
     */
    private static final String PLAYLIST_FILE = "Audioplayer_1582415033_3ddac0e2fc.playlist";

    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    /**
     * True once the fields hold the info of the track tapped last.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is awaited; the loader's thread reads it.
     */
    volatile AudioItem trackInfoItem;
    /**
     * Body of dialog 2 as formatted by applyTrackInfo; onCreateDialog reads this rather than the
     * separate fields.
     */
    private String trackInfoText;
    /**
     * Same order as the adapter's titles, so a list position indexes straight into it.
     */
    private List<AudioItem> tracks;
    private ListView trackList;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matched by suffix because the prefix comes from the manager; the loaded and expanded
            // actions both show the manager's current playlist.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                showTracks(Audioplayer_1582415033_3ddac0e2fc_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackList = new ListView(this);
        trackList.setOnItemClickListener(this);
        setContentView(trackList);
        String prefix = Audioplayer_1582415033_3ddac0e2fc_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        // The manager's broadcasts carry this category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request below, so a reply broadcast cannot come before a
        // receiver exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1582415033_3ddac0e2fc_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * No saved playlist: it is built from the screen's arrays and saved for the next opening.
     */
    private void expandPlaylist() {
        // A fresh Playlist with this screen's id and name becomes the manager's current playlist
        // before the service is asked to expand.
        Audioplayer_1582415033_3ddac0e2fc_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, PLAYLIST_NAME));
        // Explicit intent addressed to the manager class; the extras carry the resource ids of
        // four arrays, not their contents.
        Intent intent = new Intent(Audioplayer_1582415033_3ddac0e2fc_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audioplayer_1582415033_3ddac0e2fc_PlaylistManager.class);
        intent.putExtra(Audioplayer_1582415033_3ddac0e2fc_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audioplayer_1582415033_3ddac0e2fc_files);
        intent.putExtra(Audioplayer_1582415033_3ddac0e2fc_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audioplayer_1582415033_3ddac0e2fc_titles);
        intent.putExtra(Audioplayer_1582415033_3ddac0e2fc_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audioplayer_1582415033_3ddac0e2fc_descriptions);
        intent.putExtra(Audioplayer_1582415033_3ddac0e2fc_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_1582415033_3ddac0e2fc_track_types);
        intent.putExtra(Audioplayer_1582415033_3ddac0e2fc_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audioplayer_1582415033_3ddac0e2fc_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showTracks(Playlist playlist) {
        tracks = playlist.tracks;
        // An empty playlist gives an empty list, so no tap can follow.
        List<String> titles = new ArrayList<String>();
        for (AudioItem track : tracks) {
            titles.add(track.title);
        }
        trackList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = tracks.get(position);
        trackInfoItem = item;
        showingTrackInfo = false;
        showDialog(3);
        ItemLoader.load(item, new Audioplayer_1582415033_3ddac0e2fc_ItemLoadCallback(this, item));
    }

    /**
     * On the loader's thread. Dialog 2 shows the tags read (TrackInfoCallback), or title and
     * file alone when the load left nothing to read (ShowItemRunnable); a failed load ends in the
     * toast (TrackInfoErrorRunnable).
     */
    void handleLoadResult(final AudioItem item, final LoadResult result) {
        // The answer for a track tapped before the last one is dropped.
        if (item != trackInfoItem) {
            // Example: tap A, then tap B before A loads; trackInfoItem is B, so A's result returns
            // here. Once a runnable has cleared it to null, any further answer also returns here.
            return;
        }
        if (result.error != 0) {
            runOnUiThread(new Audioplayer_1582415033_3ddac0e2fc_TrackInfoErrorRunnable(this));
        } else if (result.trackInfo == null) {
            runOnUiThread(new Audioplayer_1582415033_3ddac0e2fc_ShowItemRunnable(this, item));
        } else {
            // TrackInfoCallback is built inside the posted runnable, so all its field and dialog
            // work runs on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Audioplayer_1582415033_3ddac0e2fc_TrackInfoCallback(Audioplayer_1582415033_3ddac0e2fc.this, item).onTrackInfo(result.trackInfo);
                }
            });
        }
    }

    /**
     * The awaited answer has come.
     */
    void clearTrackInfoRequest() {
        trackInfoItem = null;
    }

    void applyTrackInfo() {
        // The arguments go in the order artist, album, genre, comment, path; the title is not
        // among them and becomes the dialog title instead. The text is fixed when this runs, so it
        // must follow every field write.
        trackInfoText = getString(R.string.Audioplayer_1582415033_3ddac0e2fc_track_info, trackArtist, trackAlbum, trackGenre, trackComment, trackPath);
    }

    /**
     * Drops the last dialog 2, so that showDialog(2) builds it from the new fields.
     */
    void prepareTrackInfoDialog() {
        // Activity reuses a managed dialog once it is built; without this, showDialog(2) would
        // show the previous track's title and text.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Title and message are read only now, when the dialog is built; the null listener
            // makes OK simply dismiss it.
            return new AlertDialog.Builder(this).setTitle(trackTitle).setMessage(trackInfoText).setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getText(R.string.getting_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
