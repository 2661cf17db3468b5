/*
 * Loads, expands and saves the app's playlist one request at a time on the IntentService worker
 * thread, and keeps the active playlist in a static field shared across the process. Callers send
 * LOAD, EXPAND, SAVE or CANCEL intents. The first three are handled in order by onHandleIntent,
 * while CANCEL is caught in onStartCommand on the main thread so it can flag a job that is already
 * running. Each step records a PlaylistStatus both in a field and in private SharedPreferences, so
 * getStatus and its helpers can report progress without a service instance. Results go out as
 * local broadcasts carrying the filename, playlist id or status name, and successful loads and
 * expansions are also passed to AudioService.
 */
package com.ixvomex.dalexapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582413844_971a30fce4_PlaylistManager extends IntentService {
    private final static String ACTION_PREFIX = 
            "com.ixvomex.dalexapps.Audioplayer_1582413844_971a30fce4.";
    private final static String CLASS_PREFIX = 
            ACTION_PREFIX + "PlaylistManager.";
    // Extras use a shorter prefix than actions and broadcasts.
    private final static String EXTRA_PREFIX = 
            "com.ixvomex.dalexapps.PlaylistManager.";
    public final static String ACTION_LOAD = CLASS_PREFIX + "action.LOAD";
    public final static String ACTION_CANCEL = CLASS_PREFIX + "action.CANCEL";
    public final static String ACTION_EXPAND = CLASS_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = CLASS_PREFIX + "action.SAVE";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + 
            "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + 
            "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + 
            "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + 
            "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + 
            "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + 
            "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + 
            "extra.MAX_AGE_MILLISECS";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It applies only when a LOAD intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 
            24 * 60 * 60 * 1000;
    private static final String EXTRA_STATUS = EXTRA_PREFIX + 
            "extra.STATUS";
    public final static String BROADCAST_PLAYLIST_LOADED = CLASS_PREFIX + 
            "broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = CLASS_PREFIX + 
            "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = CLASS_PREFIX + 
            "broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = CLASS_PREFIX + 
            "broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = CLASS_PREFIX + 
            "broadcast.ERROR";
    /**
     * Drops the trailing dot from CLASS_PREFIX, so the preferences file is named
     * "...971a30fce4.PlaylistManager".
     */
    private static final String STATUS_SHARED_PREFS_NAME = CLASS_PREFIX.
            substring(0, CLASS_PREFIX.length() - 1);
    private static final String STATUS_SHARED_PREFS_STATUS = "STATUS";
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * The loader and expander of the current job are published here so that onStartCommand and
     * onDestroy, running on the main thread, can cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent. Once set, it stays true for the life of this instance, and the
     * LOAD and EXPAND handlers check it.
     */
    private volatile boolean cancelled;
    
    public Audioplayer_1582413844_971a30fce4_PlaylistManager() {
        super("Audioplayer_1582413844_971a30fce4_PlaylistManager");
    }
    /**
     * Static so it outlives each service instance, which IntentService stops once its queue
     * drains. A successful load or expansion replaces it, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist = null;
    
    public static String getActionPrefix() {
        return CLASS_PREFIX;
    }
    
    /**
     * Returns UNKNOWN until a status has been stored. The stored value is the enum's name, which
     * valueOf turns back into the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(
                STATUS_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS_SHARED_PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(sp.getString(
                        STATUS_SHARED_PREFS_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Max age 0 turns off the staleness check in loadPlaylist, so a file of any age loads. The
     * one-day default applies only to intents built without this extra.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD, null, context, Audioplayer_1582413844_971a30fce4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * commit writes synchronously, so the status is stored before the caller goes on to broadcast
     * or read it.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(
                STATUS_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Every status change goes through here, so the field and the stored copy stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_SHARED_PREFS_STATUS, status);
    }
    
    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast,
     * and nothing is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Reuses the loader field for writing. onDestroy leaves it alone while the status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }
    
    /**
     * Reports the current status field, so callers must call setStatus before this to tell
     * receivers why the job failed. A null filename or id is left out of the intent.
     */
    private void sendErrorBroadcast(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Returns null when the load is cancelled or fails, when the file is stale, or when it is
     * missing or unreadable. Each of these cases except cancel or failure sets its own status
     * here.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // Taken before the load starts, so the time spent reading does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.isFailed()) {
                return null;
            }
            long playlistAge = now - loader.timestamp;
            // With maxAge 86,400,000 and a timestamp 90,000,000 ms old, the file is stale. A
            // timestamp in the future gives a negative age and is also stale. A maxAge of 0 skips
            // the check entirely.
            if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified before onHandleIntent assigns currentPlaylist and sends the
            // LOADED broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save is allowed to finish during teardown, while a pending or running load is marked
        // cancelled. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = 
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Stored before validation, so isLoadingOrExpanding reports true for the whole
            // request.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancel is checked after loading, because a CANCEL intent may arrive in
            // onStartCommand while loadPlaylist is still running.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced only after a successful, uncancelled load.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Receivers tell STALE, NOT_FOUND or ERROR_LOADING apart by this status extra. On
                // a failed but uncancelled load, the status is still LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist resultPlaylist = null;
            // Expansion works on the shared playlist, so a LOAD must have succeeded first,
            // otherwise this ends with ERROR_EXPANDING.
            Playlist originalPlaylist = currentPlaylist;
            if (originalPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            String id = originalPlaylist.id;
            // Each resource id defaults to 0 when the extra is absent.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = 
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfter = false;
            // A null filename still reaches the flag, and savePlaylist then rejects it with
            // ERROR_SAVING. An empty filename skips saving.
            if (! "".equals(filename)) {
                saveAfter = intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, originalPlaylist.id);
                return;
            } else if (originalPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander takes the original's id and name, and the metadata copied
                    // below, so the expanded playlist keeps the same identity.
                    expander = new Playlist.PlaylistExpander(
                            originalPlaylist.id, originalPlaylist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = 
                                resources.getStringArray(descResId);
                        String[] trackTypes = 
                                resources.getStringArray(trackTypesResId);
                        expander.description = originalPlaylist.description;
                        expander.author = originalPlaylist.author;
                        expander.category = originalPlaylist.category;
                        expander.artwork = originalPlaylist.artwork;
                        resultPlaylist = expander.expand(files, titles, descriptions,
                                trackTypes).build();
                    }
                }
            }
            // The expander can be cancelled from onStartCommand while expand runs. In that case
            // the result is discarded and no save happens.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, id);
                return;
            }
            if (resultPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist before currentPlaylist is replaced
                // and the EXPANDED broadcast goes out.
                AudioService.onPlaylistExpanded(resultPlaylist);
                if (resultPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = resultPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            resultPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                // Saving runs on the same worker thread right after the broadcast, so the status
                // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfter) {
                    savePlaylist(resultPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again or ERROR_SAVING. Setting it here marks the request as
            // started before any checks.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Handled here rather than in onHandleIntent, because queued intents wait behind the
            // running job, while onStartCommand runs at once on the main thread.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation for any loader or
                // expander that is still running.
                stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included, and onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
