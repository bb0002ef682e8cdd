/*
 * Shows a fixed list of audio tracks in a RecyclerView, plays them through a bound audio service
 * and keeps each row's download state in step with a bound cache service. The playlist is either
 * built directly from resource arrays in onCreate or loaded and expanded by
 * Audio625375_PlaylistManager, which reports back through local broadcasts to
 * PlaylistManagerReceiver. Each new playlist is handed to the service by syncPlaylistWithService
 * and redrawn by refreshList, which also restarts CacheSyncTask. onStart binds both services and
 * registers three receivers, and onStop releases them, so service calls and broadcasts are only
 * expected between those two callbacks. Context-menu actions carry the track index as the menu
 * item id, and the ringtone actions pass through a chain of permission screens that keeps its
 * request in pendingRequestCode and pendingTrackIndex.
 */
package com.quaderio.bird_sounds_collection;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own row click and row
 * context-menu listener for PlaylistAdapter, so every user action lands in a method of this class.
 */
public class Audio625375 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Shared preferences file holding the REPEAT_MODE key, written by setRepeatMode and read by
     * loadRepeatMode; the saved list scroll index goes to getPreferences instead, a different
     * file.
     */
    private static final String PREFS_NAME = "com.quaderio.bird_sounds_collection.SoundBoardActivity";

    /**
     * The REQUEST_SET_ values serve both as the stored pendingRequestCode and as the request code
     * given to requestPermissions, so onRequestPermissionsResult can map a result back to the
     * sound type that was asked for.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Used only with startActivityForResult for the WRITE_SETTINGS system screen, and matched in
     * onActivityResult.
     */
    private static final int REQUEST_GRANT_WRITE_SETTINGS = 50;

    /**
     * Sound types handed to SetRingtoneService and to getSoundTypeName; requestRingtonePermission
     * and onRequestPermissionsResult translate each REQUEST_SET_ code to one of these, and
     * getSoundTypeName throws on any other value.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Ids for the managed dialogs: showDialog creates each through onCreateDialog once and fills
     * it through onPrepareDialog on every show.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_PROGRESS_ID = 3;

    /**
     * Context-menu group ids; onCreateItemContextMenu uses the track index as the item id, so
     * onContextItemSelected dispatches on the group and treats the item id as the track index.
     */
    private static final int GROUP_SET_AS_RINGTONE = 1;
    private static final int GROUP_SET_AS_NOTIFICATION = 2;
    private static final int GROUP_SET_AS_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_GET_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_GET_FROM_CACHE = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_ABORT = 18;
    private static final int GROUP_DELETE_CACHE_ITEM = 19;

    /**
     * When true, the first track is played as soon as both the playlist and the audio service
     * exist; onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean autoPlayPending;

    /**
     * Used by saveListIndex and restoreListIndex to keep the list's scroll position across visits.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Inflated once when the track info dialog is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Means a refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner when it sees it, and it is saved across recreation
     * under StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * True when the track list has to be expanded by the playlist manager rather than built
     * inline; it decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set when the activity is being recreated for a configuration change, so onDestroy and
     * onUserLeaveHint leave playback running; onPause clears it before the retain callback can set
     * it again.
     */
    private boolean retainingConfig;

    /**
     * Track info dialog contents, kept in fields and saved in the instance state so a recreated
     * activity can redisplay the same text at the same scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Non-null once cacheConnection has connected; the sync task and context actions use it
     * directly, and fall back to starting the cache service with an intent when it is absent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * At most one sync runs; startCacheSync cancels the previous task before starting a new one,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Track whose info is being fetched: set by the context menu before the progress dialog is
     * shown, read by onPrepareDialog to start the fetch, and parcelled into the saved state so a
     * fetch interrupted by recreation is restarted.
     */
    AudioItem pendingTrackInfo;
    /**
     * Assigned in audioConnection and nulled in onDestroy; onServiceDisconnected only clears
     * audioBound, so callers test this field for null rather than the bound flag.
     */
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    private MenuItem refreshMenuItem;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Current playlist; replaced by the inline builder, by playlist manager broadcasts, or by the
     * service's own instance when the service already holds the same playlist, in which case both
     * share one object.
     */
    private Playlist playlist;
    private PlaylistHolder cacheHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Looked up lazily by showStatusText and dropped in onStop and playTrackAt so the next use
     * finds the view again.
     */
    private TextView trackTitleView;

//    region Fields

    private static boolean sFirstRun = true;

    /**
     * Static, so one helper serves every instance of this activity; isParentReachable delegates to
     * it.
     */
    private static AndromoActivity.ThemeHelper sActivityHelper = new AndromoActivity.ThemeHelper();

    /**
     * The running track info fetch; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when results are shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track info dialog is open; OK and cancel clear it, and it is saved so a
     * recreated activity knows to refill the dialog.
     */
    boolean showingTrackInfo;
    /**
     * A uri compared by isNewHtml: a live stream whose uri equals it is not fetched again. It is
     * saved and restored under the key LastBad7Html; volatile makes writes from any thread visible
     * to the others.
     */
    volatile String lastBadHtml;

    /**
     * Keeps the refresh item in the options menu; only expandable playlists need it.
     */
    private boolean needRefreshAction;
    /**
     * Each flag gates one group of context-menu entries or the share action; each starts as true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private boolean timeHidden = false;
    /**
     * audioBound becomes true on connection, bindRequested as soon as bindService is called;
     * onStart checks both so it does not bind twice, and onStop unbinds when either is set because
     * a bind still pending must be released too.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;

    /**
     * -1 means no label chosen yet; onCreate fills in ListeningTextHelper's default id, which the
     * share fallbacks use.
     */
    int listeningLabelId = -1;
    /**
     * The ringtone request waiting on a permission screen: a REQUEST_SET_ code and a track index,
     * set together and reset together to -1 when the request is finished or dropped.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by setRepeatMode, so quick repeated taps replace its text instead of
     * queueing several toasts.
     */
    private Toast statusToast = null;
    private int defaultPrimaryColor = -536870913;
    private int defaultSecondaryColor = -536870913;
    private int toolbarColor;
    private String statusText;
    /**
     * Created on the thread that constructs the activity, and used to post dialog work from the
     * track info callbacks to that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate, -1 if no display was available; onPause compares
     * against it to decide whether to stop playback.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when there is none; whichever of
     * onServiceConnected and refreshList first has both a playlist and the service plays it and
     * resets it.
     */
    private int autoPlayTrack = -1;

//    endregion

//    region Classes

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is ignored unless the service holds this activity's playlist, so
         * playback from another playlist cannot change this list or its status text.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!Audio625375.this.isServicePlayingCurrent())
            {
                return;
            }

            // A state change can alter how any row looks, so the whole list is redrawn rather than
            // one row.
            if ("com.quaderio.bird_sounds_collection.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.STATE");
                int playerType = intent.getIntExtra("com.quaderio.bird_sounds_collection.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.quaderio.bird_sounds_collection.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar and the elapsed time text are updated only when a seek bar is
                // present; the position is shown through TimeFormatter.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.quaderio.bird_sounds_collection.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.quaderio.bird_sounds_collection.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.quaderio.bird_sounds_collection.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.quaderio.bird_sounds_collection.broadcast.ERROR".equals(action))
            {
                // The message goes to the track title line and into statusText, so it is also
                // restored after recreation.
                String message = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    showStatusText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to the playlist manager: adopts a loaded or expanded playlist, falls back to
     * expanding when loading fails, and stops the refresh spinner when expansion finishes or
     * fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.quaderio.bird_sounds_collection.Audio625375.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, because it compares the
                // service's playlist with the old one: the service gets the new playlist only if
                // it had none or was holding this screen's playlist.
                boolean play = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat and shuffle modes are read before the swap and copied onto the loaded
                // playlist, so the file's stored modes do not override the user's current ones.
                final Playlist.PlaylistRepeatMode mode = getRepeatMode();
                final Playlist.PlaylistShuffleMode shuffle = getShuffleMode();

                Playlist pl = Audio625375_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;

                    // Order matters: the service's current track is first carried into the new
                    // playlist, then the list is redrawn with it, then it is written back to the
                    // manager's file.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    savePlaylist();
                    if (play)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.quaderio.bird_sounds_collection.Audio625375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved copy could be used, so the list is rebuilt from the resource arrays;
                // that reply arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.quaderio.bird_sounds_collection.Audio625375.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as for a loaded playlist, without savePlaylist, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean play = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.PlaylistRepeatMode mode = getRepeatMode();
                final Playlist.PlaylistShuffleMode shuffle = getShuffleMode();

                Playlist pl = Audio625375_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;

                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (play)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Ends the spinner that expandPlaylist started.
                stopRefreshAnimation();
            }
            else if ("com.quaderio.bird_sounds_collection.Audio625375.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a status string that names no
                    // PlaylistStatus constant. Only ERROR_EXPANDING stops the spinner; other error
                    // statuses leave it running.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.quaderio.bird_sounds_collection.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.quaderio.bird_sounds_collection.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reconciles every track's cache record with the files on disk and with what the service is
     * playing, off the main thread; a true result means some record changed, and onPostExecute
     * then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
    {
        /**
         * Set by startCacheSync before execute; doInBackground reads all state through it.
         */
        Audio625375 activity;

        @Override
        protected final Boolean doInBackground(Object... params)
        {
            Playlist current = activity.playlist;
            boolean dataSetChanged = false;

            if (current != null &&
                activity.audioCacheService != null)
            {
                // With caching unavailable every file check fails, so each record marked cached is
                // reset to not downloaded.
                boolean cacheEnabled = CacheSettings.isAvailable();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // Bring the cache status of each track in line with the file system
                    // and with the service's playback state.
                    final boolean inCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentItem = inCurrentPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked on each pass so a sync replaced by startCacheSync or
                    // cancelled in onStop stops between tracks.
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                        {
                            continue;
                        }

                        String url = item.uri;
                        final boolean isCurrentItem = item.isSameAs(currentItem);
                        // Tracks the cache service has no record for are skipped here; only the
                        // current-track block below can touch them.
                        if (activity.audioCacheService.hasItem(url))
                        {
                            CacheItem ci = activity.audioCacheService.getItem(url);
                            // A record flagged cached whose file is gone, or with caching off, is
                            // marked not downloaded; for example a track whose cached file was
                            // deleted outside the app.
                            if (ci.cached)
                            {
                                if (!(cacheEnabled && activity.isCachedFileAvailable(ci.fileName)))
                                {
                                    // File has apparently been removed
                                    activity.audioCacheService.setDownloaded(url, false);
                                    dataSetChanged = true;
                                }
                            }
                            else if (ci.status == CacheItem.Status.DOWNLOADED)
                            {
                                if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName))
                                {
                                    activity.audioCacheService.setDownloaded(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                }
                                dataSetChanged = true;
                            }

                            final CacheItem.Status currentStatus = ci.status;
                            // With auto-download on, queued downloads are requested again, except
                            // live streams and tracks that cannot be downloaded.
                            if (resumeQueued &&
                                currentStatus == CacheItem.Status.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.requestDownload(item.uri);
                                }
                            }
                            else if ((currentStatus == CacheItem.Status.PLAYING ||
                                      currentStatus == CacheItem.Status.STREAMING) &&
                                     (!inCurrentPlaylist || !isCurrentItem))
                            {
                                activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                dataSetChanged = true;
                            }
                        }

                        // Update currently playing item
                        if (inCurrentPlaylist &&
                            isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                }
                                dataSetChanged = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                dataSetChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the cached files are verified.
                    int count = activity.playlist.size();
                    // Same file checks as above, with continue skipping tracks whose record needs
                    // no change so only real updates set dataSetChanged.
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                        {
                            continue;
                        }

                        String url = item.uri;
                        if (activity.audioCacheService.hasItem(url))
                        {
                            CacheItem ci = activity.audioCacheService.getItem(url);
                            if (ci.cached)
                            {
                                if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName))
                                {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(url, false);
                            }
                            else
                            {
                                if (ci.status != CacheItem.Status.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName))
                                {
                                    activity.audioCacheService.setDownloaded(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                }
                            }
                            dataSetChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return dataSetChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // Nothing is redrawn for a cancelled task.
            if (isCancelled())
            {
                return;
            }

            // Redraws only when a record changed and the list view still exists.
            if (result &&
                activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Toggles the visibility of the current time view
    private BlinkTimer timeTicker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (timeHidden)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // timeHidden holds the current visibility, so each run flips it.
                timeHidden = !timeHidden;
            }
        }
    });

    /**
     * Mirrors the service's playback position on the seek bar once a second; it reschedules itself
     * only while the service is playing, so it ends on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar == null)
            {
                return;
            }

            // The service reports -1 when it has no position; the bar is set to that value and the
            // time text shows 0:00.
            int position = audioService.getCurrentPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Links the activity with the audio service and reconciles their playlists when the link is
     * made.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries the service in its serviceRef, which is read here.
            audioService = (AudioService) ((AudioBinder) binder).serviceRef.get();
            audioBound = true;

            // Empty service: it gets this screen's playlist. Same playlist: the activity adopts
            // the service's own object so the current index and play state are shared, and the
            // adapter is pointed at it. A different non-empty playlist is left alone.
            if (playlist != null &&
                audioService != null)
            {
                Playlist pl = audioService.getPlaylist();
                if (pl == null || pl.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setContinuous(false);
                }
                else if (playlist.isSamePlaylist(pl))
                {
                    playlist = pl;
                    audioService.playerType = 1;
                    audioService.setContinuous(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(pl);
                    }
                }

                // Pending autoplay waits for the service; an explicit index wins over
                // autoPlayPending, so an intent with AutoPlayTrack 3 starts track 3 once
                // connected.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Links the activity with the cache service and, once connected, runs a sync so the rows show
     * real cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((AudioBinder) binder).serviceRef.get();
            cacheBound = true;

            // Records from audio_cache.dat are merged in before Audio625375_cache.dat is set as
            // this screen's cache file, and the sync runs only after both.
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.setCacheFile("Audio625375_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheHolder = null;
        }
    };

//    endregion

//    region Life Cycle

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the WRITE_SETTINGS screen the permission is checked again rather than trusting
        // resultCode; if granted, the stored ringtone request continues to the storage permission
        // step, otherwise it is dropped.
        switch (requestCode)
        {
            case REQUEST_GRANT_WRITE_SETTINGS:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 &&
                        pendingTrackIndex != -1)
                    {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the repeat indicator; each playback command is sent to the
     * service as a startService intent, so the service keeps running beyond this activity's bind.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        // Play hands this playlist to the service and starts it at the playlist's current index,
        // falling back to 0 when there is no playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;

                Intent service = new Intent(audioService.getPlayAction(), null,
                                            this,
                                            audioService.getClass());
                int index = playlist != null ?
                    playlist.getCurrentIndex() : 0;
                service.putExtra("com.quaderio.bird_sounds_collection.extra.TRACK_INDEX",
                                 index);
                service.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYER_TYPE",
                                 1);
                startService(service);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pause = new Intent(audioService.getPauseAction(), null,
                                          this,
                                          audioService.getClass());
                startService(pause);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stop = new Intent(audioService.getStopAction(), null,
                                         this,
                                         audioService.getClass());
                startService(stop);
            }
        }
        else if (id == R.id.prev)
        {
            // While the service holds this playlist it moves to the previous track itself;
            // otherwise only the local selection moves and the list is redrawn, and nothing plays.
            if (isServicePlayingCurrent())
            {
                // Let the audioService handle previous
                Intent prev = new Intent(audioService.getPrevAction(), null,
                                         this,
                                         audioService.getClass());
                startService(prev);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG)
                .show();
            }
        }
        else if (id == R.id.next)
        {
            // Same split as previous: the service advances when it holds this playlist, otherwise
            // only the local selection changes, with the advance marked MANUAL.
            if (isServicePlayingCurrent())
            {
                // Let the audioService handle next
                Intent next = new Intent(audioService.getNextAction(), null,
                                         this,
                                         audioService.getClass());
                startService(next);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG)
                .show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.PlaylistShuffleMode mode = getShuffleMode();
            if (mode == Playlist.PlaylistShuffleMode.SEQUENTIAL)
            {
                mode = Playlist.PlaylistShuffleMode.SHUFFLE;
                String message = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                mode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; setRepeatMode applies,
            // persists and toasts each step.
            Playlist.PlaylistRepeatMode mode = getRepeatMode();

            switch (mode)
            {
                case OFF:
                {
                    mode = Playlist.PlaylistRepeatMode.ONE_TRACK;
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, message);
                }
                break;

                case ONE_TRACK:
                {
                    mode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
                    String message = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, message);
                }
                break;

                case ALL_TRACKS:
                {
                    mode = Playlist.PlaylistRepeatMode.OFF;
                    String message = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, message);
                }
                break;

                default:
                    break;
            }
        }
    }

    /**
     * Dispatches context-menu actions by group id and uses the item id as the track index; returns
     * true for every group it handles.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int itemId = item.getItemId();
        // An item id of -1 carries no track index, so the item goes to the base class.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch (groupId)
        {
            // With WRITE_SETTINGS already held the request goes straight to the storage permission
            // step; otherwise the user is first sent to the system screen, and onActivityResult
            // resumes from there. The two other sound types follow the same path.
            case GROUP_SET_AS_RINGTONE:
            {
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(REQUEST_SET_RINGTONE, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
                    }
                }
            }
            break;

            case GROUP_SET_AS_NOTIFICATION:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(REQUEST_SET_NOTIFICATION, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, itemId);
                    }
                }
            }
            break;

            case GROUP_SET_AS_ALARM:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(REQUEST_SET_ALARM, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, itemId);
                    }
                }
            }
            break;

            // Shares the chosen track's now-playing text as plain text, or toasts when the
            // playlist or the track is missing.
            case GROUP_SHARE:
            {
                if (shareAllowed)
                {
                    Intent share = null;
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null)
                        {
                            String nowPlayingText = buildNowPlayingText(track);
                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to,
                                                           ListeningTextHelper.getText(this, listeningLabelId));
                            }

                            share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(this,
                                           R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG)
                            .show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG)
                        .show();
                    }
                    if (share != null)
                    {
                        startActivity(share);
                    }
                }
            }
            break;

            // Stores the track and opens the progress dialog; the fetch itself starts in
            // onPrepareDialog, which reads pendingTrackInfo.
            case GROUP_GET_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        pendingTrackInfo = track;
                        showDialog(DIALOG_PROGRESS_ID);
                    }
                }
            }
            break;

            // Only downloadable tracks that are not live streams are queued. The bound cache
            // service is called directly; without it a DOWNLOAD intent with AUTOPLAY false starts
            // the cache service instead.
            case GROUP_DOWNLOAD:
            {
            	if (playlist != null)
            	{
            		AudioItem track = playlist.getItem(itemId);
            		if (track != null)
            		{
            			if (track.isDownloadable())
            			{
            				if (!(track.type.isLiveStream()))
            				{
		                        if (audioCacheService != null)
		                        {
		                            audioCacheService.requestDownload(track.uri);
		                        }
		                        else
		                        {
		                            Intent download = new Intent(
		                                "com.quaderio.bird_sounds_collection.AudioCache.action.DOWNLOAD",
		                                null,
		                                getApplicationContext(),
		                                AudioCacheService.class);
		                            download.putExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI",
		                                              track.uri);
		                            download.putExtra("com.quaderio.bird_sounds_collection.extra.AUTOPLAY",
		                                              false);
		                            startService(download);
		                        }
            				}
            			}
            		}
            	}
            }
            break;

            // Deletes the cached file through the bound service, or through a DELETE intent when
            // none is bound.
            case GROUP_DELETE_CACHE_ITEM:
            {
            	if (playlist != null)
            	{
            		AudioItem track = playlist.getItem(itemId);
            		if (track != null)
            		{
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(track.uri);
                        }
                        else
                        {
                            Intent delete = new Intent(
                                "com.quaderio.bird_sounds_collection.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            delete.putExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI",
                                            track.uri);
                            startService(delete);
                        }
            		}
            	}
            }
            break;

            // Builds a PendingIntent for the audio service's PLAY action with the track index,
            // playlist id, manager prefix, title and a nested PendingIntent that reloads the
            // playlist file, so the download can start playback even after this activity is gone.
            case GROUP_DOWNLOAD_AND_PLAY:
            {
            	if (playlist != null)
            	{
            		AudioItem track = playlist.getItem(itemId);
	            	if (track != null)
	            	{
            			if (track.isDownloadable())
            			{
            				if (!(track.type.isLiveStream()))
            				{
		                		// Each PendingIntent gets a fresh IdGenerator request code;
		                		// PendingIntents that differ only in extras are matched by request
		                		// code, so reusing one with flags 0 would hand back the earlier
		                		// intent and its old extras.
		                		int code = IdGenerator.nextId();
		                        Playlist pl = playlist;
		                        String title = track.title;

		                        Intent intent = new Intent("com.quaderio.bird_sounds_collection.audio.action.PLAY",
		                                                   null,
		                                                   this,
		                                                   AudioService.class);
		                        intent.putExtra("com.quaderio.bird_sounds_collection.extra.TRACK_INDEX",
		                                        itemId);
		                        intent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYER_TYPE",
		                                        1);
		                        if (pl != null)
		                        {
		                            intent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYLIST_ID",
		                                            pl.id);
		                        }
		                        intent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYLIST_MANAGER_PREFIX",
		                                        Audio625375_PlaylistManager.getActionPrefix());
		                        if (title != null &&
		                            !title.isEmpty())
		                        {
		                            intent.putExtra("com.quaderio.bird_sounds_collection.extra.TITLE",
		                                            title);
		                        }

		                        Intent load = Audio625375_PlaylistManager.createLoadIntent(this,
		                                                                                   "Audio625375_playlist.json");
		                        intent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYLIST_LOAD_INTENT",
		                                        PendingIntent.getService(this, IdGenerator.nextId(), load, 0));

		                        PendingIntent pendingIntent = PendingIntent.getService(
		                            this,
		                            code,
		                            intent,
		                            0);
		                        if (pendingIntent != null)
		                        {
		                            // Download with autoplay: the bound cache service takes the
		                            // PendingIntent directly; otherwise it travels in the DOWNLOAD
		                            // intent as AUTOPLAY_INTENT with AUTOPLAY true.
		                            if (audioCacheService != null)
		                            {
		                                audioCacheService.download(track.uri,
		                                                           false,
		                                                           true,
		                                                           pendingIntent); // Download and play
		                            }
		                            else
		                            {
		                                // Request the cache Service to download the audio
		                                Intent download = new Intent(
		                                    "com.quaderio.bird_sounds_collection.AudioCache.action.DOWNLOAD",
		                                    null,
		                                    getApplicationContext(),
		                                    AudioCacheService.class);
		                                download.putExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI",
		                                                  track.uri);
		                                download.putExtra("com.quaderio.bird_sounds_collection.extra.AUTOPLAY",
		                                                  true);
		                                download.putExtra("com.quaderio.bird_sounds_collection.extra.AUTOPLAY_INTENT",
		                                                  pendingIntent);
		                                startService(download);
		                            }

		                            getAnalyticsEventName();
		                            getActivityTitleForAnalytics();
		                        }
		                        else
		                        {
		                            Toast.makeText(this,
		                                           R.string.error_unable_to_start_audio_service,
		                                           Toast.LENGTH_LONG).show();
		                        }
            				}
            			}
	            	}
            	}
            }
            break;

            // Cancels the track's download through the bound cache service; with no bound service
            // or no playlist nothing happens.
            case GROUP_GET_FROM_CACHE:
            {
            	if (playlist != null &&
            	    audioCacheService != null)
            	{
            		AudioItem track = playlist.getItem(itemId);
            		if (track != null)
            		{
	                    audioCacheService.cancelDownload(track.uri);
            		}
            	}
            }
            break;

            // Play and resume both restart the track through playTrackAt with the row's index.
            case GROUP_PLAY:
            case GROUP_RESUME:
            {
                int index = itemId;
                playTrackAt(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;

            // Pause, like stop below, acts only when the service holds this playlist and the
            // chosen row is its current track; any other row is ignored.
            case GROUP_PAUSE:
            {
                boolean playing = audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist());

                if (playing &&
                    playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType =
                        1;
                    audioService.setContinuous(false);

                    Intent service = new Intent(audioService.getPauseAction(), null,
                                                this,
                                                audioService.getClass());
                    startService(service);
                }
            }
            break;

            case GROUP_STOP:
            {
                boolean playing = audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (playing &&
                    playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 1;
                    audioService.setContinuous(false);

                    Intent service = new Intent(audioService.getStopAction(), null,
                                                this,
                                                audioService.getClass());
                    startService(service);
                }
            }
            break;

            // For the service's current track the player is reset and its downloaded flag cleared;
            // for any other track only the flag is cleared. Both need audioService non-null, and
            // the list is redrawn only if the cache service was reached.
            case GROUP_ABORT:
            {
                if (audioService != null &&
                    playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 1;
                        audioService.setContinuous(false);

                        audioService.resetPlayer();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setDownloaded(playlist.getUri(itemId), false);
                            changed = true;
                        }
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setDownloaded(playlist.getUri(itemId), false);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Groups not handled here go to the base class, which decides whether the item is
            // consumed.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the list, restores saved dialog and spinner state, and then either builds the
        // playlist from resource arrays, asks the manager to load it, or waits for a load already
        // in progress.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio625375_activity_title);

        recyclerView =
            (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the whole view when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        final int DEFAULT_EXPIRATION_MILLISECS = 86400000; // = 24*60*60*1000

        // Adjust listener code
        {
            if (listeningLabelId == -1)
            {
                listeningLabelId = ListeningTextHelper.getDefaultId(this);
            }
        }

        {
            boolean restoreTrackInfo = false;

            // A saved pendingTrackInfo means a track info fetch was running, so the dialog state
            // is treated as needing restoration as well; the keys must match those in
            // onSaveInstanceState.
            if (savedInstanceState != null)
            {
                showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                restoreTrackInfo = showingTrackInfo;
                lastBadHtml = savedInstanceState.getString("LastBad7Html");
                pendingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
                if (pendingTrackInfo != null)
                {
                    restoreTrackInfo = true;
                }
                trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                statusText = savedInstanceState.getString("StatusText");
                if (statusText != null)
                {
                    showStatusText(statusText);
                }
                refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
                playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }

            Intent intent = getIntent();
            if (intent != null)
            {
                // A track index passed by the launching intent; it is played once the playlist and
                // the service are both ready.
                autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
                boolean fromNotification =
                    intent.getBooleanExtra("fromNotification", false);
            }
            // Only an explicit AutoPlayTrack index triggers autoplay from a fresh start.
            autoPlayPending = false;

            // Check for a pending playlist load:
            if (!Audio625375_PlaylistManager.isLoading(this))
            {
                // Check to see if the playlist is expandable (unexpanded)
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio625375_track_types,
                                                           R.array.Audio625375_track_files);

                if (playlistExpandable)
                {
                    needRefreshAction = true;

                    long expiration = !showingTrackInfo && !restoreTrackInfo ?
                        DEFAULT_EXPIRATION_MILLISECS : 0;

                    loadPlaylist(expiration);
                }
                else
                {
                    // Not expandable: the playlist is built directly from four parallel resource
                    // arrays with the same id that expandPlaylist uses, and refreshList creates
                    // the adapter for it.
                    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                    builder.id = "Audio625375/playlist_2";
                    Playlist.PlaylistBuilder tracks = builder.addTracks(this,
                                                                        R.array.Audio625375_track_files,
                                                                        R.array.Audio625375_track_titles,
                                                                        R.array.Audio625375_track_descriptions,
                                                                        R.array.Audio625375_track_types);
                    tracks.source = Playlist.PlaylistSource.MANUAL;
                    tracks.shuffleMode = getShuffleMode();
                    tracks.repeatMode = getRepeatMode();
                    tracks.ownerClassName = this.getClass().getName();
                    playlist = tracks.build();
                    refreshList();
                }
            }
            else
            {
                // A load is already under way and its result will arrive through
                // PlaylistManagerReceiver once onStart registers it; only a fresh start computes
                // the expandable flags, a recreation keeps the restored ones.
                if (savedInstanceState == null)
                {
                    needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                                                                   R.array.Audio625375_track_types,
                                                                                   R.array.Audio625375_track_files);
                }
                if (Audio625375_PlaylistManager.isExpanding(this))
                {
                    startRefreshAnimation();
                }
            }
        }

        // Set Streaming volume bar
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad into the content layout
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Get display orientation
        WindowManager wm =
            (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs; showDialog reuses the created dialog on later shows, and
     * onPrepareDialog refills it each time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_PROGRESS_ID:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog builds a new one and onPrepareDialog starts a new fetch.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface arg0)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                });
            }
            break;

            case DIALOG_TRACK_INFO_ID:
            {
                // The inflated view is kept in trackInfoView for onPrepareDialog; OK and cancel
                // both clear showingTrackInfo so saved state does not reopen the dialog.
                LayoutInflater lif = LayoutInflater.from(this);
                trackInfoView = lif.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Shows share as an always-visible action when enabled, keeps the refresh item only when the
     * playlist needs refreshing, and starts a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Loads the ad again into the same layout after the base class's delayed load handling.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Stops playback unless the activity is being recreated for a configuration change, cancels
     * any track info fetch and drops the service reference so late callbacks find no service.
     */
    @Override
    public void onDestroy()
    {
        if (audioService != null &&
            !retainingConfig)
        {
            boolean playing = audioService.isPlaying();
            if (playing)
            {
                // The service's stop action is sent, not pause.
                Intent pause = new Intent(audioService.getStopAction(), null,
                                          this,
                                          audioService.getClass());
                startService(pause);
            }
        }

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the toolbar actions; repeat choices are collected into repeat and applied once after
     * the switch, without a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.PlaylistRepeatMode repeat = null;
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // The scroll position is saved first so the list returns to it after the expanded
                // playlist is shown.
                saveListIndex();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;

            case R.id.share:
            {
                StringBuilder message = new StringBuilder();

                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, and appends the uri of a remote track; for a title Robin on a
                // remote uri u the message is the listening_to text for Robin, a space and u.
                if (audioService != null &&
                    audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        message.append(getString(R.string.listening_to, title));
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null &&
                        track.isRemote())
                    {
                        if (message.length() > 0)
                        {
                            message.append(" ");
                        }
                        message.append(track.uri);
                    }
                }
                else
                {
                    // Check the playlist for any track
                    if (playlist != null &&
                        playlist.getCurrentIndex() != -1)
                    {
                        AudioItem track = playlist.getCurrentItem();
                        String text = buildNowPlayingText(track);
                        message.setLength(0);
                        message.append(text);
                    }
                }

                String m = message.toString();
                // An empty message falls back to the generic listening text for listeningLabelId.
                if (m.length() == 0)
                {
                    m = getString(R.string.listening_to,
                                  ListeningTextHelper.getText(this, listeningLabelId));
                }

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, m);
                startActivity(share);

                handled = true;
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stop = new Intent(audioService.getStopAction(), null,
                                             this,
                                             audioService.getClass());
                    startService(stop);
                }
                handled = true;
            }
            break;

            case R.id.shuffle_mode_on:
            {
                Playlist.PlaylistShuffleMode shuffle =
                    Playlist.PlaylistShuffleMode.SHUFFLE;
            }
            break;

            case R.id.shuffle_mode_off:
            {
                Playlist.PlaylistShuffleMode shuffle =
                    Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
            break;

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    repeat = Playlist.PlaylistRepeatMode.OFF;
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    repeat = Playlist.PlaylistRepeatMode.ONE_TRACK;
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    repeat = Playlist.PlaylistRepeatMode.ALL_TRACKS;
                    handled = true;
                }
            }
            break;

            // Always answers with the no current track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG)
                .show();

                handled = true;
            }
            break;
        }

        if (repeat != null)
        {
            setRepeatMode(repeat, null);
            handled = true;
        }

        return handled ||
               super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Playback is stopped when the activity pauses with the display in the rotation recorded
        // in onCreate. A pause where the rotation differs, or for another configuration change,
        // does not stop it, which lets playback continue across an orientation change.
        if (audioService != null)
        {
            boolean playing = audioService.isPlaying();
            if (playing)
            {
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null)
                {
                    int rotation = display.getRotation();
                    if (displayRotation == rotation && !isChangingConfigurations())
                    {
                        Intent pause = new Intent(audioService.getStopAction(), null,
                                                  this,
                                                  audioService.getClass());
                        startService(pause);
                    }
                }
            }
        }

        // Saves the first fully visible row so restoreListIndex can scroll back to it.
        saveListIndex();

        // Cleared here so that only a retain callback after this pause can protect the next
        // onDestroy.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Fills the track info dialog from the trackInfo fields, or starts the fetch behind the
        // progress dialog.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO_ID:
            {
                // The title falls back to track_has_no_title; each following section shows its
                // heading, divider and text only when its value is non-empty, otherwise all three
                // are GONE.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (tv != null)
                        {
                            tv.setText(
                                (trackInfoTitle != null &&
                                 trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                        }

                        // Artist
                        {
                            View heading = trackInfoView.findViewById(R.id.artist_heading);
                            View line = trackInfoView.findViewById(R.id.artist_line);
                            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                            if (trackInfoArtist != null &&
                                trackInfoArtist.length() > 0)
                            {
                                if (heading != null)
                                {
                                    heading.setVisibility(View.VISIBLE);
                                }
                                if (line != null)
                                {
                                    line.setVisibility(View.VISIBLE);
                                }
                                if (tv != null)
                                {
                                    tv.setText(trackInfoArtist);
                                    tv.setVisibility(View.VISIBLE);
                                }
                            }
                            else
                            {
                                if (heading != null)
                                {
                                    heading.setVisibility(View.GONE);
                                }
                                if (line != null)
                                {
                                    line.setVisibility(View.GONE);
                                }
                                if (tv != null)
                                {
                                    tv.setVisibility(View.GONE);
                                }
                            }
                        }

                        // Album
                        {
                            View heading = trackInfoView.findViewById(R.id.album_heading);
                            View line = trackInfoView.findViewById(R.id.album_line);
                            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                            if (trackInfoAlbum != null &&
                                trackInfoAlbum.length() > 0)
                            {
                                if (heading != null)
                                {
                                    heading.setVisibility(View.VISIBLE);
                                }
                                if (line != null)
                                {
                                    line.setVisibility(View.VISIBLE);
                                }
                                if (tv != null)
                                {
                                    tv.setText(trackInfoAlbum);
                                    tv.setVisibility(View.VISIBLE);
                                }
                            }
                            else
                            {
                                if (heading != null)
                                {
                                    heading.setVisibility(View.GONE);
                                }
                                if (line != null)
                                {
                                    line.setVisibility(View.GONE);
                                }
                                if (tv != null)
                                {
                                    tv.setVisibility(View.GONE);
                                }
                            }
                        }

                        // Year
                        {
                            View heading = trackInfoView.findViewById(R.id.year_heading);
                            View line = trackInfoView.findViewById(R.id.year_line);
                            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                            if (trackInfoYear != null &&
                                trackInfoYear.length() > 0)
                            {
                                if (heading != null)
                                {
                                    heading.setVisibility(View.VISIBLE);
                                }
                                if (line != null)
                                {
                                    line.setVisibility(View.VISIBLE);
                                }
                                if (tv != null)
                                {
                                    tv.setText(trackInfoYear);
                                    tv.setVisibility(View.VISIBLE);
                                }
                            }
                            else
                            {
                                if (heading != null)
                                {
                                    heading.setVisibility(View.GONE);
                                }
                                if (line != null)
                                {
                                    line.setVisibility(View.GONE);
                                }
                                if (tv != null)
                                {
                                    tv.setVisibility(View.GONE);
                                }
                            }
                        }

                        // Shoutcast
                        {
                            View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                            View line = trackInfoView.findViewById(R.id.shoutcast_line);
                            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                            if (trackInfoShoutcast != null &&
                                trackInfoShoutcast.length() > 0)
                            {
                                if (heading != null)
                                {
                                    heading.setVisibility(View.VISIBLE);
                                }
                                if (line != null)
                                {
                                    line.setVisibility(View.VISIBLE);
                                }
                                if (tv != null)
                                {
                                    tv.setText(trackInfoShoutcast);
                                    tv.setVisibility(View.VISIBLE);
                                }
                            }
                            else
                            {
                                if (heading != null)
                                {
                                    heading.setVisibility(View.GONE);
                                }
                                if (line != null)
                                {
                                    line.setVisibility(View.GONE);
                                }
                                if (tv != null)
                                {
                                    tv.setVisibility(View.GONE);
                                }
                            }
                        }

                        // Description
                        {
                            View heading = trackInfoView.findViewById(R.id.description_heading);
                            View line = trackInfoView.findViewById(R.id.description_line);
                            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                            if (trackInfoDescription != null &&
                                trackInfoDescription.length() > 0)
                            {
                                if (heading != null)
                                {
                                    heading.setVisibility(View.VISIBLE);
                                }
                                if (line != null)
                                {
                                    line.setVisibility(View.VISIBLE);
                                }
                                if (tv != null)
                                {
                                    tv.setText(trackInfoDescription);
                                    tv.setVisibility(View.VISIBLE);

                                    // The scroll is restored in a posted runnable so it runs after
                                    // layout has measured the description; trackInfoScrollY comes
                                    // from the saved state or is 0 for a new dialog.
                                    final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                    if (sv != null)
                                    {
                                        sv.post(new Runnable()
                                        {
                                            public void run()
                                            {
                                                sv.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                                    }
                                }
                            }
                            else
                            {
                                if (heading != null)
                                {
                                    heading.setVisibility(View.GONE);
                                }
                                if (line != null)
                                {
                                    line.setVisibility(View.GONE);
                                }
                                if (tv != null)
                                {
                                    tv.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
            }
            break;

            // Chooses one of three fetches for pendingTrackInfo: stream details for live streams,
            // url info for tracks that are not assets, and asset info from an opened asset file
            // descriptor.
            case DIALOG_PROGRESS_ID:
            {
                if (pendingTrackInfo != null)
                {
                    AudioItem track = pendingTrackInfo;
                    if (track.type.isLiveStream())
                    {
                        // A live stream is fetched only when its uri differs from lastBadHtml;
                        // otherwise the dialog is shown at once with empty metadata.
                        if (isNewHtml(track.uri))
                        {
                            pendingTrackInfo = track;

                            DownloadManager.DownloadListener callback =
                                new Audio625375_StreamInfoListener(this, track);
                            trackInfoTask = new DownloadManager(callback);
                            trackInfoTask.execute(
                                new String[]
                                {track.uri});
                        }
                        else
                        {
                            showTrackInfo(track, TrackMetadata.empty());
                        }

                        return;
                    }
                    else if (!track.isAsset())
                    // No local (on-device) file
                    {
                        pendingTrackInfo = track;

                        TrackInfoListener callback =
                            new Audio625375_TrackInfoListener(this, track);
                        trackInfoTask = new UrlInfoTask(callback);
                        trackInfoTask.execute(
                            new String[]
                            {track.uri});
                        return;
                    }
                    else
                    {
                        try
                        {
                            pendingTrackInfo = track;

                            TrackInfoListener callback =
                                new Audio625375_TrackInfoListener(this, track);
                            trackInfoTask = new AssetInfoTask(callback);

                            // Assets are opened relative to the playlist folder: folder sounds and
                            // uri robin.mp3 give sounds/robin.mp3; a null or empty folder leaves
                            // the uri unchanged.
                            String filename = track.uri;
                            String path = playlist.folder;
                            {
                                if (path != null &&
                                    !"".equals(path))
                                {
                                    filename = path + "/" + filename;
                                }
                            }

                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            trackInfoTask.execute(
                                new AssetFileDescriptor[]
                                {afd});
                            return;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // Reached only when opening the asset failed: the fetch state is cleared and
                    // the dialog is shown for the track through a posted runnable, after this
                    // method returns.
                    trackInfoTask = null;
                    pendingTrackInfo = null;
                    if (handler != null)
                    {
                        handler.post(new Audio625375_ShowTrackInfoRunnable(this, track));
                    }
                }
                else
                {
                    // No pending track, for example a progress dialog restored without one, posts
                    // the error runnable instead.
                    if (handler != null)
                    {
                        handler.post(new Audio625375_TrackInfoErrorRunnable(this));
                    }
                }
            }
            break;
        }
    }

    /**
     * Checks the repeat submenu entry that matches the current repeat mode, with OFF as the
     * default choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = null;

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.PlaylistRepeatMode repeatMode =
                    getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = submenu.findItem(checkedId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // requestCode is the REQUEST_SET value passed to requestPermissions, and pendingTrackIndex
        // is the track index. An empty grantResults array, which the platform delivers for an
        // interrupted request, counts as a denial.
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_SET_NOTIFICATION:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_SET_ALARM:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including request codes handled by the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        // For expandable playlists: an EXPANDED status triggers a new expansion, a SAVED status a
        // load with a 24 hour maximum age, and any other status does nothing.
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.resetAdState();

            final PlaylistStatus status = Audio625375_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                final int DEFAULT_EXPIRATION_MILLISECS = (24 * 60 * 60 * 1000); // 24 hours
                loadPlaylist(DEFAULT_EXPIRATION_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Called during a configuration change after onPause, so onDestroy then sees the flag set
        // and leaves playback running.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves the dialog and spinner state under the keys that onCreate reads back; the dialog
        // scroll offset is captured only while the dialog is shown.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfo != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null)
                {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        // Binds the audio and cache services and registers the three local receivers; each step is
        // skipped when already done, so a repeated onStart does not register twice.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the Service
        if (!audioBound &&
            !bindRequested)
        {
            bindRequested = true;

            // The bind goes to SoundboardService with the START action and player type 1;
            // audioConnection expects its binder to be an AudioBinder.
            Intent bind = new Intent("com.quaderio.bird_sounds_collection.soundboard.action.START",
                                     null,
                                     this,
                                     SoundboardService.class);
            bind.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYER_TYPE",
                          1);
            bindService(bind,
                        audioConnection,
                        Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers use LocalBroadcastManager, so only broadcasts sent inside this process
        // reach them.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.quaderio.bird_sounds_collection.broadcast.STATE_CHANGED");
            filter.addAction("com.quaderio.bird_sounds_collection.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quaderio.bird_sounds_collection.broadcast.POSITION_CHANGED");
            filter.addAction("com.quaderio.bird_sounds_collection.broadcast.TRACK_CHANGED");
            filter.addAction("com.quaderio.bird_sounds_collection.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.quaderio.bird_sounds_collection.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quaderio.bird_sounds_collection.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.quaderio.bird_sounds_collection.Audio625375.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quaderio.bird_sounds_collection.Audio625375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quaderio.bird_sounds_collection.Audio625375.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quaderio.bird_sounds_collection.Audio625375.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quaderio.bird_sounds_collection.Audio625375.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop()
    {
        // Saves the playlist, cancels the sync, unbinds both services, unregisters the receivers
        // and drops view references, undoing onStart.
        super.onStop();

        // The playlist is saved only when the manager is not busy, so a save does not start while
        // a load or expansion is running.
        if (playlistExpandable)
        {
            if (!Audio625375_PlaylistManager.isBusy(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound || bindRequested)
        {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }

        // The bind that onStart asked for is released, whether or not it has connected.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next lookup finds them again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A white swatch is ignored and the previous toolbar colour kept.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarPopColor)
    {
        if (toolbarColor != Color.WHITE)
        {
            this.toolbarColor =
                toolbarColor;
        }
    }

    /**
     * Called when the user leaves the screen, for example with the home button; playback is
     * stopped unless a configuration change is in progress.
     */
    @Override
    protected void onUserLeaveHint()
    {
        if (audioService != null &&
            !retainingConfig)
        {
            boolean playing = audioService.isPlaying();
            if (playing)
            {
                Intent pause = new Intent(audioService.getStopAction(), null,
                                          this,
                                          audioService.getClass());
                startService(pause);
            }
        }
    }

//    endregion

//    region Private

    private String buildNowPlayingText(AudioItem track)
    {
        String text = "";

        if (track != null)
        {
            String title = track.title;
            if (title != null && title.length() > 0)
            {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum =
                    (album != null && album.length() > 0);
                boolean hasArtist =
                    (artist != null && artist.length() > 0);
                boolean hasYear =
                    (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    StringBuilder sb = new StringBuilder(title);
                    boolean separator = false;

                    sb.append(" (");
                    if (hasAlbum)
                    {
                        sb.append(album);
                        separator = true;
                    }

                    if (hasArtist)
                    {
                        if (separator)
                        {
                            sb.append(", ");
                        }
                        sb.append(artist);
                        separator = true;
                    }

                    if (hasYear)
                    {
                        if (separator)
                        {
                            sb.append(", ");
                        }
                        sb.append(year);
                    }

                    sb.append(")");
                    title = sb.toString();
                }

                if (track.isRemote())
                {
                    text = (title.length() > 0 ? title + " " : title) + track.uri;
                }
                else
                {
                    text = title;
                }
            }
            else
            {
                String url = track.uri;
                if (url != null && url.length() > 0)
                {
                    text = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of the ringtone flow: ensures WRITE_EXTERNAL_STORAGE is held, then sets the
     * track at index as the sound type mapped from the REQUEST_SET_ code.
     */
    private void requestRingtonePermission(final int ringtoneType, final int index)
    {
        // Stored before any dialog so the dialog callbacks and onRequestPermissionsResult can
        // finish or drop the request.
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = index;

        int ssp = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (ssp != PackageManager.PERMISSION_GRANTED)
        {
            boolean sspra = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When the system says a rationale should be shown, the request goes out only after
            // the user confirms; negative, any other button or cancel drop the pending request.
            if (sspra)
            {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener pc = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio625375.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingRequestCode);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                            }
                            // fall through

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cc = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, pc, cc);
            }
            else
            {
                // The REQUEST_SET_ code doubles as the permission request code, which
                // onRequestPermissionsResult switches on; the pending values stay set until that
                // result arrives.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  ringtoneType);
            }
            return;
        }

        // Permission already held: the code is mapped straight to its sound type and the pending
        // request is cleared.
        switch (ringtoneType)
        {
            case REQUEST_SET_RINGTONE:
            {
                setTrackAs(index, RINGTONE_TYPE_RINGTONE);
            }
            break;

            case REQUEST_SET_NOTIFICATION:
            {
                setTrackAs(index, RINGTONE_TYPE_NOTIFICATION);
            }
            break;

            case REQUEST_SET_ALARM:
            {
                setTrackAs(index, RINGTONE_TYPE_ALARM);
            }
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons; it tells them apart by the which argument, and the cancel
     * listener covers back and outside taps.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener positiveClickListener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveClickListener)
            .setNegativeButton(android.R.string.cancel, positiveClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Publishes an empty playlist with this screen's id, modes and owner to the manager, then asks
     * the manager service to fill it from the resource arrays and save it to the playlist file;
     * the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent expand = new Intent("com.quaderio.bird_sounds_collection.Audio625375.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio625375_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio625375/playlist_2";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio625375_PlaylistManager.setCurrentPlaylist(builder.build());

        expand.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio625375_track_files);
        expand.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio625375_track_titles);
        expand.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio625375_track_descriptions);
        expand.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio625375_track_types);
        expand.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.FILENAME",
                        "Audio625375_playlist.json");
        expand.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);

        startService(expand);

        startRefreshAnimation();
    }

    /**
     * The stored preference wins; loadRepeatMode returns OFF when nothing is stored, so the
     * playlist, service and OFF fallbacks are reached only if it got no preferences object at all.
     */
    private Playlist.PlaylistRepeatMode getRepeatMode()
    {
        Playlist.PlaylistRepeatMode mode = null;

        mode = loadRepeatMode();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.PlaylistRepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.PlaylistShuffleMode getShuffleMode()
    {
        Playlist.PlaylistShuffleMode mode = Playlist.PlaylistShuffleMode.SEQUENTIAL;

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Reconciles the rows with the cache in the background, replacing a sync still running.
     */
    private void startCacheSync()
    {
        // Any running sync is cancelled, and the activity field is set before execute because
        // doInBackground reads everything through it.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * The track-info helpers call these where the screen works inline: the task and its item are
     * done with, the dialog opens at the top, and there is no other track state to refresh.
     */
    void resetLoadingState()
    {
        trackInfoTask = null;
        pendingTrackInfo = null;
    }

    void updateTrackViews()
    {
        trackInfoScrollY = 0;
    }

    void refreshTrackState()
    {
    }

    /**
     * False for null; otherwise true unless the string equals lastBadHtml. With lastBadHtml x, a
     * track uri x gives false and no stream fetch is started.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null &&
                !(html.equals(lastBadHtml)));
    }

    /**
     * True when the service holds this screen's playlist, whatever its playback state.
     */
    private boolean isServicePlayingCurrent()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Needs a bound cache service and a non-empty file name, and then checks the path that
     * getCachePath gives for the name.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null &&
               fileName != null &&
               fileName.length() > 0 &&
               new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * From API 23 writing system settings needs the user's explicit grant; below that it is always
     * treated as allowed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing key yields OFF, while a stored string that names no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.PlaylistRepeatMode loadRepeatMode()
    {
        Playlist.PlaylistRepeatMode mode = null;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                                                          Context.MODE_PRIVATE);
        if (settings != null)
        {
            String defaultRepeat = Playlist.PlaylistRepeatMode.OFF.name();
            String repeat = settings.getString("REPEAT_MODE",
                                               defaultRepeat);
            mode = Playlist.PlaylistRepeatMode.valueOf(repeat);
        }

        return mode;
    }

    /**
     * Asks the manager to load the playlist file if it is not older than the given age; the reply
     * comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long expirationMilliseconds)
    {
        Intent load = new Intent("com.quaderio.bird_sounds_collection.Audio625375.PlaylistManager.action.LOAD",
                                 null,
                                 this,
                                 Audio625375_PlaylistManager.class);
        load.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.FILENAME",
                      "Audio625375_playlist.json");
        load.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.MAX_AGE_MILLISECS",
                      expirationMilliseconds);
        startService(load);
    }

    /**
     * Maps a sound type to the text shown in error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        String name = null;

        switch (ringtoneType)
        {
            case RINGTONE_TYPE_RINGTONE:
            {
                name = getString(R.string.ringtone);
            }
            break;

            case RINGTONE_TYPE_NOTIFICATION:
            {
                name = getString(R.string.notification_sound);
            }
            break;

            case RINGTONE_TYPE_ALARM:
            {
                name = getString(R.string.alarm_sound);
            }
            break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return name;
    }

    private static boolean hasExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no telephony, which hides and refuses the ringtone
     * option; without a TelephonyManager telephony is assumed.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = false;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            int type = tm.getPhoneType();
            hasTelephony =
                (type != TelephonyManager.PHONE_TYPE_NONE);
        }
        else
        {
            // Assume that we have a Telephony
            hasTelephony = true;
        }

        return hasTelephony;
    }

    /**
     * Selects the index in the playlist, then looks the track up through the adapter, and starts
     * playback only if the adapter has an item there and the service is known.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ?
            (AudioItem) adapter.getItem(index) : null;

        if (track != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setContinuous(false);

                // The play intent carries the track index; when not bound the same intent is used
                // to bind, so onServiceConnected follows and can reconcile the playlists.
                Intent service = new Intent(audioService.getPlayAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                service.putExtra("com.quaderio.bird_sounds_collection.extra.TRACK_INDEX",
                                 index);
                startService(service);

                trackTitleView = null;

                if (!audioBound)
                {
                    bindRequested = true;
                    bindService(service,
                                audioConnection,
                                Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // Callers have already stored the new playlist in the playlist field, so the match test
        // compares the service's playlist with the new one. Playlist.refreshState runs before that
        // comparison.
        if (audioService != null &&
            newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.refreshState();
                if (!current.matches(playlist))
                {
                    // A different playlist is not touched and the service keeps its own.
                    if (!current.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service playlist's index is kept when it still points at the service's
                    // current item; otherwise the item is looked up in the new playlist, first as
                    // an item and then by uri, so a reorder that moves the playing track from 5 to
                    // 2 selects 2.
                    int index = current.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null)
                        {
                            index = newPlaylist.indexOf(track);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(track.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so rows can show whether its track plays
                // or is paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Publishes the current playlist to the manager and asks it to write the playlist file.
     */
    private void savePlaylist()
    {
        Intent save = new Intent("com.quaderio.bird_sounds_collection.Audio625375.PlaylistManager.action.SAVE",
                                 null,
                                 this,
                                 Audio625375_PlaylistManager.class);
        save.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.FILENAME",
                      "Audio625375_playlist.json");

        Audio625375_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Creates the adapter the first time and only swaps its playlist afterwards, then restores the
     * scroll, starts a cache sync and handles pending autoplay.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_audio625375));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        startCacheSync();

        // Attempt to play the selected track
        if (playlist != null &&
            audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Autoplay runs only when the service is stopped, or paused on a different
                // playlist; paused on this playlist, the paused track is kept and the index is
                // still consumed.
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean doPlay = audioService.isStopped();
                if (!doPlay &&
                    audioService.isPaused())
                {
                    doPlay = !playing;
                }
                if (doPlay)
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean doPlay = audioService.isStopped();
                if (!doPlay &&
                    audioService.isPaused())
                {
                    doPlay = !playing;
                }
                if (doPlay)
                {
                    playTrackAt(0);
                }
            }
            else
            {
                // Nothing pending, so the method ends here.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks the user to open the system screen that grants WRITE_SETTINGS. The ringtone type and
     * track index are kept in pendingRequestCode and pendingTrackIndex so that onActivityResult can
     * resume the request on return.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int index)
    {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener pc = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings entry of this application.
                        i.setData(Uri.parse("package:com.quaderio.bird_sounds_collection"));
                        startActivityForResult(i, REQUEST_GRANT_WRITE_SETTINGS);
                    }
                    return; // DO NOT reset pendingRequestCode and pendingTrackIndex

                    case DialogInterface.BUTTON_NEGATIVE:
                        // fall through

                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cc = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, pc, cc);
    }

    /**
     * Scrolls to the index saved by saveListIndex, or to the top when none was saved.
     */
    private void restoreListIndex()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Checks external storage, the playlist, the index, that the track is not a live stream and,
     * for ringtones only, telephony, with a toast for each failure; then SetRingtoneService does
     * the work and reports through SetRingtoneReceiver.
     */
    private void setTrackAs(int index, int ringtoneType)
    {
        boolean sd = hasExternalStorageMounted();
        if (sd)
        {
            if (playlist != null)
            {
                AudioItem track = null;
                if (playlist.isValidIndex(index))
                {
                    track = playlist.getItem(index);
                }
                if (track != null)
                {
                    if (track.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getSoundTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG)
                        .show();
                    }
                    else
                    {
                        boolean hasTelephony = hasTelephony();
                        if (!hasTelephony &&
                            ringtoneType == RINGTONE_TYPE_RINGTONE)
                        {
                            Toast.makeText(this,
                                           R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG)
                            .show();
                        }
                        else
                        {
                            // Start a Service to set the ringtone on the Android device
                            Intent set = new Intent(this, SetRingtoneService.class);
                            set.putExtra("com.quaderio.bird_sounds_collection.SetRingtoneService.AUDIO_ITEM",
                                         (Parcelable) track);
                            set.putExtra("com.quaderio.bird_sounds_collection.SetRingtoneService.AUDIO_FOLDER",
                                         playlist.folder);
                            set.putExtra("com.quaderio.bird_sounds_collection.SetRingtoneService.RINGTONE_TYPE",
                                         ringtoneType);
                            startService(set);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG)
                    .show();
                }
            }
            else
            {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG)
                .show();
            }
        }
        else
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getSoundTypeName(ringtoneType)),
                           Toast.LENGTH_LONG)
            .show();
        }
    }

    /**
     * Returns soundboard_event: the prefix in lower case followed by _event.
     */
    private static String getAnalyticsEventName()
    {
        final String EVENT_PREFIX = "Soundboard";
        return (EVENT_PREFIX.toLowerCase() + "_event");
    }

    /**
     * Looks the view up on first use and caches it in currentTimeView.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void saveListIndex()
    {
        if (layoutManager == null)
        {
            return;
        }

        // -1 means no row is completely visible, for example an empty list, and is saved as 0;
        // commit writes synchronously.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
        {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", index);

                editor.commit();
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, persists it under REPEAT_MODE, and toasts
     * the text only when it is non-empty.
     */
    private void setRepeatMode(Playlist.PlaylistRepeatMode mode, String statusText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                                                          Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE",
                                 mode.name());
                editor.commit();
            }
        }

        if (statusText != null &&
            statusText.length() > 0)
        {
            if (statusToast == null)
            {
                statusToast = Toast.makeText(this,
                                             "",
                                             Toast.LENGTH_SHORT);
            }
            if (statusToast != null)
            {
                statusToast.setText(statusText);
                statusToast.show();
            }
        }
    }

    /**
     * Clears the fetch state, then posts the dialog work because fetch callbacks may run off the
     * UI thread; the progress dialog is removed before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata info)
    {
        trackInfoTask = null;
        pendingTrackInfo = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Make sure the progress dialog is closed
                    removeDialog(DIALOG_PROGRESS_ID);

                    // Show the stream information
                    if (info != null &&
                        info != TrackMetadata.empty())
                    {
                        String line = System.getProperty("line.separator");
                        trackInfoTitle = (info.getStreamTitle().length() > 0) ?
                            (track.title + line + line + info.getStreamTitle()) : track.title;
                        StringBuilder details = new StringBuilder();

                        int id = info.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline;

                        details.append(getString(id));
                        details.append(line);
                        details.append(getString(R.string.metadata_current_listeners,
                                                 info.currentListeners,
                                                 info.uniqueListeners));
                        details.append(line);
                        details.append(getString(R.string.metadata_peak_listeners,
                                                 info.peakListeners));
                        details.append(line);
                        details.append(getString(R.string.metadata_max_listeners,
                                                 info.maxListeners));
                        details.append(line);
                        details.append(getString(R.string.metadata_bitrate,
                                                 info.bitrate));

                        trackInfoShoutcast = details.toString();
                    }
                    else
                    {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so their sections are hidden, and the
                    // dialog opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);

                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * The text is also kept in statusText so onSaveInstanceState preserves it.
     */
    private void showStatusText(String statusText)
    {
        this.statusText = statusText;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * With the menu item present the progress view replaces its icon and the pending flag is
     * cleared; otherwise the flag is set so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }

    /**
     * Restores the item's icon and clears any pending start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

//    endregion
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper with the material style name.
        return sActivityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Each entry uses the track index as its item id and the action as its group; an invalid index
     * leaves the menu empty, and the ringtone entry appears only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null ||
            !playlist.isValidIndex(index))
        {
            return;
        }

        AudioItem track = playlist.getItem(index);
        if (track != null)
        {
            menu.setHeaderTitle(track.title);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed)
        {
            if (hasTelephony())
            {
                menu.add(GROUP_SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationAllowed)
        {
            menu.add(GROUP_SET_AS_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed)
        {
            menu.add(GROUP_SET_AS_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
            menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio625375_activity_title);
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION for a row already removed, is ignored.
     */
    @Override
    public void onItemClick(int adapterPosition)
    {
        if (adapterPosition < 0)
        {
            return;
        }

        playTrackAt(adapterPosition);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
