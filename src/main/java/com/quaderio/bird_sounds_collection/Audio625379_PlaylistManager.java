/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The static loadedPlaylist links the requests:
 * a load sets it, an expand reads it as its base and replaces it, and a save writes it to a file.
 * Each status change is stored both in a volatile field and in SharedPreferences, so the static
 * helpers can answer from any context without reaching the running service. A cancel request is
 * handled in onStartCommand on the main thread before it is queued. It raises a flag, cancels any
 * live loader or builder and stops the service.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * IMPORTANT: This service is only used for serial tasks on the same Thread.
 * No parallel execution or handling of priority will occur.
 */
public class Audio625379_PlaylistManager extends IntentService {


    /**
     * Request actions that onHandleIntent dispatches on; ACTION_CANCEL is acted on earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD =
            "com.quaderio.bird_sounds_collection.Audio625379.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.quaderio.bird_sounds_collection.Audio625379.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.quaderio.bird_sounds_collection.Audio625379.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.quaderio.bird_sounds_collection.Audio625379.PlaylistManager.action.CANCEL";
    /**
     * Returned unchanged by getPackagePrefix.
     */
    private static final String PREFIX = "com.quaderio.bird_sounds_collection.Audio625379.PlaylistManager.";
    /**
     * SharedPreferences file where persistStatus stores the status under the key "STATUS" and
     * readStatus reads it back.
     */
    private static final String PREFERENCES_NAME =
            "com.quaderio.bird_sounds_collection.Audio625379.PlaylistManager";
    private static final String EXTRA_FILENAME =
            "com.quaderio.bird_sounds_collection.PlaylistManager.extra.FILENAME";

    /**
     * Ids of string array resources used by an expand request; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.quaderio.bird_sounds_collection.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.quaderio.bird_sounds_collection.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.quaderio.bird_sounds_collection.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.quaderio.bird_sounds_collection.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the expand request also carries a non-empty filename.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.quaderio.bird_sounds_collection.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Missing from an intent, this reads as 86400000 ms (one day); createLoadIntent sets 0, which
     * turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.quaderio.bird_sounds_collection.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Public so receivers can read these extras from error, not-loaded and loaded broadcasts.
     */
    public static final String EXTRA_STATUS =
            "com.quaderio.bird_sounds_collection.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.quaderio.bird_sounds_collection.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Broadcast actions sent through LocalBroadcastManager; each carries CATEGORY_DEFAULT.
     */
    public static final String ACTION_PLAYLIST_LOADED =
            "com.quaderio.bird_sounds_collection.Audio625379.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            "com.quaderio.bird_sounds_collection.Audio625379.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.quaderio.bird_sounds_collection.Audio625379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED =
            "com.quaderio.bird_sounds_collection.Audio625379.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_ERROR =
            "com.quaderio.bird_sounds_collection.Audio625379.PlaylistManager.broadcast.ERROR";
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and set its state while
     * the worker thread may be using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * Set by each expand and kept afterwards, so a later load in the same instance also checks
     * whether it was cancelled.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only in onStartCommand and never cleared, so once set it affects every later load and
     * expand handled by this instance.
     */
    private volatile boolean cancelled;


    /**
     * In-memory copy of the persisted status; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives the service instance, which IntentService destroys once its
     * queue is empty.
     */
    private static Playlist loadedPlaylist;

    public Audio625379_PlaylistManager() {
        super("Audio625379_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load the given playlist file.
     * If the service is already performing a task this action will be queued.
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        // The 0L max age makes loadPlaylist skip the staleness test, because that test needs
        // maxAge > 0.
        Intent i = new Intent(ACTION_LOAD, null, context, Audio625379_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, playlistFileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    /**
     * Loads a playlist file
     * @return The {@link Playlist} which represents the playlist file OR null, if it could not
     * be loaded or is too old.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        // The loader is stored in a field so the main thread can cancel it through onStartCommand
        // or onDestroy.
        PlaylistStatus loadStatus;
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Time is taken before loading, so load time does not count toward the playlist's
                // age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long age = now - playlistFile.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age
                    // exceeds maxAge, so the result is STALE and null is returned; a negative age
                    // (a future timestamp) is also treated as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistFile.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                // A cancelled or failed load that throws nothing returns null and leaves the
                // status at LOADING, as set by onHandleIntent.
                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first;
                // in the other order this clause could never be reached.
                loadStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(loadStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so callers need only a context. Enum valueOf throws if the
     * stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME,
                MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    public static String getPackagePrefix() {
        return PREFIX;
    }

    /**
     * Replaces the playlist that later expand and save requests work from.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio625379_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
    @SuppressWarnings("ConstantConditions")
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
        // broadcast, without ever entering SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces any loading one in the field; onDestroy does not cancel
            // it while the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Announce that save is completed
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or when save throws an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * The field and the preferences are both updated before this returns, so readStatus agrees
     * with the in-memory status straight after.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }
    // local broadcast service, because it's faster and secure by design,
    // since the broadcast will not be left the application.
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Announce that
     * {@link #savePlaylist(Playlist, String)}
     * is completed.
     */
    private void broadcastPlaylistSaved(String filename) {
        // Relies on localBroadcastManager, which is set in onCreate before any intent is handled.
        Intent playlistSaved = new Intent();
        // set action
        playlistSaved.setAction(ACTION_PLAYLIST_SAVED);
        // set required category
        playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSaved.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(playlistSaved);
    }
    /**
     * commit writes synchronously; this is called through setStatus, which runs only on the worker
     * thread.
     */
    private void persistStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }
    /**
     * Announce an error together with the current status.
     */
    private void broadcastError(String filename, String playlistId) {
        // Receivers tell a cancellation from a load, expand or save failure by the status name
        // attached here.
        Intent exception = new Intent();
        // set action
        exception.setAction(ACTION_PLAYLIST_ERROR);
        // set required category
        exception.addCategory(Intent.CATEGORY_DEFAULT);
        // send Status currently set to this PlaylistManager,...
        exception.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) exception.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) exception.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(exception);
    }
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    /**
     * Like the two helpers below, this reads the persisted status rather than the field, so it
     * works without an instance of the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before onHandleIntent, which relies on it for every broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader being used for a save is left running; only a load still running or pending is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread, one queued intent at a time, so
        // requests never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent carry 0 here; only an intent without the extra
                // gets the one-day default.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is detected three ways: the service flag, the loader's state,
                    // or an expander left from an earlier expand in this instance.
                    if (!cancelled && (playlistFile == null ||
                                !playlistFile.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Playlist loaded
                                Intent playlistLoaded = new Intent();
                                // set Action
                                playlistLoaded.setAction(ACTION_PLAYLIST_LOADED);
                                // set required category
                                playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so receivers that call
                                // getLoadedPlaylist see the new playlist.
                                loadedPlaylist = playlist;
                                playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                                playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(playlistLoaded);
                            }
                        } else {
                            // No playlist was loaded, tell the receivers together with the status
                            Intent playlistNotLoaded = new Intent();
                            // set PLAYLIST_NOT_LOADED Action
                            playlistNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            // set required Category
                            playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status explains the miss: STALE, NOT_FOUND, ERROR_LOADING, or
                            // LOADING when the loader failed without throwing.
                            playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(playlistNotLoaded);
                        }
                    } else {
                        // A cancelled load is reported as an error, even if a playlist was
                        // produced.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already set by a load or setLoadedPlaylist; without
                // one the outer else reports ERROR_EXPANDING.
                final Playlist basePlaylist = loadedPlaylist;
                Playlist newPlaylist = null;

                if (basePlaylist != null) {
                    String playlistId = basePlaylist.id;

                    @SuppressWarnings("UnusedAssignment")
                    Resources resources = null;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a cancel that arrives first skips
                    // the build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null &&
                            (resources = getResources()) != null) {
                        // The new playlist keeps the base's id, name, owner, description, version,
                        // author and source, but its tracks come only from the four resource
                        // arrays.
                        expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                        expander.ownerClassName = basePlaylist.ownerClassName;
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId),
                                    titles = resources.getStringArray(titlesResId),
                                    descriptions = resources.getStringArray(descriptionsResId),
                                    trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = basePlaylist.description;
                            expander.version = basePlaylist.version;
                            expander.author = basePlaylist.author;
                            expander.source = basePlaylist.source;
                            newPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A builder cancelled during build wins over any result it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before it is announced.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        // Announce new Playlist
                        if (newPlaylist != null) {
                            Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so the expanded playlist becomes the
                            // base for later expand and save requests.
                            loadedPlaylist = newPlaylist;
                            playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(playlistExpanded);
                        }
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again for valid input, so this line only matters when
                // the input is rejected.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // rather than waiting behind the request in progress.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null) expander.cancel();
            // Stopping the service runs onDestroy, which cancels any loader or builder still
            // pending.
            stopSelf();
        }
        // The cancel intent is still queued; when it reaches onHandleIntent its branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
