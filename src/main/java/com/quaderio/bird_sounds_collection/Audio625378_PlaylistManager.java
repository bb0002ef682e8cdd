/*
 * Runs playlist loading, expansion and saving on a background worker thread and reports each
 * outcome through app-local broadcasts. The intent's action picks a branch in onHandleIntent.
 * ACTION_CANCEL is handled earlier, in onStartCommand, so it can set flags while a queued job is
 * still running. Status changes are kept both in a volatile field and in a private
 * SharedPreferences file, where the static getStatus helpers read them. The playlist most recently
 * loaded or expanded is held in a static field, and the expand and save actions take their input
 * from it.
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

/**
 * As an IntentService, it handles started intents one at a time on a single worker thread, so
 * load, expand and save requests run in the order they were started.
 */
public class Audio625378_PlaylistManager
		extends IntentService
{
	private static final String PLAYLIST_MANAGER_PREFIX =
		"com.quaderio.bird_sounds_collection.Audio625378.PlaylistManager.";

	public static String getPrefix()
		{ return(PLAYLIST_MANAGER_PREFIX); }

	// Action strings for messages sent to PlaylistManager:
	private static final String ACTION_PREFIX = getPrefix() + "action.";
	/**
	 * onHandleIntent acts on these actions, but a CANCEL intent takes effect in onStartCommand
	 * before it is queued.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

	// Action strings for messages broadcast by PlaylistManager:
	private static final String BROADCAST_PREFIX = getPrefix() + "broadcast.";
	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this app's
	 * process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Extra strings for messages sent to PlaylistManager:
	private static final String EXTRA_PREFIX = "com.quaderio.bird_sounds_collection.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * loadPlaylist skips the age check when this value is zero or negative, and onHandleIntent
	 * falls back to one day when the extra is absent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * These four extras give the ids of the string-array resources that are passed together to
	 * PlaylistBuilder.setTracks during an expand.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Only the EXPAND branch reads this flag, and an empty filename turns the save off.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Extra strings for messages broadcast by PlaylistManager:
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Holds the name() of a PlaylistStatus, which getStatus also stores under KEY_STATUS.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// Preferences file holding the status:
	private static final String PREFS_NAME = "com.quaderio.bird_sounds_collection.Audio625378.PlaylistManager";

	private static final String KEY_STATUS = "STATUS";

	// default maximum playlist age: one day
	private static final long MAX_PLAYLIST_AGE = 86400000L;

	/**
	 * The field is static so it lasts beyond one service instance, since an IntentService stops
	 * once its queue is empty.
	 */
	private static Playlist latestPlaylist = null;
	/**
	 * The volatile fields are written by onStartCommand on the main thread and read by the worker
	 * thread in onHandleIntent.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder builder = null;
	/**
	 * This is assigned in onCreate, and every broadcast helper relies on it being non-null.
	 */
	private LocalBroadcastManager broadcaster = null;

	public Audio625378_PlaylistManager()
		{ super("Audio625378_PlaylistManager"); }

	static void setPlaylist(Playlist p)
		{ latestPlaylist = p; }

	static Playlist getPlaylist()
		{ return(latestPlaylist); }

	/**
	 * A max age of 0 turns the staleness check off, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audio625378_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return(intent);
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
	 * or failed. The status it sets tells these cases apart. For example, a timestamp two days old
	 * against a one-day limit gives an age of 172,800,000, which is over 86,400,000, so the result
	 * is STALE and null.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		try
		{
			loader = new Playlist.PlaylistLoader();
			if (loader != null)
			{
				// The time is read before loading, so the measured age leaves out the time spent
				// reading the file.
				long currMilliSecs = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// When the loader is cancelled or has failed, no status is set here, so the
				// LOADING status set by the caller stays.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long ageMilliSecs = currMilliSecs - loader.timestamp;
					// A negative age, meaning a timestamp after the current time, also counts as
					// stale.
					if (maxAgeMilliSecs > 0L && (ageMilliSecs < 0L || ageMilliSecs > maxAgeMilliSecs))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
		}
		catch (FileNotFoundException e)
			{ setStatus(PlaylistStatus.NOT_FOUND); }
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return(playlist);
	}

	/**
	 * Broadcasts read the in-memory copy for EXTRA_STATUS, and other components read the stored
	 * copy through getStatus.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		putStatus(KEY_STATUS, value);
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS))
			return(PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name())));
		return(PlaylistStatus.UNKNOWN);
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, since an expand may be
		// followed by a save.
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes to disk synchronously on the worker thread, so the status is
				// stored before the next step runs.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		// When the playlist is null, nothing is broadcast.
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static reference is stored before sending, so a receiver that calls getPlaylist
			// gets this playlist.
			setPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast. The playlist is wrapped in a new loader stored in the shared field, which a
	 * cancel can reach, but onDestroy leaves it alone while the status is SAVING.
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
			catch (IOException e)
				{ e.printStackTrace(); }
		}
		// reached when the playlist could not be saved
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Including the current status lets a receiver tell failure kinds apart, for example
		// CANCELLED_LOADING from ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onDestroy()
	{
		// a save in progress is left alone; other running work is cancelled
		if (status != PlaylistStatus.SAVING &&
			loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		// The builder is cancelled whatever the status is.
		if (builder != null &&
			(builder.isPending() || builder.isRunning()))
			builder.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always sets 0 here. Intents built some other way get the
				// one-day default.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					MAX_PLAYLIST_AGE);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// if task was cancelled or user cancelled loading, do not
						// use results
					if (cancelled || (loader != null && loader.isCancelled()) ||
						(builder != null && builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// Without a cancellation, a null playlist leaves a status of STALE,
						// NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed, and
						// EXTRA_STATUS carries it.
						if (playlist == null)
						{
							Intent results = new Intent();
							results.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							results.addCategory(Intent.CATEGORY_DEFAULT);
							results.putExtra(EXTRA_STATUS, status.name());
							results.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(results);
						}
						else
							broadcastPlaylistLoaded(filename, playlist);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion uses the static playlist as its template, so a load or earlier expand
				// must have set it first.
				Playlist oldPlaylist = getPlaylist();
				if (oldPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistID = oldPlaylist.id;
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID,
					0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID,
					0);
				int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
					0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
					0);
				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean savePlaylist =
					!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// if task was cancelled or user cancelled expanding, do not
					// use results
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				else if (oldPlaylist != null)
				{
					Resources resources = this.getResources();
					if (resources != null)
					{
						// The builder copies the id, name, owner, description, category, author
						// and version, so the expanded playlist keeps its identity and only its
						// tracks are rebuilt.
						builder = new Playlist.PlaylistBuilder(oldPlaylist.id,
							oldPlaylist.name);
						builder.ownerClassName = oldPlaylist.ownerClassName;
						if (builder != null)
						{
							String[] files = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descs = resources.getStringArray(descsResID);
							String[] trackTypeStrings = resources.getStringArray(trackTypesResID);
							builder.description = oldPlaylist.description;
							builder.category = oldPlaylist.category;
							builder.author = oldPlaylist.author;
							builder.version = oldPlaylist.version;
							playlist = builder.setTracks(files, titles, descs, trackTypeStrings).build();
						}
					}
				}
				// A cancel during the build discards its result even if build returned a playlist.
				if (builder != null && builder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist. The static reference is replaced
					// only below.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null)
					{
						Intent results = new Intent();
						results.setAction(BROADCAST_PLAYLIST_EXPANDED);
						results.addCategory(Intent.CATEGORY_DEFAULT);
						// The static reference is replaced before the broadcast, so receivers that
						// read it get the expanded playlist.
						setPlaylist(playlist);
						results.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(results);
					}
					// The save moves the status from EXPANDED on to SAVING and then to SAVED or
					// ERROR_SAVING.
					if (savePlaylist)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again itself, and it reports ERROR_SAVING when no
				// playlist has been loaded yet.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so broadcasts always have a broadcaster.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread when an intent is started, before IntentService queues it,
		// so a cancel can reach work already running on the worker thread.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (builder != null)
					builder.cancel();
				// The cancel intent is still passed to super and queued, and onHandleIntent takes
				// no action for it.
				stopSelf();
			}
		}
		return(super.onStartCommand(intent, flags, startId));
	}
}
