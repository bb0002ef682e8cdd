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
 * Background service that loads, expands and saves the playlist.
 */
public class Audio625375_PlaylistManager extends IntentService {

    /** Prefix of the names of all intent extras */
    private static final String EXTRA_PREFIX = "com.quaderio.bird_sounds_collection.PlaylistManager.";

    /** The broadcast manager for sending messages */
    private LocalBroadcastManager broadcastManager;

    /**
     * Boolean indicating whether the process has been canceled
     */
    private volatile boolean cancelled;

    /**
     * Loader for reading and writing the playlist
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder class for expanding the playlist
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Status of this manager
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The current playlist shared by all components
     */
    private static Playlist currentPlaylist;


    /**
     * Constructor.
     */
    public Audio625375_PlaylistManager() {

        // Just use the name of this class as the name for the base class
        super(Audio625375_PlaylistManager.class.getSimpleName());
    }

    /**
     * Helper method: Create an intent to perform the action <code>LOAD</code>
     * without a maximum age.
     * @param context
     *         The context
     * @param fileName
     *         Name of the file containing the playlist
     */
    static Intent createLoadIntent(Context context, String fileName) {

        // The action must match the LOAD comparison in onHandleIntent, which builds the same
        // prefix plus "action.LOAD".
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Audio625375_PlaylistManager.class);

        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
        // the age limit is positive. Without this extra, onHandleIntent falls back to a one-day
        // limit.
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /**
     * Returns the playlist only when the file loads and passes the age check. Otherwise it returns
     * null, and the status records why. A timeToLive of 0 or less accepts any age.
     */
    private Playlist loadPlaylist(String fileName, long timeToLive) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when this load
                // began.
                long millis = System.currentTimeMillis();
                loader.load(this, fileName);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    long elapsed = millis - loader.timestamp;
                    // A negative elapsed time, where loadedAt is later than now, also counts as
                    // stale. Example: a limit of 86400000 and an elapsed time of 90000000 give
                    // STALE.
                    if (timeToLive > 0 && (elapsed < 0 || elapsed > timeToLive)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, but the static currentPlaylist is
                        // only replaced later, in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file is reported as NOT_FOUND, separate from ERROR_LOADING, so
                // receivers can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Get the status for the specified context
     *
     * @param cw
     *         The context
     * @return The
     *         {@link PlaylistStatus status}
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        // UNKNOWN is returned while no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preference file name must match the one saveStatus writes to, or the status read
        // here never changes.
        SharedPreferences pers =
                cw.getSharedPreferences("com.quaderio.bird_sounds_collection.Audio625375.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (pers != null && pers.contains("STATUS")) {
            String code = pers.getString("STATUS", PlaylistStatus.UNKNOWN
                    .name());
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(code);
        }
        return status;
    }

    /**
     * Get the prefix of each action
     * @return The prefix of the action names
     */
    public static String getActionPrefix() {

        return "com.quaderio.bird_sounds_collection.Audio625375.PlaylistManager.";
    }


    /**
     * Set the current playlist
     *
     * @param playlist Playlist to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so one value is shared by all callers and service instances in the
        // process.
        currentPlaylist = playlist;

    }


    /**
     * Save the specified playlist
     * @param playlist
     *         The playlist to save
     * @param fileName
     *         The name of the file to store the playlist
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean error = false;
        // A null playlist, or a null or empty name, skips the save and ends as ERROR_SAVING. The
        // error broadcast still carries the name, which may be null.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            error = true;
        } else {
            // While the status is SAVING, isBusy returns true and onDestroy does not mark the
            // loader cancelled.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    // PLAYLIST_SAVED is sent only after save returns without an exception.
                    broadcastPlaylistSaved(fileName);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    error = true;
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Set the status of this manager and save that status in the shared
     * preferences
     *
     * @param status
     *         The new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field supplies the STATUS extra in this instance's broadcasts. The stored copy is
        // what the static getStatus, isBusy and isLoading read.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Broadcast a 'playlist saved' message to all interested receivers
     *
     * @param fileName
     *         Name of the file to save the playlist
     */
    private void broadcastPlaylistSaved(String fileName) {

        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast" + ".PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save the status under the given key
     *
     * @param key Key used for location in shared preferences
     * @param status The status to save.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences pers = getSharedPreferences(
                "com.quaderio.bird_sounds_collection.Audio625375.PlaylistManager", Context.MODE_PRIVATE);
        if (pers != null) {
            SharedPreferences.Editor editor = pers.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a later getStatus call sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error message. This method always broadcasts the
     * <var>STATUS</var> and <var>FILENAME</var> or
     * <var>PLAYLIST ID</var> if either value is specified in the method params
     *
     * @param fileName   file name to be considered
     * @param playlistId The ID to be considered
     */
    private void broadcastError(String fileName, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast" + ".ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The reason sent is the status field, so setStatus must be called before this method.
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if(fileName != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get the current playlist
     * @return The current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Get the playlist expansion status of this manager
     * @param cw
     *         The context
     * @return <var>true</var> if expanding a playlist, <var>false</var>
     *         otherwise
     */
    static boolean isExpanding(ContextWrapper cw) {

        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Get the loading status of this manager
     * @param cw
     *         The context
     * @return <var>true</var> if loading or expanding a playlist,
     *         <var>false</var> otherwise
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Get the busy status of this manager
     * @param cw
     *         The context
     * @return <var>true</var> if expanding a playlist or saving the current
     *         playlist, <var>false</var> otherwise
     */
    static boolean isBusy(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Perform one-time initialization
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before any intent is handled, because every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Perform tear-down actions.
     */
    @Override
    public void onDestroy() {
        // A load in progress is marked cancelled on teardown, but not while the status is SAVING.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle an intent.
     * 
     * @param intent
     *            The intent to handle
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String fileName;
        String playlistId;
        long timeToLive;

        Playlist playlist;

        if (intent != null) {
            action = intent.getAction();

            // Actions are matched by their full string. An intent with no action or an unknown one
            // changes nothing.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");

                // Without this extra, a stored playlist older than one day (86400000 ms = 24 h) is
                // treated as stale.
                timeToLive = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 86400000L);

                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, timeToLive);
                    // This is checked after loading because onStartCommand can set these flags
                    // from another thread while loadPlaylist runs.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent out = new Intent();
                                out.setAction(getActionPrefix() + "broadcast" + ".PLAYLIST_LOADED");
                                out.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only after a load that succeeded
                                // and was not cancelled.
                                currentPlaylist = playlist;
                                out.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
                                out.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(out);
                            }
                        } else {
                            Intent out = new Intent();
                            out.setAction(getActionPrefix() + "broadcast" + ".PLAYLIST_NOT_LOADED");
                            out.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded, such as STALE or
                            // NOT_FOUND.
                            out.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                            out.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
                            broadcastManager.sendBroadcast(out);
                        }
                    }
                } else {
                    // A null or empty file name never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy so that setCurrentPlaylist cannot swap the playlist in the
                // middle of expansion.
                Playlist current = currentPlaylist;
                if (current != null) {
                    playlistId = current.id;
                    // All four resource ids are needed. 0 is never a valid resource id, so a
                    // missing extra makes getStringArray throw.
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                    boolean saveAfterExpand = false;
                    fileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                    // A null name also sets saveAfterExpand when the flag is true. savePlaylist
                    // then reports ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra(
                            EXTRA_PREFIX
                                    + "extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpand = true;
                    }

                    Resources res;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        playlist = null;
                        return;
                    } else if (current != null
                            && (res = getResources()) != null) {

                        expander = new Playlist.PlaylistBuilder(current.id,
                                current.folder);

                        expander.ownerClassName = current.ownerClassName;

                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] desc = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(trackTypesResId);
                            // The builder is given the current playlist's track arrays before
                            // setTracks receives the resource arrays.
                            expander.filesPath = current.filesPath;
                            expander.titlesPath = current.titlesPath;
                            expander.descriptionsPath = current.descriptionsPath;
                            expander.trackTypesPath = current.trackTypesPath;
                            playlist = expander.setTracks(files, titles, desc,
                                    types).build();

                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // Cancellation wins: a playlist built after cancel is thrown away, and
                    // currentPlaylist stays as it was.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent out = new Intent();
                            out.setAction(getActionPrefix()
                                    + "broadcast" + ".PLAYLIST_EXPANDED");
                            out.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            out.putExtra(EXTRA_PREFIX
                                    + "extra."
                                    + "PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(out);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expansion needs a playlist from an earlier successful LOAD.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix()
                    + "action.SAVE").equals(action)) {
                // The status is set before savePlaylist checks its arguments, so a missing
                // playlist still ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                fileName = intent
                        .getStringExtra(EXTRA_PREFIX
                                + "extra.FILENAME");

                savePlaylist(playlist, fileName);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }

        }
    }

    /**
     * Same as the base class method but provides special handling for the
     * "<code>CANCEL</code>" action.
     * @param intent
     *            The intent to handle
     * @param flags
     *            Additional data about this start request
     * @param startId
     *            A unique integer representing this specific request to start
     *            (can be used for stopping)
     * @return An integer indicating what semantics the system should use for
     *         the service's current started state: <br>
     *         <code>START_STICKY</code>: Means the service is needed (within
     *         reason) to run explicitly and indefinitely,<br>
     *         <code>START_NOT_STICKY</code>: Means the service should not be
     *         recreated if the system needs to reclaim resources,<br>
     *         <code>START_REDELIVER_INTENT</code>: Means the service is being
     *         stopped in the middle of its work and, if necessary, should be
     *         recreated and the intent it was working on redelivered
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here rather than queued. IntentService runs onHandleIntent on a single
        // worker thread, so a queued cancel would only arrive after the current job.
        if (intent != null) {
            if ((getActionPrefix() + "action.CANCEL").equals(intent
                    .getAction())) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                // The CANCEL intent still goes to the base class below, where it is queued and
                // then ignored by onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
