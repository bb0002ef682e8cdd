/*
 * An Android soundboard screen that lists audio tracks, plays them through a bound playback
 * service and tracks their download state through a bound cache service. The playlist is either
 * built directly from resource arrays in onCreate or obtained from a playlist-manager service
 * through LOAD, EXPAND and SAVE intents. PlaylistManagerReceiver handles that manager's
 * broadcasts, swaps in the new playlist, hands it to the playback service and redraws the list.
 * onStart binds both services and registers three local broadcast receivers, and onStop undoes
 * each of these, so every call that uses audioService or audioCacheService must tolerate null
 * before a connection exists. The ringtone, notification and alarm actions run through a
 * write-settings check, then a storage permission request, then SetRingtoneService. A background
 * CacheRefreshTask brings each row's cache status in line with the files and the player state.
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

import java.io.File;
import java.io.IOException;

public class Audio625378 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Stays -1 until onCreate fills it from ListeningTextHelper.getDefaultId; the share actions
     * use it to build fallback text when no track text can be made.
     */
    int listeningLabelId = -1;
    /**
     * Last status message written by setStatusText; it is saved under "StatusText" and shown again
     * after the activity is recreated.
     */
    private String statusText;
    /**
     * Ringtone type waiting on a permission step: 1 for ringtone, 2 for notification, 3 for alarm,
     * or -1 when nothing is pending. The same value is passed as the permission request code, so
     * onRequestPermissionsResult can switch on it.
     */
    private int pendingRequestCode;
    /**
     * Playlist index paired with pendingRequestCode, or -1 when nothing is pending; every
     * permission path that finishes or is refused resets both fields together.
     */
    private int pendingTrackIndex;
    private static boolean firstLaunch = true;
    /**
     * Overwritten in onStart from PodcastPreferences; STREAM is only the value held before the
     * first onStart.
     */
    private PlayerType playerType;
    /**
     * One Toast is kept and reused by setRepeatMode, so repeated taps on the repeat indicator
     * change its text instead of stacking separate toasts.
     */
    private Toast toast;
    /**
     * Holds the toolbar colour reported by onToolbarSwatchReady; a reported -1 leaves it
     * unchanged.
     */
    private int toolbarColor;
    private int unsetValueA;
    private int unsetValueB;
    /**
     * Track list; refreshList gives it a PlaylistAdapter, and several handlers cast the adapter
     * back to PlaylistAdapter, so only that adapter type may be set.
     */
    protected RecyclerView recyclerView;
    /**
     * The screen's current playlist. It can be replaced by the service's instance when both
     * describe the same list, or by the manager's loaded or expanded playlist.
     */
    private Playlist playlist;
    /**
     * May be null; the position broadcast and progressUpdater fall back to updateControls when
     * there is no seek bar to move.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * True from onServiceConnected until a disconnect or onStop; together with
     * serviceStartRequested it keeps the audio service from being bound twice.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called for the audio service, before any connection arrives.
     * onStart then skips a second bind, and onStop still unbinds a bind that is pending.
     */
    private boolean serviceStartRequested;
    /**
     * These flags decide which items onCreateItemContextMenu adds, and onContextItemSelected
     * checks them again before acting.
     */
    private boolean ringtoneEnabled;
    private boolean alarmEnabled;
    private boolean notificationEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Toggled by timeBlinkTask on each run so the current-time text alternates between visible and
     * invisible.
     */
    private boolean timeVisible;
    // Activity Recreation Handling
    private boolean activityRetained;
    // Broadcast Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Service Connections
    private ServiceConnection audioServiceConnection;
    /**
     * Service object taken from the binder on connect; it stays null until then and is set back to
     * null in onDestroy.
     */
    private AudioService audioService;
    private ServiceConnection cacheServiceConnection;
    /**
     * Bound cache service. Several context actions fall back to start intents when it is null, so
     * downloads and deletes still work before it connects.
     */
    private AudioCacheService audioCacheService;
    // Cache Handling
    private CacheRefreshTask refreshTask;
    /**
     * True between the cache service's connect and disconnect; onStart binds again only while it
     * is false.
     */
    private boolean cacheServiceBound;
    // Track Info (for dialog)
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text. It is saved in onSaveInstanceState and applied again
     * in onPrepareDialog, so the dialog reopens where it was after a rotation.
     */
    int trackInfoScrollY;
    /**
     * Text fields shown by the track-info dialog. setTrackInfo fills them, and they are saved and
     * restored through the instance-state bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * True while the track-info dialog is meant to be on screen; its OK button or a cancel clears
     * it. On recreation it also makes onCreate request a load with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched under the progress dialog (id 3). It is parcelled into the
     * saved state, so a restored progress dialog can start the fetch again.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Fetch task currently running for track info; the progress dialog's cancel listener, the task
     * callbacks and onDestroy all clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live stream's uri by hasNewHtml; when they are equal the stream fetch is
     * skipped and empty metadata is shown instead.
     */
    volatile String lastBadHtml;
    /**
     * Display rotation recorded in onCreate. onPause compares it with the current rotation to tell
     * a rotation from leaving the screen.
     */
    private int displayRotation;
    /**
     * True when the playlist goes through the manager service (load, expand, save) rather than
     * being built once from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the "AutoPlayTrack" start extra, or -1. The service connection or
     * refreshList consumes it once and then sets it back to -1.
     */
    private int autoPlayTrack;
    /**
     * Asks for track 0 to be played once the playlist and the service are both ready; each place
     * that acts on it clears it.
     */
    private boolean autoPlayPending;
    // Broadcasts
    private LocalBroadcastManager localBroadcastManager;
    // Recycler View
    protected LinearLayoutManager layoutManager;
    // Refresh options action
    private static AndromoActivity.ThemeHelper activityHelper = new AndromoActivity.ThemeHelper();
    /**
     * Refresh action item, captured in onCreateOptionsMenu; it is null before the menu exists or
     * when the menu drops the action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request for the refresh spinner made before refreshMenuItem existed;
     * onCreateOptionsMenu starts the spinner then. It survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; onCreate sets it for expandable playlists, and
     * it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Sets the defaults and builds both service connections. The Handler is created here, on the
     * thread that constructs the activity, which on Android is the main thread, so everything
     * posted to it later runs on the UI thread.
     */
    public Audio625378() {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        unsetValueA = 0xDFFFFFFF;
        unsetValueB = 0xDFFFFFFF;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
        timeVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;

        // Activity Recreation Handling
        activityRetained = false;

        // On connect, reconciles the two playlists. If the service already holds a non-empty
        // playlist that is the same list, the activity adopts the service's instance. If the
        // service holds nothing or an empty list, the activity hands its own over. A different
        // non-empty list is left alone. Pending auto-play is handled last.
        audioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // AudioBinder exposes the service through serviceRef; it is dereferenced once here
                // and stored for every later call.
                audioService = (AudioService) ((AudioBinder) service).serviceRef.get();
                serviceBound = true;
                updateControls();

                if (playlist != null && audioService != null) {
                    // Is the service already playing our playlist?
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // After adopting the service's object, the adapter shows the same
                            // current index and playback state that the service is playing.
                            playlist = servicePlaylist;
                            audioService.playerType = 1;
                            audioService.setContinuous(refreshCacheStatus());
                            refreshCacheStatus();
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // The service had no usable playlist, so this screen's list becomes the
                        // one the service plays.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        audioService.setContinuous(refreshCacheStatus());
                    }
                    refreshCacheStatus();

                    // An explicit index from the start intent wins over a plain pending request;
                    // both are cleared so a later reconnect does not start playback again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                serviceBound = false;
            }
        };
        // On connect, calls mergeCache with the shared "audio_cache.dat" before setCacheFile
        // points the service at this screen's own file. A cache sync then brings the rows in line
        // with the cache.
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceRef.get();
                cacheServiceBound = true;

                audioCacheService.mergeCache("audio_cache.dat");
                audioCacheService.setCacheFile("Audio625378_cache.dat");
                refreshCacheStatus();
                startCacheSync();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Clears the bound flag and cacheHolder; audioCacheService keeps its reference, so
                // callers that only check it for null may still use it after a disconnect.
                cacheServiceBound = false;
                cacheHolder = null;
                refreshCacheStatus();
            }
        };
    }

    /**
     * Storage-permission step of setting a ringtone. The pending type and index are recorded
     * first, because the dialog and the permission callback act later. With permission already
     * granted the setting is applied at once. Otherwise the request goes out, directly or after a
     * rationale dialog. Example: type 2 on index 5 sends request code 2, and
     * onRequestPermissionsResult case 2 then calls applyRingtoneSetting(5, TYPE_NOTIFICATION).
     */
    private void requestWritePermissionAndSet(int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Android reports that a rationale should be shown when the user refused before; the
            // confirm dialog explains the request before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,  "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, so the result
                                        // callback can tell ringtone, notification and alarm
                                        // apart.
                                        ActivityCompat.requestPermissions(Audio625378.this,
                                                new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                pendingRequestCode);
                                        break;
                                    // Cancel, and any other button, drop the pending request so a
                                    // later result cannot apply a stale index.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        } else {// Permission has already been granted
            // Maps the activity's type codes to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION, 3 to TYPE_ALARM. Any other code does nothing.
            switch(type) {
                case 1:
                    applyRingtoneSetting(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applyRingtoneSetting(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applyRingtoneSetting(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because no callback will follow when permission was already granted.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Label this screen reports as its activity type to the analytics hooks in
        // AndromoActivity.
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio625378_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ThemeHelper with the "material" theme name to decide whether the
        // up navigation is offered.
        return activityHelper.isParentReachable(this, "material");
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh actions according to
     * the flags. A spinner request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // Share is pinned to the action bar with its icon; when disabled it is removed, so
        // onOptionsItemSelected never receives R.id.share.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept in a field so startRefreshProgress and stopRefreshProgress can
        // swap its action view later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs each time the menu is shown, so the checked repeat option always follows the current
     * mode, including one persisted from an earlier launch.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // There's a group for repeat modes!
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu submenu = repeat.getSubMenu();
            if (submenu != null) {
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                // Starts at the off item so a mode the switch does not list still checks a valid
                // item.
                int item = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        item = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        item = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        item = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkable = submenu.findItem(item);
                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the menu actions; result records whether the item was consumed, and unconsumed items
     * go to the superclass. Repeat choices need a playlist, so without one they fall through to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Jumping to the current track is only reported as unavailable on this screen.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_on: {
                Playlist.PlaylistShuffleMode shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.PlaylistShuffleMode shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
                break;
            }
            // The intent uses the service's own stop action and runtime class, so it reaches the
            // same implementation that is bound; result is true even without a service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            // Saves the scroll position, then expands the playlist again through the manager,
            // which also starts the refresh spinner until the expanded broadcast arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share: {
                String share = "";
                // The service's now-playing text is preferred. Example: now-playing text Robin for
                // a remote item gives the listening_to string for Robin, a space, then the item's
                // uri.
                if (audioService != null && audioService.hasCurrentTrack()) {// Service knows current track
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        share = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (share.length() > 0) share += ' ';
                        share += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    share = buildListeningText(playlist.getCurrentItem());
                }

                // Fallback text from the listening label, so the share intent never carries an
                // empty string.
                if (share.length() == 0) {
                    share = getString(R.string.listening_to,
                            ListeningTextHelper.getText(this, listeningLabelId));
                }

                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(sendIntent);

                result = true;
                break;
            }
            default:
                break;
        }

        return result ? result : super.onOptionsItemSelected(item);
    }

    /**
     * Builds the analytics event name by lower-casing the activity type and adding "_event",
     * giving "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
     * ignored; any other position starts playback of that row.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Encodes the action in the group id (1 ringtone, 2 notification, 3 alarm, 4 share) and the
     * playlist position in the item id; onContextItemSelected reads both back. The ringtone entry
     * appears only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes a context action: the item id is the playlist index and the group id selects the
     * action. An index of -1 and unknown groups go to the superclass; every handled group returns
     * true, even when its guards stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Setting a ringtone needs two permissions in order: system-settings write
                    // access first, then storage. If settings are already writable, only the
                    // storage step remains.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermissionAndSet(1, index);
                        } else {
                            requestWriteSettingsAndSet(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermissionAndSet(2, index);
                        } else {
                            requestWriteSettingsAndSet(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermissionAndSet(3, index);
                        } else {
                            requestWriteSettingsAndSet(3, index);
                        }
                    }
                    break;
                // Shares one row's text; a missing playlist or item is reported by a toast, and no
                // intent is sent.
                case 4: {
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String share = buildListeningText(audioItem);
                                if (share.length() == 0) {
                                    share = getString(R.string.listening_to,
                                            ListeningTextHelper.getText(this, listeningLabelId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, share);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // Remembers the item and shows the progress dialog (id 3); onPrepareDialog for
                // that dialog starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null) {
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download, then auto-play. A PLAY intent for AudioService carries the index,
                // player type 1, playlist id, manager prefix, title and a PendingIntent that
                // reloads the playlist file. It is wrapped in a PendingIntent under a fresh id
                // from IdGenerator, because Android treats PendingIntents with equal intents and
                // the same request code as one.
                case 11: {
                    if (playlist != null) {
                        AudioItem streamItem = playlist.getItem(index);
                        // Live streams and items not marked downloadable have no file to fetch, so
                        // nothing happens for them.
                        if (streamItem != null && streamItem.isDownloadable() && !streamItem.type.isLiveStream()) {
                            int downloadId = IdGenerator.nextId();

                            // Intent launched when downloading has completed
                            Playlist playlist = this.playlist;
                            String playlistTitle = streamItem.title;
                            Intent autoPlayIntent = new Intent("com.quaderio.bird_sounds_collection.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.quaderio.bird_sounds_collection.extra.TRACK_INDEX", index);
                            autoPlayIntent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYER_TYPE", 1);
                            if (playlist != null) {
                                autoPlayIntent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            autoPlayIntent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio625378_PlaylistManager.getPrefix());
                            if (playlistTitle != null && !playlistTitle.isEmpty()) {
                                autoPlayIntent.putExtra("com.quaderio.bird_sounds_collection.extra.TITLE", playlistTitle);
                            }
                            Intent refreshIntent = Audio625378_PlaylistManager.createLoadIntent(this,
                                    "Audio625378_playlist.json");
                            autoPlayIntent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), refreshIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    downloadId,
                                    autoPlayIntent,
                                    0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD start intent carrying the uri,
                                // the auto-play flag and the PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(streamItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.quaderio.bird_sounds_collection.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI", streamItem.uri);
                                    intent.putExtra("com.quaderio.bird_sounds_collection.extra.AUTOPLAY", true);
                                    intent.putExtra("com.quaderio.bird_sounds_collection.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // Shown when Android returns no PendingIntent for the play intent.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download for the cache only, with no auto-play. It uses the same guards as group
                // 11, and the same choice between the bound service and a start intent.
                case 12: {
                    // Cache only
                    if (playlist != null) {
                        AudioItem cacheableItem = playlist.getItem(index);
                        if(cacheableItem != null && cacheableItem.isDownloadable() && !cacheableItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.quaderio.bird_sounds_collection.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI", cacheableItem.uri);
                                intent.putExtra("com.quaderio.bird_sounds_collection.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                audioCacheService.requestDownload(cacheableItem.uri);
                            }
                        }
                    }
                }
                break;
                // Cancelling needs the bound cache service; without it nothing happens, but the
                // action is still reported as handled.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancellableItem = playlist.getItem(index);
                        if (cancellableItem != null) {
                            audioCacheService.cancelDownload(cancellableItem.uri);
                        }
                    }
                }
                break;
                // Both groups start playback of the chosen index through playTrack.
                case 14:
                case 15: {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop (group 17) act only when the service is playing this playlist and
                // the chosen row is its current track; continuous play is switched off first.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 1;
                        audioService.setContinuous(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 1;
                        audioService.setContinuous(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Resets a track's progress. For the track the service is playing, the player is
                // reset and the stored progress set to 0. For any other track only the stored
                // progress is zeroed, which needs the cache service. The list redraws only when
                // something was reset.
                case 18: {
                    boolean success = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 1;
                            audioService.setContinuous(false);
                            audioService.resetPlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            success = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            success = true;
                        }
                        if (success) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                // Deletes the cached file through the bound service, or through a DELETE start
                // intent when the service is not bound yet.
                case 19: {
                    if (playlist != null) {
                        AudioItem removableItem = playlist.getItem(index);
                        if (removableItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.quaderio.bird_sounds_collection.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI", removableItem.uri);
                                startService(intent);
                            }
                            else {
                                audioCacheService.deleteCached(removableItem.uri);
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * First step of setting a ringtone on devices that restrict system-settings writes. It records
     * the pending type and index, then asks the user. OK opens the system write-settings screen
     * for this app's package with request code 50, and onActivityResult continues from there.
     */
    private void requestWriteSettingsAndSet(int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            i.setData(Uri.parse("package:com.quaderio.bird_sounds_collection"));
                            startActivityForResult(i, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // A refusal clears the pending pair, so onActivityResult has nothing
                            // to resume.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Resumes after the write-settings screen (request 50). If settings are now writable and a
     * request is pending, the storage step runs with the saved values; otherwise the pending pair
     * is dropped. Example: alarm on index 3 stores 3 and 3, and after the grant
     * requestWritePermissionAndSet(3, 3) runs.
     */
    @Override
    public void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
        if (requestCode==50) {
            if (canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestWritePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * The request code is the ringtone type from requestWritePermissionAndSet. A grant applies it
     * to pendingTrackIndex; a denial only clears state. The pending pair is reset after every
     * outcome, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtoneSetting(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtoneSetting(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtoneSetting(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before Android 6.0 (API 23) apps cannot be refused system-settings writes at runtime, so the
     * check reports true.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT
                >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Only a manager that reports PHONE_TYPE_NONE, as on a Wi-Fi-only tablet, counts as no
     * telephony; a missing manager is treated as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Final step of setting a sound. In order it checks that external storage is mounted, that a
     * playlist and a valid item exist, that the item is not a live stream, and, for ringtones,
     * that the device has telephony. Each failure ends with a toast. SetRingtoneService then gets
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void applyRingtoneSetting(int index, int type) {
        if(!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                // A live stream can't be set
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                // Ringtones need a phone, while notification and alarm sounds do not, so only
                // TYPE_RINGTONE is refused here.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.quaderio.bird_sounds_collection.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.quaderio.bird_sounds_collection.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.quaderio.bird_sounds_collection.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Display name for the three RingtoneManager types used in the toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameResourceId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResourceId);
    }

    /**
     * Sets up the list and restores the saved track-info, status and refresh state. It reads the
     * auto-play extra, then obtains the playlist. If the manager is not already loading, an
     * expandable playlist is requested from the manager; otherwise the playlist is built from
     * resource arrays on the spot. The display rotation is recorded last for onPause.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio625378_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listeningLabelId == -1) {
            listeningLabelId = ListeningTextHelper.getDefaultId(this);
        }
        // True when a track-info fetch was running before the activity was recreated; together
        // with showingTrackInfo it selects the load age below.
        boolean fetchDateLatched = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                fetchDateLatched = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the restored status message back into the title view at once, instead of
                // waiting for the next error broadcast.
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // -1 when the extra is absent, which disables the index-based auto-play in refreshList
            // and the service connection.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // A manager load already in progress will broadcast its result, so a second load is not
        // started.
        if (!Audio625378_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio625378_track_types,
                    R.array.Audio625378_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes a maximum age of 0 when the track-info dialog is being restored, and
                // 86,400,000 ms (24 hours) otherwise.
                loadPlaylist((showingTrackInfo || fetchDateLatched) ?
                        0L : 86400000L);
            } else {
                // Initialize the playlist from static resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio625378/playlist_4";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio625378_track_files,
                        R.array.Audio625378_track_titles,
                        R.array.Audio625378_track_descriptions,
                        R.array.Audio625378_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // The resource-built playlist is complete at once, so refreshList can attach the
                // adapter immediately without waiting for a broadcast.
                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // On a fresh start during a load, the flags are derived from the resources; on
            // recreation they were already restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio625378_track_types,
                        R.array.Audio625378_track_files);
            }

            // An expansion already running gets its spinner; if the menu is not built yet,
            // startRefreshProgress records the request for later.
            if (Audio625378_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys on this screen adjust the music stream that playback uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs. Id 2 shows track info through trackInfoView, and its OK or
     * cancel clears showingTrackInfo. Id 3 is an indeterminate progress dialog shown while the
     * info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog,
                // so the next showDialog(3) builds and prepares a fresh one; with no task running
                // it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad is loaded into the same content layout onCreate used.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Used during configuration change
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called only when the activity is recreated for a configuration change. The flag keeps
        // onDestroy from stopping playback; onPause clears it again on the next pause.
        activityRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Ringtone setting is refused unless Environment reports the external storage as
     * MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Formats an item for sharing and wraps the result in the listening_to string. With a title,
     * any artist, album and year follow in parentheses, separated by commas, and a remote item's
     * uri is appended after a space. Example: title Robin, artist A, year 2001, no album, local
     * item gives "Robin (A, 2001)". Without a title the uri alone is used, or an empty string.
     */
    private String buildListeningText(AudioItem item) {
        String result = "";
        if (item != null) {
            final String EMPTY = "";
            final String SPACE = " ";
            final String COMMA_SPACE = ", ";

            String name = item.title;
            // A missing title skips the artist, album and year details as well; only the uri is
            // used.
            if (name == null || name.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    name = item.uri;
                } else {
                    name = EMPTY;
                }
                result = name;
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean isShareableUri = item.isRemote();

                result = name;
                // The parentheses are added only when at least one detail exists, so a bare title
                // has no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    result += SPACE + '(';
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += COMMA_SPACE + album;
                        }
                        if (hasYear) {
                            result += COMMA_SPACE + year;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += COMMA_SPACE + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ')';
                }
                if (isShareableUri) {
                    if (result.length() > 0) {
                        result += SPACE;
                    }
                    result += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }


    /**
     * Refreshes the player type, binds the audio service (SoundboardService START action, player
     * type 1) and the cache service, and registers the three local receivers. The null and flag
     * checks make a repeated onStart leave existing binds and registrations alone.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // A bind still waiting for its connection counts as requested, so it is not issued twice.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.quaderio.bird_sounds_collection.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Playback state, now-playing text, position, track and error broadcasts from the
            // audio service all go to AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.quaderio.bird_sounds_collection.broadcast.STATE_CHANGED");
            filter.addAction("com.quaderio.bird_sounds_collection.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quaderio.bird_sounds_collection.broadcast.POSITION_CHANGED");
            filter.addAction("com.quaderio.bird_sounds_collection.broadcast.TRACK_CHANGED");
            filter.addAction("com.quaderio.bird_sounds_collection.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaderio.bird_sounds_collection.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quaderio.bird_sounds_collection.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null) {
            // Every outcome of load, save and expand requests to the manager arrives through these
            // actions.
            IntentFilter filter = new IntentFilter("com.quaderio.bird_sounds_collection.Audio625378.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quaderio.bird_sounds_collection.Audio625378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quaderio.bird_sounds_collection.Audio625378.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quaderio.bird_sounds_collection.Audio625378.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quaderio.bird_sounds_collection.Audio625378.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Only an expandable playlist can have changed in the manager while the screen was stopped. An
     * EXPANDED status triggers a fresh expansion, and a SAVED status reloads the saved file with a
     * 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resetAdState();

            PlaylistStatus status = Audio625378_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running. It then cancels the cache
     * sync, releases both service binds and every receiver, and drops cached view references. All
     * of this mirrors onStart, so the next onStart starts from a clean state.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable && !Audio625378_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }
        // Also covers a bind still waiting to connect; otherwise the pending connection would
        // outlive the stopped activity.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        // The bind that onStart asked for is released, whether or not it has connected.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so setStatusText looks the view up again when it next writes the status.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Stops playback when the activity is really finishing; during a configuration change
     * activityRetained is true and the music keeps playing. Track-info fetch state is dropped
     * because its callbacks would target a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (audioService != null && !activityRetained) {
            if(audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Playing audio is stopped when the screen is left without a rotation; a rotation or another
     * configuration change keeps it running.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Example: rotation 0 recorded in onCreate and rotation 1 now means the screen is turning,
        // so playback continues.
        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int currentDisplayRotation = display.getRotation();
                    // Stop only when the activity is not being rotated
                    if (displayRotation == currentDisplayRotation && !isChangingConfigurations()) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }

        // Saved on every pause so the next refreshList, in this or a recreated activity, can
        // scroll back to the same row.
        saveScrollPosition();

        // Reset here because onRetainCustomNonConfigurationInstance runs after onPause; the
        // sequence is onPause, onStop, retain (true), onDestroy, which sees true and leaves
        // playback running.
        activityRetained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the track-info state needed to rebuild either dialog, together with the refresh flags
     * and the status text. The dialog's scroll offset is read only while it is showing; otherwise
     * the previous value is left out of the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
        // The user leaving by the home key or another app stops playback, unless a configuration
        // change is under way.
        if (audioService != null && !activityRetained && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Handles the transport controls. Play hands the service this playlist and its current index.
     * Pause and stop go straight to the service. Previous and next go to the service only when it
     * is playing this playlist, and otherwise move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            // Get the button tapped
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    // Tell the service to play our list
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.quaderio.bird_sounds_collection.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    // Update adapter
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // No playlist yet
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);
                    // Update adapter
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // No playlist yet
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                    Playlist.PlaylistShuffleMode newShuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.PlaylistShuffleMode newShuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap advances the repeat mode in a cycle, OFF to ONE_TRACK to ALL_TRACKS and
                // back to OFF, with a toast naming the new mode.
                Playlist.PlaylistRepeatMode mode = getRepeatMode();
                switch(mode) {
                    case OFF: {
                        Playlist.PlaylistRepeatMode newRepeatMode = Playlist.PlaylistRepeatMode.ONE_TRACK;
                        String text = getString(R.string.repeating_current_song);
                        this.setRepeatMode(newRepeatMode, text);
                        break;
                    }
                    case ONE_TRACK: {
                        Playlist.PlaylistRepeatMode newRepeatMode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
                        String text = getString(R.string.repeating_all_songs);
                        this.setRepeatMode(newRepeatMode, text);
                        break;
                    }
                    case ALL_TRACKS: {
                        Playlist.PlaylistRepeatMode newRepeatMode = Playlist.PlaylistRepeatMode.OFF;
                        String text = getString(R.string.repeat_is_off);
                        this.setRepeatMode(newRepeatMode, text);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * True only when the service is connected and holds a playlist that isSamePlaylist reports as
     * this screen's; the broadcast receiver and the prev and next buttons depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        // Is this activity responsible for the current playlist?
        boolean result = audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }

    /**
     * Asks the manager to load the saved playlist file, passing the caller's maximum age. The
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent(
                "com.quaderio.bird_sounds_collection.Audio625378.PlaylistManager.action.LOAD",
                null,
                this,
                Audio625378_PlaylistManager.class);
        intent.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.FILENAME",
                "Audio625378_playlist.json");
        intent.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from resource arrays in the manager. A playlist with the fixed id, the
     * current modes and the owner class is handed over through the manager's static setPlaylist,
     * along with the array ids and a save-after-expanding flag. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.quaderio.bird_sounds_collection.Audio625378.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio625378_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio625378/playlist_4";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio625378_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio625378_track_files);
        intent.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio625378_track_titles);
        intent.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio625378_track_descriptions);
        intent.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio625378_track_types);
        intent.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.FILENAME",
                "Audio625378_playlist.json");
        intent.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    private PlaylistHolder cacheHolder;

    /**
     * The playlist goes to the manager through its static setter before the SAVE intent is sent,
     * so the manager saves the list as it is at this moment.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.quaderio.bird_sounds_collection.Audio625378.PlaylistManager.action.SAVE",
                /* uri */ null,
                /* context */ this,
                Audio625378_PlaylistManager.class);
        intent.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.FILENAME",
                "Audio625378_playlist.json");
        Audio625378_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * With no menu item yet, only a request is recorded; onCreateOptionsMenu starts the spinner
     * once the item exists.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any recorded request, so a menu built later does not show a stale spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    // Data Loading - Audio List
    private void refreshList() {
        // Attaches a PlaylistAdapter the first time and swaps the playlist into it afterwards. It
        // then restores the scroll position and starts a cache sync. Auto-play runs only with both
        // a playlist and a connected service, and then plays when the service is stopped, or is
        // paused on a different list. Example: a service paused on this same list does not
        // auto-play, but autoPlayTrack is still reset to -1.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio625378));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        startCacheSync();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Precedence makes this isStopped() || (isPaused() && !isPlayingPlaylist);
                // playback is never interrupted.
                boolean shouldPlayPlaylist = audioService.isStopped() ||
                        audioService.isPaused() && !isPlayingPlaylist;
                if (shouldPlayPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldPlayPlaylist = audioService.isStopped() ||
                        audioService.isPaused() && !isPlayingPlaylist;
                if (shouldPlayPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row under "listIndex" in the activity's private preferences.
     * NO_POSITION, for example an empty list, is stored as 0, and commit writes synchronously
     * before the activity can go away.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Save the current adapter position
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * A missing key gives row 0, the top of the list.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * The persisted preference wins. Because loadRepeatMode defaults to OFF when nothing is
     * stored, the playlist and service fallbacks are reached only when the preferences object
     * itself is null.
     */
    private Playlist.PlaylistRepeatMode getRepeatMode() {
        Playlist.PlaylistRepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.PlaylistRepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the playlist, persists it for the next launch, and shows
     * the optional message through the reused toast; an empty or null message shows nothing.
     */
    private void setRepeatMode(Playlist.PlaylistRepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Remember for next launch
        SharedPreferences prefs = getSharedPreferences("com.quaderio.bird_sounds_collection.SoundBoardActivity",
                MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name and read back through valueOf, so renaming a
                // PlaylistRepeatMode constant would make an older stored value throw in
                // loadRepeatMode.
                String toStore = mode.name();
                editor.putString("REPEAT_MODE", toStore);
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            // Acknowledge setting
            if(toastMessage != null && toastMessage.length() > 0) {
                if(toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if(toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * The mode starts as SEQUENTIAL, which is non-null, so the method returns SEQUENTIAL and the
     * fallback chain is not reached.
     */
    private Playlist.PlaylistShuffleMode getShuffleMode() {
        Playlist.PlaylistShuffleMode mode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file, with OFF as the default; a stored name
     * that is not a constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.PlaylistRepeatMode loadRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.quaderio.bird_sounds_collection.SoundBoardActivity",
                MODE_PRIVATE);

        return prefs != null
                ? Playlist.PlaylistRepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.PlaylistRepeatMode.OFF.name()))
                : null;
    }

    // Reconciles the rows with the cache in the background, replacing a sync still running.
    private void startCacheSync() {
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }
        refreshTask = new CacheRefreshTask();
        // The task reads the activity's fields directly from its background thread, so the
        // activity must be set before execute.
        refreshTask.activity = this;
        refreshTask.execute();
    }

    // The track-info helpers call these where the screen works inline: the task and its item are
    // done with, the dialog opens at the top, and there is no other track state to refresh.
    void resetLoadingState() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    void updateTrackViews() {
        trackInfoScrollY = 0;
    }

    void refreshTrackState() {
    }

    /**
     * False for null or for the uri last recorded in lastBadHtml; any other string counts as new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Prepares the managed dialogs before each showing. For id 2 it fills the info view, hiding
     * each section's heading, line and text when its field is empty. For id 3 it starts the
     * matching fetch: a live stream through DownloadManager, an asset through AssetInfoTask, or
     * another item through UrlInfoTask. Every fetch ends in showTrackInfo or in removing the
     * dialog.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title is replaced by the track_has_no_title text.
                        titleText.setText(trackTitle != null && trackTitle.length() > 0 ?
                                trackTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // The heading, divider and text of each section are shown or hidden together,
                    // so no empty label is left behind.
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

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out the new
                                // text; scrolling earlier has no content height to scroll over.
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
                break;
            }
            case 3: {
                // Getting info dialog
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose uri equals lastBadHtml skips the download and opens the
                        // dialog at once with empty metadata.
                        if (hasNewHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            // Both a result and an error end in showTrackInfo; on error empty
                            // metadata is passed, so the dialog still opens with the item's own
                            // title and description.
                            DownloadManager.DownloadListener listener = new DownloadManager.DownloadListener() {
                                @Override
                                public void onResult(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }

                                // A cancelled fetch clears the task state and removes the progress
                                // dialog without opening the info dialog.
                                @Override
                                public void onCancelled() {
                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            };
                            DownloadManager pageTask = new DownloadManager(listener);
                            trackInfoTask = pageTask;
                            pageTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        DownloadManager.DownloadListener listener = new DownloadManager.DownloadListener() {
                            @Override
                            public void onResult(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String html, int code) {
                                showTrackInfo(item, TrackMetadata.empty());
                            }

                            @Override
                            public void onCancelled() {
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask pageTask = new AssetInfoTask(listener);
                            trackInfoTask = pageTask;
                            try {
                                // Open our asset file
                                String fileName = item.uri;
                                String folder = playlist.folder;
                                // Asset paths are relative to the playlist folder. Example: folder
                                // "birds" and uri "robin.mp3" open "birds/robin.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + '/' + fileName;
                                }
                                AssetFileDescriptor file = getAssets().openFd(fileName);
                                pageTask.execute(file);
                            } catch (IOException ioe) {
                                // File not found
                                ioe.printStackTrace();
                                // When the asset cannot be opened, the fetch state is cleared and
                                // the dialog removed through the handler, so removeDialog runs
                                // after onPrepareDialog returns rather than during its own
                                // preparation.
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask pageTask = new UrlInfoTask(listener);
                            trackInfoTask = pageTask;
                            pageTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to fetch, for example after recreation without a saved item,
                    // the progress dialog is removed on the next handler turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Called from the fetch callbacks. It clears the fetch state at once, then on the UI-thread
     * handler replaces the progress dialog with the info dialog and resets its scroll to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields. Real metadata (anything but the TrackMetadata.empty() instance,
     * compared by identity) adds the stream title below the item title after two line separators,
     * and builds a stream summary. Example: title Radio and stream title Song give Radio, a blank
     * line, then Song. Artist, album and year are always cleared, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String crlf = System.getProperty("line.separator");
            if (metadata.getStreamTitle().length() > 0) {
                trackTitle = item.title + crlf + crlf + metadata.getStreamTitle();
            } else {
                trackTitle = item.title;
            }

            // A non-zero status is shown as online; the lines that follow give the listener counts
            // and the bitrate, each on its own line.
            trackShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackShoutcast += crlf + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            trackShoutcast += crlf + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            trackShoutcast += crlf + getString(R.string.metadata_max_listeners, metadata.maxListeners);
            trackShoutcast += crlf + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Marks the index as current on the local playlist, then checks that the adapter has an item
     * at that index. Only with an item and a connected service does it hand the playlist over and
     * send a PLAY intent for the index. A service that is not bound yet is bound with the same
     * intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem itemToPlay = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (itemToPlay != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setContinuous(false);
            // Tell the service to play our list
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.quaderio.bird_sounds_collection.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its position. Callers have
     * already stored newPlaylist in the playlist field, so the match check compares the service's
     * list with it. If they differ and are not the same list, the service keeps its own. For the
     * same list the service's index is kept while it still points at the current item; otherwise
     * the item is looked up again. Example: index 4 no longer holding the current item, found at
     * 6, sets 6.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refreshState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Same playlist. Update current index.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Searches by item first, then by uri, so a track whose other fields
                            // changed in the reload is still found.
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The reloaded list takes over the service's playback state so rows show the right
                // playing or paused marker.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Checks, from the background sync, that the cache service is bound, the path is non-empty and
     * the file at the service's cache path exists.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            // The view is looked up lazily and kept, so the first position update finds it even if
            // the layout was set after construction.
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // The following hooks are no-ops in this configuration and always report false.
    private static boolean updateControls() {
        return false;
    }

    private static boolean updateNowPlaying() {
        return false;
    }

    private static boolean refreshCacheStatus() {
        return false;
    }

    private static boolean updatePlaylistViews() {
        return false;
    }

    /**
     * Listens to the playback service's local broadcasts, but drops them unless the service is
     * playing this screen's playlist. A state change redraws every row, a position update moves
     * the seek bar and time, and an error message becomes the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) {
                // Not from here
                return;
            }
            if("com.quaderio.bird_sounds_collection.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.STATE");
                intent.getIntExtra("com.quaderio.bird_sounds_collection.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.quaderio.bird_sounds_collection.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // Update time
                    int position = intent.getIntExtra("com.quaderio.bird_sounds_collection.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    updateControls();
                }
            }
            else if("com.quaderio.bird_sounds_collection.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlaying();
            }
            else if("com.quaderio.bird_sounds_collection.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.ERROR_MESSAGE");
                if(message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCacheStatus();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.quaderio.bird_sounds_collection.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.quaderio.bird_sounds_collection.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. On LOADED or EXPANDED it swaps in the manager's playlist,
     * keeps the user's repeat and shuffle modes, syncs the service and redraws. Only LOADED saves
     * the list again; EXPANDED stops the spinner, since the expand request already asked the
     * manager to save. NOT_LOADED falls back to expanding from resources, and an ERROR_EXPANDING
     * status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying = false;

            if ("com.quaderio.bird_sounds_collection.Audio625378.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced, so it compares the service's list with
                // the previous playlist; a service with no list also receives the new one.
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isPlaying = true;
                }
                // Read before the swap because getRepeatMode and getShuffleMode can fall back to
                // the current playlist's modes.
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio625378_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Audio625378.this.playlist = playlist;
                    // Restore repeat and shuffle
                    Audio625378.this.playlist.repeatMode = repeatMode;
                    Audio625378.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio625378.this.playlist);

                    refreshList();

                    // The merged list, with this screen's modes, is written back so the next load
                    // returns it.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(Audio625378.this.playlist);
                        audioService.playerType = 1;
                    }
                    updatePlaylistViews();
                    updateControls();
                    refreshCacheStatus();
                }
            }
            else if ("com.quaderio.bird_sounds_collection.Audio625378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.quaderio.bird_sounds_collection.Audio625378.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isPlaying = true;
                }
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio625378_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Audio625378.this.playlist = playlist;
                    // Restore repeat and shuffle
                    Audio625378.this.playlist.repeatMode = repeatMode;
                    Audio625378.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio625378.this.playlist);

                    refreshList();

                    if (isPlaying) {
                        audioService.setPlaylist(Audio625378.this.playlist);
                        audioService.playerType = 1;
                    }
                    refreshCacheStatus();
                }

                // No longer refreshing
                stopRefreshProgress();
            }
            else if ("com.quaderio.bird_sounds_collection.Audio625378.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles each playlist row's cache record with the files and the player, off the UI
     * thread. A cached flag without an available file, or with offline mode off, is cleared. A
     * DOWNLOADED status becomes cached or is reset to NONE. With a service connected, QUEUED items
     * can be requested, stale PLAYING or STREAMING marks become STOPPED, and the current track
     * takes the player's state. It returns whether anything changed.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Void, Boolean> {
        Audio625378 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean foundChange = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean offlineMode = CacheSettings.isAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean mine = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, rows are compared against
                    // AudioItem.empty() instead of a real track.
                    AudioItem currentTrack = mine ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every row, so a newer sync or onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentTrackMatch = item.isSameAs(currentTrack);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.cached) {
                                    // Example: a cached item with offline mode on and its file
                                    // present is left alone; if the file has been deleted it is
                                    // marked not downloaded.
                                    if (!(offlineMode && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        foundChange = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (offlineMode && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    foundChange = true;
                                }
                                CacheItem.Status state = cacheItem.status;
                                // Queued items are requested only when auto-download is enabled,
                                // and only when they are downloadable files rather than live
                                // streams.
                                if (autoDownload && state == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING ||
                                        state == CacheItem.Status.STREAMING) && (!mine || !currentTrackMatch)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    foundChange = true;
                                }
                            }
                            // The current track reflects the player state
                            if(mine && currentTrackMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                    }
                                    foundChange = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    foundChange = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // Without a service only the file checks apply; rows already in
                                // line are skipped with continue, so foundChange stays false for
                                // them.
                                if (cacheItem.cached) {
                                    if (offlineMode && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (offlineMode && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                foundChange = true;
                            }
                        }
                    }
                }
            }
            return foundChange;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws only when the run was not cancelled, found a change and the list view still
         * exists.
         */
        @Override
        protected void onPostExecute(Boolean foundChange) {
            if (!isCancelled() && foundChange && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Keeps the text for onSaveInstanceState and writes it into the track title view, which is
     * looked up again after onStop cleared it.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Created in the constructor on the main thread; track-info work posts to it so dialog changes
     * run on the UI thread.
     */
    private final Handler handler;

    /**
     * Copies the service position into the seek bar and time text, then schedules itself again one
     * second later through the seek bar, but only while the service is playing, so the polling
     * stops on pause. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatTime(seekPosition));
                    } else {
                        // No position available
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                updateControls();
            }
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible, giving a blinking time
     * display while the task repeats it.
     */
    private BlinkTimer timeBlinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Blink behavior
            if (currentTimeView != null) {
                int visibility = timeVisible ?
                        View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });

    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        // -1 means no colour was supplied, so the previous toolbar colour is kept.
        if(color != -1) {
            toolbarColor = color;
        }
    }
}
