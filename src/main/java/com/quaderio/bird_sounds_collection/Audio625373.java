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
import android.content.res.AssetFileDescriptor;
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

public class Audio625373 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean firstRun = true;

    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    int countryCode;

    private int pendingRequestCode;
    private int pendingValue;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private PlayerType playerType;
    private Toast toast;

    private int unsetFlagsA;
    private int unsetFlagsB;

    private boolean serviceConnected;
    private boolean serviceStarted;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;

    private boolean progressStartPending;
    private boolean needRefreshAction;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private boolean retainingConfig;
    private final Handler mainHandler = new Handler();

    private int toolbarColor;

    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private boolean playlistExpandable;

    private boolean autoPlayPending;
    private int autoPlayTrack;

    private Playlist playlist;
    private PlaylistHolder playlistTask;

    private MenuItem refreshMenuItem;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    private BlinkTimer blinkRunner;
    private boolean titleBlinkVisible;
    private int displayRotation;
    private String statusText;

    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private View trackInfoView;
    int trackInfoScrollY;

    private Audio625373.CacheSyncTask cacheSyncTask;

    private boolean cacheServiceBound;

    private Runnable progressUpdater;

    public Audio625373() {
        super();
        this.countryCode = -1;
        this.pendingRequestCode = -1;
        this.pendingValue = -1;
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
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio625373.this.audioService != null) {
                    if (Audio625373.this.seekBar != null) {
                        int i = Audio625373.this.audioService.getCurrentPosition();
                        if (i != -1) {
                            Audio625373.this.seekBar.setProgress(i);
                            if (Audio625373.this.currentTimeView == null) {
                                Audio625373.this.currentTimeView = (TextView) Audio625373.this.findViewById(R.id.time_current);
                            }
                            if (Audio625373.this.currentTimeView != null) {
                                Audio625373.this.currentTimeView.setText(TimeFormatter.format(i));
                            }
                        } else {
                            Audio625373.this.seekBar.setProgress(i);
                            if (Audio625373.this.currentTimeView == null) {
                                Audio625373.this.currentTimeView = (TextView) Audio625373.this.findViewById(R.id.time_current);
                            }
                            if (Audio625373.this.currentTimeView != null) {
                                Audio625373.this.currentTimeView.setText("0:00");
                            }
                        }
                        if (Audio625373.this.audioService.isPlaying()) {
                            Audio625373.this.seekBar.postDelayed(Audio625373.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio625373.this.audioService = (AudioService) ((AudioBinder) iBinder).serviceRef.get();
            Audio625373.this.serviceConnected = true;
            if (Audio625373.this.playlist != null && Audio625373.this.audioService != null) {
                Playlist playlist = Audio625373.this.audioService.getPlaylist();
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
            Audio625373.this.serviceConnected = false;
        }
    };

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
            Audio625373.this.playlistTask = null;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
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

    @Override
    public void onCreate(Bundle bundle) {
        boolean z;
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio625373_activity_title);
        this.recycler = (RecyclerView) findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        if (this.countryCode == -1) {
            this.countryCode = ListeningTextHelper.getDefaultId(this);
        }
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                z = true;
            } else {
                z = false;
            }
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            this.progressStartPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            z = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Audio625373_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio625373_track_types, R.array.Audio625373_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                startLoadingPlaylist(this.showingTrackInfo || z ? 0L : 86400000L);
            } else {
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
                refreshAdapter();
            }
        } else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio625373_track_types, R.array.Audio625373_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio625373_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    private String describeItem(AudioItem audioItem) {
        String str = "";
        if (audioItem != null) {
            String str2 = audioItem.title;
            if (str2 != null && str2.length() > 0) {
                String str3 = audioItem.artist;
                String str4 = audioItem.album;
                String str5 = audioItem.year;
                boolean z = str3 != null && str3.length() > 0;
                boolean z2 = str4 != null && str4.length() > 0;
                boolean z3 = str5 != null && str5.length() > 0;
                if (z || z2 || z3) {
                    String details = str2 + " (";
                    if (z) {
                        details = details + str3;
                        if (z2) {
                            details = details + ", " + str4;
                        }
                        if (z3) {
                            details = new StringBuilder().append(details).append(", ").append(str5).toString();
                        }
                    } else if (z2) {
                        details = details + str4;
                        if (z3) {
                            details = new StringBuilder().append(details).append(", ").append(str5).toString();
                        }
                    } else if (z3) {
                        details = new StringBuilder().append(details).append(str5).toString();
                    }
                    str2 = details + ")";
                }
                if (audioItem.isRemote()) {
                    str = (str2.length() > 0 ? str2 + " " : str2) + audioItem.uri;
                } else {
                    str = str2;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                str = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, new Object[]{str});
    }

    private void setSoundWithPermission(int i, int i2) {
        this.pendingRequestCode = i;
        this.pendingValue = i2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case -2:
                                Audio625373.this.pendingRequestCode = -1;
                                Audio625373.this.pendingValue = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio625373.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio625373.this.pendingRequestCode);
                                return;
                            default:
                                Audio625373.this.pendingRequestCode = -1;
                                Audio625373.this.pendingValue = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio625373.this.pendingRequestCode = -1;
                        Audio625373.this.pendingValue = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, i);
            }
        } else {
            switch (i) {
                case 1:
                    setAsSound(this.pendingValue, 1);
                    break;
                case 2:
                    setAsSound(this.pendingValue, 2);
                    break;
                case 3:
                    setAsSound(this.pendingValue, 4);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingValue = -1;
        }
    }

    private void startLoadingPlaylist(long j) {
        Intent intent = new Intent("com.quaderio.bird_sounds_collection.Audio625373.PlaylistManager.action.LOAD",
                null, this, Audio625373_PlaylistManager.class);
        intent.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.FILENAME",
                "Audio625373_playlist.json");
        intent.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
        startService(intent);
    }

    // Reconciles the rows with the cache in the background, replacing a sync still running.
    private void startCacheSync() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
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

    private boolean isDifferentFromLastBad(String str) {
        return str != null && !str.equals(this.lastBadHtml);
    }

    void showTrackInfo(final AudioItem audioItem, final TrackMetadata downloadResult) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio625373.this.removeDialog(3);
                    String str = "";
                    if (downloadResult == null || downloadResult == TrackMetadata.empty()) {
                        Audio625373.this.trackTitle = audioItem.title;
                    } else {
                        String property = System.getProperty("line.separator");
                        if (downloadResult.getStreamTitle().length() > 0) {
                            Audio625373.this.trackTitle = audioItem.title + property + property + downloadResult.getStreamTitle();
                        } else {
                            Audio625373.this.trackTitle = audioItem.title;
                        }
                        str = new StringBuilder().append(Audio625373.this.getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property).append(Audio625373.this.getString(R.string.metadata_current_listeners,
                                new Object[]{Integer.valueOf(downloadResult.currentListeners), Integer.valueOf(downloadResult.uniqueListeners)})).append(property).append(Audio625373.this.getString(R.string.metadata_peak_listeners,
                                new Object[]{Integer.valueOf(downloadResult.peakListeners)})).append(property).append(Audio625373.this.getString(R.string.metadata_max_listeners,
                                new Object[]{Integer.valueOf(downloadResult.maxListeners)})).append(property).append(Audio625373.this.getString(R.string.metadata_bitrate,
                                new Object[]{Integer.valueOf(downloadResult.bitrate)})).toString();
                    }
                    Audio625373.this.trackShoutcast = str;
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

    private void setRepeatMode(Playlist.PlaylistRepeatMode playlistRepeatMode, String str) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(playlistRepeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = playlistRepeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.quaderio.bird_sounds_collection.SoundBoardActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", playlistRepeatMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            if (str != null && str.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", 0);
                }
                if (this.toast != null) {
                    this.toast.setText(str);
                    this.toast.show();
                }
            }
        }
    }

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
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refreshState();
                if (!servicePlaylist.matches((Object) this.playlist)) {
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
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 1;
        }
    }

    final class CacheSyncTask extends AsyncTask {
        Audio625373 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean bool = (Boolean) obj;
            if (!isCancelled() && bool && this.activity.recycler != null) {
                RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        private boolean isCachedFile(String str) {
            return this.activity.audioCacheService != null && str != null && str.length() > 0 && new File(this.activity.audioCacheService.getCachePath(str)).exists();
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean cacheAvailable = CacheSettings.isAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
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
                                if (downloadAllowed && state == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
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
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return changed;
        }
    }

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
                    int i = intent.getIntExtra("com.quaderio.bird_sounds_collection.extra.SEEK_POSITION", 0);
                    Audio625373.this.seekBar.setProgress(i);
                    if (Audio625373.this.currentTimeView == null) {
                        Audio625373.this.currentTimeView = (TextView) Audio625373.this.findViewById(R.id.time_current);
                    }
                    if (Audio625373.this.currentTimeView != null) {
                        Audio625373.this.currentTimeView.setText(TimeFormatter.format(i));
                    }
                }
                return;
            }
            if ("com.quaderio.bird_sounds_collection.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if (!"com.quaderio.bird_sounds_collection.broadcast.TRACK_CHANGED".equals(action)
                    && "com.quaderio.bird_sounds_collection.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Audio625373.this.setStatusText(stringExtra);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quaderio.bird_sounds_collection.Audio625373.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean z = Audio625373.this.audioService != null && (Audio625373.this.audioService.getPlaylist() == null || Audio625373.this.audioService.getPlaylist().isSamePlaylist(Audio625373.this.playlist));
                Playlist.PlaylistRepeatMode repeatMode = Audio625373.this.getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = Audio625373.this.getShuffleMode();
                Playlist loadedPlaylist = Audio625373_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio625373.this.playlist = loadedPlaylist;
                    Audio625373.this.playlist.repeatMode = repeatMode;
                    Audio625373.this.playlist.shuffleMode = shuffleMode;
                    Audio625373.this.syncServicePlaylist(Audio625373.this.playlist);
                    Audio625373.this.refreshAdapter();
                    Audio625373.this.savePlaylist();
                    if (z) {
                        Audio625373.this.audioService.setPlaylist(Audio625373.this.playlist);
                        Audio625373.this.audioService.playerType = 1;
                    }
                }
                return;
            }
            if ("com.quaderio.bird_sounds_collection.Audio625373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio625373.this.expandPlaylist();
                return;
            }
            if ("com.quaderio.bird_sounds_collection.Audio625373.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean z2 = Audio625373.this.audioService != null && (Audio625373.this.audioService.getPlaylist() == null || Audio625373.this.audioService.getPlaylist().isSamePlaylist(Audio625373.this.playlist));
                Playlist.PlaylistRepeatMode repeatMode2 = Audio625373.this.getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode2 = Audio625373.this.getShuffleMode();
                Playlist expandedPlaylist = Audio625373_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio625373.this.playlist = expandedPlaylist;
                    Audio625373.this.playlist.repeatMode = repeatMode2;
                    Audio625373.this.playlist.shuffleMode = shuffleMode2;
                    Audio625373.this.syncServicePlaylist(Audio625373.this.playlist);
                    Audio625373.this.refreshAdapter();
                    if (z2) {
                        Audio625373.this.audioService.setPlaylist(Audio625373.this.playlist);
                        Audio625373.this.audioService.playerType = 1;
                    }
                }
                Audio625373.this.hideRefreshAction();
                return;
            }
            if (!"com.quaderio.bird_sounds_collection.Audio625373.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.quaderio.bird_sounds_collection.Audio625373.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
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

    private void setStatusText(String str) {
        this.statusText = str;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(str);
        }
    }

    private void playTrack(int i) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(i) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setContinuous(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.quaderio.bird_sounds_collection.extra.TRACK_INDEX", i);
            startService(intent);
            this.titleView = null;
            if (!this.serviceConnected) {
                this.serviceStarted = true;
                bindService(intent, this.audioConnection, 1);
            }
        }
    }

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
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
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

    private void restoreListIndex() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int i = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        int i2;
        switch (i) {
            case 1:
                if (iArr.length > 0 && iArr[0] == 0) {
                    i2 = this.pendingValue;
                    setAsSound(i2, 1);
                }
                break;
            case 2:
                if (iArr.length > 0 && iArr[0] == 0) {
                    i2 = this.pendingValue;
                    setAsSound(i2, 2);
                }
                break;
            case 3:
                if (iArr.length > 0 && iArr[0] == 0) {
                    i2 = this.pendingValue;
                    setAsSound(i2, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, strArr, iArr);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingValue = -1;
    }

    private String getSoundTypeName(int i) {
        int i2;
        switch (i) {
            case 1:
                i2 = R.string.ringtone;
                break;
            case 2:
                i2 = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
            case 4:
                i2 = R.string.alarm_sound;
                break;
        }
        return getString(i2);
    }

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

    private Playlist.PlaylistRepeatMode loadRepeatMode() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.quaderio.bird_sounds_collection.SoundBoardActivity", 0);
        return sharedPreferences != null ? Playlist.PlaylistRepeatMode.valueOf(
                sharedPreferences.getString("REPEAT_MODE", Playlist.PlaylistRepeatMode.OFF.name())) : null;
    }

    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.progressStartPending = false;
            return;
        }
        this.progressStartPending = true;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressStartPending = false;
    }

    private boolean isPlayingThisPlaylist() {
        if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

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

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int c = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.quaderio.bird_sounds_collection.extra.TRACK_INDEX", c);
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
                    RecyclerView.Adapter adapter2 = this.recycler.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                    Playlist.PlaylistShuffleMode playlistShuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.PlaylistShuffleMode playlistShuffleMode2 = Playlist.PlaylistShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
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

    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog;
        switch (i) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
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
                dialog = super.onCreateDialog(i);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.repeat_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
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
                MenuItem findItem2 = subMenu.findItem(checkedItem);
                if (findItem2 != null) {
                    findItem2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio625373.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
                return;
            }
        } else if (i == 3) {
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        DownloadManager.DownloadListener streamCallback = new DownloadManager.DownloadListener() {
                            @Override
                            public void onResult(TrackMetadata downloadResult) {
                                Audio625373.this.lastBadHtml = null;
                                Audio625373.this.showTrackInfo(audioItem, downloadResult);
                            }

                            @Override
                            public void onError(String html, int code) {
                                Audio625373.this.lastBadHtml = audioItem.uri;
                                Audio625373.this.showTrackInfo(audioItem, TrackMetadata.empty());
                            }
                        };
                        DownloadManager streamTask = new DownloadManager(streamCallback);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                this.pendingTrackItem = audioItem;
                TrackInfoListener trackCallback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        Audio625373.this.trackInfoTask = null;
                        Audio625373.this.pendingTrackItem = null;
                        Audio625373.this.removeDialog(3);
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
                        String str = audioItem.uri;
                        String folder = this.playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + str : str;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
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
                metadataTask.execute(new String[]{audioItem.uri});
                return;
            }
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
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

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceConnected && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent intent = new Intent("com.quaderio.bird_sounds_collection.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYER_TYPE", 1);
            bindService(intent, this.audioConnection, 1);
        }
        if (!this.cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quaderio.bird_sounds_collection.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.quaderio.bird_sounds_collection.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.quaderio.bird_sounds_collection.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.quaderio.bird_sounds_collection.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.quaderio.bird_sounds_collection.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quaderio.bird_sounds_collection.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.quaderio.bird_sounds_collection.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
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
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.audioService != null && this.audioService.isPlaying()) {
            Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
            if (defaultDisplay != null) {
                int rotation = defaultDisplay.getRotation();
                if (this.displayRotation == rotation && !isChangingConfigurations()) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
        }
        saveListIndex();
        this.retainingConfig = false;
    }

    private void saveListIndex() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    edit.commit();
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean z = true;
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            z = super.onContextItemSelected(menuItem);
        } else {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                boolean handled;
                switch (groupId) {
                    case 1:
                        if (this.ringtoneMenuEnabled) {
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
                                    String string = description.length() == 0 ? getString(R.string.listening_to, new Object[]{ListeningTextHelper.getText(this, this.countryCode)}) : description;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", string);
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
                                        int requestCode = IdGenerator.nextId();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = downloadItem.title;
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
                                z = super.onContextItemSelected(menuItem);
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
        return z;
    }

    @Override
    public final void onItemClick(int i) {
        if (i >= 0) {
            playTrack(i);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem item = this.playlist.getItem(i);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        boolean z;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                intent = null;
                z = true;
                break;
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                intent = null;
                z = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                    intent = null;
                    z = true;
                    break;
                }
                intent = null;
                z = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
                    intent = null;
                    z = true;
                    break;
                }
                intent = null;
                z = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
                    intent = null;
                    z = true;
                    break;
                }
                intent = null;
                z = false;
                break;
            case R.id.share:
                String str = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        str = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }
                        str = str + currentItem.uri;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    str = describeItem(this.playlist.getCurrentItem());
                }
                String string = str.length() == 0 ? getString(R.string.listening_to, new Object[]{ListeningTextHelper.getText(this, this.countryCode)}) : str;
                Intent intent2 = new Intent("android.intent.action.SEND");
                intent2.setType("text/plain");
                intent2.putExtra("android.intent.extra.TEXT", string);
                z = true;
                intent = intent2;
                break;
            case R.id.shuffle_mode_off:
                Playlist.PlaylistShuffleMode playlistShuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
                intent = null;
                z = false;
                break;
            case R.id.shuffle_mode_on:
                playlistShuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
                intent = null;
                z = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                intent = null;
                z = true;
                break;
            default:
                intent = null;
                z = false;
                break;
        }
        if (z) {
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

    private void setAsSound(int i, int i2) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(i) ? this.playlist.getItem(i) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(i2)}), 1).show();
                        return;
                    } else if (!hasTelephony() && i2 == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.quaderio.bird_sounds_collection.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.quaderio.bird_sounds_collection.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        intent.putExtra("com.quaderio.bird_sounds_collection.SetRingtoneService.RINGTONE_TYPE", i2);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(i2)}), 1).show();
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager == null || telephonyManager.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    @Override
    protected void onToolbarSwatchReady(int i, int i2) {
        if (i != -1) {
            this.toolbarColor = i;
        }
    }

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

    private void requestWriteSettingsPermission(int i, int i2) {
        this.pendingRequestCode = i;
        this.pendingValue = i2;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        Audio625373.this.pendingRequestCode = -1;
                        Audio625373.this.pendingValue = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.quaderio.bird_sounds_collection"));
                        Audio625373.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio625373.this.pendingRequestCode = -1;
                        Audio625373.this.pendingValue = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio625373.this.pendingRequestCode = -1;
                Audio625373.this.pendingValue = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingValue != -1) {
                    setSoundWithPermission(this.pendingRequestCode, this.pendingValue);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingValue = -1;
            }
        }
        super.onActivityResult(i, i2, intent);
    }

    private void showConfirmDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(str)
                .setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
}
