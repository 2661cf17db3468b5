/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, reporting each outcome as a local broadcast and recording a status string in shared
 * preferences. Load reads a file through a Playlist.PlaylistLoader, rejects it if too old, and
 * publishes the result in the static currentPlaylist. Expand reads that playlist, builds a fuller
 * one from four string-array resources, and can chain into save. Save writes currentPlaylist to a
 * file, so a load must succeed before expand or save has anything to work on. Cancel intents are
 * acted on in onStartCommand, and static helpers let other components read the stored status.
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

public class Audioplayer_1582415033_3ddac0e2fc_PlaylistManager extends IntentService {
    public static final String ACTION_CANCEL = "com.ixvomex.dalexapps.Audioplayer_1582415033_3ddac0e2fc.PlaylistManager.action.CANCEL";
    /**
     * Private, but outside code can still form the same string as getActionPrefix() followed by
     * "action.EXPAND".
     */
    private static final String ACTION_EXPAND = "com.ixvomex.dalexapps.Audioplayer_1582415033_3ddac0e2fc.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.ixvomex.dalexapps.Audioplayer_1582415033_3ddac0e2fc.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.ixvomex.dalexapps.Audioplayer_1582415033_3ddac0e2fc.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR = "com.ixvomex.dalexapps.Audioplayer_1582415033_3ddac0e2fc.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixvomex.dalexapps.Audioplayer_1582415033_3ddac0e2fc.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ixvomex.dalexapps.Audioplayer_1582415033_3ddac0e2fc.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixvomex.dalexapps.Audioplayer_1582415033_3ddac0e2fc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ixvomex.dalexapps.Audioplayer_1582415033_3ddac0e2fc.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extras use a shorter prefix than the actions and broadcasts, so they can't be derived from
     * getActionPrefix().
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixvomex.dalexapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.ixvomex.dalexapps.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.ixvomex.dalexapps.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixvomex.dalexapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.ixvomex.dalexapps.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixvomex.dalexapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.ixvomex.dalexapps.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.ixvomex.dalexapps.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixvomex.dalexapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Key of the single status entry kept in the preferences file named PREFS_NAME.
     */
    public static final String KEY_PLAYLIST_MANAGER_STATUS = "STATUS";
    public static final String PREFS_NAME = "com.ixvomex.dalexapps.Audioplayer_1582415033_3ddac0e2fc.PlaylistManager";
    /**
     * Static, so it outlives each service instance and is shared with callers through the
     * accessors; replaced only after a successful, uncancelled load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written by onStartCommand on the main thread and read by
     * onHandleIntent on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError reads this field, so
     * the status must be set before an error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1582415033_3ddac0e2fc_PlaylistManager() {
        super("Audioplayer_1582415033_3ddac0e2fc_PlaylistManager");
    }


    /**
     * Builds an explicit load intent aimed at this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582415033_3ddac0e2fc_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check when loading.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist or null. Example: with the default max age of 86400000 ms and a
     * file timestamp two hours old, age is 7200000, which is in range, so the result is FRESH. A
     * timestamp in the future gives a negative age and STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist;
        // A new loader per call is kept in the field so onStartCommand and onDestroy can mark it
        // cancelled while load is running.
        this.playlistStore = new Playlist.PlaylistLoader();
        try {
            // The clock is read before loading, so the age is measured from when the request
            // began, not from when reading finished.
            long currentTimeMillis = System.currentTimeMillis();
            this.playlistStore.load(this, filename);
            if (!this.playlistStore.isCancelled() && !this.playlistStore.isFailed()) {
                long age = currentTimeMillis - this.playlistStore.timestamp;
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = this.playlistStore.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent publishes it in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // On a cancelled or failed loader the status is left as LOADING, which the caller set.
            return null;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Returns UNKNOWN when the key is absent. Enum.valueOf throws IllegalArgumentException if the
     * stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences != null && sharedPreferences.contains(KEY_PLAYLIST_MANAGER_STATUS) ? PlaylistStatus.valueOf(sharedPreferences.getString(KEY_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return "com.ixvomex.dalexapps.Audioplayer_1582415033_3ddac0e2fc.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips writing and ends in ERROR_SAVING with an
     * error broadcast. An IOException from save falls through to the same ending.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new Playlist.PlaylistLoader(playlist);
            if (this.playlistStore != null) {
                try {
                    this.playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the field and preferences, so this service and components that use readStatus
     * see the same value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus(KEY_PLAYLIST_MANAGER_STATUS, playlistStatus);
    }

    /**
     * The filename and playlist ID extras are added only when non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so once setStatus returns, readStatus in another component
     * sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onHandleIntent runs only after onCreate.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the loader cancelled only if it exists, is pending or running, and the status is
        // not SAVING, so a save in progress is not flagged.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistStore == null || (!this.playlistStore.isPending() && !this.playlistStore.isRunning()))) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time, in arrival order.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means a one-day limit; createLoadIntent passes 0 to skip the age
                // check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation takes precedence over a loaded result, and it is tested after load
                // returns, so a playlist read before the cancel arrived is discarded.
                if (this.cancelled || ((this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast so receivers can fetch it at once through
                        // getCurrentPlaylist().
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.localBroadcastManager.sendBroadcast(loadedIntent);
                        return;
                    }
                    return;
                } else {
                    // The status extra here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
                    // the loader reported failure without throwing.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.localBroadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand needs a playlist already loaded; without one it falls to ERROR_EXPANDING
                // with no ID.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing resource ID extra defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException, not caught here.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false, so a save
                    // may be chained with a null filename. savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist;
                    // The cancel flag is checked before any resources are read, so a cancel sent
                    // while an earlier intent was running stops this one cheaply.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the current playlist so the expanded one
                                // keeps it; expand itself receives only the track arrays.
                                this.playlistExpander.description = playlist.description;
                                this.playlistExpander.artwork = playlist.artwork;
                                this.playlistExpander.author = playlist.author;
                                this.playlistExpander.category = playlist.category;
                                expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    // A cancelled expander wins even when a playlist was built.
                    if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified before currentPlaylist is replaced and the
                            // expanded broadcast is sent.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                this.localBroadcastManager.sendBroadcast(expandedIntent);
                            }
                            // The save runs only after currentPlaylist already holds the expanded
                            // playlist, and it reports its own saved or error broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; it reports ERROR_SAVING when no playlist
                // has been loaded.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because onStartCommand runs on the main thread at once, while
        // onHandleIntent may be busy with an earlier intent. The flags set here are read by the
        // running job and by later queued jobs.
        if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
