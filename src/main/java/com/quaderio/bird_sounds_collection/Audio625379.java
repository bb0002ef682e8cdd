/*
 * Runs a screen that lists one set of sounds, plays them through a bound playback service, and
 * lets a long press turn a row into a ringtone, notification or alarm sound, share it, or manage
 * its cached copy. onStart binds the playback and cache services and registers three local
 * broadcast receivers, and onStop saves the playlist and undoes all of that, so those connections
 * live only while the screen is started. The playlist is either built at once from resource arrays
 * or requested from Audio625379_PlaylistManager, whose load and expand broadcasts swap a new
 * playlist into the list, the service and the cache sync. Track-info lookups, permission requests
 * and cache reconciliation run as chains of dialogs, activity results and background tasks that
 * share fields on this class.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderio.bird_sounds_collection.Playlist.PlaylistAdvanceReason;
import com.quaderio.bird_sounds_collection.Playlist.PlaylistBuilder;
import com.quaderio.bird_sounds_collection.Playlist.PlaylistRepeatMode;
import com.quaderio.bird_sounds_collection.Playlist.PlaylistShuffleMode;
import com.quaderio.bird_sounds_collection.Playlist.PlaylistSource;

import java.io.File;
import java.io.IOException;

/**
 * The screen is also the click, row-click and row-context-menu listener that refreshList hands to
 * PlaylistAdapter, so control buttons arrive in onClick and row events arrive in onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio625379 
        extends AndromoActivity 
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same string resource titles the toolbar in onCreate, so the analytics group and the
        // visible title stay the same text.
        return getString(R.string.Audio625379_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Lowercases the fixed type name and appends a suffix: "Soundboard" becomes "soundboard" and
     * then "soundboard_event". Being static, it gives the same value for every instance.
     */
    private static String getAnalyticsEventName() {
        String appName = "Soundboard".toLowerCase();
        String appTypeName = appName + "_event";
        return appTypeName;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /////////////////////////////////////////////////////////////////////////
    // region Member variables
    /////////////////////////////////////////////////////////////////////////

    private static boolean initialized = true;

    /**
     * Static, so one helper instance is shared by every instance of this screen; isParentReachable
     * asks it with the theme name "material".
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Selects which text ListeningTextHelper supplies as the share fallback when no track text can
     * be built; -1 means not chosen yet, and onCreate replaces it with the helper's default id.
     */
    int listeningLabelId = -1;
    /**
     * Codes 1 to 3 name the sound type as well as the permission request: requestStorageAccess
     * passes them to requestPermissions, and both onRequestPermissionsResult and the
     * already-granted path switch on them to pick the RingtoneManager type.
     */
    private static final int REQUEST_PERMISSIONS_CODE_RINGTONE = 1;
    private static final int REQUEST_PERMISSIONS_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSIONS_CODE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings page; onActivityResult looks for it to continue a
     * ringtone, notification or alarm request once the user comes back.
     */
    private static final int MANAGE_WRITE_SETTINGS_CODE = 50;
    /**
     * The sound type and row waiting for a permission answer. Both are -1 when nothing waits, each
     * answer path resets them to -1, and onActivityResult continues only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; almost every use checks
     * it for null first, because the bind answers asynchronously some time after onStart.
     */
    private AudioService audioService;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private Playlist playlist;
    private PlaylistHolder cacheHolder;
    /**
     * onStart refreshes this from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast kept by setRepeatMode; it is created once with empty text and then given each
     * new message with setText before show, so repeated taps reuse the same toast object.
     */
    private Toast toast = null;
    private int lastProgressPosition = -536870913;
    private int lastProgressDuration = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceStarting marks a bind
     * that was requested but may not have connected yet. onStart binds only when both are false
     * and onStop unbinds when either is true, so each bind request is matched by one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Switches for the long-press entries; each one gates both adding its entry in
     * onCreateItemContextMenu and acting on it in onContextItemSelected. All of them start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is shown as an action with an
     * icon or removed from the menu.
     */
    private boolean shareActionEnabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Views for the progress display and the status line. currentTimeView and titleView are looked
     * up on first use; titleView is cleared in onStop and playTrack so the next setStatusText
     * looks it up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    private boolean timeVisible = false;
    /**
     * Each run shows or hides the current-time view and then flips timeVisible, so successive runs
     * alternate between visible and invisible and the time blinks. While the view is null nothing
     * changes and the flag is not flipped.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Created while the activity is constructed, so it posts onto that thread's looper; the
     * track-info code uses it to run dialog changes from task callbacks on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Copies the service position into the seek bar and time label, then reschedules itself after
     * 1000 ms only while the service reports playing, so the loop ends by itself on pause or stop
     * and must be posted again to restart.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar is still given -1 and the
                    // label shows 0:00 instead of a formatted time.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(progress));
                        }
                    } else {
                        seekBar.setProgress(progress);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTask, 1000);
                    }
                }
            }
        }
    };

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSync;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is an AudioBinder whose serviceRef yields the service object; if that
            // reference gives null, the check below returns before any playlist work.
            audioService = (AudioService) ((AudioBinder) service).serviceRef.get();
            serviceBound = true;
            // With no playlist yet, for example while an expandable playlist is still loading, the
            // method returns early and leaves autoPlayTrack for refreshList to act on once the
            // playlist arrives.
            if (playlist == null || audioService == null) {
                return;
            }
            Playlist servicePlaylist = audioService.getPlaylist();
            // Three cases: the service holds this same playlist, so the screen adopts the
            // service's instance to show its current index and state; the service holds nothing,
            // so it is given this playlist; or it holds a different non-empty playlist, which is
            // left untouched.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setContinuous(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setContinuous(false);
            }

            // An AutoPlayTrack index from the launch intent wins over autoPlayPending and clears
            // both flags, so from here a track is started at most once per connection.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
                return;
            }

            if (autoPlayPending) {
                playTrack(0);
                autoPlayPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // mergeCache is called with the shared file name before setCacheFile switches to this
            // screen's own file, and the sync starts only after both calls, so it reads the cache
            // as it stands after them.
            cacheService = (AudioCacheService) ((AudioBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.mergeCache("audio_cache.dat");
            cacheService.setCacheFile("Audio625379_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheHolder belongs to the cache connection and is dropped with it.
            cacheHolder = null;
        }
    };

    /**
     * Ids for the showDialog mechanism: onCreateDialog builds each dialog once and onPrepareDialog
     * refills it every time it is shown.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_GET_TRACK_INFO_ID = 3;

    /**
     * True when the playlist comes from the playlist manager rather than straight from resources;
     * it drives onRestart, onStop and the refresh menu item, and is kept across recreation in the
     * saved state.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayTrack holds an index from the launch intent (-1 for none) and autoPlayPending asks
     * for track 0; onServiceConnected and refreshList consume them, whichever first runs with both
     * a service and a playlist.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause; onDestroy and
     * onUserLeaveHint read it to leave playback running when the screen is only being recreated.
     */
    private boolean retainingInstance;
    /**
     * Display rotation seen in onCreate, or -1 if no display was returned; onPause compares it
     * with the current rotation.
     */
    private int displayRotation = -1;

    // Track info dialog
    private View trackInfoView;
    /**
     * Contents and scroll offset of the track-info dialog, written by showTrackInfo, read by
     * onPrepareDialog, and carried across recreation by onSaveInstanceState and onCreate.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;

    /**
     * The item whose info is being fetched and the task fetching it. A non-null pendingInfoItem is
     * what onPrepareDialog works from, and both are cleared when the task reports, fails or is
     * cancelled.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoLoadTask;
    /**
     * hasTrackChanged compares an item's uri with this value; it is volatile and is saved and
     * restored under its own bundle key.
     */
    volatile String lastBadHtml;

    private int toolbarColor;

    private String statusText;

    // Refresh
    private MenuItem refreshItem;
    /**
     * refreshInProgress means the spinner was asked for before the refresh menu item existed, and
     * onCreateOptionsMenu shows it once the item is found. needRefresh decides whether the refresh
     * item stays in the menu at all.
     */
    private boolean refreshInProgress;
    private boolean needRefresh;

    /////////////////////////////////////////////////////////////////////////
    // endregion Member variables
    /////////////////////////////////////////////////////////////////////////

    /////////////////////////////////////////////////////////////////////////
    // region Activity Lifecycle
    /////////////////////////////////////////////////////////////////////////
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this process; the same manager instance registers and
        // unregisters the receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio625379_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when rows change, since the adapter
        // only swaps its contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Picks the default label id the first time through.
        if (listeningLabelId == -1) {
            listeningLabelId = ListeningTextHelper.getDefaultId(this);
        }

        // Becomes true when the saved state shows the track-info dialog was open or a lookup was
        // still running; it forces the playlist load below to use a max age of 0.
        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // The bundle keys here must match the ones written in onSaveInstanceState, this one
            // included exactly as spelled.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setStatusText both stores the text again and puts it in the title view, so the
            // restored status is visible before any service broadcast arrives.
            if (statusText != null) {
                setStatusText(statusText);
            }
            // Restored so a spinner that was showing comes back once onCreateOptionsMenu finds the
            // refresh item.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; a value of 0 or more is played by onServiceConnected or
            // refreshList, whichever first has both the service and the playlist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every creation, so from onCreate only the AutoPlayTrack extra can start
        // playback.
        autoPlayPending = false;

        // If the manager is already loading or expanding, a request from an earlier instance is in
        // flight and its broadcast will deliver the playlist, so no new request is sent.
        if (!Audio625379_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio625379_track_types, R.array.Audio625379_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. The limit drops to 0 when the
                // track-info dialog was open or a lookup was pending when the state was saved.
                long maxAge = !showingTrackInfo && !trackInfoPending ? (24 * 60 * 60 * 1000) : 0;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable path: the playlist is built synchronously from the four resource
                // arrays and shown at once. The id string matches the one expandPlaylist gives its
                // builder.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.id = "Audio625379/playlist_5";
                PlaylistBuilder trackBuilder = builder.addTracks(
                        this,
                        R.array.Audio625379_track_files,
                        R.array.Audio625379_track_titles,
                        R.array.Audio625379_track_descriptions,
                        R.array.Audio625379_track_types);
                trackBuilder.source = PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation it was
            // already restored from the bundle together with needRefresh.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio625379_track_types, R.array.Audio625379_track_files);
                needRefresh = playlistExpandable;
            }
            // Only expanding shows the spinner; a plain load in progress does not.
            if (Audio625379_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        // Remembered for onPause, which stops playback only when the rotation is unchanged.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null) {
            // Playback is stopped by sending the stop action to the service as a start command
            // rather than by a direct method call.
            if (audioService.isPlaying()) {
                WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    // Playback stops only when the rotation still matches the one recorded in
                    // onCreate. A different rotation is taken as a rotation-driven restart, so the
                    // sound keeps playing across the turn, as it does across another
                    // configuration change.
                    if (displayRotation == rotation && !isChangingConfigurations()) {
                        startService(
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
            }
        }
        // Saved on every pause so restoreScrollPosition, run from refreshList, brings the list
        // back to the same first row.
        saveScrollPosition();
        // onRetainCustomNonConfigurationInstance runs after onStop when the screen is being
        // recreated, so clearing the flag here keeps a value from an earlier recreation from
        // reaching a later onDestroy.
        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // Stops playback when the screen really finishes; during recreation retainingInstance is
        // true and playback carries on into the new instance.
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                startService(
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }

        // cancel(true) may interrupt the running lookup; the fields are cleared so nothing still
        // refers to this instance's pending request.
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingInfoItem = null;

        // Dropping the reference makes the null checks in later callbacks treat the service as
        // gone.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being replaced by a configuration change, for the checks in
        // onDestroy and onUserLeaveHint.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the screen by user action, such as pressing Home, stops playback unless the
        // screen is being recreated.
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                startService(
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only a manager-backed playlist is refreshed on return. EXPANDED asks for a new
        // expansion, SAVED reloads with the one-day limit of 86,400,000 ms, and any other status
        // changes nothing here.
        if (playlistExpandable) {
            AdHelper.resetAdState();
            PlaylistStatus status = Audio625379_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding; an expansion already asks the manager
        // to save afterwards, so a second save request is not sent while one is under way.
        if (playlistExpandable && !Audio625379_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync reads cacheService, which is unbound just below, so it is cancelled first.
        if (cacheSync != null) {
            cacheSync.cancel(true);
            cacheSync = null;
        }

        // Unbinds a connected or still-pending bind and clears both flags so the next onStart
        // binds again.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // The bind that onStart asked for is released, whether or not it has connected.
        unbindService(cacheConnection);
        cacheBound = false;

        // Receivers are unregistered and nulled so onStart registers fresh ones; broadcasts sent
        // while the screen is stopped are not seen.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are dropped so they are looked up again after the next start.
        titleView = null;
        seekBar = null;

        // Also clears refreshInProgress, so a spinner is not shown again after a restart unless a
        // new expansion asks for it.
        hideRefreshProgress();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The bind uses the START action for SoundboardService with player type 1;
        // BIND_AUTO_CREATE creates the service if needed, and onServiceConnected arrives later on
        // the main thread.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent i = new Intent(
                    "com.quaderio.bird_sounds_collection.soundboard.action.START",
                    null,
                    this,
                    SoundboardService.class);
            i.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYER_TYPE", 1);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bound on each start; the connection callback sets cacheBound and starts a cache sync.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Five actions from the playback service; AudioServiceReceiver drops all of them unless
        // the service holds this screen's playlist.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaderio.bird_sounds_collection.broadcast.STATE_CHANGED");
            filter.addAction("com.quaderio.bird_sounds_collection.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quaderio.bird_sounds_collection.broadcast.POSITION_CHANGED");
            filter.addAction("com.quaderio.bird_sounds_collection.broadcast.TRACK_CHANGED");
            filter.addAction("com.quaderio.bird_sounds_collection.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Results from SetRingtoneService, which setAsSound starts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaderio.bird_sounds_collection.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quaderio.bird_sounds_collection.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Replies from the playlist manager to the LOAD, EXPAND and SAVE requests sent from this
        // class, plus its error broadcast.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaderio.bird_sounds_collection.Audio625379.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quaderio.bird_sounds_collection.Audio625379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quaderio.bird_sounds_collection.Audio625379.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quaderio.bird_sounds_collection.Audio625379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quaderio.bird_sounds_collection.Audio625379.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A lookup still running is saved so onCreate sees that track info was pending and loads
        // the playlist with a max age of 0.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only written while the dialog is showing and its view exists;
        // otherwise no TrackInfoScrollY key is stored and onCreate reads the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View trackScrollView = trackInfoView.findViewById(R.id.scrollview);
                if (trackScrollView != null) {
                    trackInfoScrollY = trackScrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        // Each key here must match the one read back in onCreate.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int secondaryColor) {
        // -1 means no swatch colour was found, so the previous toolbarColor is kept.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    /**
     * Builds the "listening to" share text for one item. For example, title "Robin", artist
     * "A", no album and year "2001" gives "Robin (A, 2001)". A
     * web URL item gets a space and its uri appended. With no title, the uri is used alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis appears only when at least one of artist, album or year is
                // non-empty; the first present field opens it and the rest follow after commas,
                // e.g. album "B" and year "1999" with no artist gives "Robin (B, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                listeningText = title;
                // Remote items get their uri appended after a space, so the shared text points at
                // the source.
                if (item.isRemote()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            } else {
                // With no title the text is the uri alone, or stays empty when the uri is empty
                // too.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }
        // Whatever was built, even an empty string, is wrapped in the listening_to format string.
        String listeningToText = getString(R.string.listening_to,
                listeningText);
        return listeningToText;
    }

    /////////////////////////////////////////////////////////////////////////
    // endregion Activity Lifecycle
    /////////////////////////////////////////////////////////////////////////

    /////////////////////////////////////////////////////////////////////////
    // region Handlers
    /////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // The scroll position is saved before expanding so the rebuilt list can return to it;
            // expandPlaylist also shows the spinner.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                String analyticsLabel = getAnalyticsEventName();
                String analyticsGroup = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Text is chosen in order: the service's now-playing text when it has a current
                // track, then the screen playlist's current item, and finally the
                // ListeningTextHelper label.
                String activityTitle = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string counts as none, so from this
                    // branch only a remote item's uri may remain.
                    if (nowPlaying != null
                            && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        activityTitle = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item_play = audioService.getCurrentItem();
                    if (item_play != null) {
                        if (item_play.isRemote()) {
                            if (activityTitle.length() > 0) {
                                activityTitle += " ";
                            }
                            activityTitle += item_play.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item_play = playlist.getCurrentItem();
                    String listeningToText = buildNowPlayingText(item_play);
                    activityTitle = listeningToText;
                }
                // Empty here when the service had neither usable text nor a remote uri, or when no
                // source applied at all.
                if (activityTitle.length() == 0) {
                    activityTitle = getString(R.string.listening_to,
                            ListeningTextHelper.getText(this, listeningLabelId));
                }
                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, activityTitle);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Repeat items count as handled only when a playlist exists; without one they fall
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(PlaylistRepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(PlaylistRepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(PlaylistRepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off: {
                PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SHUFFLE;
                break;
            }
            default:
                break;
        }
        // The base class sees only items this switch did not handle.
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entry that matches the current repeat mode; OFF and any other value
        // tick repeat_mode_off.
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                PlaylistRepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // The service is given this playlist first, then told to play its current index, or 0
            // when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.quaderio.bird_sounds_collection.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYER_TYPE",
                            1);
                    startService(intent);
                    String analyticsLabel = getAnalyticsEventName();
                    String analyticsGroup = getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // When the service holds this playlist it moves the track itself; otherwise only
                // the screen's own current index moves and the rows are redrawn, and with no
                // playlist a toast says so. The next button follows the same rule.
                if (isPlayingThisPlaylist()) {
                    startService(
                            new Intent(
                                    audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(
                            new Intent(
                                    audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(PlaylistAdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                PlaylistShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == PlaylistShuffleMode.SEQUENTIAL) {
                    shuffleMode = PlaylistShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS, back to OFF, and shows
                // the matching message.
                PlaylistRepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(PlaylistRepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(PlaylistRepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(PlaylistRepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    /////////////////////////////////////////////////////////////////////////
    // endregion Handlers
    /////////////////////////////////////////////////////////////////////////

    private boolean isPlayingThisPlaylist() {
        // True when the service exists and holds a playlist that isSamePlaylist matches with this
        // one; the playback state is not looked at.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                return true;
            }
        }
        return false;
    }

    private void restoreScrollPosition() {
        // Reads the index written by saveScrollPosition from this activity's private preferences,
        // defaulting to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION comes back when no row is completely visible, and is stored as 0
            // instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    // commit writes synchronously, so the index is stored before the method
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    private PlaylistRepeatMode getRepeatMode() {
        // loadRepeatMode returns null only when the preferences object is null; otherwise the
        // stored name, or OFF, is used and neither the playlist nor the service is consulted.
        PlaylistRepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = PlaylistRepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private PlaylistShuffleMode getShuffleMode() {
        // With the variable set to SEQUENTIAL first, the method returns SEQUENTIAL.
        PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void setRepeatMode(PlaylistRepeatMode repeatMode, String message) {
        // The mode goes to the service, the screen playlist and the preferences, so later
        // getRepeatMode calls find it in preferences even without a playlist or service.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // loadRepeatMode reads the same file and REPEAT_MODE key; the enum name is what gets
        // stored, e.g. "ONE_TRACK".
        SharedPreferences prefs = getSharedPreferences(
                "com.quaderio.bird_sounds_collection.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                prefsEdit.commit();
            }
        }
        // Menu selections pass null and change the mode silently; the repeat indicator passes a
        // message to show.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private PlaylistRepeatMode loadRepeatMode() {
        SharedPreferences prefs = getSharedPreferences(
                "com.quaderio.bird_sounds_collection.SoundBoardActivity", 0);
        if (prefs != null) {
            // Defaults to OFF's name when nothing is stored. valueOf throws
            // IllegalArgumentException for a stored string that is not a constant name.
            String repeatModeKey = PlaylistRepeatMode.OFF.name();
            repeatModeKey = prefs.getString("REPEAT_MODE", repeatModeKey);
            PlaylistRepeatMode repeatMode = PlaylistRepeatMode.valueOf(repeatModeKey);
            return repeatMode;
        }
        return null;
    }

    /////////////////////////////////////////////////////////////////////////
    // region List View Callbacks
    /////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Rows get no entries when there is no playlist or the position lies outside it.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The group id selects the action and the item id carries the row position;
        // onContextItemSelected decodes both. The ringtone entry is added only when isPhoneDevice
        // agrees.
        if (ringtoneMenuEnabled && isPhoneDevice()) {
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item id -1 carries no row position, so the item goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 opens the info flow: pendingInfoItem is set before showDialog so onPrepareDialog
        // finds it and starts the lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item_info = playlist.getItem(itemId);
                if (item_info != null) {
                    pendingInfoItem = item_info;
                    showDialog(DIALOG_GET_TRACK_INFO_ID);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 share one chain: with write-settings access the storage check runs
            // now; without it the settings page is opened first and onActivityResult resumes with
            // the stashed type and row.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAccess(REQUEST_PERMISSIONS_CODE_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(REQUEST_PERMISSIONS_CODE_RINGTONE, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAccess(REQUEST_PERMISSIONS_CODE_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettings(REQUEST_PERMISSIONS_CODE_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAccess(REQUEST_PERMISSIONS_CODE_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettings(REQUEST_PERMISSIONS_CODE_ALARM_SOUND, itemId);
                    }
                }
                break;
            // Shares one row's text, built like the menu share but from that row's own item.
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    boolean showToast = false;
                    int messageId = 0;
                    if (playlist != null) {
                        AudioItem item_4 = playlist.getItem(itemId);
                        if (item_4 != null) {
                            String listeningToText = buildNowPlayingText(item_4);
                            String activityTitle = listeningToText;
                            if (activityTitle.length() == 0) {
                                activityTitle = getString(R.string.listening_to,
                                        ListeningTextHelper.getText(this, listeningLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, activityTitle);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                            showToast = true;
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                        showToast = true;
                    }
                    if (showToast) {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default:
                // Groups 11 to 19 may leave a service intent in intent, which is started after the
                // inner switch; any other group returns the base class result instead.
                Intent intent = null;
                boolean sendAnalytics = false;
                switch (groupId) {
                    // Download then play. The play request is wrapped in a PendingIntent for
                    // AudioService carrying the row index, player type, playlist id, manager
                    // prefix, optional title, and a second PendingIntent that loads the saved
                    // playlist file.
                    case 11:
                        if (playlist != null) {
                            AudioItem downloadItem = playlist.getItem(itemId);
                            if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                                // Fresh request codes from IdGenerator keep the PendingIntents
                                // apart, since intents that differ only in extras would otherwise
                                // resolve to the same PendingIntent.
                                int requestCode = IdGenerator.nextId();
                                String title = downloadItem.title;
                                Intent playIntent = new Intent(
                                        "com.quaderio.bird_sounds_collection.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                playIntent.putExtra("com.quaderio.bird_sounds_collection.extra.TRACK_INDEX",
                                        itemId);
                                playIntent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYER_TYPE",
                                        1);
                                if (playlist != null) {
                                    playIntent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                playIntent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio625379_PlaylistManager.getPackagePrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.quaderio.bird_sounds_collection.extra.TITLE",
                                            title);
                                }
                                Intent loadIntent = Audio625379_PlaylistManager.createLoadIntent(this,
                                        "Audio625379_playlist.json");
                                playIntent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (playPendingIntent != null) {
                                    // The bound cache service is called directly; without it a
                                    // DOWNLOAD intent with the same uri and autoplay data is
                                    // started after the switch.
                                    if (cacheService != null) {
                                        cacheService.download(downloadItem.uri, false, true,
                                                playPendingIntent);
                                    } else {
                                        intent = new Intent(
                                                "com.quaderio.bird_sounds_collection.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra(
                                                "com.quaderio.bird_sounds_collection.extra.FROM_URI",
                                                downloadItem.uri);
                                        intent.putExtra(
                                                "com.quaderio.bird_sounds_collection.extra.AUTOPLAY",
                                                true);
                                        intent.putExtra(
                                                "com.quaderio.bird_sounds_collection.extra.AUTOPLAY_INTENT",
                                                playPendingIntent);
                                    }
                                    sendAnalytics = true;
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG
                                    ).show();
                                }
                            }
                        }
                        break;
                    // Queues a download without autoplay, only for downloadable items that are not
                    // live streams.
                    case 12:
                        if (playlist != null) {
                            AudioItem item_12 = playlist.getItem(itemId);
                            if (item_12 != null) {
                                if (item_12.isDownloadable()) {
                                    if (!item_12.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.requestDownload(item_12.uri);
                                        } else {
                                            intent = new Intent(
                                                    "com.quaderio.bird_sounds_collection.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                            intent.putExtra(
                                                    "com.quaderio.bird_sounds_collection.extra.FROM_URI",
                                                    item_12.uri);
                                            intent.putExtra(
                                                    "com.quaderio.bird_sounds_collection.extra.AUTOPLAY",
                                                    false);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; this group has no intent fallback.
                    case 13:
                        if (playlist != null) {
                            if (cacheService != null) {
                                AudioItem item_13 = playlist.getItem(itemId);
                                if (item_13 != null) {
                                    cacheService.cancelDownload(item_13.uri);
                                }
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(itemId);
                        sendAnalytics = true;
                        break;

                    // Pause and stop act only on the row that is the current track of the
                    // service's playlist, when that playlist is this screen's.
                    case 16:
                        if (audioService != null) {
                            boolean playRequested = false;
                            if (playlist != null) {
                                Playlist servicePlaylist = audioService.getPlaylist();
                                if (playlist.isSamePlaylist(servicePlaylist)) {
                                    if (playlist.isCurrentIndex(itemId)) {
                                        playRequested = true;
                                    }
                                }
                            }
                            if (playRequested) {
                                audioService.playerType = 1;
                                audioService.setContinuous(false);
                                intent = new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                            }
                        }
                        break;
                    case 17:
                        if (audioService != null) {
                            boolean stopRequested = false;
                            if (playlist != null) {
                                Playlist servicePlaylist = audioService.getPlaylist();
                                if (playlist.isSamePlaylist(servicePlaylist)) {
                                    if (playlist.isCurrentIndex(itemId)) {
                                        stopRequested = true;
                                    }
                                }
                            }
                            if (stopRequested) {
                                audioService.playerType = 1;
                                audioService.setContinuous(false);
                                intent = new Intent(
                                        audioService.getStopAction(), null, this, audioService.getClass());
                            }
                        }
                        break;
                    // Resets the row's saved progress to 0. If the row is the service's current
                    // track of this playlist the player is reset too; otherwise only the cache
                    // progress changes, and only with a bound cache service.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean refreshNeeded = false;
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 1;
                                audioService.setContinuous(false);
                                audioService.resetPlayer();
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(itemId), 0);
                                }
                                refreshNeeded = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                                refreshNeeded = true;
                            }
                            if (refreshNeeded) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached copy, directly or through a DELETE intent when the cache
                    // service is not bound.
                    case 19:
                        if (playlist != null) {
                            AudioItem item_19 = playlist.getItem(itemId);
                            if (item_19 != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCached(item_19.uri);
                                } else {
                                    intent = new Intent(
                                            "com.quaderio.bird_sounds_collection.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.quaderio.bird_sounds_collection.extra.FROM_URI",
                                            item_19.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                if (intent != null) {
                    startService(intent);
                }
                if (sendAnalytics) {
                    String analyticsLabel = getAnalyticsEventName();
                    String analyticsGroup = getActivityTitleForAnalytics();
                }
                break;
        }
        return true;
    }

    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE counts as no phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestWriteSettings(int requestType, int itemIndex) {
        // The type and row are stashed before the dialog because the answer arrives later in a
        // separate callback.
        pendingRequestCode = requestType;
        pendingTrackIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // Opens the system write-settings page for this package; onActivityResult
                        // picks the chain up again under MANAGE_WRITE_SETTINGS_CODE.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.quaderio.bird_sounds_collection"));
                        startActivityForResult(intent, MANAGE_WRITE_SETTINGS_CODE);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    private void requestStorageAccess(int requestType, int itemIndex) {
        pendingRequestCode = requestType;
        pendingTrackIndex = itemIndex;
        // The request code is the sound type itself, so onRequestPermissionsResult knows which
        // type to apply. The position waits in pendingTrackIndex until the result arrives.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal a rationale dialog comes first, and its OK button issues
            // the request with the stashed code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio625379.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission is already granted: the sound is applied at once and the pending fields
            // are cleared.
            switch (requestType) {
                case REQUEST_PERMISSIONS_CODE_RINGTONE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSIONS_CODE_NOTIFICATION_SOUND:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSIONS_CODE_ALARM_SOUND:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument;
        // dismissing with back or an outside touch runs the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_CODE_RINGTONE:
                // An empty grantResults, as when the request was interrupted, is treated as a
                // refusal and nothing is set.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSIONS_CODE_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSIONS_CODE_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including ones passed on to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MANAGE_WRITE_SETTINGS_CODE) {
            // canWriteSettings is asked again instead of relying on resultCode, and the chain
            // continues only when both pending values are still set.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAccess(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED passes; a read-only mount reports a different state and fails the
        // check.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void setAsSound(int position, int ringtoneType) {
        // Checks run in order: mounted storage, a playlist, a valid row, not a live stream, and
        // for ringtones a phone device; the first failure shows a toast, naming the sound type
        // where the message takes one.
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the work with the item, the playlist folder and
                        // the type, and reports back through the broadcasts SetRingtoneReceiver
                        // listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.quaderio.bird_sounds_collection.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.quaderio.bird_sounds_collection.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.quaderio.bird_sounds_collection.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used in this class are accepted; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        String soundTypeName = getString(id);
        return soundTypeName;
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String analyticsLabel = getAnalyticsEventName();
        String analyticsGroup = getActivityTitleForAnalytics();
    }

    /////////////////////////////////////////////////////////////////////////
    // endregion List View Callbacks
    /////////////////////////////////////////////////////////////////////////

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved playlist file no older than maxAgeMillis; the answer
        // comes back as a broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent(
                "com.quaderio.bird_sounds_collection.Audio625379.PlaylistManager.action.LOAD",
                null,
                this,
                Audio625379_PlaylistManager.class);
        intent.putExtra(
                "com.quaderio.bird_sounds_collection.PlaylistManager.extra.FILENAME",
                "Audio625379_playlist.json");
        intent.putExtra(
                "com.quaderio.bird_sounds_collection.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent expandService = new Intent(
                "com.quaderio.bird_sounds_collection.Audio625379.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio625379_PlaylistManager.class);
        // The builder gets the id, modes and owner but no tracks; it is handed to the manager
        // through its static setLoadedPlaylist before the request, and the resource ids below tell
        // the manager which arrays to expand.
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.id = "Audio625379/playlist_5";
        builder.source = PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio625379_PlaylistManager.setLoadedPlaylist(builder.build());
        expandService.putExtra(
                "com.quaderio.bird_sounds_collection.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio625379_track_files);
        expandService.putExtra(
                "com.quaderio.bird_sounds_collection.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio625379_track_titles);
        expandService.putExtra(
                "com.quaderio.bird_sounds_collection.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio625379_track_descriptions);
        expandService.putExtra(
                "com.quaderio.bird_sounds_collection.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio625379_track_types);
        expandService.putExtra(
                "com.quaderio.bird_sounds_collection.PlaylistManager.extra.FILENAME",
                "Audio625379_playlist.json");
        // The manager is asked to save the result itself; the PLAYLIST_EXPANDED branch sends no
        // save request of its own.
        expandService.putExtra(
                "com.quaderio.bird_sounds_collection.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandService);

        showRefreshProgress();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter ada = recyclerView.getAdapter();
        // The adapter is created once, with this screen as all three listeners; later calls only
        // swap the playlist into it.
        if (ada == null) {
            ada = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio625379);
            recyclerView.setAdapter(ada);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll restore and a cache sync follow every list refresh.
        restoreScrollPosition();
        startCacheSync();
        if (playlist != null) {
            // Autoplay happens here only when the service is bound. It plays when the service is
            // stopped, or paused on a different playlist, so a paused track of this playlist is
            // not restarted.
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean arePlaylistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !arePlaylistsEqual)) {
                        playTrack(autoPlayTrack);
                    }
                    // autoPlayTrack is consumed even when the service state kept it from playing.
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean arePlaylistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !arePlaylistsEqual)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing was requested here, so autoPlayPending is already false.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The current index is set before the adapter is read, so the rows and the service
            // agree on the chosen track.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setContinuous(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.quaderio.bird_sounds_collection.extra.TRACK_INDEX", position);
                startService(intent);
                titleView = null;
                // If the service is not bound yet the same play intent is used to bind, and
                // serviceStarting keeps onStart from binding a second time.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Stores the text so onSaveInstanceState keeps it, then shows it in the title view when that
     * view exists.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // Reconciles the rows with the cache in the background, replacing a sync still running.
    private void startCacheSync() {
        if (cacheSync != null) {
            cacheSync.cancel(true);
        }
        cacheSync = new CacheSyncTask();
        // activity is set before execute because doInBackground reads the playlist and both
        // services through it.
        cacheSync.activity = this;
        cacheSync.execute();
    }

    // The track-info helpers call these where the screen works inline: the task and its item are
    // done with, the dialog opens at the top, and there is no other track state to refresh.
    void resetLoadingState() {
        infoLoadTask = null;
        pendingInfoItem = null;
    }

    void updateTrackViews() {
        trackInfoScrollY = 0;
    }

    void refreshTrackState() {
    }

    private boolean hasTrackChanged(String currentTrack) {
        // A null uri gives false, so such an item gets empty metadata instead of a lookup.
        return currentTrack != null && !currentTrack.equals(lastBadHtml);
    }

    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Hands a freshly loaded playlist to the service while keeping the service's current
        // track. If the service holds a playlist that matches neither the screen's nor the loaded
        // one, it returns without changing anything; with no service playlist it goes straight to
        // setPlaylist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refreshState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item; otherwise the loaded list is searched by item, then by uri. E.g.
                    // service index -1 with the current item at row 5 of the loaded list gives 5;
                    // an index outside the loaded list leaves its index unchanged.
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            servicePlaylistIndex = loadedPlaylist.indexOf(currentItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(servicePlaylistIndex)) {
                        loadedPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // Playback state is copied so the new list shows the same playing or paused state.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 1;
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.quaderio.bird_sounds_collection.Audio625379.PlaylistManager.action.SAVE",
                null,
                this,
                Audio625379_PlaylistManager.class);
        intent.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.FILENAME",
                "Audio625379_playlist.json");
        // The manager reads the playlist from its static slot, so setLoadedPlaylist must run
        // before the SAVE request is started.
        Audio625379_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void showRefreshProgress() {
        // Without the menu item the request is remembered in refreshInProgress and applied later
        // by onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshInProgress = false;
    }

    private boolean canWriteSettings() {
        // Before API 23 write-settings access needs no runtime grant, so it counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog either way clears showingTrackInfo so it is not
                            // saved as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GET_TRACK_INFO_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog so the next
                        // showDialog builds a fresh one; with no task running, the cancel only
                        // dismisses it.
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID) {
            // Each field's row, heading and rule are shown only when the value is non-empty and
            // set to GONE otherwise, so empty fields take no space.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        // An empty title is replaced by the track_has_no_title text rather than
                        // hiding the row.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll is applied in a posted runnable so it runs after
                            // layout, when the scroll view has a height; it is restored only when
                            // a description exists.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO_ID) {
            if (pendingInfoItem != null) {
                final AudioItem item = pendingInfoItem;
                // Three sources: live streams through the DownloadManager task, bundled assets
                // through AssetInfoTask, and anything else through UrlInfoTask. Each reports to
                // showTrackInfo.
                if (item.type.isLiveStream()) {
                    if (hasTrackChanged(item.uri)) {
                        pendingInfoItem = item;
                        DownloadManager.DownloadListener callback = new DownloadManager.DownloadListener() {
                            @Override
                            public void onResult(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        DownloadManager streamInfoTask = new DownloadManager(callback);
                        infoLoadTask = streamInfoTask;
                        String urlString = item.uri;
                        streamInfoTask.execute(urlString);
                    } else {
                        // A live stream whose uri equals lastBadHtml, or is null, gets empty
                        // metadata at once without a lookup.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    DownloadManager.DownloadListener callback = new DownloadManager.DownloadListener() {
                        @Override
                        public void onResult(TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoLoadTask = assetInfoTask;
                        try {
                            String track = item.uri;
                            String folderName = playlist.folder;
                            // Assets live under the playlist folder when one is set: folder
                            // "sounds" and uri "a.mp3" open "sounds/a.mp3".
                            if (folderName != null && !"".equals(folderName)) {
                                track = folderName + "/" + track;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(track);
                            assetInfoTask.execute(fd);
                        } catch (IOException e) {
                            // A missing asset ends the flow: state is cleared and the progress
                            // dialog is removed through the handler, so the removal runs after the
                            // current onPrepareDialog call returns.
                            e.printStackTrace();
                            infoLoadTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO_ID);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
                        infoLoadTask = urlInfoTask;
                        String urlString = item.uri;
                        urlInfoTask.execute(urlString);
                    }
                }
            } else if (handler != null) {
                // With no item to look up the progress dialog has nothing to wait for, so it is
                // removed the same deferred way.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO_ID);
                    }
                });
            }
        }
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The task and item are cleared at once on the calling thread, so a cancel of the progress
        // dialog after this point finds no task.
        infoLoadTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            // Dialog work is posted so it runs on the UI thread whatever thread the task callback
            // used.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO_ID);
                    String shoutcastInfo;
                    // Metadata is compared by reference with TrackMetadata.empty(); only a
                    // different non-null object adds the stream title and the status lines.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackTitle = item.title;
                        if (metadata.getStreamTitle().length() > 0) {
                            trackTitle += newline + newline + metadata.getStreamTitle();
                        }
                        shoutcastInfo = "";
                        // status 0 reads as offline and any other value as online; listener counts
                        // and bitrate follow on their own lines, joined by the system line
                        // separator.
                        shoutcastInfo += getString(metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newline;
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackShoutcast = shoutcastInfo;
                    // Artist, album and year are set empty so onPrepareDialog hides those rows;
                    // the description comes from the item.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog comes after every field is set because onPrepareDialog reads
                    // them.
                    showDialog(DIALOG_TRACK_INFO_ID);
                    hasTrackChanged(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // The share item becomes an always-shown action with its icon, or is removed when
        // shareActionEnabled is false.
        if (shareActionEnabled) {
            MenuItem menuShare = menu.findItem(R.id.share);
            if (menuShare != null) {
                menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuShare != null) {
                    menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is remembered only when needRefresh is set; a spinner requested earlier
        // is applied now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Returns through the base class's three-argument overload with this inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Runs the same ad load as onCreate into the same layout.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    /////////////////////////////////////////////////////////////////////////
    // region Broadcast Listeners
    /////////////////////////////////////////////////////////////////////////
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service holds this screen's playlist, so
            // playback of a different playlist does not touch this list.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.quaderio.bird_sounds_collection.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.STATE");
                int type = intent
                        .getIntExtra(
                                "com.quaderio.bird_sounds_collection.extra.PLAYER_TYPE",
                                0);
                // A state change redraws every row so the adapter can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.quaderio.bird_sounds_collection.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates reach the screen only while a seek bar is set.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.quaderio.bird_sounds_collection.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            }
            else if ("com.quaderio.bird_sounds_collection.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.quaderio.bird_sounds_collection.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.quaderio.bird_sounds_collection.broadcast.ERROR".equals(action)) {
                // Service errors replace the status line text.
                String message = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quaderio.bird_sounds_collection.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.quaderio.bird_sounds_collection.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quaderio.bird_sounds_collection.Audio625379.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the one shown so far, and then the loaded list also becomes the
                // service's list below.
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        isPlaying = true;
                    }
                }
                // The current modes are read first and re-applied, so the loaded playlist takes
                // the present repeat and shuffle settings.
                PlaylistRepeatMode repeatMode = getRepeatMode();
                PlaylistShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio625379_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order: sync the service's position into the new list, show it, then write it
                    // back to the file through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.quaderio.bird_sounds_collection.Audio625379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file came back, so the playlist is built by expansion instead.
                expandPlaylist();
            }
            else if ("com.quaderio.bird_sounds_collection.Audio625379.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as a load, without a save request, followed by hiding the
                // spinner.
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        isPlaying = true;
                    }
                }
                PlaylistRepeatMode repeatMode = getRepeatMode();
                PlaylistShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio625379_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.quaderio.bird_sounds_collection.Audio625379.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.quaderio.bird_sounds_collection.Audio625379.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra is parsed with valueOf, so it must be a PlaylistStatus
                    // constant name; only ERROR_EXPANDING changes anything here, by hiding the
                    // spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /////////////////////////////////////////////////////////////////////////
    // endregion Broadcast Listeners
    /////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////
    // region TASKS
    ////////////////////////////////////////////////////////////
    final class CacheSyncTask 
            extends AsyncTask<Object, Object, Boolean> {
        
        /**
         * The owning screen, set by startCacheSync before execute; the background work reads its
         * playlist and services through it.
         */
        Audio625379 activity;
        
        @Override
        protected final Boolean doInBackground(Object... params) {
            // Reconciles each row's cache entry with the files on disk and with the service state,
            // and returns whether any entry changed so onPostExecute knows to redraw.
            boolean changed = false;
            boolean networkCache;
            boolean wifiCache;
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.cacheService != null) {
                // When the cache is not available no file counts as present, so each entry flagged
                // cached is marked not downloaded and each DOWNLOADED entry falls back to NONE.
                networkCache = CacheSettings.isAvailable();
                wifiCache = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With a service bound its current item is the reference; when the service
                    // holds a different playlist the comparison item is AudioItem.empty(), and
                    // isSameAs is checked against that.
                    boolean playlistEquals = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem playlistItem = null;
                    if (playlistEquals) {
                        playlistItem = activity.audioService.getCurrentItem();
                    } else {
                        playlistItem = AudioItem.empty();
                    }
                    int cacheCount = activity.playlist.size();
                    boolean dataChanged = false;
                    // isCancelled is checked for each row, so a cancel from onStop or from a new
                    // startCacheSync stops the loop between rows.
                    for (int position = 0;
                            position < cacheCount && !isCancelled();
                            position++) {
                        
                        AudioItem cacheItem = activity.playlist.getItem(position);
                        if (cacheItem != null) {
                            String cacheUrl = cacheItem.uri;
                            boolean checked = false;
                            boolean audioCacheContainsCurrentPlaylist = cacheItem.isSameAs(playlistItem);
                            if (activity.cacheService.hasItem(cacheUrl)) {
                                CacheItem cacheEntry = activity.cacheService.getItem(cacheUrl);
                                // An entry flagged cached keeps the flag only if its file exists;
                                // otherwise it is marked not downloaded.
                                if (cacheEntry.cached) {
                                    if (networkCache) {
                                        if (activity.cacheService != null && cacheEntry.fileName != null && cacheEntry.fileName.length() > 0) {
                                            File cacheFile = new File(activity.cacheService.getCachePath(cacheEntry.fileName));
                                            if (cacheFile.exists()) {
                                                checked = true;
                                            }
                                        }
                                    }
                                    if (!checked) {
                                        activity.cacheService.setDownloaded(cacheUrl, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheEntry.status == CacheItem.Status.DOWNLOADED) {
                                    // A DOWNLOADED entry without the cached flag is settled either
                                    // way: to downloaded when its file exists, otherwise to NONE.
                                    if (networkCache) {
                                        if (activity.cacheService != null && cacheEntry.fileName != null && cacheEntry.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheEntry.fileName)).exists()) {
                                            checked = true;
                                        }
                                    }
                                    if (checked) {
                                        activity.cacheService.setDownloaded(cacheUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(cacheUrl, CacheItem.Status.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.Status entryStatus = cacheEntry.status;
                                // With auto-download on, queued rows that are downloadable and not
                                // live are requested again; a PLAYING or STREAMING mark on a row
                                // that is not the service's current item of this playlist becomes
                                // STOPPED.
                                if (wifiCache && entryStatus == CacheItem.Status.QUEUED) {
                                    if (cacheItem.isDownloadable()) {
                                        if (!cacheItem.type.isLiveStream()) {
                                            activity.cacheService.requestDownload(cacheItem.uri);
                                        }
                                    }
                                } else if ((entryStatus == CacheItem.Status.PLAYING || entryStatus == CacheItem.Status.STREAMING)
                                        && (!playlistEquals || !audioCacheContainsCurrentPlaylist)) {
                                    activity.cacheService.setStatus(
                                            cacheUrl, CacheItem.Status.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The service's current row gets STREAMING or PLAYING while playing
                            // and PAUSED while paused, and is left as it is when stopped.
                            if (playlistEquals && audioCacheContainsCurrentPlaylist) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                                cacheUrl,
                                                CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(
                                                cacheUrl,
                                                CacheItem.Status.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(
                                            cacheUrl,
                                            CacheItem.Status.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                    changed = dataChanged;
                } else {
                    // Without a service only the file checks run: a verified cached row, or a
                    // non-cached row not in DOWNLOADED, is skipped, and any other row with an
                    // entry counts as changed.
                    int cacheCount = activity.playlist.size();
                    boolean dataChanged = false;
                    for (int position = 0;
                            position < cacheCount
                                    && !isCancelled();
                            position++) {
                        
                        AudioItem cacheItem = activity.playlist.getItem(position);
                        if (cacheItem != null) {
                            String itemUrl = cacheItem.uri;
                            boolean scanModeOrError = false;
                            if (activity.cacheService.hasItem(itemUrl)) {
                                CacheItem cacheItemStatus = activity.cacheService.getItem(itemUrl);
                                if (cacheItemStatus.cached) {
                                    if (networkCache) {
                                        if (activity.cacheService != null
                                                && cacheItemStatus.fileName != null && cacheItemStatus.fileName.length() > 0) {
                                            File cacheFile = new File(activity.cacheService.getCachePath(cacheItemStatus.fileName));
                                            if (cacheFile.exists()) {
                                                scanModeOrError = true;
                                            }
                                        }
                                    }
                                    if (!scanModeOrError) {
                                        activity.cacheService.setDownloaded(itemUrl, false);

                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItemStatus.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (networkCache) {
                                        if (activity.cacheService != null &&
                                                cacheItemStatus.fileName != null
                                                && cacheItemStatus.fileName.length() > 0) {
                                            File cacheFile = new File(activity.cacheService.getCachePath(cacheItemStatus.fileName));
                                            if (cacheFile.exists()) {
                                                scanModeOrError = true;
                                            }
                                        }
                                    }
                                    if (scanModeOrError) {
                                        activity.cacheService.setDownloaded(itemUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.Status.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                    changed = dataChanged;
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changedValue) {
            // The list is redrawn only for a sync that finished uncancelled and changed something.
            if (!isCancelled() && changedValue) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
    ////////////////////////////////////////////////////////////
    // endregion TASKS
    ////////////////////////////////////////////////////////////


}
