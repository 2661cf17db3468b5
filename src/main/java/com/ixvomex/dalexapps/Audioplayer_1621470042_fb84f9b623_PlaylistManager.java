/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job by the intent action, and reports each outcome as a local broadcast. The last
 * loaded or expanded playlist is kept in a static field. An expand therefore works on whatever an
 * earlier load or setCurrentPlaylist left there, and a save writes that same object. Each step
 * goes through setStatus, which also writes the status to shared preferences so that readStatus
 * and the is* helpers can query it from other components. A CANCEL intent is handled on the main
 * thread in onStartCommand, where it flags the loader and expander that the worker may be using.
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

public class Audioplayer_1621470042_fb84f9b623_PlaylistManager extends IntentService {
    /**
     * Shared by all service instances and by static callers; it is set by a successful load or
     * expand or by setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the loader of the latest load or save; the main thread marks it cancelled while the
     * worker thread may still be using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Last value passed to setStatus; its name goes into the error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared here, so every later load or expand handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    // For the LoadPlaylist task.
    private static final String ACTION_LOAD = "com.ixvomex.dalexapps.Audioplayer_1621470042_fb84f9b623." + "PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = "com.ixvomex.dalexapps." + "PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; a value of zero or less turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixvomex.dalexapps." + "PlaylistManager.extra.MAX_AGE_MILLISECS";

    // For the ExpandPlaylist task.
    private static final String ACTION_EXPAND = "com.ixvomex.dalexapps.Audioplayer_1621470042_fb84f9b623." + "PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.ixvomex.dalexapps." + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixvomex.dalexapps." + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixvomex.dalexapps." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixvomex.dalexapps." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixvomex.dalexapps." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // For the SavePlaylist task.
    private static final String ACTION_SAVE = "com.ixvomex.dalexapps.Audioplayer_1621470042_fb84f9b623." + "PlaylistManager.action.SAVE";

    // For cancelling a running load or expand task.
    private static final String ACTION_CANCEL = "com.ixvomex.dalexapps.Audioplayer_1621470042_fb84f9b623." + "PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixvomex.dalexapps.Audioplayer_1621470042_fb84f9b623." + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixvomex.dalexapps.Audioplayer_1621470042_fb84f9b623." + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixvomex.dalexapps.Audioplayer_1621470042_fb84f9b623." + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixvomex.dalexapps.Audioplayer_1621470042_fb84f9b623." + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent for each failure or cancellation, with the status name and, when known, the filename or
     * playlist id.
     */
    private static final String BROADCAST_ERROR = "com.ixvomex.dalexapps.Audioplayer_1621470042_fb84f9b623." + "PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.ixvomex.dalexapps.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixvomex.dalexapps.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Private preferences file that holds the last status under PREFS_STATUS, so code outside the
     * service can read it.
     */
    private static final String SHARED_PREFS = "com.ixvomex.dalexapps.Audioplayer_1621470042_fb84f9b623.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    public Audioplayer_1621470042_fb84f9b623_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1621470042_fb84f9b623_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, because every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is never cancelled.
        if (status != PlaylistStatus.SAVING) {
            // A running or pending load is stopped by setting the loader state directly.
            if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled regardless of the current status.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This is handled on the main thread rather than queued, because onHandleIntent runs
            // jobs one after another and a queued cancel would only run after the job it is meant
            // to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels again any loader or
                // expander that is still running or pending.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed to IntentService and queued for
        // onHandleIntent, where a CANCEL matches no action and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // newLoadIntent always passes 0, which turns expiry off.
                final long maxAge = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename ends the job with ERROR_LOADING; broadcastError leaves
                // out the filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Returns a playlist only when the file was read without cancellation or failure
                // and is not stale.
                Playlist pl = loadPlaylist(filename, maxAge);

                // A file cancelled while it loads counts as cancelled here; loadPlaylist does
                // not read such a file either.
                if (cancelled
                        || (playlistFile != null
                            && playlistFile.isCancelled())
                        || (playlistExpander != null
                            && playlistExpander.isCancelled())) {
                    // Cancellation takes precedence over a returned playlist, so currentPlaylist
                    // keeps its old value.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (pl != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Storing the playlist here is what lets a later EXPAND or SAVE intent work on
                    // it.
                    currentPlaylist = pl;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    // EXTRA_STATUS gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still
                    // LOADING when the load failed without throwing and nothing was read.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the shared field once, so this job keeps using the same object even if
                // setCurrentPlaylist replaces it meanwhile.
                Playlist pl = currentPlaylist;
                String playlistId = null;
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    playlistId = pl.id;
                }

                // A missing resource id defaults to 0; the arrays are only read below, after the
                // cancellation check.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename extra gives null, and !"".equals(null) is true, so a set save
                // flag still calls savePlaylist, which then ends with ERROR_SAVING.
                final boolean saveAfterExpanding =
                        (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist completePlaylist = null;
                // Only a cancel that arrived before this point is seen here; one that arrives
                // during expansion is caught through playlistExpander.isCancelled below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                } else {
                    Resources res = this.getResources();
                    if (res != null) {
                        // The expander is stored in the field before it runs, so a CANCEL or
                        // onDestroy on the main thread can reach it.
                        playlistExpander = new Playlist.PlaylistExpander(
                                pl.id, pl.path);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descrs = res.getStringArray(descrsResId);
                            String[] types = res.getStringArray(typesResId);
                            // The header fields of the loaded playlist carry over to the expander,
                            // which then builds the full playlist from the four resource arrays.
                            playlistExpander.name = pl.name;
                            playlistExpander.source = pl.source;
                            playlistExpander.description = pl.description;
                            playlistExpander.kind = pl.kind;

                            completePlaylist = playlistExpander
                                .expand(files,
                                        titles,
                                        descrs,
                                        types)
                                .build();
                        }
                    }
                }
                // Checked before the null test, so a cancelled expand reports CANCELLED_EXPANDING
                // and never replaces currentPlaylist, even if build returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (completePlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService and currentPlaylist are both given the expanded playlist.
                    AudioService.onPlaylistExpanded(completePlaylist);
                    if (completePlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = completePlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, completePlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // The save runs on the same worker thread right after the expanded broadcast,
                    // so the status moves from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(completePlaylist, filename);
                    }
                } else {
                    // Reached when resources were unavailable or the expander produced no
                    // playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever currentPlaylist holds; if nothing has been loaded, expanded or
                // set yet, savePlaylist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;

        // Assigned to the field before load, so the main thread can cancel this loader while it
        // reads.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before the read, so the file's age is measured from the start
                // of the load.
                final long nowTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled()
                        && !playlistFile.isFailed()) {
                    final long mtime = playlistFile.timestamp;
                    final long delta = nowTime - mtime;

                    // A maxAge of zero or less means the file never expires.
                    if (maxAge > 0
                            && (delta < 0 || delta > maxAge)) {
                        // For example, with maxAge of one day (86400000 ms) and a timestamp
                        // 90000000 ms in the past, delta exceeds maxAge and the file is STALE; a
                        // timestamp in the future makes delta negative and is also STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation.
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Caught before IOException because it is a subclass of it; no stack trace is
                // printed in this case.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    private void savePlaylist(Playlist pl, String filename) {
        // A null playlist, or a null or empty filename, fails before any file is touched.
        if (pl == null
                || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The save reuses the playlistFile field, so from here a CANCEL sets the state of this
        // saving loader.
        playlistFile = new Playlist.PlaylistLoader(pl);
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each status change updates both the field and the stored preference.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREFS_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The caller sets the status just before this call, so the name tells receivers which step
        // failed or was cancelled.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Equals the common start of the ACTION_* and BROADCAST_* strings; the EXTRA_* keys do not
     * share it.
     */
    public static String getActionPrefix() {
        return "com.ixvomex.dalexapps.Audioplayer_1621470042_fb84f9b623.PlaylistManager.";
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus right after setStatus sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Works from any component's context because the status lives in preferences rather than in
     * the service instance; if nothing is stored it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                cw.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null
                && prefs.contains(PREFS_STATUS)) {
            // The stored value is an enum name written by saveStatus; the default only applies if
            // the key disappears between contains and getString.
            ret = PlaylistStatus.valueOf(
                    prefs.getString(
                        PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return ret;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Builds an explicit LOAD intent for this service, ready for startService.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1621470042_fb84f9b623_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // Also true during any expand, whether or not that expand goes on to save.
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }


    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // Also true during any expand, not only during a load.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
}
