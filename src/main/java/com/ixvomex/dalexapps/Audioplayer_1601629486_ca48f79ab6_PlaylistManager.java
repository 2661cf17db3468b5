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

/**
 * Runs one intent at a time on a worker thread. Cancel requests are handled in onStartCommand on
 * the main thread, so they reach work already running. Status is saved in SharedPreferences so
 * other components can query it with readStatus.
 */
public class Audioplayer_1601629486_ca48f79ab6_PlaylistManager extends IntentService
{
    // Name of SharedPreferences
    public static final String PREFS_LABEL =
        "com.example.audioplayer.Audioplayer_1601629486_ca48f79ab6.PlaylistManager";
    // Action prefix for broadcast receivers
    private static String ACTION_PREFIX_STRING =
        "com.example.audioplayer.Audioplayer_1601629486_ca48f79ab6.PlaylistManager.";

    /**
     * Action strings are built from ACTION_PREFIX_STRING. The EXTRA_ keys below use their own
     * fixed prefix, so changing ACTION_PREFIX_STRING does not change them.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX_STRING + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX_STRING + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX_STRING + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX_STRING + "action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED =
        ACTION_PREFIX_STRING + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX_STRING + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
        ACTION_PREFIX_STRING + "broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_PLAYLIST_SAVED =
        ACTION_PREFIX_STRING + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX_STRING + "broadcast.ERROR";

    public static final String EXTRA_FILENAME =
        "com.example.audioplayer.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
        "com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.example.audioplayer.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
        "com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // PlaylistLoader for working
    private volatile Playlist.PlaylistLoader loader;
    // PlaylistExpander for working
    private volatile Playlist.PlaylistExpander expander;
    // Variable to store Playlist when loaded or expanded
    private static Playlist current_playlist;
    // Status reported upon load, save, or expand
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Was cancel requested
    private volatile boolean cancelled;
    // Broadcaster to get updates out to interested activities
    private LocalBroadcastManager broadcaster;

    /**
     Constructor<br>
     Automatically calls super("Audioplayer_1601629486_ca48f79ab6_PlaylistManager")
     */
    public Audioplayer_1601629486_ca48f79ab6_PlaylistManager()
    {
        super("Audioplayer_1601629486_ca48f79ab6_PlaylistManager");
    }

    /**
     Create Intent for loading a playlist from the specified file

     @param context Context to create Intent with
     @param filename Playlist file to load
     */
    static Intent createLoadIntent(
        Context context,
        String filename)
    {
        // Naming the class makes this an explicit intent, so it always reaches this service.
        Intent serviceIntent = new Intent(
            ACTION_LOAD, null, context, Audioplayer_1601629486_ca48f79ab6_PlaylistManager.class);

        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 will prevent this service from checking the age of stored serialized PlaylistManager
        long maxPlaylistAge = 0;
        // Because 0 is always sent, intents built here never fall back to the 24-hour default in
        // onHandleIntent.
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxPlaylistAge);
        return serviceIntent;
    }

    /**
     Load a PlaylistManager from a serialized file

     @param filename PlaylistManager to load
     @param maxAgeMilliSeconds Max age in milliseconds of a stored serialized playlist to accept;
     0 or less accepts any age. An older or future-dated file is reported as stale and not used

     @return Playlist containing data for PlaylistManager, or null
     */
    private Playlist loadPlaylist(
        String filename,
        long maxAgeMilliSeconds)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // Note when load was called to help determine age of loaded data
                long start = System.currentTimeMillis();

                // The start time is taken before loading, so the age is measured from when the
                // request began, not from when loading finished.
                loader.load(this, filename);

                // A cancelled or failed load sets no status of its own, so status stays LOADING
                // and null is returned.
                if (loader.isCancelled() || loader.isFailed())
                {
                    // Cancelled or failed
                }
                else
                {
                    // If a maximum age was specified (it should be non-zero)
                    // Get the serialized file's age
                    long serializedTimeDelta = start - loader.timestamp;

                    // The file is accepted when 0 <= start - timestamp <= max age. For example,
                    // start 100,000 and timestamp 40,000 give a delta of 60,000, which passes for
                    // any max of 60,000 or more. A timestamp after start gives a negative delta
                    // and counts as STALE.
                    if ((maxAgeMilliSeconds <= 0) ||
                        ((maxAgeMilliSeconds > 0) &&
                         (serializedTimeDelta >= 0) &&
                         (serializedTimeDelta <= maxAgeMilliSeconds)))
                    {
                        // FRESH is stored before AudioService is told. current_playlist is set by
                        // the caller only after it has checked for cancellation.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must stay before the IOException catch, because FileNotFoundException
                // is a subclass and the other catch would take it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     Read the status of this class from SharedPrefernece file. This lets others know if PlaylistManager
     has been doing anything in the background

     @param c Context from which to get SharedPreferences

     @return One of the PlaylistStatus states that were recorded in SharedPrefernces
     */
    static PlaylistStatus readStatus(ContextWrapper c)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = c.getSharedPreferences(PREFS_LABEL, Context.MODE_PRIVATE);

        if (settings != null)
        {
            // This key must match the label setStatus passes to saveStatus.
            String statusString = "STATUS";

            if (settings.contains(statusString))
            {
                String strValue = settings.getString(statusString, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored text no longer names a
                // PlaylistStatus constant, for example after a constant is renamed.
                status = PlaylistStatus.valueOf(strValue);
            }
        }

        return status;
    }

    /**
     Get prefix used to create action string for Intent and broadcast methods in this class.

     @return Action string prefix used to create action string
     */
    public static String getActionPrefix() { return ACTION_PREFIX_STRING; }

    /**
     Store the playlist we loaded or expanded in a private variable. This allows saving the
     playlist's data. It also allows AudioService to use this Playlist

     @param p The PlaylistManager we loaded or expanded
     */
    static void setCurrentPlaylist(Playlist p)
    {
        // Save new playlist in case it was loaded or expanded
        current_playlist = p;
    }

    /**
     Save playlist to file specified

     @param playlist Playlist to save
     @param filename PlaylistManager filename to save to
     */
    private void savePlaylist(Playlist playlist,
                              String filename)
    {
        // A null playlist, or a null or empty filename, skips the write and goes on to the
        // ERROR_SAVING path below.
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            // SAVING is set before writing, so isSavingOrExpanding reports true and onDestroy
            // leaves this loader running.
            setStatus(PlaylistStatus.SAVING);
            // Set the playlist to write to file
            loader = new Playlist.PlaylistLoader(playlist);

            try
            {
                // The new loader replaces the field, so a cancel from onStartCommand now targets
                // this save.
                loader.save(this, filename);
                // Note that playlist was saved
                setStatus(PlaylistStatus.SAVED);
                // Let listeners know filename was saved
                broadcastPlaylistSaved(filename);
                // Return from middle of try block
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Reached only on invalid arguments or an IOException, because success returns inside the
        // try.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     Set status of loading, saving, or expanding

     @param status One of several states associated with this class
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is set first, because the broadcasts read status.name() from it.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     Save a status in SharedPreferences file

     @param label Label with which to save status state
     @param status Status being saved under label
     */
    private void saveStatus(
        String label,
        PlaylistStatus status)
    {
        SharedPreferences settings = this.getSharedPreferences(PREFS_LABEL, Context.MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor settingsEditor = settings.edit();

            if (settingsEditor != null)
            {
                settingsEditor.putString(label, status.name());
                // commit writes synchronously, so readStatus sees the new value before any
                // broadcast that follows.
                settingsEditor.commit();
            }
        }
    }

    /**
     Notify listeners that an error occurred

     @param filename File that an error occurred with
     @param playlistId Playlist identifier that an error occurred with
     */
    private void broadcastError(String filename,
                                String playlistId)
    {
        // Let caller know that the load failed and why
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the field's value, so setStatus must come before every broadcastError call.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     Get the current PlaylistManager that was loaded or expanded by this class

     @return The current playlist, or null if none was stored
     */
    static Playlist getCurrentPlaylist()
    {
        return current_playlist;
    }

    /**
     Determine if an expansion operation is currently in progress

     @param c ContextWrapper to read SharedPreferences for status

     @return True if status shows that expansion is in progress; false otherwise
     */
    static boolean isExpanding(ContextWrapper c)
    {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     Determine if a load or expansion operation is currently in progress

     @param c ContextWrapper to read SharedPreferences for status

     @return True if status shows that loading or expanding is in progress; false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = readStatus(c);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     Determine if a save or expansion operation is currently in progress

     @param c ContextWrapper to read SharedPreferences for status

     @return True if status shows that saving or expanding is in progress; false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = readStatus(c);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     Create service; called by the system

     @see android.app.Service#onCreate
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     Destroy service; called by the system

     @see android.app.Service#onDestroy
     */
    @Override
    public void onDestroy()
    {
        // No cancel is requested while status is SAVING, so a write in progress is allowed to
        // finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
            (loader.isPending() || loader.isRunning()))
        {
            // The loader is cancelled through its state field, while the expander has a cancel
            // method.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     Called by the service via Context.startService(android.content.Intent); performs loading,
     expanding or saving a Playlist on a background thread

     @param workIntent Intent which contains data and actions
     */
    @Override
    protected void onHandleIntent(Intent workIntent)
    {
        if (workIntent != null)
        {
            String action = workIntent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                // Load new Playlist
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
                // The 24-hour default, 86,400,000 ms, applies only when the extra is absent.
                maxAgeMilliseconds = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                             maxAgeMilliseconds);

                // An empty or missing filename is reported as ERROR_LOADING without attempting a
                // load.
                if ((filename != null) && !"".equals(filename))
                {
                    // Cancellation is checked after loading, since the cancel flags can be set
                    // from the main thread while the load runs.
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Make sure whoever started service didn't cancel it while it was loading
                    if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // No errors and not cancelled
                        if (loadedPlaylist != null)
                        {
                            if (loadedPlaylist != null)
                            {
                                Intent intent = new Intent();
                                intent.setAction(ACTION_PLAYLIST_LOADED);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Save new playlist in case it was loaded or expanded
                                current_playlist = loadedPlaylist;
                                intent.putExtra(EXTRA_FILENAME, filename);
                                intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcaster.sendBroadcast(intent);
                            }
                        }
                        else
                        {
                            Intent intent = new Intent();
                            intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND, ERROR_LOADING or LOADING, which
                            // tells receivers why no playlist came back.
                            intent.putExtra(EXTRA_STATUS, status.name());
                            intent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(intent);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                boolean save = false;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                // Create expanded Playlist from old Playlist
                Playlist oldPlaylist = current_playlist;
                String oldPlaylistId = null;

                // Expanding needs a playlist that was already loaded or expanded; without one,
                // ERROR_EXPANDING is broadcast.
                if (oldPlaylist != null)
                {
                    oldPlaylistId = oldPlaylist.id;
                    // All four resource ids must be supplied. A missing one stays 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Get name for new expanded Playlist's serialized file
                    filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // We will save the Playlist if the caller asks us to
                    save = workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // An empty filename turns saving off.
                if ("".equals(filename))
                {
                    // If filename is empty, we will not be able to save the new PlaylistManager
                    save = false;
                }

                // A cancel that arrived before this point skips expansion entirely.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                }
                else
                {
                    if (oldPlaylist != null)
                    {
                        Resources resources = this.getResources();

                        if (resources != null)
                        {
                            // Kept in a field so onStartCommand and onDestroy can cancel it while
                            // it expands.
                            expander = new Playlist.PlaylistExpander(
                                oldPlaylist.id,
                                oldPlaylist.name);

                            if (expander != null)
                            {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                // Copy rest of playlist's fields to new playlist
                                expander.description = oldPlaylist.description;
                                expander.artwork = oldPlaylist.artwork;
                                expander.category = oldPlaylist.category;
                                expander.properties = oldPlaylist.properties;
                                expandedPlaylist = expander.expand(
                                    files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Make sure whoever started service didn't cancel it while it was expanding
                if ((expander != null) && expander.isCancelled())
                {
                    // Checked after expanding, because a cancel can land while expand runs.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    // Return from middle of if-elseif-else chain
                    return;
                }

                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told of the expanded playlist while current_playlist still
                    // holds the old one.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null)
                    {
                        Intent intent = new Intent();
                        intent.setAction(ACTION_PLAYLIST_EXPANDED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Save new playlist in case it was loaded or expanded
                        current_playlist = expandedPlaylist;
                        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(intent);
                    }

                    // Saving happens after the EXPANDED broadcast, so status then moves on to
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (save)
                    {
                        // Since filename was part of original Intent, don't check if
                        // it's null or ""
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever current_playlist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Save the current playlist
                Playlist playlist = current_playlist;
                // Get filename to write Playlist to
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     Perform service initialization; called by the system for each call to Context.startService(android.content.Intent)

     @param intent The same Intent object as passed to android.content.Context#startService(android.content.Intent)
     @param flags Additional data about this start request
     @param startId A unique integer representing this specific request to start
     @return The value returned by IntentService#onStartCommand
     @see android.app.Service#onStartCommand
     @see android.content.Context#startService
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId)
    {
        // This runs on the main thread before the intent is queued, which lets a cancel take
        // effect while the worker is busy.
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                // The cancel intent is still passed to super and queued, but onHandleIntent
                // ignores it because no action branch matches it.
                cancelled = true;

                if (loader != null)
                {
                    // Set loader to cancel
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    // Cancel them no matter what state they are in
                    expander.cancel();
                }

                // Stop this service
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
