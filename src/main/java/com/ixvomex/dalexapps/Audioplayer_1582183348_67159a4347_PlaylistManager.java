/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the result in a static currentPlaylist and announces each outcome through local
 * broadcasts. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so static helpers such as isLoadingOrExpanding can poll it from elsewhere. A
 * CANCEL intent is caught in onStartCommand on the main thread, which sets a flag and cancels the
 * active loader or expander while the worker may still be busy. EXPAND and SAVE both act on
 * currentPlaylist, so a successful LOAD or a setCurrentPlaylist call must come first.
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

public class Audioplayer_1582183348_67159a4347_PlaylistManager
extends IntentService
{

    /**
     * Written on the worker thread by loadPlaylist and savePlaylist and read on the main thread by
     * onStartCommand and onDestroy, hence volatile; during a save this field holds the loader
     * writing the file.
     */
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1582183348_67159a4347_PlaylistManager()
    {
        super("Audioplayer_1582183348_67159a4347_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service with a max age of 0, which turns off the
     * staleness check in loadPlaylist; an intent lacking that extra would instead get one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.ixvomex.dalexapps.Audioplayer_1582183348_67159a4347.PlaylistManager.action.LOAD", null, context, Audioplayer_1582183348_67159a4347_PlaylistManager.class);
        intent.putExtra("com.ixvomex.dalexapps.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixvomex.dalexapps.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the load is cancelled, failed, stale, missing or
     * unreadable. On cancel or failure no setStatus runs, so the status stays LOADING. Example:
     * with maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms old, sinceLastModified
     * exceeds the limit, so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null)
        {
            try
            {
                // Taken before load, so the age is measured from when loading started rather than
                // from when it finished.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    long sinceLastModified = currentTimeMillis - loader.timestamp;
                    // a non-positive max age disables the staleness check
                    if (maxAgeMillis > 0L && (sinceLastModified < 0L || sinceLastModified > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent stores currentPlaylist
                    // and sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status so callers outside this service can check progress, returning
     * UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the stored
     * text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        SharedPreferences prefs = cw.getSharedPreferences("com.ixvomex.dalexapps.Audioplayer_1582183348_67159a4347.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return PlaylistStatus.UNKNOWN;
    }

    /**
     * Common prefix of the action and broadcast strings used here, for example prefix plus
     * "broadcast.ERROR"; extra keys use a separate prefix without the class part.
     */
    public static String getActionPrefix()
    {
        return "com.ixvomex.dalexapps.Audioplayer_1582183348_67159a4347.PlaylistManager.";
    }

    /**
     * Lets other components seed the playlist that EXPAND and SAVE will use; the status is not
     * changed.
     */
    static void setCurrentPlaylist(Playlist value)
    {
        currentPlaylist = value;
    }

    /**
     * Saves through a loader that wraps the playlist and broadcasts PLAYLIST_SAVED on success. A
     * null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING plus an
     * ERROR broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Both copies are kept: the field serves broadcasts and onDestroy within this instance, and
     * the preferences serve the static readers.
     */
    private void setStatus(PlaylistStatus s)
    {
        status = s;
        saveStatus("STATUS", s);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixvomex.dalexapps.Audioplayer_1582183348_67159a4347.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixvomex.dalexapps.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus s)
    {
        SharedPreferences prefs = getSharedPreferences("com.ixvomex.dalexapps.Audioplayer_1582183348_67159a4347.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(key, s.name());
                // commit() writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                edit.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name, so setStatus must be called first; the filename
     * and playlist ID extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixvomex.dalexapps.Audioplayer_1582183348_67159a4347.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixvomex.dalexapps.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.ixvomex.dalexapps.PlaylistManager.extra.FILENAME", filename);
        if (playlistID != null)
            intent.putExtra("com.ixvomex.dalexapps.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read preferences rather than the field, so they work from any context, even
     * when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper cw)
    {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus playliststatus = readStatus(cw);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus playliststatus = readStatus(cw);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is left alone while SAVING, because during a save the field holds the loader
        // writing the file.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String action = intent.getAction();
        if ("com.ixvomex.dalexapps.Audioplayer_1582183348_67159a4347.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.ixvomex.dalexapps.PlaylistManager.extra.FILENAME");
            // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
            // disables the check.
            long maxAge = intent.getLongExtra("com.ixvomex.dalexapps.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            boolean loadNow = filename != null && !"".equals(filename);
            if (loadNow)
            {
                Playlist newPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation takes precedence over any result, even a loaded playlist, and the
                // loader check also catches a cancel made by onDestroy.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else
                if (newPlaylist != null)
                {
                    if (newPlaylist != null)
                    {
                        Intent i = new Intent();
                        i.setAction("com.ixvomex.dalexapps.Audioplayer_1582183348_67159a4347.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        i.putExtra("com.ixvomex.dalexapps.PlaylistManager.extra.FILENAME", filename);
                        i.putExtra("com.ixvomex.dalexapps.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else
                {
                    // Reached for stale, missing, unreadable or failed loads, and STATUS tells
                    // receivers which one; for example, an old file gives STALE, while a failed
                    // load still reports LOADING.
                    Intent i = new Intent();
                    i.setAction("com.ixvomex.dalexapps.Audioplayer_1582183348_67159a4347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.ixvomex.dalexapps.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.ixvomex.dalexapps.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                }
            } else
            {
                // A null or empty filename never reaches loadPlaylist and is reported as
                // ERROR_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else
        if ("com.ixvomex.dalexapps.Audioplayer_1582183348_67159a4347.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so a setCurrentPlaylist call from another thread during
            // expansion does not change the input.
            Playlist inputPlaylist = currentPlaylist;
            if (inputPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist newExpandedPlaylist;
            String playlistID = inputPlaylist.id;
            // Missing ids default to 0, and getStringArray throws Resources.NotFoundException for
            // an id it cannot find, so all four arrays must be supplied.
            int fileResID = intent.getIntExtra("com.ixvomex.dalexapps.PlaylistManager.extra.FILES_RES_ID", 0);
            int titleResID = intent.getIntExtra("com.ixvomex.dalexapps.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionResID = intent.getIntExtra("com.ixvomex.dalexapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypeResID = intent.getIntExtra("com.ixvomex.dalexapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.ixvomex.dalexapps.PlaylistManager.extra.FILENAME");
            // A null filename passes this empty check; savePlaylist then rejects it and reports
            // ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.ixvomex.dalexapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            // A CANCEL received before this point stops the work before any resources are read.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, inputPlaylist.id);
                return;
            } else
            {
                Resources res = getResources();
                if (res != null)
                {
                    expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                    if (expander != null)
                    {
                        String tracks[] = res.getStringArray(fileResID);
                        String titles[] = res.getStringArray(titleResID);
                        String descriptions[] = res.getStringArray(descriptionResID);
                        String trackTypes[] = res.getStringArray(trackTypeResID);
                        // Metadata is copied from the input before expand, so the built playlist
                        // keeps the original description, artwork, author and category.
                        expander.description = inputPlaylist.description;
                        expander.artwork = inputPlaylist.artwork;
                        expander.author = inputPlaylist.author;
                        expander.category = inputPlaylist.category;
                        newExpandedPlaylist = expander.expand(tracks, titles, descriptions, trackTypes).build();
                    } else
                    {
                        newExpandedPlaylist = null;
                    }
                } else
                {
                    newExpandedPlaylist = null;
                }
            }
            // Checked after building, so a cancel that arrived during expand discards the result
            // even though one was produced.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
            } else
            if (newExpandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, and it does so before
                // currentPlaylist is swapped.
                AudioService.onPlaylistExpanded(newExpandedPlaylist);
                if (newExpandedPlaylist != null)
                {
                    Intent i = new Intent();
                    i.setAction("com.ixvomex.dalexapps.Audioplayer_1582183348_67159a4347.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newExpandedPlaylist;
                    i.putExtra("com.ixvomex.dalexapps.PlaylistManager.extra.PLAYLIST_ID", newExpandedPlaylist.id);
                    broadcastManager.sendBroadcast(i);
                }
                // Saving runs only after currentPlaylist is replaced and the EXPANDED broadcast is
                // sent, so the status moves from EXPANDED to SAVING, then to SAVED or
                // ERROR_SAVING.
                if (saveAfterExpanding)
                {
                    savePlaylist(newExpandedPlaylist, filename);
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }
        } else
        if ("com.ixvomex.dalexapps.Audioplayer_1582183348_67159a4347.PlaylistManager.action.SAVE".equals(action))
        {
            // Writes whatever currentPlaylist holds; if it is null, savePlaylist reports
            // ERROR_SAVING with the given filename.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra("com.ixvomex.dalexapps.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        }
        // CANCEL is handled in onStartCommand
    }

    /**
     * IntentService runs this on the main thread before queuing, so CANCEL takes effect while an
     * earlier intent is still being handled on the worker. The CANCEL intent is still passed to
     * super and later reaches onHandleIntent, where no branch matches it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.ixvomex.dalexapps.Audioplayer_1582183348_67159a4347.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Set on the main thread and read on the worker, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a service instance and is shared with callers of getCurrentPlaylist
     * and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
}
