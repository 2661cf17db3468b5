/*
 * Runs playlist loading, expansion and saving as queued background jobs, with each intent's action
 * choosing the job. Results go out as local broadcasts carrying the filename, playlist id or
 * status. The latest playlist lives in a static field: a load replaces it, an expansion reads and
 * then replaces it, and a save writes it out. Each step records its status both in a volatile
 * field and in shared preferences, so the static query methods can report progress without a
 * service instance. A cancel request raises flags on the running loader or expander from outside
 * the work queue.
 */
package com.ixvomex.dalexapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582095668_17b8a00285_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the last status passed to setStatus. Error and not-loaded broadcasts read it, so the
     * status must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses this field on the IntentService worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only onStartCommand sets this, and nothing clears it. After a cancel it therefore stays true
     * for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    public Audioplayer_1582095668_17b8a00285_PlaylistManager()
    {
        super("Audioplayer_1582095668_17b8a00285_PlaylistManager");
    }

    /**
     * Puts a maximum age of 0 in the intent, which turns off the age check in loadPlaylist, so a
     * file of any timestamp is accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.ixvomex.dalexapps.Audioplayer_1582095668_17b8a00285.PlaylistManager.action.LOAD", null, context, Audioplayer_1582095668_17b8a00285_PlaylistManager.class);
        intent.putExtra("com.ixvomex.dalexapps.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixvomex.dalexapps.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;

    }

    /**
     * Returns null for stale, missing or unreadable files, after storing the matching status. When
     * the loader reports cancelled or failed, it returns null without changing the status, so the
     * status stays as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        try
        {
            // Taken before loading, so the age is measured from the start of the load. With maxAge
            // of one day (86,400,000 ms), a timestamp 25 hours old gives an age of 90,000,000 ms,
            // which is over the limit, so the result is STALE.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if(playlistLoader.isCancelled() || playlistLoader.isFailed())
                return null;
            long age = now - playlistLoader.timestamp;
            // A positive maximum age rejects playlists that are too old or dated in the future
            if(maxAge > 0L && (age < 0L || age > maxAge))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // AudioService is told about the new playlist before onHandleIntent stores it and
            // broadcasts it.
            playlist = playlistLoader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch(FileNotFoundException filenotfoundexception)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Reads the persisted status, so any component with a context can check progress. Returns
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.ixvomex.dalexapps.Audioplayer_1582095668_17b8a00285.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    /**
     * Shared start of every action and broadcast string in this class.
     */
    public static String getActionPrefix()
    {
        return "com.ixvomex.dalexapps.Audioplayer_1582095668_17b8a00285.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips the save and falls through to the
        // ERROR_SAVING path.
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null)
                return;
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // The saved broadcast goes out only after the SAVED status is stored.
                broadcastPlaylistSaved(filename);
                return;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        // Reached when the guard fails or the write throws. The filename is echoed back even when
        // it is null or empty.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory field and the stored preference in step, so getStatus matches what
     * broadcasts report.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        saveStatusPref("STATUS", playliststatus);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixvomex.dalexapps.Audioplayer_1582095668_17b8a00285.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixvomex.dalexapps.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus playliststatus)
    {
        SharedPreferences sharedpreferences = getSharedPreferences("com.ixvomex.dalexapps.Audioplayer_1582095668_17b8a00285.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString(key, playliststatus.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field at call time. Null filename or id extras are left
     * out of the intent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixvomex.dalexapps.Audioplayer_1582095668_17b8a00285.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixvomex.dalexapps.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.ixvomex.dalexapps.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.ixvomex.dalexapps.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading. isBusy below counts SAVING and EXPANDING but not LOADING.
     */
    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast needs this manager. onCreate runs before any onHandleIntent call, so it
        // is in place in time.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish. Other loader work and any pending or running
        // expansion are cancelled when the service is destroyed.
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.ixvomex.dalexapps.Audioplayer_1582095668_17b8a00285.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is stored before the filename is checked, so even a rejected request briefly
            // shows as loading.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.ixvomex.dalexapps.PlaylistManager.extra.FILENAME");
            // DAY_IN_MILLIS applies only when the extra is absent.
            long maxAge = intent.getLongExtra("com.ixvomex.dalexapps.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist loaded = loadPlaylist(filename, maxAge);
            // Checked after the load returns, because a cancel from onStartCommand can arrive
            // mid-load. CANCELLED_LOADING then replaces whatever status loadPlaylist set.
            if(cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
            if(loaded == null)
            {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.ixvomex.dalexapps.Audioplayer_1582095668_17b8a00285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra("com.ixvomex.dalexapps.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.ixvomex.dalexapps.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if(loaded != null)
            {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.ixvomex.dalexapps.Audioplayer_1582095668_17b8a00285.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast, so receivers that call getCurrentPlaylist see the
                // new playlist.
                currentPlaylist = loaded;
                loadedIntent.putExtra("com.ixvomex.dalexapps.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.ixvomex.dalexapps.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                localBroadcastManager.sendBroadcast(loadedIntent);
            }
            return;
        }
        if("com.ixvomex.dalexapps.Audioplayer_1582095668_17b8a00285.PlaylistManager.action.EXPAND".equals(action))
        {
            // Expansion works on the current playlist, so it needs a prior load or
            // setCurrentPlaylist call.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if(playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is kept so later error broadcasts can name the playlist.
            String playlistId = playlist.id;
            Playlist expanded = null;
            // Each of the four resource ids must name a string array. The default of 0 names none.
            int filesResId = intent.getIntExtra("com.ixvomex.dalexapps.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.ixvomex.dalexapps.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.ixvomex.dalexapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.ixvomex.dalexapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.ixvomex.dalexapps.PlaylistManager.extra.FILENAME");
            // Saving needs the flag to be set and the filename to be non-empty. A null filename
            // still passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.ixvomex.dalexapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            // A cancel that arrived before this point stops the job before any resources are read.
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else
            if(playlist != null)
            {
                Resources resources = getResources();
                if(resources != null)
                {
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if(playlistExpander != null)
                    {
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = playlistExpander;
                        // The expander receives the id and name through its constructor. These
                        // four shared fields are copied across so the expanded playlist keeps
                        // them.
                        expander.basePath = playlist.basePath;
                        expander.album = playlist.album;
                        expander.artist = playlist.artist;
                        expander.artwork = playlist.artwork;
                        expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked again because a cancel can land while expand runs. In that case the expanded
            // result is discarded.
            if(playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if(expanded != null)
            {
                // Order of steps: store the status, notify AudioService, replace the current
                // playlist and broadcast, then optionally save. The save moves the status on to
                // SAVING and then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                if(expanded != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.ixvomex.dalexapps.Audioplayer_1582095668_17b8a00285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    expandedIntent.putExtra("com.ixvomex.dalexapps.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    localBroadcastManager.sendBroadcast(expandedIntent);
                }
                if(saveAfterExpanding)
                    savePlaylist(expanded, filename);
                return;
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        }
        if("com.ixvomex.dalexapps.Audioplayer_1582095668_17b8a00285.PlaylistManager.action.SAVE".equals(action))
        {
            // Writes whatever the current playlist is. When none is set, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.ixvomex.dalexapps.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
            return;
        }
        if("com.ixvomex.dalexapps.Audioplayer_1582095668_17b8a00285.PlaylistManager.action.CANCEL".equals(action))
        {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it joins the queue, so a CANCEL
     * reaches a job that is already running. The intent is still passed to super, so it is also
     * queued, and onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.ixvomex.dalexapps.Audioplayer_1582095668_17b8a00285.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if(playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(playlistExpander != null)
                    playlistExpander.cancel();
                // Asks the service to stop once the flags are set. onDestroy repeats the
                // cancellation on the loader and expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
