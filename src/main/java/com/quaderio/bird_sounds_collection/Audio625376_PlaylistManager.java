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
 * Loads, expands and saves the current playlist in the background.
 *
 * Requests arrive as intents started with <code>startService</code>.
 * Results are sent as local broadcasts, and the status of the manager
 * is kept in shared preferences so that it can be queried with
 * {@link #getStatus(android.content.ContextWrapper)} from any instance.
 */
public class Audio625376_PlaylistManager extends IntentService {
    /** Prefix of the action names. */
    private static final String actionPrefix = "com.quaderio.bird_sounds_collection.Audio625376.PlaylistManager.";
    /**
     * Base for the extra names and the shared preferences name; the extras use it without the
     * "Audio625376" part that the action names have.
     */
    private static final String packageName = "com.quaderio.bird_sounds_collection";

    /**
     * Actions for intents that start the service (with <code>startService</code>).
     *
     * @see #ACTION_REQUEST_LOAD_PLAYLIST
     * @see #ACTION_REQUEST_EXPAND_PLAYLIST
     * @see #ACTION_REQUEST_SAVE_PLAYLIST
     * @see #ACTION_REQUEST_CANCEL
     */
    private static final String ACTION_REQUEST_PREFIX = actionPrefix + "action.";
    /**
     * (<code>startService</code>) Load the file specified by the filename
     * in the {@link #EXTRA_FILENAME} String extra.
     *
     * @see #loadPlaylist(String, long)
     */
    public static final String ACTION_REQUEST_LOAD_PLAYLIST = ACTION_REQUEST_PREFIX + "LOAD";
    /**
     * (<code>startService</code>) Expand the current Playlist with the
     * resource string arrays given in the {@link #EXTRA_FILES_RES_ID},
     * {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID} and
     * {@link #EXTRA_TRACK_TYPES_RES_ID} extras, and save it afterwards if
     * {@link #EXTRA_SAVE_AFTER_EXPANDING} is set.
     */
    public static final String ACTION_REQUEST_EXPAND_PLAYLIST = ACTION_REQUEST_PREFIX + "EXPAND";
    /**
     * (<code>startService</code>) Save the current Playlist to the file
     * specified by the filename in the {@link #EXTRA_FILENAME} String extra.
     *
     * @see #savePlaylist(Playlist, String)
     */
    private static final String ACTION_REQUEST_SAVE_PLAYLIST = ACTION_REQUEST_PREFIX + "SAVE";
    /**
     * Cancel the current loading or expanding.
     *
     * @see #onStartCommand(android.content.Intent, int, int)
     * @see #onDestroy()
     */
    public static final String ACTION_REQUEST_CANCEL = ACTION_REQUEST_PREFIX + "CANCEL";
    /**
     * Actions for notification broadcasts.
     */
    private static final String ACTION_BROADCAST_PREFIX = actionPrefix + "broadcast.";
    /**
     * Broadcast to indicate that the requested playlist has been
     * loaded.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Notifications of completed saving of playlist
     */
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS, and EXTRA_FILENAME or EXTRA_PLAYLIST_ID only when they are known.
     */
    public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    /**
     * Carries EXTRA_STATUS, which gives the reason the playlist was not loaded, and
     * EXTRA_FILENAME.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * Carries the EXTRA_PLAYLIST_ID of the expanded playlist.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Extras for intents to start the service and for intents sent
     * as broadcasts by this service.
     */
    private static final String EXTRA_PREFIX = packageName + ".PlaylistManager.extra.";
    /** The filename (as a String) of a file to load or save a Playlist. */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /** The ID of a Playlist in a broadcast notification. */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * The name() of a PlaylistStatus constant, as a String, in error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /** The maximum age, in milliseconds, of a loaded playlist
     * before it counts as stale. */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /** IDs of resources (of type String[]), passed as an int
     * extra in the intent: string array holding filenames. */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    /** IDs of resources (of type String[]), passed as an int
     * extra in the intent: string array holding titles. */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    /** IDs of resources (of type String[]), passed as an int
     * extra in the intent: string array holding descriptions. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /** ID of resource (of type String[]), passed as an int
     * extra in the intent: string array holding track types. */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /** The flag to save a Playlist after expanding it, as a boolean
     * extra in the intent to request expanding. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Default maximum age (one day) of a loaded playlist when the load intent has no age extra.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MSECS = 86400000L;

    /** Local broadcast manager: sends the notifications of this service. */
    private LocalBroadcastManager broadcaster;
    /**
     * getStatus and saveStatus must both use this name, or the status written here is never read.
     */
    private static final String sharedPreferencesName = packageName + ".Audio625376.PlaylistManager";
    /**
     * Shared preferences key under which the status of this manager is stored.
     *
     * @see #setStatus(PlaylistStatus)
     */
    public static final String KEY_PLAYLIST_MANAGER_STATUS = "STATUS";
    /**
     * Last status set by this instance; setStatus keeps it equal to the stored one, and
     * broadcastError reports it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader doing the work of loading or saving, so that it can be
     * cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The builder of the current expansion, kept so that cancelling and onDestroy can stop it.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * A flag to indicate that the user cancelled the process.
     */
    private volatile boolean cancelled;
    /**
     * The current Playlist, shared by all instances of this service.
     */
    private static Playlist currentPlaylist;

    /**
     * Constructor.  Every service must have a constructor that takes no arguments.
     */
    public Audio625376_PlaylistManager() {
        // Name of the worker thread; IntentService handles the intents one at a time on that
        // thread.
        super("Audio625376_PlaylistManager");
    }

    /**
     * A max age of 0 turns the age check off, so the file loads however old it is; without this
     * extra the one-day default would apply.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadPlaylistIntent = new Intent(ACTION_REQUEST_LOAD_PLAYLIST, null, context, Audio625376_PlaylistManager.class);
        loadPlaylistIntent.putExtra(Audio625376_PlaylistManager.EXTRA_FILENAME, filename);
        loadPlaylistIntent.putExtra(Audio625376_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadPlaylistIntent;
    }

    /**
     * Reads the status last stored in shared preferences.
     *
     * @param contextWrapper the Context to access shared preferences
     * @return the stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // The stored value must be the name() of a PlaylistStatus constant, as written by
        // saveStatus; valueOf throws on any other string.
        PlaylistStatus estatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(KEY_PLAYLIST_MANAGER_STATUS)) {
            estatus = PlaylistStatus.valueOf(sp.getString(KEY_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return estatus;
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Static, so the playlist set here is seen by every instance of the service.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio625376_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Handles a LOAD intent.
     *
     * @param filename The name of the file to load a Playlist from.
     * @param maxAgeMillis The maximum age of the loaded data; 0 or less means no limit.
     * @return The loaded Playlist, or null if it was stale, cancelled or could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader newLoader = loader;
        Playlist playlist = null;
        if (newLoader == null) {
            return playlist;
        }
        PlaylistStatus loadStatus;

        try {
            // Taken before prepare, so the age is measured from when the load began.
            long loadStartTime = System.currentTimeMillis();
            loader.load(this, filename);  // prepare the Playlist loader object

            // If the loader was cancelled or failed, no status is set here and null is returned;
            // the caller checks for cancellation.
            if (!loader.isCancelled() && !loader.isFailed()) {
                // For example, a timestamp of 1,000 and a start of 86,401,000 give an age of
                // 86,400,000, exactly the one-day default, which is not yet stale because the test
                // is strictly greater.
                long loadAge = loadStartTime - loader.timestamp;
                // A limit of 0 or less skips the check; with a limit, a timestamp later than the
                // start time (negative age) also counts as stale.
                if (maxAgeMillis > 0l && (loadAge < 0 || loadAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told only after the status is FRESH.
                AudioService.onPlaylistLoaded(playlist);
            }
            return playlist;
        } catch (FileNotFoundException ex) {
            // This catch must come before the IOException one, since FileNotFoundException is a
            // subclass; that order gives a missing file its own NOT_FOUND status.
            loadStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException ex) {
            ex.printStackTrace();
            loadStatus = PlaylistStatus.ERROR_LOADING;
        }

        // Reached only through one of the catches; the status names the exception.
        setStatus(loadStatus);
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
     * without writing anything.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a cancel request that arrives during the save reaches this
        // loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored value in step; other instances read only the stored one
     * through getStatus.
     */
    private void setStatus(PlaylistStatus nstatus) {
        status = nstatus;
        saveStatus(KEY_PLAYLIST_MANAGER_STATUS, nstatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so getStatus sees the new value as soon as setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus nstatus) {
        SharedPreferences sp = getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, nstatus.name());
        editor.commit();
    }

    /**
     * Reports the current status field, so setStatus must be called first for the broadcast to
     * name the right status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the stored status, so they reflect the last status written by any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return  (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        // The broadcaster must exist before onHandleIntent sends anything; it runs after onCreate.
        super.onCreate();
        // Get a local broadcast manager
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels loading or expanding that is still in progress.
     */
    @Override
    public void onDestroy() {
        // A loader doing a save is not cancelled while SAVING, so the file write can finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand, save and cancel requests.
     *
     * @param intent The request; its action selects what is done, its extras
     * give the filename and resource IDs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;  // do not change status!
        }
        final String action = intent.getAction();

        /**
         * Handle the action to read a playlist from a file
         */
        if (ACTION_REQUEST_LOAD_PLAYLIST.equals(action)) {
            // Set before the filename check, so isLoadingOrExpanding reports true from the start
            // of the request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // One day when the extra is absent; createLoadIntent passes 0 for no limit.
            long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MSECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxPlaylistAge);  // a synchronous call
            // The cancelled flag is set by onStartCommand on the main thread while this runs on
            // the worker thread.
            if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            /**
             * Status is already set.
             * Broadcast that the playlist was not loaded.
             */
            if (playlist == null) {
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // EXTRA_STATUS holds STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
                return;
            }
            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast, so receivers that call getCurrentPlaylist get the
                // new playlist.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcast);
            }
            return;
        }

        /**
         * Handle the action to expand the current playlist.
         * It may be saved afterwards by the caller's request.
         */
        if (ACTION_REQUEST_EXPAND_PLAYLIST.equals(action)) {
            // Set first, so isExpanding and the other queries report true while the checks below
            // run.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist current = currentPlaylist;
            // Without a current playlist there is nothing to expand; the error broadcast has
            // neither a filename nor an ID.
            if (current == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = current.id;
            // All four IDs must be given; 0 is not a valid resource ID, and getStringArray throws
            // Resources.NotFoundException for it.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; a null filename still counts, and savePlaylist
            // then reports ERROR_SAVING.
            boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist playlist;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                playlist = null;
                return;

            } else {
                Resources res = getResources();
                if (res != null) {
                    // Stored in the field before building, so a cancel request can reach it; it
                    // keeps the ID and title of the current playlist.
                    builder = new Playlist.PlaylistBuilder(current.id, current.name);
                    builder.ownerClassName = current.ownerClassName;
                    if (builder != null) {
                        String[] filenames = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The metadata is copied so the expanded playlist keeps the description,
                        // version, author and date of the current one.
                        Playlist.PlaylistBuilder currentBuilder = builder;
                        currentBuilder.description = current.description;
                        currentBuilder.version = current.version;
                        currentBuilder.author = current.author;
                        currentBuilder.date = current.date;
                        playlist = currentBuilder.setTracks(filenames, titles, descriptions, trackTypes).build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            }

            /**
             * User cancelled
             */
            if (builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            /**
             * Playlist expanded successfully
             */
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before currentPlaylist is replaced, and it is passed the
                // expanded playlist.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers see the expanded playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
                // The save follows the expanded broadcast, and the status then moves on to SAVED
                // or ERROR_SAVING.
                if (saveAfter) {
                    savePlaylist(playlist, filename);
                }

            } else {  // Playlist did not expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }

        /**
         * Handles a save playlist request: saves the current playlist.
         */
        if (ACTION_REQUEST_SAVE_PLAYLIST.equals(action)) {
            // The current playlist is saved; if there is none, savePlaylist sets ERROR_SAVING and
            // broadcasts the error.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            return;
        }
        /**
         * The cancel action is handled in onStartCommand; nothing is done here.
         */
        if (ACTION_REQUEST_CANCEL.equals(action)) {
            // This intent also reaches the queue, because onStartCommand passes it to super after
            // acting on it.
            return;
        }
    }

    /**
     * Handles the cancel action and stops the service.
     *
     * @param intent The intent for the service to process.
     * @param flags Additional data sent.
     * @param startId Identifying number for the request.
     * @return the result from the parent method invocation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent runs on the worker thread, so a cancel
        // reaches the work already in progress; this is why loader, builder and cancelled are
        // volatile.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_REQUEST_CANCEL.equals(action)) {
                // Checked by the load and expand branches after their work returns.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
