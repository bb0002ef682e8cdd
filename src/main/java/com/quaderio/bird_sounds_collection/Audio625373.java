/*
 * Runs one soundboard screen: it shows a playlist of tracks in a RecyclerView, plays them through
 * a bound AudioService and tracks per-row download state through a bound AudioCacheService. The
 * playlist is built straight from resource arrays, or, when expandable, loaded and expanded by
 * Audio625373_PlaylistManager and delivered back as local broadcasts. The playlist field is shared
 * by the adapter, the audio service, the broadcast receivers and a background CacheSyncTask that
 * reconciles cache entries with files on disk. onStart binds both services and registers the
 * receivers, and onStop undoes all of it. Once the service connects, the connection callback hands
 * over the playlist and starts any auto-play request. Row context menus set a track as ringtone,
 * notification or alarm sound after permission checks, share it, open a track-info dialog, or
 * drive downloads.
 */
package com.quaderio.bird_sounds_collection;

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
import android.media.AudioManager;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity serves as the click listener for the player buttons and as both row listeners of
 * PlaylistAdapter, so refreshAdapter passes `this` for the context and for both listener roles.
 */
public class Audio625373 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean firstRun = true;

    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Holds -1 until onCreate fills it from ListeningTextHelper.getDefaultId. It picks the
     * fallback text that sharing uses when no track can be described.
     */
    int listeningLabelId;

    /**
     * These two carry one set-as-sound request across the write-settings screen, the
     * storage-permission prompt and their results. Every path that finishes or abandons the
     * request puts both back to -1. The code is 1, 2 or 3 for ringtone, notification or alarm, and
     * the index is the track position.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private PlayerType playerType;
    private Toast toast;

    private int unsetFlagsA;
    private int unsetFlagsB;

    /**
     * serviceConnected becomes true only in onServiceConnected. serviceStarted becomes true as
     * soon as a bind is requested, so onStart never binds twice and onStop still unbinds a bind
     * that has not connected yet.
     */
    private boolean serviceConnected;
    private boolean serviceStarted;
    /**
     * All five start true in the constructor. They gate both the context-menu entries offered and
     * the handlers that act on them, plus the share action in the toolbar.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;

    /**
     * Set when the refresh spinner should show but the menu item does not exist yet.
     * onCreateOptionsMenu consumes it, and it is saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * Keeps the refresh item in the options menu. It is true for expandable playlists only.
     */
    private boolean needRefreshAction;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Becomes true just before the activity is destroyed for recreation. onDestroy and
     * onUserLeaveHint read it so a configuration change does not stop playback.
     */
    private boolean retainingConfig;
    /**
     * The handler belongs to the thread that constructs the activity. Callbacks post through it so
     * dialog and field updates happen on that thread.
     */
    private final Handler mainHandler = new Handler();

    private int toolbarColor;

    /**
     * pendingTrackItem is the track whose info is being fetched, and it is saved under
     * "GettingTrackInfo". trackInfoTask is the running fetch, which can be cancelled from the
     * progress dialog or from onDestroy.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Holds the uri of the last live stream whose metadata fetch failed, so asking again for the
     * same stream skips the network. It is volatile so a write made on any thread is seen by the
     * next read.
     */
    volatile String lastBadHtml;
    /**
     * This is true while the track-info dialog is up. onSaveInstanceState then also stores its
     * scroll position.
     */
    boolean showingTrackInfo;
    private boolean playlistExpandable;

    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * Whichever comes first, the service connecting or refreshAdapter with a connected service,
     * plays it once and resets it. autoPlayPending asks for track 0 when no index was given.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack;

    /**
     * The one playlist the screen shows. The adapter renders it, the service may hold the same
     * instance, and CacheSyncTask reads it on a background thread.
     */
    private Playlist playlist;
    private PlaylistHolder cacheHolder;

    /**
     * The toolbar refresh item, captured in onCreateOptionsMenu. It is null when the menu has not
     * been built or has no refresh entry, and the spinner methods then only record intent.
     */
    private MenuItem refreshMenuItem;

    /**
     * These views are looked up lazily and dropped in onStop. Any update that finds one null is
     * skipped.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * Each tick of blinkRunner flips currentTimeView between visible and invisible.
     * titleBlinkVisible records which state comes next.
     */
    private BlinkTimer blinkRunner;
    private boolean titleBlinkVisible;
    /**
     * The display rotation captured in onCreate, with -1 until then. onPause compares it with the
     * current rotation to tell a rotation from leaving the screen.
     */
    private int displayRotation;
    /**
     * The last status or error message, kept so it can be saved and shown again after recreation.
     */
    private String statusText;

    /**
     * These six strings are what the track-info dialog shows. The info callbacks fill them,
     * onPrepareDialog(2) renders them, and they are saved in the bundle so an open dialog survives
     * recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Inflated in onCreateDialog(2) and kept for the life of that dialog, so onPrepareDialog can
     * fill it and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * At most one reconciliation runs at a time. startCacheSync cancels the previous task before
     * starting a new one, and onStop cancels it.
     */
    private Audio625373.CacheSyncTask cacheSyncTask;

    /**
     * Set when the cache service connects, and cleared on disconnect or in onStop, so onStart
     * knows whether to bind again.
     */
    private boolean cacheServiceBound;

    private Runnable progressUpdater;

    /**
     * The constructor puts -1 in every index and request field to mean "none", and enables every
     * menu action. The two runnables are built here because both capture the activity and are
     * re-posted for its whole life.
     */
    public Audio625373() {
        super();
        this.listeningLabelId = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.unsetFlagsA = 0xDFFFFFFF;
        this.unsetFlagsB = 0xDFFFFFFF;
        this.serviceConnected = false;
        this.serviceStarted = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.titleBlinkVisible = false;
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Each run applies the pending visibility and then inverts it. Run after run, the time
        // label goes visible, invisible, visible and so on.
        this.blinkRunner = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio625373.this.currentTimeView != null) {
                    Audio625373.this.currentTimeView.setVisibility(
                            Audio625373.this.titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Audio625373.this.titleBlinkVisible = !Audio625373.this.titleBlinkVisible;
                }
            }
        });
        // Copies the service's playback position into the seek bar and the time label. A position
        // of -1 means the service has none, so the bar gets -1 and the label reads "0:00". The
        // runnable re-posts itself every 1000 ms only while the service reports playing, so it
        // goes quiet once playback stops and must be posted again to resume.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio625373.this.audioService != null) {
                    if (Audio625373.this.seekBar != null) {
                        int position = Audio625373.this.audioService.getCurrentPosition();
                        if (position != -1) {
                            Audio625373.this.seekBar.setProgress(position);
                            // The label is looked up on first use because onStop clears the cached
                            // view references.
                            if (Audio625373.this.currentTimeView == null) {
                                Audio625373.this.currentTimeView = (TextView) Audio625373.this.findViewById(R.id.time_current);
                            }
                            if (Audio625373.this.currentTimeView != null) {
                                Audio625373.this.currentTimeView.setText(TimeFormatter.format(position));
                            }
                        } else {
                            Audio625373.this.seekBar.setProgress(position);
                            if (Audio625373.this.currentTimeView == null) {
                                Audio625373.this.currentTimeView = (TextView) Audio625373.this.findViewById(R.id.time_current);
                            }
                            if (Audio625373.this.currentTimeView != null) {
                                Audio625373.this.currentTimeView.setText("0:00");
                            }
                        }
                        // The next tick is queued on the seek bar's own handler. It therefore dies
                        // with the view instead of outliving it.
                        if (Audio625373.this.audioService.isPlaying()) {
                            Audio625373.this.seekBar.postDelayed(Audio625373.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * On connection this decides which playlist object the service and the screen share, then
     * starts any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder hands over the service through its serviceRef holder. The cast assumes
            // the bound service produces an AudioBinder.
            Audio625373.this.audioService = (AudioService) ((AudioBinder) iBinder).serviceRef.get();
            Audio625373.this.serviceConnected = true;
            if (Audio625373.this.playlist != null && Audio625373.this.audioService != null) {
                Playlist playlist = Audio625373.this.audioService.getPlaylist();
                // When the service has no playlist or an empty one, it takes this screen's
                // playlist with player type 1 and continuous play off.
                if (playlist == null || playlist.size() == 0) {
                    Audio625373.this.audioService.setPlaylist(Audio625373.this.playlist);
                    Audio625373.this.audioService.playerType = 1;
                    Audio625373.this.audioService.setContinuous(false);
                } else if (Audio625373.this.playlist.isSamePlaylist(playlist)) {
                    Audio625373.this.playlist = playlist;
                    Audio625373.this.audioService.playerType = 1;
                    Audio625373.this.audioService.setContinuous(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio625373.this.recycler.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
                // Auto-play is consumed exactly once. For example, an AutoPlayTrack of 3 calls
                // playTrack(3) and then resets to -1, so a later refreshAdapter does not start it
                // again.
                if (Audio625373.this.autoPlayTrack >= 0) {
                    Audio625373.this.playTrack(Audio625373.this.autoPlayTrack);
                    Audio625373.this.autoPlayTrack = -1;
                    Audio625373.this.autoPlayPending = false;
                } else if (Audio625373.this.autoPlayPending) {
                    Audio625373.this.playTrack(0);
                    Audio625373.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. The audioService reference stays until onDestroy.
            Audio625373.this.serviceConnected = false;
        }
    };

    /**
     * On connection the older shared "audio_cache.dat" is merged in, then the service switches to
     * this screen's own cache file, and finally the rows are reconciled. The sync starts last so
     * it reads entries written by both steps.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio625373.this.audioCacheService = (AudioCacheService) ((AudioBinder) iBinder).serviceRef.get();
            Audio625373.this.cacheServiceBound = true;
            Audio625373.this.audioCacheService.mergeCache("audio_cache.dat");
            Audio625373.this.audioCacheService.setCacheFile("Audio625373_cache.dat");
            Audio625373.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio625373.this.cacheServiceBound = false;
            // With the cache service gone, the cached holder is dropped with it.
            Audio625373.this.cacheHolder = null;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The key strings written here must match the ones onCreate reads back exactly, including
     * "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A fetch that was running when the activity went down is recorded through its item, so
        // onCreate can tell that track info was being fetched.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view, and only while the dialog
        // is showing. Otherwise the last stored value is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Order matters here. The bundle is restored first, then the launching intent is read, then
     * the playlist is built or requested, then audio, the ad and the rotation are set up. Playback
     * and cache services are not bound here; onStart does that.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean gettingTrackInfo;
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio625373_activity_title);
        this.recycler = (RecyclerView) findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        // The field only holds a value already when one was set before onCreate, and such a value
        // is kept.
        if (this.listeningLabelId == -1) {
            this.listeningLabelId = ListeningTextHelper.getDefaultId(this);
        }
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A non-null saved item means a track-info fetch was interrupted. The playlist is then
            // loaded without waiting, as shown below.
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            } else {
                gettingTrackInfo = false;
            }
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Putting the saved status back also writes it into the title view.
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            this.progressStartPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, so no track is auto-played.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager service is not already busy with this playlist, the screen starts the
        // work itself. Otherwise it only mirrors the manager's state.
        if (!Audio625373_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio625373_track_types, R.array.Audio625373_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A max age of 0 forces a fresh load when track info was on screen or being
                // fetched. Otherwise 86400000 ms, or 24 hours, is passed as the max age for the
                // saved file. For example, a cold start with no dialog loads with 86400000.
                startLoadingPlaylist(this.showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            } else {
                // The non-expandable path builds the playlist synchronously from four parallel
                // resource arrays: files, titles, descriptions and types. Its id matches the one
                // expandPlaylist uses.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio625373/playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio625373_track_files,
                        R.array.Audio625373_track_titles,
                        R.array.Audio625373_track_descriptions,
                        R.array.Audio625373_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                // Creates or updates the adapter, restores the scroll position and starts a cache
                // sync for the new rows.
                refreshAdapter();
            }
        } else {
            // While the manager is busy, a fresh start must still decide whether the playlist is
            // expandable. A recreated activity already restored that flag from the bundle.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio625373_track_types, R.array.Audio625373_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // When the manager is mid-expansion, the spinner is requested. It is deferred until
            // the menu exists if need be.
            if (Audio625373_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the rotation at creation for the comparison in onPause.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    /**
     * Builds share text from an item. With a title, any artist, album and year go in parentheses,
     * separated by commas. For example, title "Song", artist "Band" and year "1999" with no album
     * gives "Song (Band, 1999)". A remote item then gets its uri appended after a space. With no
     * title the uri alone is used, and a null item leaves the text empty. The result is always
     * wrapped in the listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // The title is non-empty on this branch, so the title and the uri are always
                // joined by a space.
                if (audioItem.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    text = title;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The pending request is stored first because every later step reads the fields, not the
     * parameters. Without storage permission, a rationale dialog or the system prompt asks for it
     * and onRequestPermissionsResult finishes the job. With permission, the sound is set at once,
     * with request code 3 mapped to ringtone type 4. getSoundTypeName rejects 3.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // showConfirmDialog gives the same listener to both buttons, so the button
                        // id decides between going ahead and abandoning the request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio625373.this.pendingRequestCode = -1;
                                Audio625373.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code is reused as the permission request
                                // code. onRequestPermissionsResult can then tell ringtone,
                                // notification and alarm apart.
                                ActivityCompat.requestPermissions(Audio625373.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio625373.this.pendingRequestCode);
                                return;
                            default:
                                Audio625373.this.pendingRequestCode = -1;
                                Audio625373.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio625373.this.pendingRequestCode = -1;
                        Audio625373.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(this.pendingTrackIndex, 1);
                    break;
                case 2:
                    setAsSound(this.pendingTrackIndex, 2);
                    break;
                case 3:
                    setAsSound(this.pendingTrackIndex, 4);
                    break;
            }
            // The pending request is finished here, so the fields are cleared at once.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing the file's allowed age in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, and the second of these leads to expandPlaylist.
     */
    private void startLoadingPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.quaderio.bird_sounds_collection.Audio625373.PlaylistManager.action.LOAD",
                null, this, Audio625373_PlaylistManager.class);
        intent.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.FILENAME",
                "Audio625373_playlist.json");
        intent.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Reconciles the rows with the cache in the background, replacing a sync still running.
    private void startCacheSync() {
        if (this.cacheSyncTask != null) {
            // cancel(true) makes the old loop stop at its next isCancelled check. Its end then
            // goes to onCancelled instead of onPostExecute, so it cannot refresh the list from
            // stale results.
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        // The activity must be attached before execute, because doInBackground reads the playlist
        // and both services through it.
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    // The track-info helpers call these where this class works inline: the task and its item
    // are done with, the dialog opens at the top, and there is no other track state to refresh.
    void resetLoadingState() {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
    }

    void updateTrackViews() {
        this.trackInfoScrollY = 0;
    }

    void refreshTrackState() {
    }

    /**
     * True only for a non-null uri that differs from the last failed one. A null uri therefore
     * gives false and skips the network fetch.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Finishes a live-stream fetch. The task and item are cleared at once so a cancel cannot act
     * on a finished fetch. The dialog work is posted to the main handler, which removes the
     * progress dialog (3), fills the info fields and shows the info dialog (2).
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata downloadResult) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio625373.this.removeDialog(3);
                    String shoutcast = "";
                    // With no metadata, the info shows only the item's title and no stream
                    // section.
                    if (downloadResult == null || downloadResult == TrackMetadata.empty()) {
                        Audio625373.this.trackTitle = audioItem.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty stream title goes under the item's title after two line
                        // separators. For example, "Station" plus stream title "Now" gives
                        // "Station", a blank line, then "Now".
                        if (downloadResult.getStreamTitle().length() > 0) {
                            Audio625373.this.trackTitle = audioItem.title + lineSeparator + lineSeparator + downloadResult.getStreamTitle();
                        } else {
                            Audio625373.this.trackTitle = audioItem.title;
                        }
                        // The stream section has five lines: the online or offline status (nonzero
                        // status means online), current and unique listeners, peak, maximum and
                        // bitrate.
                        shoutcast = Audio625373.this.getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + Audio625373.this.getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners) + lineSeparator
                                + Audio625373.this.getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) + lineSeparator
                                + Audio625373.this.getString(R.string.metadata_max_listeners, downloadResult.maxListeners) + lineSeparator
                                + Audio625373.this.getString(R.string.metadata_bitrate, downloadResult.bitrate);
                    }
                    Audio625373.this.trackShoutcast = shoutcast;
                    // Stream metadata has no artist, album or year. Blank values make
                    // onPrepareDialog hide those sections.
                    Audio625373.this.trackArtist = "";
                    Audio625373.this.trackAlbum = "";
                    Audio625373.this.trackYear = "";
                    Audio625373.this.trackDescription = audioItem.description;
                    Audio625373.this.trackInfoScrollY = 0;
                    Audio625373.this.showingTrackInfo = true;
                    Audio625373.this.showDialog(2);
                    Audio625373.this.isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, then persists it under "REPEAT_MODE"
     * in the shared preferences file that loadRepeatMode reads. getRepeatMode and the options menu
     * then reflect it. A non-empty message is shown on one reused Toast, so repeated presses
     * change its text.
     */
    private void setRepeatMode(Playlist.PlaylistRepeatMode playlistRepeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(playlistRepeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = playlistRepeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.quaderio.bird_sounds_collection.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                // The enum constant's name is stored, and loadRepeatMode turns it back with
                // valueOf.
                edit.putString("REPEAT_MODE", playlistRepeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The manager reads the playlist through its static holder, so setCurrentPlaylist must run
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.quaderio.bird_sounds_collection.Audio625373.PlaylistManager.action.SAVE",
                null, this, Audio625373_PlaylistManager.class);
        intent.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.FILENAME",
                "Audio625373_playlist.json");
        Audio625373_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Hands the given playlist to the service, keeping the service's current track if it plays from a matching list.
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            // A service with no playlist skips the remapping and simply takes the new one below.
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refreshState();
                // When the service's list does not match ours, only a list with the same identity
                // is remapped, and any other playlist is left untouched. The service's own index
                // is kept if the item there is still the one it plays. Otherwise the new list is
                // searched by item, then by uri. For example, a track at service index 4 that now
                // sits at 2 is found at 2.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index as it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state lets the rows draw the playing track correctly right
                // after the swap.
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * Reconciles each row's cache entry with the disk and the player on a background thread. It
     * returns a Boolean saying whether anything changed, and onPostExecute redraws the list on the
     * main thread only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio625373 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled run never repaints, and a false result avoids a needless full redraw.
            if (!isCancelled() && changed && this.activity.recycler != null) {
                RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * An entry counts as cached only when the cache service is bound, the file name is
         * non-empty and the file exists at the service's cache path.
         */
        private boolean isCachedFile(String fileName) {
            return this.activity.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.activity.audioCacheService.getCachePath(fileName)).exists();
        }

        /**
         * With the audio service bound, the task also updates PLAYING, STREAMING, PAUSED and
         * STOPPED markers. Without it, only disk state is reconciled. Both settings are read once
         * per run.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean cacheAvailable = CacheSettings.isAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // The current item is taken only when the service plays this playlist.
                    // Otherwise a placeholder from AudioItem.empty() stands in for it.
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // An entry marked cached whose file is gone, or whose cache is
                                // unavailable, is flipped to not downloaded.
                                if (cacheItem.cached) {
                                    if (!(cacheAvailable && isCachedFile(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheAvailable && isCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status state = cacheItem.status;
                                // With auto-download allowed, queued entries are requested now,
                                // except live streams and items that cannot be downloaded.
                                if (downloadAllowed && state == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The row the player is on gets its live marker: STREAMING or PLAYING
                            // while playing, depending on the source, or PAUSED. A stopped player
                            // leaves the marker alone.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, the continue statements skip rows that need no change.
                    // Only rows that were actually corrected set changed.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheAvailable && isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && isCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }
    }

    /**
     * Every service broadcast is ignored unless the service is playing this screen's playlist. A
     * state change redraws the rows, a position change moves the seek bar and time label, and an
     * error message goes to the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio625373.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.quaderio.bird_sounds_collection.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.STATE");
                intent.getIntExtra("com.quaderio.bird_sounds_collection.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Audio625373.this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.quaderio.bird_sounds_collection.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio625373.this.seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int position = intent.getIntExtra("com.quaderio.bird_sounds_collection.extra.SEEK_POSITION", 0);
                    Audio625373.this.seekBar.setProgress(position);
                    if (Audio625373.this.currentTimeView == null) {
                        Audio625373.this.currentTimeView = (TextView) Audio625373.this.findViewById(R.id.time_current);
                    }
                    if (Audio625373.this.currentTimeView != null) {
                        Audio625373.this.currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
                return;
            }
            if ("com.quaderio.bird_sounds_collection.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if (!"com.quaderio.bird_sounds_collection.broadcast.TRACK_CHANGED".equals(action)
                    && "com.quaderio.bird_sounds_collection.broadcast.ERROR".equals(action)) {
                // A null message leaves the current status text in place.
                String errorMessage = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio625373.this.setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the manager's results. A loaded or expanded playlist replaces the screen's list and
     * is offered to the service. A playlist that could not be loaded triggers expansion from
     * resources. An expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quaderio.bird_sounds_collection.Audio625373.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is checked before the field is replaced, so it compares the service's list
                // with the old playlist. The service takes the new list when it had none or was
                // playing the old one.
                boolean serviceTakesPlaylist = Audio625373.this.audioService != null && (Audio625373.this.audioService.getPlaylist() == null || Audio625373.this.audioService.getPlaylist().isSamePlaylist(Audio625373.this.playlist));
                // The repeat and shuffle modes are read before the swap, so their fallbacks still
                // see the old playlist. They are then applied over whatever the loaded file
                // carried.
                Playlist.PlaylistRepeatMode repeatMode = Audio625373.this.getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = Audio625373.this.getShuffleMode();
                Playlist loadedPlaylist = Audio625373_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio625373.this.playlist = loadedPlaylist;
                    Audio625373.this.playlist.repeatMode = repeatMode;
                    Audio625373.this.playlist.shuffleMode = shuffleMode;
                    Audio625373.this.syncServicePlaylist(Audio625373.this.playlist);
                    Audio625373.this.refreshAdapter();
                    // The freshly loaded list is written back through the manager once it has the
                    // current modes.
                    Audio625373.this.savePlaylist();
                    if (serviceTakesPlaylist) {
                        Audio625373.this.audioService.setPlaylist(Audio625373.this.playlist);
                        Audio625373.this.audioService.playerType = 1;
                    }
                }
                return;
            }
            if ("com.quaderio.bird_sounds_collection.Audio625373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved, or the file was too old, so the playlist is rebuilt from the
                // resource arrays.
                Audio625373.this.expandPlaylist();
                return;
            }
            if ("com.quaderio.bird_sounds_collection.Audio625373.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceTakesPlaylist = Audio625373.this.audioService != null && (Audio625373.this.audioService.getPlaylist() == null || Audio625373.this.audioService.getPlaylist().isSamePlaylist(Audio625373.this.playlist));
                Playlist.PlaylistRepeatMode repeatMode = Audio625373.this.getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = Audio625373.this.getShuffleMode();
                Playlist expandedPlaylist = Audio625373_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio625373.this.playlist = expandedPlaylist;
                    Audio625373.this.playlist.repeatMode = repeatMode;
                    Audio625373.this.playlist.shuffleMode = shuffleMode;
                    Audio625373.this.syncServicePlaylist(Audio625373.this.playlist);
                    Audio625373.this.refreshAdapter();
                    if (serviceTakesPlaylist) {
                        Audio625373.this.audioService.setPlaylist(Audio625373.this.playlist);
                        Audio625373.this.audioService.playerType = 1;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                Audio625373.this.hideRefreshAction();
                return;
            }
            if (!"com.quaderio.bird_sounds_collection.Audio625373.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.quaderio.bird_sounds_collection.Audio625373.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException when the status string is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio625373.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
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

    /**
     * The text is stored so onSaveInstanceState keeps it. The title view is found lazily, and
     * nothing is drawn when the layout lacks it.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * The current index is set before the service gets the playlist, so the service starts at the
     * chosen track. Nothing is sent when the adapter has no item there or the service is not
     * bound, though the index has still moved. The play intent goes through startService and
     * carries TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setContinuous(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.quaderio.bird_sounds_collection.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is dropped so the next status update looks it up again.
            this.titleView = null;
            // When the connection has not arrived yet, the same intent is also bound, and
            // serviceStarted stops onStart from binding a second time.
            if (!this.serviceConnected) {
                this.serviceStarted = true;
                bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The adapter is created once and later only given the new playlist. Then the scroll position
     * is restored, a cache sync starts and any pending auto-play runs. Auto-play needs both a
     * playlist and a bound service. Otherwise the request waits for onServiceConnected.
     */
    private void refreshAdapter() {
        if (this.recycler == null) {
            return;
        }
        if (this.recycler.getAdapter() == null) {
            this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio625373));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListIndex();
        startCacheSync();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||, so play starts when the service is stopped, or when it
                // is paused on another playlist. A pause on this same playlist keeps the user's
                // track.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                // The track request is consumed even when playback was not started, so it never
                // fires later.
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Reads "listIndex" from this activity's own preferences, with 0 when missing, and scrolls
     * there. saveListIndex writes the value on pause and before a refresh.
     */
    private void restoreListIndex() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission. An empty grant array, as from an
     * interrupted request, counts as denied. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Maps a ringtone type to its display name: 1 is ringtone, 2 is notification, 4 is alarm. The
     * value 3 and anything else throw IllegalArgumentException, so callers must pass the type, not
     * the request code.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                nameId = R.string.alarm_sound;
                break;
        }
        return getString(nameId);
    }

    /**
     * Callers always receive SEQUENTIAL, because the starting value is never null.
     */
    private Playlist.PlaylistShuffleMode getShuffleMode() {
        Playlist.PlaylistShuffleMode playlistShuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
        if (playlistShuffleMode == null) {
            if (this.playlist != null) {
                playlistShuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                playlistShuffleMode = this.audioService.getShuffleMode();
            } else {
                playlistShuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }
        return playlistShuffleMode;
    }

    /**
     * The saved preference wins. The playlist's mode, the service's mode and then OFF are used
     * only when loading yields null.
     */
    private Playlist.PlaylistRepeatMode getRepeatMode() {
        Playlist.PlaylistRepeatMode playlistRepeatMode = loadRepeatMode();
        if (playlistRepeatMode == null) {
            if (this.playlist != null) {
                playlistRepeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                playlistRepeatMode = this.audioService.getRepeatMode();
            } else {
                playlistRepeatMode = Playlist.PlaylistRepeatMode.OFF;
            }
        }
        return playlistRepeatMode;
    }

    /**
     * A missing key gives OFF. A stored string that is not a constant of the enum makes valueOf
     * throw.
     */
    private Playlist.PlaylistRepeatMode loadRepeatMode() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.quaderio.bird_sounds_collection.SoundBoardActivity", MODE_PRIVATE);
        return sharedPreferences != null ? Playlist.PlaylistRepeatMode.valueOf(
                sharedPreferences.getString("REPEAT_MODE", Playlist.PlaylistRepeatMode.OFF.name())) : null;
    }

    /**
     * With the menu item present, its action view becomes an indeterminate progress bar. Otherwise
     * the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.progressStartPending = false;
            return;
        }
        this.progressStartPending = true;
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu build does not show a
     * stale spinner.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressStartPending = false;
    }

    /**
     * True only when the service is bound, this screen has a playlist and the service holds the
     * same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * From API 23 the system write-settings grant is required. Earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * The manager is seeded with an empty playlist that carries the id, source and modes. It
     * receives the resource array ids to fill it, plus the file name and a flag to save once
     * expanded. The result arrives as a PLAYLIST_EXPANDED broadcast, and the spinner shows until
     * then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.quaderio.bird_sounds_collection.Audio625373.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio625373_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio625373/playlist_1";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio625373_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio625373_track_files);
        intent.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio625373_track_titles);
        intent.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio625373_track_descriptions);
        intent.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio625373_track_types);
        intent.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.FILENAME",
                "Audio625373_playlist.json");
        intent.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Play sends the playlist and its current index (0 without a playlist) to the service. Pause
     * and stop forward to the service. Previous and next act on the service when it plays this
     * playlist, and otherwise only move the local current index. Repeat cycles through the modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // This reads the playlist's current index, which previous, next and row taps
                    // maintain.
                    int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.quaderio.bird_sounds_collection.extra.TRACK_INDEX", index);
                    intent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    return;
                } else if (this.playlist != null) {
                    // Only the local cursor moves here. The service is not told, and the redraw
                    // just shows the new current row.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                // The modes cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each
                // new mode on the Toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The sync is cancelled, the services are unbound, the receivers are unregistered
     * and nulled so onStart registers fresh ones, and the view references are dropped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio625373_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Both flags are reset, so the next onStart binds again.
        if (this.serviceConnected || this.serviceStarted) {
            unbindService(this.audioConnection);
            this.serviceConnected = false;
            this.serviceStarted = false;
        }
        // The bind that onStart asked for is released, whether or not it has connected.
        unbindService(this.cacheConnection);
        this.cacheServiceBound = false;
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * Stops playback when the activity is really finishing rather than being recreated. Any
     * track-info fetch is cancelled so its callback does not touch a dead activity.
     */
    @Override
    public void onDestroy() {
        if (this.audioService != null && !this.retainingConfig && this.audioService.isPlaying()) {
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Leaving by user action, for example pressing Home, stops playback unless a configuration
     * change is retaining the activity.
     */
    @Override
    protected void onUserLeaveHint() {
        if (this.audioService != null && !this.retainingConfig && this.audioService.isPlaying()) {
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Managed dialogs: 2 is the track-info dialog and 3 is the fetch progress dialog. Each is
     * created once per id until removeDialog. onPrepareDialog runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Dismissing by OK or by back clears the flag, so the dialog is
                                // not saved or shown again after recreation.
                                Audio625373.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio625373.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the fetch and forgets the item.
                // removeDialog then drops it so the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio625373.this.trackInfoTask != null) {
                            Audio625373.this.trackInfoTask.cancel(true);
                            Audio625373.this.trackInfoTask = null;
                            Audio625373.this.pendingTrackItem = null;
                            Audio625373.this.removeDialog(3);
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

    /**
     * Checks the repeat submenu entry that matches the current mode. Any mode other than ONE_TRACK
     * and ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                int checkedItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedMenuItem = subMenu.findItem(checkedItem);
                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For 2, it fills each section from the stored fields and hides a section's heading, line and
     * text when its value is empty. For 3, it starts the fetch for pendingTrackItem, which must be
     * set before showDialog(3). Without an item, dialog 3 is removed again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    titleText.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the dialog's layout pass.
                        // Scrolling before layout would have no content height to scroll within.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio625373.this.trackInfoScrollY);
                                }
                            });
                        }
                        // This return ends preparation once the description is filled.
                        return;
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
                return;
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                // Live streams fetch stream metadata through DownloadManager, unless this uri
                // failed last time. In that case blank info shows immediately.
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        DownloadManager.DownloadListener streamCallback = new DownloadManager.DownloadListener() {
                            @Override
                            public void onResult(TrackMetadata downloadResult) {
                                // A success clears the remembered failure, so a later failure of
                                // any stream is recorded fresh.
                                Audio625373.this.lastBadHtml = null;
                                Audio625373.this.showTrackInfo(audioItem, downloadResult);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // The failed uri is remembered, and blank info still shows, so the
                                // progress dialog always ends.
                                Audio625373.this.lastBadHtml = audioItem.uri;
                                Audio625373.this.showTrackInfo(audioItem, TrackMetadata.empty());
                            }
                        };
                        DownloadManager streamTask = new DownloadManager(streamCallback);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(audioItem.uri);
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                this.pendingTrackItem = audioItem;
                // One callback serves both asset and URL lookups. On success it clears the fetch
                // state, removes the progress dialog and shows the info. On error it falls back to
                // showTrackInfo with blank metadata.
                TrackInfoListener trackCallback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        Audio625373.this.trackInfoTask = null;
                        Audio625373.this.pendingTrackItem = null;
                        Audio625373.this.removeDialog(3);
                        // A blank tag title falls back to the item's own title.
                        Audio625373.this.trackTitle = info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
                        Audio625373.this.trackAlbum = info.album;
                        Audio625373.this.trackArtist = info.artist;
                        Audio625373.this.trackYear = info.year;
                        Audio625373.this.trackShoutcast = "";
                        Audio625373.this.trackDescription = audioItem.description;
                        Audio625373.this.trackInfoScrollY = 0;
                        Audio625373.this.showingTrackInfo = true;
                        Audio625373.this.showDialog(2);
                    }

                    @Override
                    public void onError(String message) {
                        Audio625373.this.showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackCallback);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist.folder;
                        // Bundled files resolve under the playlist's folder when there is one. For
                        // example, folder "sounds" and uri "a.mp3" give "sounds/a.mp3", and a null
                        // or empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio625373.this.showTrackInfo(audioItem, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                UrlInfoTask metadataTask = new UrlInfoTask(trackCallback);
                this.trackInfoTask = metadataTask;
                metadataTask.execute(audioItem.uri);
                return;
            }
            // No item was pending, so the removal is posted to run after the current show call
            // completes.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio625373.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The share item is pinned as an action with its icon when sharing is enabled, and removed
     * otherwise. The refresh item is kept only while needRefreshAction holds, and a spinner
     * requested earlier is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Coming back to an expandable playlist, the screen re-expands when the manager last reported
     * EXPANDED. When it last reported SAVED, the file is reloaded if it is younger than 86400000
     * ms. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resetAdState();
            PlaylistStatus status = Audio625373_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startLoadingPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the playback service unless a bind is already connected or pending, and binds the
     * cache service unless it is bound. Then three local receivers are registered, each only when
     * absent, because onStop nulls them after unregistering.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceConnected && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent intent = new Intent("com.quaderio.bird_sounds_collection.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYER_TYPE", 1);
            bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quaderio.bird_sounds_collection.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.quaderio.bird_sounds_collection.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.quaderio.bird_sounds_collection.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.quaderio.bird_sounds_collection.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.quaderio.bird_sounds_collection.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quaderio.bird_sounds_collection.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.quaderio.bird_sounds_collection.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quaderio.bird_sounds_collection.Audio625373.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.quaderio.bird_sounds_collection.Audio625373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.quaderio.bird_sounds_collection.Audio625373.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.quaderio.bird_sounds_collection.Audio625373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.quaderio.bird_sounds_collection.Audio625373.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This runs on the instance about to be destroyed for recreation, before its onDestroy, so
        // the flag is set when onDestroy reads it.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Leaving the screen while playing stops playback, but not when the rotation differs from the
     * one seen in onCreate or a configuration change is in progress. For example, a rotation of 0
     * at creation and 1 now keeps playing.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.audioService != null && this.audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (this.displayRotation == rotation && !isChangingConfigurations()) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
        }
        // The scroll position is saved on every pause, so restoreListIndex can reopen at the same
        // row.
        saveListIndex();
        this.retainingConfig = false;
    }

    /**
     * Saves the first fully visible row. When no row is fully visible, -1 becomes 0.
     */
    private void saveListIndex() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    edit.commit();
                }
            }
        }
    }

    /**
     * The item id is the track position, added in onCreateItemContextMenu, and the group id
     * selects the action. Group 6 opens track info. Groups 1 to 3 set a sound after the
     * write-settings and storage checks. Group 4 shares. Groups 11 to 19 download, queue, cancel,
     * play, pause, stop, rewind or delete. Unknown groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = true;
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            result = super.onContextItemSelected(menuItem);
        } else {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                boolean handled;
                switch (groupId) {
                    case 1:
                        if (this.ringtoneMenuEnabled) {
                            // The write-settings grant is needed first. Without it, the user is
                            // sent to the system screen, and onActivityResult resumes with the
                            // storage check.
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(1, itemId);
                        }
                        break;
                    case 2:
                        if (this.notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(2, itemId);
                        }
                        break;
                    case 3:
                        if (this.alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(3, itemId);
                        }
                        break;
                    case 4:
                        if (this.shareMenuEnabled) {
                            Intent intent = null;
                            if (this.playlist != null) {
                                AudioItem shareItem = this.playlist.getItem(itemId);
                                if (shareItem != null) {
                                    String description = describeItem(shareItem);
                                    // Falls back to the default listening label when the
                                    // description comes back empty.
                                    String shareText = description.length() == 0 ? getString(R.string.listening_to, ListeningTextHelper.getText(this, this.listeningLabelId)) : description;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem downloadItem = this.playlist.getItem(itemId);
                                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                                        // Fresh ids from IdGenerator give the play PendingIntent
                                        // and the load PendingIntent their own request codes.
                                        int requestCode = IdGenerator.nextId();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = downloadItem.title;
                                        // This play intent is handed to the cache service so the
                                        // track starts once its download finishes. It carries the
                                        // index, player type, playlist id, manager prefix and
                                        // title, plus a way to reload the playlist first.
                                        Intent playIntent = new Intent("com.quaderio.bird_sounds_collection.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.quaderio.bird_sounds_collection.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYER_TYPE", 1);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio625373_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.quaderio.bird_sounds_collection.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio625373_PlaylistManager.createLoadIntent(this,
                                                "Audio625373_playlist.json");
                                        playIntent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                        PendingIntent startAudioServicePendingIntent = PendingIntent.getService(this, requestCode,
                                                playIntent, 0);
                                        if (startAudioServicePendingIntent != null) {
                                            // Without a bound cache service, the same download is
                                            // sent as a DOWNLOAD intent carrying the autoplay
                                            // intent.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(downloadItem.uri, false, true, startAudioServicePendingIntent);
                                            } else {
                                                Intent downloadIntent = new Intent("com.quaderio.bird_sounds_collection.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI", downloadItem.uri);
                                                downloadIntent.putExtra("com.quaderio.bird_sounds_collection.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.quaderio.bird_sounds_collection.extra.AUTOPLAY_INTENT",
                                                        startAudioServicePendingIntent);
                                                startService(downloadIntent);
                                            }
                                            getEventName();
                                            getActivityTitleForAnalytics();
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                                break;
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem queueItem = this.playlist.getItem(itemId);
                                    // Only downloadable, non-live items are queued, directly
                                    // through the bound service or through an intent when it is
                                    // not bound.
                                    if (queueItem != null && queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.requestDownload(queueItem.uri);
                                            break;
                                        }
                                        Intent downloadIntent = new Intent("com.quaderio.bird_sounds_collection.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI", queueItem.uri);
                                        downloadIntent.putExtra("com.quaderio.bird_sounds_collection.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        break;
                                    }
                                }
                                break;
                            case 13:
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem cancelItem = this.playlist.getItem(itemId);
                                    if (cancelItem != null) {
                                        this.audioCacheService.cancelDownload(cancelItem.uri);
                                    }
                                }
                                break;
                            case 14:
                            case 15:
                                playTrack(itemId);
                                getEventName();
                                getActivityTitleForAnalytics();
                                break;
                            case 16:
                                // Pause and stop apply only when the chosen row is the current
                                // track of the playlist the service is playing.
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 1;
                                    this.audioService.setContinuous(false);
                                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                }
                                break;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 1;
                                    this.audioService.setContinuous(false);
                                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                }
                                break;
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    handled = false;
                                    // For the playing row, the player is reset and the stored
                                    // progress is set to 0. For other rows, only the stored
                                    // progress is reset. The list redraws only when something was
                                    // reset.
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.playerType = 1;
                                        this.audioService.setContinuous(false);
                                        this.audioService.resetPlayer();
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        handled = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        handled = true;
                                    }
                                    if (handled) {
                                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem deleteItem = this.playlist.getItem(itemId);
                                    if (deleteItem != null) {
                                        // Deleting goes through the bound cache service, or
                                        // through a DELETE intent when it is not bound.
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCached(deleteItem.uri);
                                            break;
                                        }
                                        Intent deleteIntent = new Intent("com.quaderio.bird_sounds_collection.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI", deleteItem.uri);
                                        startService(deleteIntent);
                                        break;
                                    }
                                }
                                break;
                            default:
                                result = super.onContextItemSelected(menuItem);
                                break;
                        }
                }
            } else if (this.playlist != null) {
                AudioItem infoItem = this.playlist.getItem(itemId);
                if (infoItem != null) {
                    this.pendingTrackItem = infoItem;
                    showDialog(3);
                }
            }
        }
        return result;
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses its action as the group id and the track position as the item id, which
     * onContextItemSelected decodes. The ringtone entry appears only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handled items return true, after starting the share activity when one was built. Repeat
     * items count as handled only when a playlist exists. Unhandled ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                intent = null;
                handled = true;
                break;
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                intent = null;
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                    intent = null;
                    handled = true;
                    break;
                }
                intent = null;
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
                    intent = null;
                    handled = true;
                    break;
                }
                intent = null;
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
                    intent = null;
                    handled = true;
                    break;
                }
                intent = null;
                handled = false;
                break;
            case R.id.share:
                String text = "";
                // When the service has a current track, the share text is its now-playing text,
                // unless that is empty or the no_track placeholder, followed by the uri for remote
                // items. Otherwise the playlist's current item is described.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    text = describeItem(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, ListeningTextHelper.getText(this, this.listeningLabelId)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                handled = true;
                intent = shareIntent;
                break;
            case R.id.shuffle_mode_off:
                intent = null;
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                intent = null;
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                intent = null;
                handled = true;
                break;
            default:
                intent = null;
                handled = false;
                break;
        }
        if (handled) {
            if (intent != null) {
                startActivity(intent);
            }
            return true;
        } else if (super.onOptionsItemSelected(menuItem)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that a ringtone is only set with
     * telephony. Each failure shows its own Toast. On success the item, folder and type go to
     * SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.quaderio.bird_sounds_collection.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.quaderio.bird_sounds_collection.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        intent.putExtra("com.quaderio.bird_sounds_collection.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        // A color of -1 leaves the stored toolbar color unchanged.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    /**
     * This returns "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio625373_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Remembers the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult continues from there. Cancel or
     * back clears the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio625373.this.pendingRequestCode = -1;
                        Audio625373.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.quaderio.bird_sounds_collection"));
                        Audio625373.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio625373.this.pendingRequestCode = -1;
                        Audio625373.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio625373.this.pendingRequestCode = -1;
                Audio625373.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * After the write-settings screen, the flow continues to the storage-permission step only when
     * the grant was given and the request is still pending. A refusal clears the request. The
     * superclass is always called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The same listener receives both buttons, distinguished by the button id. Back or touching
     * outside the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
}
