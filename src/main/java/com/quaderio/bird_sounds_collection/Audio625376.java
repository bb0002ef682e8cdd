/*
 * Shows a soundboard list of bundled tracks in a RecyclerView and drives playback through a bound
 * audio service, while a second bound cache service tracks downloads for each row. The playlist is
 * either built directly from string-array resources or, when expandable, loaded, expanded and
 * saved by a playlist-manager service that answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * undoes each of those, so the two must stay paired. Row taps and context-menu items become
 * intents or calls to the audio or cache service. Ringtone, notification and alarm actions first
 * pass write-settings and storage permission steps, carrying the request across callbacks in
 * pendingRequestCode and pendingTrackIndex, and track-info dialogs are filled from fields that
 * background callbacks set and post back through the main-thread handler.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own view-click, row-click and row-context-menu listener; refreshAdapter passes
 * this activity to the PlaylistAdapter constructor for those roles, and onContextItemSelected
 * handles the entries that onCreateItemContextMenu adds.
 */
public class Audio625376 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    private static boolean initialized = true;

    /**
     * A single helper instance shared by every instance of this activity; only isParentReachable
     * consults it.
     */
    private static AndromoActivity.ThemeHelper themeHelper =
            new AndromoActivity.ThemeHelper();
    /**
     * -1 until onCreate replaces it with ListeningTextHelper.getDefaultId.
     */
    int listeningLabelId = -1;

    /**
     * Obtained in onCreate, which the lifecycle runs before onStart, so the registrations in
     * onStart and the matching unregistrations in onStop always have a manager to use; the
     * broadcasts it delivers stay inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Null means not registered: onStart registers a receiver only while its field is null, and
     * onStop unregisters it and sets the field back to null, so a start and stop cycle never
     * registers the same receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set from the binder in cacheConnection.onServiceConnected; callers check it for null and,
     * where they have a fallback, start AudioCacheService with an explicit intent while no binding
     * is live.
     */
    private AudioCacheService cacheService;
    /**
     * Set from the binder in audioConnection.onServiceConnected and cleared in onDestroy; most
     * playback actions do nothing while it is null, which is why a launch-time autoplay waits for
     * the connection callback.
     */
    private AudioService audioService;

    /**
     * True from the cache connection until a disconnect or onStop; onStart binds the cache service
     * again only while it is false.
     */
    private boolean cacheBound;
    /**
     * The one cache reconciliation in flight, if any; startCacheSync cancels it before starting
     * another, and onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of track-info dialog 2, inflated in onCreateDialog and read by onPrepareDialog
     * to fill the sections and by onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog; onSaveInstanceState captures it from the live view,
     * onPrepareDialog reapplies it after layout, and each new track-info result resets it to 0 so
     * a new track opens at the top.
     */
    int trackInfoScrollY;
    /**
     * trackTitle through trackDescription hold the text of the track-info sections; a null or
     * empty value hides that section in onPrepareDialog, and all six are saved to and restored
     * from the instance state so the dialog reopens with the same text after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The row whose information is being fetched: set before progress dialog 3 is shown, read by
     * onPrepareDialog to start the fetch, cleared when a result arrives, and saved under
     * "GettingTrackInfo" so a rebuilt activity resumes the fetch.
     */
    AudioItem pendingItem;
    /**
     * The fetch started for pendingItem, kept so that cancelling the progress dialog or destroying
     * the activity can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Holds the URI of the last stream whose metadata fetch reported an error, as written by
     * AsyncTaskCallback.onError; isNewErrorHtml compares against it so that stream is shown
     * without fetching again. volatile makes a write from any thread visible to the main thread.
     */
    volatile String lastErrorHtml;

    /**
     * Whether the track list comes from the playlist manager (load, expand, save) rather than
     * being built here from the resource arrays; onRestart reloads and onStop saves only when it
     * is set.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh starts row 0 once and clears it;
     * an explicit autoPlayTrack is checked first and takes precedence.
     */
    private boolean autoPlayPending;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause; onDestroy and
     * onUserLeaveHint leave playback running while it is set.
     */
    private boolean retained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action found in onCreateOptionsMenu, or null while the menu has not been created
     * or the refresh action was removed; the progress indicator can be shown only on this item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh indicator that came before refreshMenuItem existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean refreshStartPending;
    /**
     * Whether the options menu keeps its refresh action; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog should be on screen; onPrepareDialog fills the dialog only
     * when it is set, and the dialog's OK and cancel listeners reset it.
     */
    boolean showingTrackInfo;

    /**
     * The list shown in the rows and handed to the audio service; replaced when the playlist
     * manager reports a load or expansion, or on connection when the service already holds an
     * equal playlist.
     */
    private Playlist playlist;
    /**
     * pendingRequestCode and pendingTrackIndex hold the ringtone action waiting on a permission
     * and the row it targets, -1 when none; codes 1, 2 and 3 select ringtone, notification and
     * alarm. They persist across the rationale dialog and the system permission and settings
     * screens because each result arrives in a separate callback.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlaylistHolder cacheHolder;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by setRepeatMode, so a quick series of repeat-mode changes updates one
     * message instead of creating a new Toast each time.
     */
    private Toast toast = null;

    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    /**
     * Last toolbar colour reported by onToolbarSwatchReady, ignoring reports of -1.
     */
    private int toolbarColor;
    /**
     * Last status or error text put in the title view; saved and restored so the text reappears
     * after recreation.
     */
    private String statusText;
    /**
     * serviceBound turns true once audioConnection connects; bindRequested is true from any
     * bindService call until onStop. onStop unbinds when either is set, so a bind that has not
     * connected yet is still released, and both are checked before binding to avoid a second bind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches for the ringtone, notification, alarm and share context actions and the share
     * toolbar action; each one both hides its menu entry and blocks its handler.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private SeekBar seekBar;

    /**
     * Looked up by id on first use and then kept; the progress runnable and the position broadcast
     * both fill it.
     */
    private TextView currentTimeView;
    /**
     * Flipped on each blink tick, so successive ticks alternate the time view between visible and
     * invisible, starting with invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Cached title view for status text; playTrack and onStop clear it so the next showStatusText
     * finds it again.
     */
    private TextView titleView;

    /**
     * Created along with the activity, so the work posted to it runs on the main thread; task
     * callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate, -1 until then; onPause compares against it to tell a
     * rotation from leaving the screen.
     */
    private int rotation = -1;
    /**
     * Row to start once the service and the list are ready, read from the "AutoPlayTrack" launch
     * extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding to the audio service; on connection it adopts or supplies the playlist and runs any
     * pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            AudioBinder asb = (AudioBinder) binder;

            // serviceRef.get() may yield null, so the playlist work below checks audioService as
            // well as playlist before using the service.
            audioService = (AudioService) asb.serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // Three cases: the service already holds a non-empty playlist equal to this one,
                // so the screen adopts the service's instance and its current row; the service
                // holds nothing, so it receives this playlist; or it holds a different non-empty
                // playlist, which is left alone.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        // The same pair of settings is written every time this screen hands a
                        // playlist or command to the service, so changing one place usually means
                        // changing the others.
                        audioService.playerType = 1;
                        audioService.setContinuous(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setContinuous(false);
                }

                // A specific launch track wins over autoPlayPending, and each is cleared after use
                // so the start happens once. For example, launched with AutoPlayTrack 3, this
                // calls playTrack(3) and resets the field to -1, so a later reconnect does not
                // start it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending){
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        
        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service; once connected it points the service at this screen's cache
     * file and reconciles the rows against it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            AudioBinder asb = (AudioBinder)binder;

            cacheService = (AudioCacheService) asb.serviceRef.get();
            cacheBound = true;

            // The shared cache file is merged in before this screen's own file is selected, and
            // reconciliation starts only after both calls.
            cacheService.mergeCache("audio_cache.dat");
            cacheService.setCacheFile("Audio625376_cache.dat");
            startCacheSync();
        }

        
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing the flag lets the next onStart bind again.
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Each tick blinks the current-time view; while no view has been found the tick does nothing
     * and blinkVisible stays as it is.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible? View.VISIBLE: View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time text once per second while playing. A
     * position of -1 shows "0:00" and is still passed to setProgress, which the ProgressBar clamps
     * to its minimum.
     */
    private Runnable progressRunnable = new Runnable() {
        
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(pos));
                    }
                }
                else {
                    seekBar.setProgress(pos);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                // Reschedules itself only while the service is playing, so the loop ends on pause
                // or stop and must be posted again to resume; with no seek bar it ends after one
                // run.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    
    public Audio625376() {
        super();
    }

    /**
     * Builds "title (artist, album, year)" leaving out empty parts, appends the URI for remote
     * items, and wraps the result in the listening_to string. For example title "Owl", empty
     * artist, album "Night" and year "2001" give "Owl (Night, 2001)"; with no title the URI alone
     * is used, and a null item passes an empty string to the format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));

            title = item.title;

            if (hasArtist || hasAlbum || hasYear) {
                title = title + " (";

                if (hasArtist) {
                    title = title + artist;

                    if (hasAlbum) {
                        title = title + ", " + album;
                    }

                    if (hasYear) {
                        title = title + ", " + year;
                    }
                }
                else if (hasAlbum) {
                    title = title + album;

                    if (hasYear) {
                        title = title + ", " + year;
                    }
                }
                else if (hasYear) {
                    title = title + year;
                }

                title = title + ")";
            }

            // Remote items also carry their address, separated by one space, so the shared text
            // includes the stream location.
            if (item.isRemote()) {
                if (title.length() > 0) {
                    title += " ";
                }

                title += item.uri;
            }
        }
        else if (item != null) {
            final String url = item.uri;
            if ((url != null) && (url.length() > 0)) {
                title = item.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Records the action and row first because the rationale dialog and onRequestPermissionsResult
     * read them later. When storage access is already granted the ringtone request starts at once
     * and the pending pair is cleared; otherwise the code 1, 2 or 3 goes to the system as the
     * request code so the result handler can map it back.
     */
    private void requestStoragePermissionForSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // When the platform asks for a rationale, the request is made only after the user
            // agrees; any other button or a cancel clears the pending pair so no later result acts
            // on it.
            if (showRationale) {
                DialogInterface.OnClickListener positiveListener =
                        new DialogInterface.OnClickListener() {
                            
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio625376.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // canceled
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                // canceled
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                    };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        positiveListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Code 1 sets a ringtone, 2 a notification sound and 3 an alarm sound; any other code
            // does nothing but still clears the pending pair.
            switch (requestCode) {
                case 1: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMilliSecs
     * along; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate
     * passes 0 when a track-info dialog is being rebuilt and 86,400,000 ms (24 × 60 × 60 × 1000)
     * otherwise, and onRestart passes the same 86,400,000.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent loadIntent = new Intent("com.quaderio.bird_sounds_collection.Audio625376.PlaylistManager.action.LOAD",
                null, this, Audio625376_PlaylistManager.class);
        loadIntent.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.FILENAME",
                "Audio625376_playlist.json");

        loadIntent.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);

        startService(loadIntent);
    }

    /**
     * Clears the pending fetch at once, then on the main thread replaces progress dialog 3 with
     * track-info dialog 2. With metadata, a non-empty stream title goes below the item title after
     * a blank line and the status, listener, peak, maximum and bitrate lines fill the stream
     * section; artist, album and year are always emptied here.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                
                @Override
                public final void run() {
                    removeDialog(3);

                    final String newLine = System.getProperty("line.separator");

                    // TrackMetadata.empty() is compared by reference, so only that shared
                    // instance, or null, counts as no metadata.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    else {
                        String songTitle = metadata.getStreamTitle();
                        if (songTitle.length() > 0) {
                            trackTitle = item.title + newLine + newLine + metadata.getStreamTitle();
                        }
                        else {
                            trackTitle = item.title;
                        }

                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak, maximum and bitrate, each
                        // from its own format string.
                        trackShoutcast = "" +
                                getString((metadata.status != 0)?
                                        R.string.metadata_status_online:
                                        R.string.metadata_status_offline) +
                                newLine +

                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                newLine +

                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) +
                                newLine +

                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                newLine +

                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }

                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog(2) leads to onPrepareDialog, which reads the fields set above, so
                    // they must be assigned before this call.
                    showDialog(2);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service, the current playlist and the shared preferences. The stored
     * value is the enum constant name, which loadRepeatMode turns back with valueOf, so renaming a
     * constant breaks settings already saved. commit writes synchronously. A toast appears only
     * for a non-empty message: the repeat indicator passes one, the options menu passes null.
     */
    private void setRepeatMode(Playlist.PlaylistRepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences prefs = getSharedPreferences(
                "com.quaderio.bird_sounds_collection.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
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
    }

    /**
     * Both buttons share one listener, which tells them apart by the button code; dismissing the
     * dialog without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    // Reconciles the rows with the cache in the background, replacing a sync still running.
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // The new task receives its activity reference before execute because doInBackground reads
        // the activity's fields.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // The track-info helpers call these where the screen works inline: the task and its item are
    // done with, the dialog opens at the top, and there is no other track state to refresh.
    void resetLoadingState() {
        pendingTask = null;
        pendingItem = null;
    }

    void updateTrackViews() {
        trackInfoScrollY = 0;
    }

    void refreshTrackState() {
    }

    /**
     * True when url is non-null and differs from the last failed stream. For example, after a
     * failed fetch for a stream, asking for that same stream gives false, and onPrepareDialog
     * shows the info dialog with empty metadata instead of fetching again.
     */
    private boolean isNewErrorHtml(String url) {
        boolean isNew = (url != null) && !url.equals(lastErrorHtml);
        return isNew;
    }

    /**
     * Remembers the text for the instance state and shows it in the title view whenever one can be
     * found.
     */
    private void showStatusText(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Used when the app may not yet change system settings: the OK button opens the system screen
     * for this package with request code 50, and onActivityResult continues to the storage step if
     * access was granted there. Any other outcome clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final DialogInterface.OnClickListener okButtonClickListener =
                new DialogInterface.OnClickListener() {
                    
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                grantIntent.setData(Uri.parse("package:com.quaderio.bird_sounds_collection"));
                                startActivityForResult(grantIntent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // canceled
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                // canceled
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

        final DialogInterface.OnCancelListener dialogCancelListener =
                new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // canceled
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, okButtonClickListener, dialogCancelListener);
    }

    // Keeps the current track of the service when the service already plays an equivalent playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service holds a playlist
        // that does not match the current one but is the same as the new one, the service's
        // current row is carried into the new playlist before the service receives it.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.refreshState();
                if (!serviceList.matches(playlist)) {
                    // A service playlist equal to neither the current nor the new playlist returns
                    // here, leaving the service untouched.
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is used only when it points at the item the service
                    // is playing; otherwise the playing item is looked up in the new playlist by
                    // item, then by URI. For example, a playing item at row 4 whose service index
                    // reads -1 is found by URI and row 4 becomes current.
                    int index = serviceList.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index still -1, or outside the new playlist, leaves its current row
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied whenever the service has a playlist, so the new
                // playlist carries the service's current state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Marks the row current, then asks the service to play it with the index as TRACK_INDEX.
     * Nothing is sent if the adapter has no item at that index or the service is not connected; a
     * launch-time request waits in autoPlayTrack instead.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null)?
                (AudioItem)adapter.getItem(index):
                (AudioItem)null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setContinuous(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.quaderio.bird_sounds_collection.extra.TRACK_INDEX", index);
                startService(intent);

                // Cleared so the next status text is written to the title view found in the
                // current layout.
                titleView = null;

                // Binding with the same intent makes a connection when none exists; bindRequested
                // stops onStart from binding a second time.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream and, for ringtones only, that the device is a phone; each failure
     * shows its own toast. Otherwise SetRingtoneService receives the item, the playlist folder and
     * the type.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String tpeName = getRingtoneTypeName(type);

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                tpeName), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!isCellPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.quaderio.bird_sounds_collection.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.quaderio.bird_sounds_collection.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.quaderio.bird_sounds_collection.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }

        return getString(stringId);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as an adapter's no-position value, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Always yields "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio625376_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Puts a playlist with no tracks but with this screen's id, modes and owner into the manager,
     * then asks it to fill it from the four parallel resource arrays and save the result to the
     * playlist file. The refresh indicator runs until a PLAYLIST_EXPANDED or expand-error
     * broadcast stops it. The id is the same string onCreate uses when it builds the list
     * directly.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.quaderio.bird_sounds_collection.Audio625376.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio625376_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio625376/playlist_3";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio625376_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio625376_track_files);
        expandIntent.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio625376_track_titles);
        expandIntent.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio625376_track_descriptions);
        expandIntent.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio625376_track_types);
        expandIntent.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.FILENAME",
                "Audio625376_playlist.json");
        expandIntent.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);
        startRefreshIndicator();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist, then
     * restores the saved scroll position and restarts cache reconciliation for the new rows.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter = null;

        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio625376);

            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        startCacheSync();

        // A pending autoplay starts only when the service is stopped, or paused on a different
        // playlist, so a playlist already playing or paused here is not restarted; the request is
        // cleared either way, so it runs at most once.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistPlaying =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending){
                boolean isPlaylistPlaying =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Prefers the stored preference; since loadRepeatMode falls back to OFF whenever preferences
     * exist, the playlist and service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.PlaylistRepeatMode getRepeatMode() {
        Playlist.PlaylistRepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.PlaylistRepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.PlaylistShuffleMode getShuffleMode() {
        Playlist.PlaylistShuffleMode shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads the shared "REPEAT_MODE" key, defaulting to OFF; an unknown stored name makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.PlaylistRepeatMode loadRepeatMode() {
        Playlist.PlaylistRepeatMode repeatMode = null;

        final SharedPreferences prefs = getSharedPreferences(
                "com.quaderio.bird_sounds_collection.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.PlaylistRepeatMode.OFF.name());
            repeatMode = Playlist.PlaylistRepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }

    /**
     * Scrolls to the row that saveListPosition stored in this activity's own preferences, or to
     * row 0 when nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row under "listIndex"; when no row is fully visible, for
     * example on an empty list, -1 is stored as 0. commit writes synchronously so the value is
     * there before the next restore.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keeps the share action always visible when enabled and removes it otherwise; keeps the
     * refresh action only when the list can be refreshed, and shows its indicator now if one was
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshStartPending) {
                startRefreshIndicator();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the repeat submenu entry for the current mode, defaulting to the off entry when the
     * mode is neither ONE_TRACK nor ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        SubMenu submenu = (item != null)? item.getSubMenu(): null;

        if (submenu != null) {
            Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
            int id = R.id.repeat_mode_off;

            switch (repeatMode) {
                case ONE_TRACK: {
                    id = R.id.repeat_mode_single;
                    break;
                }

                case ALL_TRACKS: {
                    id = R.id.repeat_mode_all;
                    break;
                }

                default: {
                    break;
                }
            }

            item = submenu.findItem(id);
            if (item != null) {
                item.setChecked(true);
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * The item id carries the row index and the group id carries the action, matching how
     * onCreateItemContextMenu calls menu.add(group, index, ...). Handled groups return true even
     * when a feature switch skipped the work; an unknown group, or an id of -1, goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = -1;

        id = menuItem.getItemId();
        if (id != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 first need system-settings write access; with it they go straight
                // to the storage-permission step. For example, picking the notification entry on
                // row 5 calls requestStoragePermissionForSound(2, 5).
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(1, id);
                        }
                        else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(2, id);
                        }
                        else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(3, id);
                        }
                        else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                }
                // Shares the row's text as plain text; with no playlist or no item at that row an
                // error toast appears and nothing is started.
                case 4: {
                    if (shareMenuEnabled) {
                        String title = "";
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(id);
                            if (item != null) {
                                title = buildNowPlayingText(item);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            ListeningTextHelper.getText(this, listeningLabelId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Only records the item and opens progress dialog 3; onPrepareDialog starts the
                // actual fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            pendingItem = item;
                            showDialog(3);
                        }
                    }

                    break;
                }
                // Downloads a downloadable, non-live row and plays it afterwards: the play command
                // is wrapped in a PendingIntent for the cache service to fire later. Fresh request
                // codes from IdGenerator keep it and the nested playlist-reload PendingIntent
                // apart from earlier ones, since PendingIntents with equal intents and equal
                // request codes are shared.
                case 11: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                int requestCode = IdGenerator.nextId();
                                Playlist currentPlaylist = playlist;
                                String uri = item.uri;
                                String title = item.title;

                                Intent intent = new Intent("com.quaderio.bird_sounds_collection.audio.action.PLAY",
                                        null, this, AudioService.class);
                                intent.putExtra("com.quaderio.bird_sounds_collection.extra.TRACK_INDEX", id);
                                intent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYER_TYPE", 1);

                                if (currentPlaylist != null) {
                                    intent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }

                                intent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio625376_PlaylistManager.getActionPrefix());

                                if ((title != null) && !title.isEmpty()) {
                                    intent.putExtra("com.quaderio.bird_sounds_collection.extra.TITLE", title);
                                }

                                Intent playlistLoadIntent = Audio625376_PlaylistManager.createLoadIntent(
                                        this, "Audio625376_playlist.json");
                                intent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.nextId(),
                                                playlistLoadIntent, 0));

                                PendingIntent autoPlayIntent = PendingIntent.getService(
                                        this, requestCode, intent, 0);
                                // The download goes through the bound cache service when there is
                                // one, and otherwise through an explicit DOWNLOAD intent carrying
                                // the same URI and autoplay PendingIntent.
                                if (autoPlayIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(uri, false, true, autoPlayIntent);
                                    }
                                    else {
                                        Intent downloadIntent =
                                                new Intent("com.quaderio.bird_sounds_collection.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(),
                                                        AudioCacheService.class);

                                        downloadIntent.putExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI",
                                                uri);
                                        downloadIntent.putExtra("com.quaderio.bird_sounds_collection.extra.AUTOPLAY",
                                                true);
                                        downloadIntent.putExtra("com.quaderio.bird_sounds_collection.extra.AUTOPLAY_INTENT",
                                                autoPlayIntent);
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    break;
                }
                // Queues a download without autoplay, with the same choice between the bound
                // service and an explicit intent.
                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(item.uri);
                                }
                                else {
                                    Intent intent = new Intent("com.quaderio.bird_sounds_collection.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI",
                                            item.uri);
                                    intent.putExtra("com.quaderio.bird_sounds_collection.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it the request is dropped.
                case 13: {
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrack(id);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop apply only when the row is the current row of the playlist the
                // service holds, so they never act on playback started from another list.
                case 16: {
                    if (audioService != null) {
                        boolean isPlaylistPlaying = ((playlist != null) &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id));

                        if (isPlaylistPlaying) {
                            audioService.playerType = 1;
                            audioService.setContinuous(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null) {
                        boolean isPlaylistPlaying = ((playlist != null) &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id));

                        if (isPlaylistPlaying) {
                            audioService.playerType = 1;
                            audioService.setContinuous(false);

                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Resets the saved play position: for the row the service is on, the player is
                // reset as well; for other rows only the cached progress goes to 0. Both paths
                // redraw the rows, but another row without a cache service changes nothing.
                case 18: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean refresh = false;
                            boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(id);

                            if (isPlaylistPlaying) {
                                audioService.playerType = 1;
                                audioService.setContinuous(false);
                                audioService.resetPlayer();

                                refresh = true;

                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(id), 0);
                                }
                            }
                            else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                                refresh = true;
                            }

                            if (refresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy through the bound service or, when unbound, through an
                // explicit DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(item.uri);
                            }
                            else {
                                Intent intent = new Intent("com.quaderio.bird_sounds_collection.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
        }
        else {
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Items handled here return true; anything left false goes to the base class, including repeat
     * changes made while no playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean result = true;

        switch (item.getItemId()) {
            // This item only shows a toast; there is no jump to a track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlaylistShuffleMode shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
                result = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.PlaylistShuffleMode shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
                result = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
                }
                else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
                }
                else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                }
                else {
                    result = false;
                }
                break;
            }
            // The scroll position is saved before expanding so refreshAdapter can restore it once
            // the expanded list arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Prefers the service's now-playing text unless it equals the no_track string, adding
            // the URI of a remote item; without a current service track it uses the playlist's
            // current row, and if neither gave text it falls back to the default listening label.
            case R.id.share: {
                String title = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if ((nowPlaying != null) && nowPlaying.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }

                        title += nowPlaying.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    title = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            ListeningTextHelper.getText(this, listeningLabelId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                break;
            }
            default: {
                result = false;
                break;
            }
        }

        result = (result ||
                super.onOptionsItemSelected(item));
        return result;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        Intent intent = null;

        // Hands the playlist to the service and plays its current row, or index 0 when there is no
        // playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;

                intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                int index = (playlist != null)? playlist.getCurrentIndex(): 0;

                intent.putExtra("com.quaderio.bird_sounds_collection.extra.TRACK_INDEX", index);
                intent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYER_TYPE", 1);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service holds this playlist the service changes track; otherwise only the
            // local current row moves and the rows are redrawn, without starting playback.
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
            String message;

            if (shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            }
            else {
                shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast that names
            // the new mode.
            final Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist equal to this one, whether it is playing, paused
     * or stopped; many commands and every audio broadcast are gated on it.
     */
    private boolean isPlaylistPlaying() {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds the long-press menu for a valid row, with the group id as the action and the item id
     * as the row, so onContextItemSelected can recover both. The ringtone entry appears only on
     * devices that count as phones.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && isCellPhone()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the system write-settings screen opened by
        // requestWriteSettingsPermission; with access granted and an action pending, the flow
        // continues to the storage-permission step, and otherwise the pending pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionForSound(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the list views exist before any path that calls refreshAdapter, saved
        // state is read before the playlist load picks its maximum age, and the playlist source is
        // chosen last.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio625376_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean listReset = false;

        // Only a fresh instance still holds -1, so the default label id is looked up once per
        // instance.
        if (listeningLabelId == -1) {
            listeningLabelId = ListeningTextHelper.getDefaultId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track-info fetch was interrupted, which forces a
            // playlist load with maximum age 0 below.
            listReset = (pendingItem != null);

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatusText(statusText);
            }

            refreshStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // Only the track index is used; -1 when the extra is absent.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the playlist manager is idle, an expandable playlist is loaded from file, with
        // maximum age 0 when a dialog or fetch is being restored and 86,400,000 ms otherwise; a
        // non-expandable one is built here from the four parallel resource arrays and shown at
        // once.
        if (!Audio625376_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio625376_track_types,
                    R.array.Audio625376_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(((showingTrackInfo || listReset)? 0: 24 * 60 * 60 * 1000));
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio625376/playlist_3";

                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio625376_track_files,
                        R.array.Audio625376_track_titles,
                        R.array.Audio625376_track_descriptions,
                        R.array.Audio625376_track_types);

                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();

                playlist = trackBuilder.build();

                refreshAdapter();
            }
        }
        else {
            // While the manager is still loading or expanding, its result arrives later through
            // PlaylistManagerReceiver; on a fresh start the expandable flags are worked out now,
            // and after recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio625376_track_types,
                        R.array.Audio625376_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio625376_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        // Recorded for onPause, which stops playback only when the rotation is unchanged.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    /**
     * Managed dialogs: this runs once per id until removeDialog, while onPrepareDialog runs on
     * every showDialog. Id 2 is the track-info dialog, whose OK and cancel both reset
     * showingTrackInfo; id 3 is the progress dialog, whose cancel also cancels the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Removing dialog 3 on cancel makes the next showDialog(3) create a fresh
                        // progress dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section of dialog 2 is shown with its text when non-empty and hidden, heading
            // and divider included, otherwise; an empty title shows track_has_no_title instead.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView valueView = null;
                View headingView = null;
                View lineView = null;

                valueView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (valueView != null) {
                    String text = (trackTitle != null) && (trackTitle.length() > 0)? trackTitle:
                            getString(R.string.track_has_no_title);
                    valueView.setText(text);
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackDescription);
                        valueView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Preparing dialog 3 starts the fetch for pendingItem, so a progress dialog restored
            // after recreation, with pendingItem restored in onCreate, starts a new fetch.
            final AudioItem item = pendingItem;
            if (item != null) {
                boolean isM3U = item.type.isLiveStream();
                // Live streams go to DownloadManager unless the same stream already failed, in
                // which case the dialog shows at once with empty metadata.
                if (isM3U) {
                    if (isNewErrorHtml(item.uri)) {
                        pendingItem = item;
                        DownloadManager.DownloadListener callback = new AsyncTaskCallback(item);

                        DownloadManager task = new DownloadManager(callback);
                        pendingTask = task;

                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;
                    final TrackInfoListener callback = new TrackInfoCallback(item);
                    boolean isAsset = item.isAsset();
                    // Bundled assets are opened from the playlist folder: with folder "sounds" and
                    // URI "owl.mp3" the path becomes "sounds/owl.mp3". If opening fails, the
                    // dialog still shows with the item's title and description.
                    if (isAsset) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String audioFile = item.uri;

                            String tracksFolder = playlist.folder;
                            if ((tracksFolder != null) && !"".equals(tracksFolder)) {
                                audioFile = tracksFolder + "/" + audioFile;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(audioFile);
                            task.execute(afd);
                        }
                        catch (IOException ioEx) {
                            ioEx.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    
                                    @Override
                                    public final void run() {
                                        removeDialog(3);

                                        trackTitle = item.title;
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;

                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Any other item is fetched by its URI.
                        UrlInfoTask task = new UrlInfoTask(callback);
                        pendingTask = task;

                        task.execute(item.uri);
                    }
                }
            }
            else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed through the main-thread handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 continue with the row stored in pendingTrackIndex when the first permission
        // was granted; other codes go to the base class. The pending pair is cleared in every
        // case, including a denial.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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

    @Override
    public void onStart() {
        // Links the screen to its services while visible: a bind to SoundboardService with the
        // start action, a bind to the cache service, and local receivers for playback, ringtone
        // and playlist-manager broadcasts. onStop undoes each of them.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; setting bindRequested first stops a
        // second bind before the connection arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startIntent = new Intent("com.quaderio.bird_sounds_collection.soundboard.action.START",
                    null, this, SoundboardService.class);
            startIntent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYER_TYPE", 1);

            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaderio.bird_sounds_collection.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quaderio.bird_sounds_collection.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.quaderio.bird_sounds_collection.Audio625376.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.quaderio.bird_sounds_collection.Audio625376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.quaderio.bird_sounds_collection.Audio625376.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.quaderio.bird_sounds_collection.Audio625376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.quaderio.bird_sounds_collection.Audio625376.PlaylistManager.broadcast.ERROR");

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
    protected void onRestart() {
        super.onRestart();

        // Returning to a stopped screen refreshes an expandable playlist: a manager status of
        // EXPANDED expands again, SAVED reloads with the 24-hour maximum age, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdHelper.resetAdState();

            PlaylistStatus playlistStatus =
                    Audio625376_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops playback when the activity really ends, but not when it is recreated for a
        // configuration change, which retained marks; the pending fetch is cancelled so its
        // callback does not show dialogs for this instance.
        if (audioService != null) {
            if (!retained && audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding, so
        // the save does not overlap that work.
        if (playlistExpandable && !Audio625376_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when either flag is set also releases a bind that has not connected yet.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);

            serviceBound = false;
            bindRequested = false;
        }

        // The bind that onStart asked for is released, whether or not it has connected.
        unbindService(cacheConnection);
        cacheBound = false;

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

        // Cached views and the refresh indicator are dropped so the next start looks them up
        // again.
        titleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    /**
     * Playback stops when the display rotation still equals the one recorded in onCreate. A pause
     * caused by rotating the screen, or by another configuration change, leaves playback running
     * across recreation.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int currentRotation = display.getRotation();
                    // Only a pause with the same rotation and no configuration change in progress
                    // stops playback.
                    if (rotation == currentRotation && !isChangingConfigurations()) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }

        // Saved on every pause so the scroll position survives any later destruction.
        saveListPosition();

        // Cleared here; during a configuration change the retain callback runs later, after
        // onStop, and sets it again before onDestroy reads it.
        retained = false;
    }

    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks this teardown as a configuration change so onDestroy leaves playback running.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match those read in onCreate. The scroll offset is taken from the live dialog view
        // only while the dialog is showing and its scroll view is found; otherwise no offset is
        // written.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        // -1 counts as no colour and keeps the previous value.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before API level M there is no runtime grant for writing system settings, so access
        // counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the screen by user choice, such as pressing Home, stops playback unless the
        // activity is being retained.
        if (audioService != null) {
            if (!retained && audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
    }

    /**
     * A device counts as a phone when it reports any phone type other than none, or when the
     * telephony service is unavailable.
     */
    private boolean isCellPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * If the menu item is not there yet the pending flag stays set, and onCreateOptionsMenu shows
     * the indicator later.
     */
    private void startRefreshIndicator() {
        refreshStartPending = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshStartPending = false;
        }
    }

    /**
     * Clearing the pending flag too keeps a later menu creation from showing an indicator that is
     * no longer wanted.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshStartPending = false;
    }

    /**
     * The manager takes the playlist from its static current-playlist slot, so the slot is set
     * before the save request starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.quaderio.bird_sounds_collection.Audio625376.PlaylistManager.action.SAVE",
                null, this, Audio625376_PlaylistManager.class);
        saveIntent.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.FILENAME",
                "Audio625376_playlist.json");

        Audio625376_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Ignores every broadcast unless the service holds this screen's playlist. A state change
     * redraws all rows, a position change moves the seek bar and time text, and an error is shown
     * as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        public AudioServiceReceiver() {
            super();
        }

        
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.quaderio.bird_sounds_collection.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.STATE");
                int playerType = intent.getIntExtra("com.quaderio.bird_sounds_collection.extra.PLAYER_TYPE",
                        0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.quaderio.bird_sounds_collection.broadcast.POSITION_CHANGED".equals(action)) {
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
                String errorMessage = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        public SetRingtoneReceiver() {
            super();
        }

        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quaderio.bird_sounds_collection.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.quaderio.bird_sounds_collection.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * LOADED and EXPANDED replace the screen's playlist with the manager's current one while
     * keeping the present repeat and shuffle modes, line it up with the service, redraw, and hand
     * it to the service when the service had no playlist or the old one. LOADED also saves it
     * back; NOT_LOADED starts an expansion; an expand error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        public PlaylistManagerReceiver() {
            super();
        }

        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quaderio.bird_sounds_collection.Audio625376.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Worked out before playlist is replaced, so it compares the service's list with
                // the old one.
                boolean isPlaylistPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio625376_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshAdapter();
                    savePlaylist();

                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }

            else if ("com.quaderio.bird_sounds_collection.Audio625376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            }

            else if ("com.quaderio.bird_sounds_collection.Audio625376.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean isPlaylistPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio625376_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshAdapter();

                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Stops the indicator even when the manager returned no playlist.
                stopRefreshIndicator();
            }

            else if ("com.quaderio.bird_sounds_collection.Audio625376.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            }

            else if ("com.quaderio.bird_sounds_collection.Audio625376.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.quaderio.bird_sounds_collection.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshIndicator();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with files and playback, reading the activity's fields on the
     * background thread. For each row with a record: a cached entry whose file is missing, or when
     * caching is unavailable, is marked not downloaded; a DOWNLOADED status is confirmed or reset
     * to NONE; queued rows are requested when auto-download is on; PLAYING or STREAMING rows other
     * than the service's track become STOPPED; the service's track gets its live state. Any change
     * redraws the rows in onPostExecute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio625376 activity;

        
        @Override
        protected final void onCancelled() {
        }

        
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean update = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean useCache = CacheSettings.isAvailable();
                boolean performAction = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaylistPlaying =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service holds another playlist, rows are compared against
                    // AudioItem.empty(), and with isPlaylistPlaying false any PLAYING or STREAMING
                    // row becomes STOPPED.
                    AudioItem currentTrack = isPlaylistPlaying?
                            activity.audioService.getCurrentItem():
                            AudioItem.empty();
                    int playlistCount = activity.playlist.size();

                    for (int index = 0; index < playlistCount; index++) {
                        // Checked before each row, so a cancel from startCacheSync or onStop ends
                        // the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cachedItem = activity.cacheService.getItem(url);
                                if (cachedItem.cached) {
                                    // A file counts only when caching is available and the record
                                    // names a non-empty file that exists at its cache path; a
                                    // record with an empty file name is treated as missing.
                                    boolean fileExists = useCache &&
                                            (activity.cacheService != null) &&
                                            (cachedItem.fileName != null) &&
                                            (cachedItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getCachePath(cachedItem.fileName)).exists());
                                    if (!fileExists || !useCache) {
                                        activity.cacheService.setDownloaded(url, false);
                                        update = true;
                                    }
                                }
                                else if (cachedItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = useCache &&
                                            (activity.cacheService != null) &&
                                            (cachedItem.fileName != null) &&
                                            (cachedItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getCachePath(cachedItem.fileName)).exists());

                                    if (fileExists && useCache) {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }

                                    update = true;
                                }

                                CacheItem.Status state = cachedItem.status;
                                if (performAction && (state == CacheItem.Status.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.Status.PLAYING) ||
                                        (state == CacheItem.Status.STREAMING)) {
                                    if (!isPlaylistPlaying || !isCurrentTrack) {
                                        activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                        update = true;
                                    }
                                }
                            }

                            // The row the service is on gets STREAMING or PLAYING while sound
                            // plays and PAUSED while paused; in any other state continue leaves
                            // its status untouched.
                            if (isPlaylistPlaying && isCurrentTrack) {
                                CacheItem.Status state;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming()?
                                            CacheItem.Status.STREAMING:
                                            CacheItem.Status.PLAYING;
                                }
                                else if (activity.audioService.isPaused()) {
                                    state = CacheItem.Status.PAUSED;
                                }
                                else {
                                    continue;
                                }

                                activity.cacheService.setStatus(url, state);
                                update = true;
                            }
                        }
                    }
                }
                else {
                    // Without a connected service only the file checks run, and playback statuses
                    // are left as they are.
                    int playlistCount = activity.playlist.size();

                    for (int index = 0; index < playlistCount; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cachedItem = activity.cacheService.getItem(url);
                                if (cachedItem.cached) {
                                    boolean fileExists = useCache &&
                                            (activity.cacheService != null) &&
                                            (cachedItem.fileName != null) &&
                                            (cachedItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getCachePath(cachedItem.fileName)).exists());
                                    if (!fileExists || !useCache) {
                                        activity.cacheService.setDownloaded(url, false);
                                        update = true;
                                    }
                                }
                                else if (cachedItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = useCache &&
                                            (activity.cacheService != null) &&
                                            (cachedItem.fileName != null) &&
                                            (cachedItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getCachePath(cachedItem.fileName)).exists());

                                    if (fileExists && useCache) {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }

                                    update = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return update;
        }

        
        @Override
        protected final void onPostExecute(Boolean result) {
            boolean update = result;
            // Redraws only when the task finished uncancelled and changed at least one record.
            if (isCancelled() || !update || (activity.recyclerView == null)) {
                return;
            }

            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        public AudioCacheServiceReceiver() {
            super();
        }

        
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Either outcome ends in showTrackInfo; an error also records the stream's URI so
     * isNewErrorHtml stops the next request for it from fetching again.
     */
    private class AsyncTaskCallback implements DownloadManager.DownloadListener {
        AudioItem item;

        
        AsyncTaskCallback(AudioItem item) {
            this.item = item;
        }

        
        @Override
        public final void onResult(TrackMetadata result) {
            showTrackInfo(item, result);
        }

        
        @Override
        public final void onError(String html, int code) {
            lastErrorHtml = item.uri;
            showTrackInfo(item, TrackMetadata.empty());
        }
    }

    /**
     * Clears the pending fetch, then on the main thread replaces the progress dialog with dialog 2
     * filled from the result, using the item's title when the result has none and the item's own
     * description.
     */
    private class TrackInfoCallback implements TrackInfoListener {
        final AudioItem item;

        
        TrackInfoCallback(AudioItem item) {
            this.item = item;
        }

        
        @Override
        public final void onTrackInfo(final TrackInfo info) {
            pendingTask = null;
            pendingItem = null;

            if (handler != null) {
                handler.post(new Runnable() {
                    
                    @Override
                    public final void run() {
                        removeDialog(3);

                        trackTitle = ((info.title != null) && (info.title.length() > 0))? info.title: item.title;
                        trackArtist = info.artist;
                        trackAlbum = info.album;
                        trackYear = info.year;
                        trackShoutcast = "";
                        trackDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;

                        showDialog(2);
                    }
                });
            }
        }
    }
}
