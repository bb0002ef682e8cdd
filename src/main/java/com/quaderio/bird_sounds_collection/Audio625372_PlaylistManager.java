/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through in-process LocalBroadcastManager broadcasts named by the
 * constants below. Every state change goes through setStatus, which keeps the status in a volatile
 * field and in private SharedPreferences, so the static getStatus, isLoading, isExpanding and
 * isBusy can query it without a service instance. The last loaded or expanded playlist sits in the
 * static currentPlaylist, which EXPAND builds on and SAVE writes out. A CANCEL intent is caught in
 * onStartCommand on the main thread and flags the worker through the volatile cancelled, loader
 * and expander fields.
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

public class Audio625372_PlaylistManager extends IntentService {

    public static final String ACTION_PREFIX =
        "com.quaderio.bird_sounds_collection.Audio625372.PlaylistManager.";

    public static final String BROADCAST_ACTION_PREFIX =
        ACTION_PREFIX + "broadcast.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
        BROADCAST_ACTION_PREFIX + "ERROR";

    public static final String EXTRA_PREFIX =
        "com.quaderio.bird_sounds_collection.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Preferences file shared by putStatus and the static getStatus; the status is stored under
     * PREFS_STATUS_KEY as the enum constant's name.
     */
    private static final String PREFS_NAME =
        "com.quaderio.bird_sounds_collection.Audio625372.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * In-memory copy of the last status. broadcastError and the NOT_LOADED broadcast read it, so
     * setStatus must run before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. Nothing in this class sets it back to false, so once set, every
     * later LOAD in the same instance ends as CANCELLED_LOADING.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the loader for both loading and saving, so the cancel paths in onStartCommand and
     * onDestroy reach whichever ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so the playlist outlives a single service instance and stays readable through
     * getCurrentPlaylist while the process lives.
     */
    private static Playlist currentPlaylist;

    public Audio625372_PlaylistManager() {
        super("Audio625372_PlaylistManager");
    }

    /**
     * A max age of 0 turns the age check in loadPlaylist off. An intent without this extra gets
     * the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio625372_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader finishes neither cancelled nor failed and passes the
     * age check, and then it also hands the playlist to AudioService. If the loader ends cancelled
     * or failed without throwing, the status stays at whatever the caller set, LOADING for
     * onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus error;
            try {
                // The time is read before loading, so the load's own duration does not count
                // against maxAge. With maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                // the difference exceeds maxAge, so the status becomes STALE and null is returned.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long loadedAt = loader.timestamp;
                    // A positive maxAge rejects playlists older than it (or dated in the future)
                    if (maxAge <= 0L ||
                        ((now - loadedAt) >= 0 && (now - loadedAt) <= maxAge)) {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                return result;
            } catch (FileNotFoundException e) {
                error = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                error = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(error);
        }
        return result;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
     * the playlist in a fresh loader to write it, then ends as SAVED with a saved broadcast or
     * ERROR_SAVING with an error broadcast. Both outcomes set the status before broadcasting.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
            return;
        }
        PlaylistStatus error = PlaylistStatus.ERROR_SAVING;
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(error);
                broadcastError(filename, (String) null);
            }
        }
    }

    /**
     * The field is set first and then persisted, so both the in-process readers and getStatus see
     * the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(PREFS_STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Falls back to UNKNOWN when the key is absent. valueOf throws IllegalArgumentException for a
     * string that is not a constant name, but putStatus only ever writes names.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS_KEY)) {
                status = PlaylistStatus.valueOf(
                    prefs.getString(PREFS_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus called right after setStatus returns
                // the new value. The call blocks, but this runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status field as EXTRA_STATUS. Each id extra is added only when non-null,
     * so receivers must expect it may be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context).equals(PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as loading too. Together with isBusy this makes EXPANDING both loading and
     * busy, LOADING only loading, and SAVING only busy.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status.equals(PlaylistStatus.LOADING) ||
            status.equals(PlaylistStatus.EXPANDING));
    }

    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status.equals(PlaylistStatus.SAVING) ||
            status.equals(PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish. Otherwise a running or pending loader is
        // marked CANCELLED. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() ||
                loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
        // IntentService delivers intents here one at a time on its worker thread. CANCEL does
        // nothing here because onStartCommand has already acted on it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86,400,000 ms (one day); createLoadIntent always
                // passes 0, which disables the check.
                final long maxAge = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String) null);
                    return;
                }
                // Checked after loading, because a CANCEL can arrive mid-load. It wins even if a
                // playlist was returned, in which case AudioService was already told but
                // currentPlaylist is left unchanged.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, (String) null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a successful, uncancelled load.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, 
                            playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here tells receivers why nothing loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader failed without an exception.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Resources resources;
                Playlist playlist = null;
                // Takes a local copy of the static field, so a concurrent setCurrentPlaylist
                // cannot change the playlist mid-build.
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    // Each resource id defaults to 0 when its extra is missing, and that 0 is
                    // passed straight to getStringArray below.
                    final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                    // A null filename passes the empty-string test. With the flag set,
                    // savePlaylist then gets null and broadcasts ERROR_SAVING right after the
                    // expanded broadcast.
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, current.id);
                        return;
                    } else if (current != null &&
                        (resources = getResources()) != null) {
                        // The builder copies the id, name, owner class and the four path fields
                        // from the current playlist; only the track arrays come from resources.
                        expander = new Playlist.PlaylistBuilder(
                            current.id, current.name);
                        expander.ownerClassName = current.ownerClassName;
                        if (expander != null) {
                            String [] files = resources.getStringArray(
                                filesResId);
                            String [] titles = resources.getStringArray(
                                titlesResId);
                            String [] descriptions = resources.getStringArray(
                                descriptionsResId);
                            String [] trackTypes = resources.getStringArray(
                                trackTypesResId);
                            expander.filesPath = current.filesPath;
                            expander.descriptionsPath =
                                current.descriptionsPath;
                            expander.titlesPath = current.titlesPath;
                            expander.trackTypesPath =
                                current.trackTypesPath;
                            playlist = expander.setTracks(files, titles,
                                descriptions, trackTypes).build();
                        }
                    }
                    // Checked after the build, because a CANCEL from onStartCommand may have
                    // cancelled the expander meanwhile.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                        return;
                    } else if (playlist != null) {
                        // EXPANDED is set before AudioService and receivers are notified; an
                        // optional save afterwards moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before savePlaylist, which checks its arguments again and may
                // downgrade to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {}
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean canceled = false;
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                canceled = true;
            }
        }
        if (canceled) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
