/*
 * Runs playlist loading, saving and expansion as queued background work, and reports each outcome
 * through local broadcasts and a status stored in shared preferences. Callers send LOAD, SAVE,
 * EXPAND or CANCEL intents, and createLoadIntent builds a load request. The static status queries
 * read the stored status, so any component can check it without a running service. A load reads a
 * file through a PlaylistLoader, rejects it when older than a maximum age, and on success stores
 * the result as the static current playlist; save and expand both work on that playlist. CANCEL is
 * acted on as soon as it arrives, so a load or expansion still in progress ends with a cancelled
 * status instead of a result.
 */
package com.quaderio.bird_sounds_collection;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio625373_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name starts with this prefix; getActionPrefix exposes it so other
	 * code can match them.
	 */
	private static final String PACKAGE_PREFIX = "com.quaderio.bird_sounds_collection.Audio625373.PlaylistManager.";
	private static final String ACTION_PREFIX = PACKAGE_PREFIX + "action.";
	private static final String EXTRA_PREFIX = "com.quaderio.bird_sounds_collection.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";
	
	private static final String PREFS_NAME = "com.quaderio.bird_sounds_collection.Audio625373.PlaylistManager";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in an int before widening to
	 * long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
		
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ERROR = BROADCAST_PREFIX + "ERROR";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * Key under which setStatus writes the status name, and which getStatus reads back.
	 */
	private static final String STATUS = "STATUS";

	
	/**
	 * One loader field serves both load and save; each operation replaces it, so cancel and
	 * onDestroy act on whichever task ran last. It is volatile because onStartCommand and
	 * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	
	/**
	 * Set by a CANCEL intent and never cleared in this class, so every later load or expand
	 * handled by this instance counts as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status, read by the broadcasts and by onDestroy; the stored copy
     * is what the static queries see.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Any status name that has never been stored reads as UNKNOWN, because that is the default
	 * passed to getString.
	 */
	static PlaylistStatus getStatus(ContextWrapper caller) {
		
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = caller.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			
			String name = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			
			ret = PlaylistStatus.valueOf(name);
			
		}
		
		return ret;
		
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper caller) {
		
		boolean ret = false;
		
		PlaylistStatus status = getStatus(caller);
		
		if (status != null) {
			
			ret = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
			
		}
		
		return ret;
		
	}
	
	static boolean isExpanding(ContextWrapper caller) {
		
		boolean ret = false;
		PlaylistStatus status = getStatus(caller);
		ret = status == PlaylistStatus.EXPANDING;	
		return ret;
		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper caller) {
		
		boolean ret = false;
		
		PlaylistStatus status = getStatus(caller);
		if (status != null) {
			ret = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
		}
		
		return ret;
		
	}
	
	
	/**
	 * Updates both copies of the status; each state change in the handlers goes through here.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		status = newStatus;
		
		persistStatus(STATUS, newStatus);
		
	}
	
	private void persistStatus(String option, PlaylistStatus newStatus) {
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				
				editor.putString(option, newStatus.name());
				// commit writes synchronously, so a getStatus call made right after this sees the
				// new value.
				editor.commit();

			}
			
		}
		
	}
	
	public Audio625373_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio625373_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// Must run before any intent is handled, since every broadcast method uses this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				// The status stays LOADING unless loadPlaylist replaces it; a load that the loader
				// reports as failed leaves it at LOADING, and the not-loaded broadcast carries
				// that status.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Default is one day; createLoadIntent passes 0, which turns the age check off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if ((filename != null) && (!"".equals(filename))) {
				
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
						
					// A result is reported only when no cancel flag is set and neither task
					// reports itself cancelled; otherwise the load ends as CANCELLED_LOADING, even
					// if a playlist was read.
					if ((!cancelled) 
							&& ((fileTask == null) || (!fileTask.isCancelled())) 
							&& ((expandTask == null) || (!expandTask.isCancelled()))) {
						
						if (playlist != null) {
							
							broadcastPlaylistLoaded(filename, playlist);
							
						} else {
							
							broadcastPlaylistNotLoaded(filename);
							
						}
						
					} else {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
						
					}
					
				} else {
					
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				// Saves the static current playlist; savePlaylist reports ERROR_SAVING if there is
				// none.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				String playlistId = null;
								
				if (playlist != null) {
					
					playlistId = playlist.id;
					
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
											
					String filename = intent.getStringExtra(EXTRA_FILENAME);
						
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					playlist = expand(playlist, filesResourceId, titlesResourceId, descriptionsResourceId, trackTypesResourceId);
						
					// The builder's cancel state is checked before the result, so a cancel wins
					// even if build returned a playlist.
					if ((expandTask != null) && (expandTask.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
						
					} else if (playlist != null) {
							
						setStatus(PlaylistStatus.EXPANDED);
						
						// The audio service is told first, then the broadcast sets the new
						// playlist as current; a requested save runs only after both.
						AudioService.onPlaylistExpanded(playlist);
						
						broadcastPlaylistExpanded(playlist);
						
						if (saveAfterExpanding) {
							
							savePlaylist(playlist, filename);
							
						}
						
					} else if (!cancelled) {
						
						// A cancel that expand() already reported is not reported again as an
						// error.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
												
					}
					
				} else {
										
					// No current playlist means nothing to expand, so the error carries no
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, playlistId);
					
				}													
				
			} else if (ACTION_CANCEL.equals(action)) {
				
				// Cancelling is handled in onStartCommand
				
			}
			
		}
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// IntentService handles intents one at a time on its worker, but onStartCommand runs on
		// the main thread when an intent arrives, so CANCEL takes effect here at once instead of
		// waiting behind queued work.
		if (intent != null) {
			
			if (ACTION_CANCEL.equals(intent.getAction())) {
				
				cancelled = true;
								
				if (fileTask != null) {
				
					// Sets the loader state directly; the load path checks isCancelled on this
					// loader after load returns.
					fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
					
				}
				
				if (expandTask != null) {
					
					expandTask.cancel();
					
				}
				
				this.stopSelf();
				
			}
			
		}
		
		return super.onStartCommand(intent, flags, startId);
		
	}

	@Override
	public void onDestroy() {
		
		// A save in progress is left to finish, so its file is not cut short; expansion is
		// cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			
			if (fileTask != null) {
			
				if ((fileTask.isRunning()) || (fileTask.isPending())) {
					
					fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
					
				}
				
			}
			
		}
		
		if (expandTask != null) {
			
			if ((expandTask.isRunning()) || (expandTask.isPending())) {
				
				expandTask.cancel();
				
			}
			
		}
		
		super.onDestroy();
		
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		
		if (playlist != null) {
			
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        // The current playlist is set before sending, so a receiver that calls
	        // getCurrentPlaylist sees the expanded one.
	        setCurrentPlaylist(playlist);
	        
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        
	        broadcastManager.sendBroadcast(intent);
			
		}
		
	}

	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // The status name tells receivers which failure occurred, for example CANCELLED_EXPANDING
        // or ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
        	
        	intent.putExtra(EXTRA_FILENAME, filename);
        	
        }
        
        if (playlistId != null) {
        	
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        	
        }
        
        broadcastManager.sendBroadcast(intent);
		
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		
		if (playlist != null) {
			
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        // As with expansion, the new playlist becomes current before receivers are told.
	        setCurrentPlaylist(playlist);
	        
	        intent.putExtra(EXTRA_FILENAME, filename);
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        
	        broadcastManager.sendBroadcast(intent);
			
		}
		
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio625373_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Carries the status, such as STALE or NOT_FOUND, so receivers can tell why nothing was
        // loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(intent);
		
		
	}

	private void broadcastPlaylistSaved(String filename) {
		
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(intent);
		
	}
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
		
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist ret = null;
		
		fileTask = new Playlist.PlaylistLoader();
		
		if (fileTask != null) {
			
			try {
				
				// The time is taken before the file is read, so the read time does not count
				// toward the playlist's age.
				long currentTime = System.currentTimeMillis();
				
		        fileTask.load(this, filename);
		       
		        if (!fileTask.isCancelled()) {
		        	
			        if (!fileTask.isFailed()) {
			        	
			        	long age = currentTime - fileTask.timestamp;
			        	
			        	// A maximum of zero or less skips the check; otherwise the age must lie
			        	// within 0 to the maximum. With the default of 86,400,000 ms, a file
			        	// timestamped 25 hours ago has an age of 90,000,000, so the status is
			        	// STALE and null is returned. A timestamp in the future gives a negative
			        	// age and is also stale.
			        	if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
			        		
				        	ret = fileTask.createPlaylist(this);
				        	
				        	setStatus(PlaylistStatus.FRESH);
				        	
				        	AudioService.onPlaylistLoaded(ret);
			        		
			        	} else {
			        		
			        		setStatus(PlaylistStatus.STALE);
			        		
			        	}
			        	
			        }
			        
		        }
		        	        
			} catch (FileNotFoundException fe) {
				
				// Caught before IOException because FileNotFoundException is a subclass and needs
				// its own status.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException ioe) {
				
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);

			}
			
		}
				
		return ret;
		
	}
	
	private Playlist expand(Playlist playlist, int filesResourceId, int titlesResourceId, int descriptionsResourceId, 
			int trackTypesResourceId) {

		Playlist ret = null;
		
		// An expand that arrives after a cancel reports the cancel here and returns null;
		// onHandleIntent then skips its own error broadcast.
		if (cancelled) {
			
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			
			broadcastError(null, playlist.id);
			
		} else if (playlist != null) {
			
			Resources resources = getResources();

			if (resources != null) {
				
				expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
				
				expandTask.ownerClassName = playlist.ownerClassName;
				
				if (expandTask != null) {
					
					// The four resource arrays are passed together to setTracks as per-track
					// files, titles, descriptions and types; a missing extra gives resource id 0.
					String[] files = resources.getStringArray(filesResourceId);
					
					String[] titles = resources.getStringArray(titlesResourceId);
					
					String[] descriptions = resources.getStringArray(descriptionsResourceId);
					
					String[] trackTypes = resources.getStringArray(trackTypesResourceId);
					
					// Preserve old settings
					expandTask.shuffleMode = playlist.shuffleMode;
					expandTask.currentIndex = playlist.currentIndex;
					expandTask.repeatMode = playlist.repeatMode;
					expandTask.currentPosition = playlist.currentPosition;
														
					// The built playlist keeps the old id, name and owner but has a new track
					// list.
					ret = expandTask.setTracks(files, titles, descriptions, trackTypes).build();
					
				}
				
			}
			
		}
		
		return ret;
		
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist, a null filename or an empty filename all skip to the ERROR_SAVING path
		// below.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			
			setStatus(PlaylistStatus.SAVING);

			fileTask = new Playlist.PlaylistLoader(playlist);
			
			if (fileTask != null) {
			
				try {
				
					fileTask.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
	
					// Returning here keeps a successful save from falling through to the error
					// status.
					return;
	
				} catch (IOException ioe) {
					
					ioe.printStackTrace();
	
				}
				
			}
			
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
		
	}
	
	static Intent createLoadIntent(Context appContext, String filename) {
		
		// The explicit component routes the intent to this service, where onHandleIntent matches
		// ACTION_LOAD.
		Intent i = new Intent(Audio625373_PlaylistManager.ACTION_LOAD, null, appContext, Audio625373_PlaylistManager.class);
		i.putExtra(Audio625373_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		
		return i;
		
	}
	
	public static String getActionPrefix() {
		
		return PACKAGE_PREFIX;
		
	}

}
