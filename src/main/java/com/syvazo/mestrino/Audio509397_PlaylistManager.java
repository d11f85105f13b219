/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, handling one
 * intent at a time and reporting each outcome as a local broadcast. Loading reads a file through
 * Playlist.Store, rejects it if it is older than the allowed age, and keeps the result in a static
 * field. Expanding builds a new playlist from that kept playlist plus four parallel string-array
 * resources, keeps the new playlist in its place and may then save it. Saving writes the kept
 * playlist to the app's private storage. Each status change is also written to SharedPreferences
 * under "STATUS", so the static helpers can check progress from any Context. Cancel intents take
 * effect at once in onStartCommand, which flags the current store, the current expander and the
 * service itself.
 */
package com.syvazo.mestrino;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio509397_PlaylistManager extends IntentService {

	/**
	 * Returns the prefix shared by the action constants, namely PACKAGE_AND_CLASS_NAME followed by
	 * a dot.
	 */
	public static String getActionPrefix() {
		return PACKAGE_AND_CLASS_NAME + ".";
	}
	
	// NB: These names MUST be unique!  Be sure to prefix each one
	//	with the fully qualified name of this class...
	public static final String PLAYLIST_LOADED_BROADCAST =
			Audio509397_PlaylistManager.PACKAGE_AND_CLASS_NAME + ".broadcast.PLAYLIST_LOADED";
	
	public static final String PLAYLIST_SAVED_BROADCAST =
			Audio509397_PlaylistManager.PACKAGE_AND_CLASS_NAME + ".broadcast.PLAYLIST_SAVED";

	public static final String PLAYLIST_NOT_LOADED_BROADCAST =
			Audio509397_PlaylistManager.PACKAGE_AND_CLASS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String PLAYLIST_EXPANDED_BROADCAST =
			Audio509397_PlaylistManager.PACKAGE_AND_CLASS_NAME + ".broadcast.PLAYLIST_EXPANDED";
	
	public static final String ERROR_BROADCAST =
			Audio509397_PlaylistManager.PACKAGE_AND_CLASS_NAME + ".broadcast.ERROR";
	
	/**
	 * Reads whether a playlist is currently being expanded
	 * @param context
	 * @return
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the status copied into preferences rather than an instance field, so any component
		// holding a Context can call this.
		return readStatus(context) == PlaylistStatus.EXPANDING; 
	}

	// Either loading, or expanding an already loaded playlist...
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		// EXPANDING counts as both loading and saving, so a caller checking either one sees an
		// expansion in progress.
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	// Or a partial or complete playlist is being saved...
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	// Basic extras
	public static final String FILENAME_EXTRA =
			"com.syvazo.mestrino.PlaylistManager.extra.FILENAME";
	
	/**
	 * The four resource-id extras name string-array resources that are read as parallel arrays
	 * during expansion; a missing extra becomes 0, which is not a valid resource id, so all four
	 * must be supplied.
	 */
	public static final String FILES_RES_ID_EXTRA =
			"com.syvazo.mestrino.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String TITLES_RES_ID_EXTRA =
			"com.syvazo.mestrino.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String DESCRIPTIONS_RES_ID_EXTRA =
			"com.syvazo.mestrino.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String TRACK_TYPES_RES_ID_EXTRA =
			"com.syvazo.mestrino.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Milliseconds; a value of 0 or less accepts a file of any age.
	 */
	public static final String MAX_AGE_IN_MILLISECS_EXTRA =
			"com.syvazo.mestrino.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String SAVE_AFTER_EXPANDING_EXTRA =
			"com.syvazo.mestrino.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String STATUS_EXTRA =
			"com.syvazo.mestrino.PlaylistManager.extra.STATUS";
	
	// For use in broadcasts...
	public static final String PLAYLIST_ID_EXTRA =
			"com.syvazo.mestrino.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * A necessary no-arg constructor that also sets the name of the worker thread.
	 */
	public Audio509397_PlaylistManager() {
		super("Audio509397_PlaylistManager");
	}

	// Builds an intent that loads the given playlist file, whatever its age...
	static Intent createLoadIntent(Context context, String filename) {
		// An age of 0 makes loadPlaylist skip its staleness check.
		Intent intent = new Intent(LOAD_ACTION, null, context,
				Audio509397_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_IN_MILLISECS_EXTRA, 0L);
		return intent;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it reaches only receivers registered in
		// this app's process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		
		// Cancel any and all processing, if we haven't already
		//	finished it...
		if (status != PlaylistStatus.SAVING) {
			// Reached only when the status is not SAVING, so a write already under way is not
			// interrupted; a store that is DONE, FAILED or already CANCELLED keeps its state.
			if (playlistStore != null) {
				if (playlistStore.state ==
						Playlist.Store.State.IDLE ||
					playlistStore.state == Playlist.Store.State.BUSY)
					playlistStore.state = Playlist.Store.State.CANCELLED;
			}
		}
		// Unlike the store, the expander is cancelled whatever the status is.
		if (playlistExpander != null) {
			if (playlistExpander.state ==
					Playlist.Expander.State.IDLE ||
				playlistExpander.state == Playlist.Expander.State.BUSY)
				playlistExpander.cancel();
		}
		super.onDestroy();
	}



	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null)
			return;
		else {
			
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// LOADING is published first, so isLoading reports true for the whole attempt.
				setStatus(PlaylistStatus.LOADING);
				
				String filename =
						intent.getStringExtra(
								FILENAME_EXTRA);
				
				Playlist playlist = null;
				
				// The 24-hour default is used only when the intent carries no age extra.
				long maxAge = intent.getLongExtra(
						MAX_AGE_IN_MILLISECS_EXTRA,
						// Use as default: 24 hours
						DateUtils.DAY_IN_MILLIS);
				
				// Only try playlist loading if we have something to go at!
				if (filename == null || "".equals(filename)) {
					// The ERROR broadcast carries the filename only when it is non-null, so an
					// empty name is still sent back.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					
					// loadPlaylist sets the status itself: STALE, FRESH, NOT_FOUND or
					// ERROR_LOADING.
					playlist = loadPlaylist(filename, maxAge);
				
					// Checked after the load returns, because onStartCommand can raise these flags
					// from the main thread while the load runs; a cancel wins even when a playlist
					// was read, and the kept playlist is then not replaced, although AudioService
					// has already been told of a fresh one.
					if (cancelled ||
						(playlistStore != null &&
						playlistStore.isCancelled())
						||
						(playlistExpander != null &&
						playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
							// Broadcast whether loading was a success or not...
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers that call
								// getLoadedPlaylist see the new playlist.
								Audio509397_PlaylistManager.setLoadedPlaylist(playlist);
								broadcastIntent.putExtra(FILENAME_EXTRA,
										filename);
								broadcastIntent.putExtra(PLAYLIST_ID_EXTRA,
										playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
						// Or that it wasn't...
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist, e.g. STALE or NOT_FOUND, so
							// receivers can tell why nothing loaded.
							broadcastIntent.putExtra(STATUS_EXTRA,
									status.name());
							broadcastIntent.putExtra(FILENAME_EXTRA,
									filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (EXPAND_ACTION.equals(action)) {
				// Expansion works on the playlist kept by an earlier load or expansion.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist loadedPlaylist = Audio509397_PlaylistManager.getLoadedPlaylist();
				
				if (loadedPlaylist != null) {
					String playlistId =
							loadedPlaylist.id;
					
					int filesResId =
							intent.getIntExtra(
								FILES_RES_ID_EXTRA,
								0);
					
					int titlesResId =
							intent.getIntExtra(
								TITLES_RES_ID_EXTRA,
								0);
					
					int descriptionsResId =
							intent.getIntExtra(
								DESCRIPTIONS_RES_ID_EXTRA,
								0);
					
					int trackTypesResId =
							intent.getIntExtra(
								TRACK_TYPES_RES_ID_EXTRA,
								0);
					
					String filename = intent.getStringExtra(
							FILENAME_EXTRA);
					
					// True only when the save flag is set and the filename is not empty; a null
					// filename passes here, but savePlaylist then reports ERROR_SAVING.
					boolean shouldSave =
							!"".equals(filename) &&
							intent.getBooleanExtra(
								SAVE_AFTER_EXPANDING_EXTRA,
								false);
					
					Playlist expandedPlaylist = null;
					
					// Was this service cancelled right before or whilst it
					//	was starting...?
					if (cancelled) {
						// The flag was raised by onStartCommand before this intent was reached.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						expandedPlaylist = null;
					}
					else if (loadedPlaylist != null) {
						// Set up parallel arrays...
						Resources res = getResources();
						if (res != null) {
							// A new expander for each intent replaces the field, so onDestroy and
							// onStartCommand cancel the current one.
							playlistExpander =
								new Playlist.Expander(
									loadedPlaylist.id,
									loadedPlaylist.title);
							if (playlistExpander != null) {
								// The arrays are parallel: index i in each describes the same
								// track.
								String[] filenames =
										res.getStringArray(
												filesResId);
								
								String[] titles =
										res.getStringArray(
												titlesResId);
								
								String[] descriptions =
										res.getStringArray(
												descriptionsResId);
								
								String[] trackTypes =
									res.getStringArray(
											trackTypesResId);
								
								// The original's creator, location and dates carry over to the
								// expanded playlist; build() then waits for processing to finish.
								playlistExpander.creator = loadedPlaylist.creator;
								playlistExpander.createdAt = loadedPlaylist.createdAt;
								playlistExpander.location = loadedPlaylist.location;
								playlistExpander.updatedAt = loadedPlaylist.updatedAt;
	
								// Fill up the new 'playlist' with the new data we have...
								expandedPlaylist =
								playlistExpander.addTracks(
									filenames,
									titles,
									descriptions,
									trackTypes).build();
							}
						}
					}
					
					// Was expanding cancelled whilst waiting for processing to finish
					//	in build()...
					if (playlistExpander != null &&
						playlistExpander.isCancelled()) {
						// Checked before the result, so a cancel during build() overrides a
						// playlist that was built.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// Order matters: AudioService is told first, then the playlist is kept
							// and broadcast, and only then saved, so EXPANDED reaches receivers
							// before SAVED or ERROR, and the status moves EXPANDED, SAVING, SAVED.
							AudioService.onPlaylistExpanded(
								expandedPlaylist);
							
							// Broadcast that it was successful, substituting the
							//	expanded version as our 'loaded' playlist...
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio509397_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
								broadcastIntent.putExtra(PLAYLIST_ID_EXTRA,
										expandedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							if (shouldSave)
								savePlaylist(expandedPlaylist, filename);
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					// No kept playlist, so the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
					
			}
			else if (SAVE_ACTION.equals(action)) {
				// savePlaylist reports ERROR_SAVING when no playlist is kept.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(
					Audio509397_PlaylistManager.getLoadedPlaylist(),
					intent.getStringExtra(
						FILENAME_EXTRA));
			}
			else if (CANCEL_ACTION.equals(action)) {
				// Cancelling is handled in onStartCommand()...
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Runs on the main thread before super queues the intent, so a cancel takes effect even
		// while onHandleIntent is busy with an earlier intent; the cancel intent is still queued,
		// and onHandleIntent ignores it.
		if (intent != null &&
			CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			
			// Cancel *this* service...
			if (playlistStore != null)
				playlistStore.state = Playlist.Store.State.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Static, so the kept playlist outlives each service instance for as long as the process
	 * lives.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio509397_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field supplies STATUS_EXTRA for broadcasts; the preference copy feeds readStatus.
		this.status = status;
		
		// Now store the status in SharedPreferences as well, so we can
		//	query loading activity from anywhere in the app...
		SharedPreferences prefs =
				getSharedPreferences(
						PACKAGE_AND_CLASS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS",
					status.name());
				// commit writes synchronously on the worker thread before setStatus returns.
				e.commit();
			}
		}
	}
	
	private void broadcastError(String filename,
			String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status, so callers set the status before calling this.
		broadcastIntent.putExtra(STATUS_EXTRA,
				status.name());
		if (filename != null)
			broadcastIntent.putExtra(FILENAME_EXTRA,
					filename);
		if (playlistId != null)
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA,
					playlistId);
		broadcaster.sendBroadcast(broadcastIntent);

	}
	
	// In SharedPreferences, using key "STATUS"...
	static PlaylistStatus readStatus(Context context) {
		// UNKNOWN is returned when the key has never been written.
		PlaylistStatus playlistStatus =
				PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs =
				context.
					getSharedPreferences(
							PACKAGE_AND_CLASS_NAME,
							Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				playlistStatus =
					PlaylistStatus.
						valueOf(
							prefs.getString(
								"STATUS",
								PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	
	/**
	 * Loads the playlist stored in the given file.
	 * @param filename the file to load the playlist from
	 * @param maxAgeMillis the maximum age of the stored playlist; a value of
	 *	0 or less accepts any age
	 * @return the loaded playlist, or null if it couldn't be loaded or is stale
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMillis) {
		Playlist loadedPlaylist =
			null;

		// Kept in the field so a cancel from onStartCommand reaches this load.
		playlistStore =
				new Playlist.Store();
		if (playlistStore != null) {
			try {
				// Age is measured from the start of the load. For example, with a one-day limit
				// (86,400,000 ms) and a file changed 25 hours earlier (90,000,000 ms), the file is
				// STALE. A modification time in the future, which gives a negative age, is also
				// stale.
				long timestamp = System.currentTimeMillis();
				playlistStore.load(
						this,
						filename);
				
				// A cancelled or FAILED load returns null without changing the status, which stays
				// LOADING.
				if (!playlistStore.isCancelled() &&
					playlistStore.state !=
						Playlist.Store.State.FAILED) {
					long millisecondsSinceLastModify =
								timestamp - playlistStore.
													lastModified;
					if (maxAgeMillis > 0L &&
						(millisecondsSinceLastModify
								< 0L ||
						millisecondsSinceLastModify >
								maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						loadedPlaylist = null;
					}
					else {
						loadedPlaylist =
								new Playlist(playlistStore, this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(
								loadedPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
				loadedPlaylist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				loadedPlaylist = null;
			}
		}
		
		return loadedPlaylist;
	}
	
	private void savePlaylist(Playlist playlist,
			String filename) {
		// A null playlist or a null or empty filename is rejected before any file is opened.
		if (playlist == null ||
			filename == null ||
			"".equals(filename)) {
			setStatus(
				PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
			// While the status is SAVING, onDestroy leaves this store's state alone.
			playlistStore =
					new Playlist.Store(playlist);
			if (playlistStore != null) {
				playlistStore.state =
						Playlist.Store.State.BUSY;
				
				DataOutputStream dos = null;
				try {
					// The inner try marks the store FAILED and rethrows to the outer catch. Its
					// finally flushes and then closes, and it closes even if the flush throws; an
					// error from flush or close also reaches the outer catch.
					try {
						dos = new DataOutputStream(
							new BufferedOutputStream(
								this.openFileOutput(
									filename,
									MODE_PRIVATE)));
						playlistStore.write(dos);
						playlistStore.state =
							Playlist.Store.State.DONE;
					} catch (IOException e) {
						playlistStore.state =
							Playlist.Store.State.FAILED;
						throw e;
					} finally {
						if (dos != null) {
							try {
								dos.flush();
							} finally {
								dos.close();
							}
						}
					}
				
					// SAVED is set only after the stream has been flushed and closed.
					setStatus(PlaylistStatus.SAVED);
						// Broadcast the fact our playlist has been saved...
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(FILENAME_EXTRA,
							filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					
					setStatus(
						PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	// The currently loaded playlist
	private static Playlist loadedPlaylist;
	/**
	 * Volatile, because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status =
			PlaylistStatus.UNKNOWN;
	private volatile Playlist.Store playlistStore;
	private volatile Playlist.Expander playlistExpander;
	/**
	 * Set only in onStartCommand and never cleared, so it holds for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Also names the SharedPreferences file that holds the status.
	 */
	private static final String PACKAGE_AND_CLASS_NAME =
			"com.syvazo.mestrino.Audio509397.PlaylistManager";
	
	// Handle these actions via instances of this class
	private static final String LOAD_ACTION = PACKAGE_AND_CLASS_NAME + ".action.LOAD";
	private static final String EXPAND_ACTION = PACKAGE_AND_CLASS_NAME + ".action.EXPAND";
	private static final String SAVE_ACTION = PACKAGE_AND_CLASS_NAME + ".action.SAVE";
	public static final String CANCEL_ACTION = PACKAGE_AND_CLASS_NAME + ".action.CANCEL";
}
