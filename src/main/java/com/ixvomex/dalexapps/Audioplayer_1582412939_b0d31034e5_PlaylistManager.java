/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one start intent
 * at a time, chosen by the intent's action. Each step's outcome is recorded by setStatus, both in
 * a field and in SharedPreferences, and announced through LocalBroadcastManager. A loaded or
 * expanded playlist goes into the static sharedPlaylist, which EXPAND and SAVE read back, so it
 * must be set before either of them runs. Cancel intents are caught in onStartCommand on the main
 * thread and set flags that the worker checks once a load or expansion returns. Other components
 * ask about progress through the static readStatus helpers.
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

public class Audioplayer_1582412939_b0d31034e5_PlaylistManager
extends IntentService {
	/**
	 * getActionPrefix returns this plus a dot, and every action and broadcast name below begins
	 * with that prefix.
	 */
	private static final String ACTION_BASE = "com.ixvomex.dalexapps.Audioplayer_1582412939_b0d31034e5.PlaylistManager";
	public static final String ACTION_LOAD = "com.ixvomex.dalexapps.Audioplayer_1582412939_b0d31034e5.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.ixvomex.dalexapps.Audioplayer_1582412939_b0d31034e5.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.ixvomex.dalexapps.Audioplayer_1582412939_b0d31034e5.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.ixvomex.dalexapps.Audioplayer_1582412939_b0d31034e5.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ixvomex.dalexapps.Audioplayer_1582412939_b0d31034e5.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ixvomex.dalexapps.Audioplayer_1582412939_b0d31034e5.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixvomex.dalexapps.Audioplayer_1582412939_b0d31034e5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixvomex.dalexapps.Audioplayer_1582412939_b0d31034e5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.ixvomex.dalexapps.Audioplayer_1582412939_b0d31034e5.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.ixvomex.dalexapps.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.ixvomex.dalexapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.ixvomex.dalexapps.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixvomex.dalexapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.ixvomex.dalexapps.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixvomex.dalexapps.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixvomex.dalexapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixvomex.dalexapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.ixvomex.dalexapps.PlaylistManager.extra.STATUS";
	/**
	 * setStatus writes the status name under this key, and readStatus reads it back, so the status
	 * outlives this service instance and other components can see it.
	 */
	private static final String STATUS_KEY = "STATUS";
	private static final String SHARED_PREFS_NAME = "com.ixvomex.dalexapps.Audioplayer_1582412939_b0d31034e5.PlaylistManager";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the last loaded or expanded playlist is kept across service instances in the same
	 * process; EXPAND, SAVE and other classes read it through getSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread changes it
	 * through setStatus.
	 */
	private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and never cleared in this class, so it stays true for every intent
	 * this instance handles afterwards.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader and expander of the current job are kept in fields so that onStartCommand and
	 * onDestroy can cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	public static String getActionPrefix(){
		return ACTION_BASE + ".";
	}
	public Audioplayer_1582412939_b0d31034e5_PlaylistManager(){
		super("Audioplayer_1582412939_b0d31034e5_PlaylistManager");
	}
	/**
	 * Builds an explicit LOAD intent; the max age of 0 makes loadPlaylist skip its staleness
	 * check.
	 */
	static Intent createLoadIntent(final Context context, final String filename){
		final Intent intent= new Intent(ACTION_LOAD, null, context, Audioplayer_1582412939_b0d31034e5_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		//a max age of 0 accepts a saved playlist of any age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}
	@Override
	public void onCreate(){
		super.onCreate();
		// Obtained before any intent is handled; every broadcast method depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy(){
		//don't interrupt save operations
		if(
				status!=PlaylistStatus.SAVING
				&&
				playlistLoader!=null
				&&
				(
					playlistLoader.isRunning()
					||
					playlistLoader.isPending()
				)
		){
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(
				playlistExpander!=null
				&&
				(
					playlistExpander.isRunning()
					||
					playlistExpander.isPending()
				)
		){
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(final Intent intent) {
		if(intent!=null){
			final String action= intent.getAction();
			if(ACTION_LOAD.equals(action)){
				setStatus(PlaylistStatus.LOADING);
				final String filename= intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default max age is one day.
				final long maxAgeMillisecs= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);
				if(filename!=null && !"".equals(filename)){
					final Playlist playlist= loadPlaylist(filename, maxAgeMillisecs);
					// loadPlaylist returns null both on cancellation and on failure, so the cancel
					// flags are checked here to tell the two apart; an earlier expander that is
					// still marked cancelled also sends the load down this path.
					if(cancelled || (playlistLoader!=null && playlistLoader.isCancelled()) || (playlistExpander!=null && playlistExpander.isCancelled())){
						//cancelled before or during load:
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else{
						if(playlist!=null){
							broadcastPlaylistLoad(filename, playlist);
						}
						else{
							// The broadcast carries whatever status loadPlaylist left: STALE,
							// NOT_FOUND or ERROR_LOADING, or LOADING if the loader reported
							// failure, since that branch sets no status.
							broadcastPlaylistNotLoad(filename);
						}
					}
				}
				else{
					// A null or empty filename is reported as a load error without touching the
					// file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist= getSharedPlaylist();
				if(oldPlaylist!= null){
					// The id is kept so that error broadcasts sent after expansion can still name
					// the playlist.
					final String playlistId= oldPlaylist.id;
					// A missing extra leaves id 0, which is not a valid resource id, so all four
					// array ids must be supplied.
					final int filesResId= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename= intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding= !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist newPlaylist;
					// A cancel that arrived before expansion returns early and leaves the shared
					// playlist as it was.
					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if(oldPlaylist != null){
						final Resources res= getResources();
						if(res!=null){
							// The new playlist keeps the old id, name and metadata; the four
							// string arrays from resources go into expand, and build produces the
							// result.
							playlistExpander= new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if(playlistExpander!=null){
								final String[] files= res.getStringArray(filesResId);
								final String[] titles= res.getStringArray(titlesResId);
								final String[] descriptions= res.getStringArray(descriptionsResId);
								final String[] formats= res.getStringArray(trackTypesResId);
								playlistExpander.description= oldPlaylist.description;
								playlistExpander.author= oldPlaylist.author;
								playlistExpander.category= oldPlaylist.category;
								playlistExpander.artwork= oldPlaylist.artwork;
								newPlaylist= playlistExpander.expand(files, titles, descriptions, formats).build();
							}
							else{
								newPlaylist= null;
							}
						}
						else{
							newPlaylist= null;
						}
					}
					else{
						newPlaylist= null;
					}
					// The expander's own cancel flag is checked first, so a cancel during expand
					// wins even when a playlist was built.
					if(playlistExpander!=null && playlistExpander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, playlistId);
					}
					else if(newPlaylist!=null){
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service gets the new playlist before broadcastPlaylistExpanded
						// replaces the shared playlist.
						AudioService.onPlaylistExpanded(newPlaylist);
						if(newPlaylist != null){
							broadcastPlaylistExpanded(newPlaylist);
						}
						if(saveAfterExpanding){
							// The save overwrites the EXPANDED status with SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					}
					else{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else{
					// There is nothing to expand without a shared playlist, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist= getSharedPlaylist();
				final String filename= intent.getStringExtra(EXTRA_FILENAME);
				// A null shared playlist or a missing filename makes savePlaylist broadcast
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action)){
				//cancellation is handled in onStartCommand()
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent!=null){
			final String action= intent.getAction();
			if(action!=null && ACTION_CANCEL.equals(action)){
				cancelled= true;
				if(playlistLoader!=null){
					playlistLoader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander!=null){
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Returns a playlist only when the file loaded and is fresh enough; otherwise it returns null
	 * and the status says why. The time is taken before load, so the time spent reading does not
	 * count toward the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
		playlistLoader= new Playlist.PlaylistLoader();
		Playlist playlist= null;
		if(playlistLoader!=null){
			try{
				final long currentTimeMillisecs= System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(playlistLoader.isCancelled() || playlistLoader.isFailed()){
					//cancellation is reported by the caller
				}
				else{
					final long lastSavedMillisecs= playlistLoader.timestamp;
					final long millisecsSinceLastModified= currentTimeMillisecs - lastSavedMillisecs;
					// With the default max age of one day (86,400,000 ms), a file saved 25 hours
					// ago is 90,000,000 ms old, more than the limit, so it is STALE. A negative
					// age, from a timestamp in the future, is stale too, and a max age of 0 skips
					// the check.
					if( maxAgeMillisecs>0L && (millisecsSinceLastModified<0L || millisecsSinceLastModified>maxAgeMillisecs)){
						setStatus(PlaylistStatus.STALE);
					}
					else{
						playlist= playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before broadcastPlaylistLoad sets the shared
						// playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(FileNotFoundException e){
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * The playlist is wrapped in a loader to write it, and the status becomes SAVING first, so
	 * onDestroy leaves this loader alone.
	 */
	private void savePlaylist(final Playlist playlist, final String filename){
		if(playlist==null || filename==null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader= new Playlist.PlaylistLoader(playlist);
			if(playlistLoader==null){
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	/**
	 * The shared playlist is set before sending because LocalBroadcastManager delivers later on
	 * the main thread, and receivers that call getSharedPlaylist must see the new one.
	 */
	private void broadcastPlaylistLoad(final String filename, final Playlist playlist){
		if(playlist!=null){
			final Intent intent= new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setSharedPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}
	private void broadcastPlaylistSaved(final String filename){
		final Intent intent= new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistExpanded(final Playlist playlist){
		if(playlist != null){
			final Intent intent= new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setSharedPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Receivers read EXTRA_STATUS to tell a stale file from a missing or unreadable one.
	 */
	private void broadcastPlaylistNotLoad(final String filename){
		final Intent intent= new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}
	/**
	 * The filename and playlist id are added only when they are non-null, so receivers must allow
	 * for either extra being absent.
	 */
	private void broadcastError(final String filename, final String playlistId){
		final Intent intent= new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename!=null){
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId!=null){
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
	static Playlist getSharedPlaylist(){
		return sharedPlaylist;
	}
	/**
	 * Returns UNKNOWN when no status has been written yet; writeStatus stores name(), which
	 * valueOf maps back to the constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper){
		PlaylistStatus playlistStatus= PlaylistStatus.UNKNOWN;
		final SharedPreferences mSharedPreferences= contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if(mSharedPreferences!=null && mSharedPreferences.contains(STATUS_KEY)){
			final String statusText= mSharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			playlistStatus= PlaylistStatus.valueOf(statusText);
		}
		return playlistStatus;
	}
	/**
	 * The field serves this instance, while the persisted copy serves readStatus callers in other
	 * components.
	 */
	private void setStatus(final PlaylistStatus newPlaylistStatus){
		status= newPlaylistStatus;
		writeStatus(STATUS_KEY, newPlaylistStatus);
	}
	static boolean isExpanding(final ContextWrapper contextWrapper){
		return readStatus(contextWrapper)==PlaylistStatus.EXPANDING;
	}
	/**
	 * These helpers read the persisted status, not the field, so callers need only a
	 * ContextWrapper and no reference to the service.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper){
		final PlaylistStatus playlistStatus= readStatus(contextWrapper);
		return playlistStatus==PlaylistStatus.LOADING || playlistStatus==PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper){
		final PlaylistStatus playlistStatus= readStatus(contextWrapper);
		return playlistStatus==PlaylistStatus.SAVING || playlistStatus==PlaylistStatus.EXPANDING;
	}
	private void writeStatus(final String key, final PlaylistStatus playlistStatus){
		final SharedPreferences sharedPreferences= getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if(sharedPreferences!=null){
			final SharedPreferences.Editor editor= sharedPreferences.edit();
			if(editor!=null){
				editor.putString(key, playlistStatus.name());
				// commit writes synchronously on the worker thread, so a readStatus call made
				// after setStatus returns sees the new value.
				editor.commit();
			}
		}
	}
	/**
	 * Not private, so code outside this class can replace the playlist that EXPAND and SAVE work
	 * on.
	 */
	static void setSharedPlaylist(Playlist newPlaylist){
		sharedPlaylist= newPlaylist;
	}
}
