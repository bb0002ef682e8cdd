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
import android.content.res.AssetManager;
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
 * Acts as both the click and the context-menu listener that refreshList hands to PlaylistAdapter,
 * so row taps arrive in onItemClick and row long-presses in onCreateItemContextMenu, each carrying
 * the row's track index.
 */
public class Audio625372 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	/**
	 * Created on first use by setRepeatMode and then reused, so a new repeat-mode message replaces
	 * the text of the toast already on screen instead of queuing a second one.
	 */
	private Toast toast = null;
	/**
	 * Name of the shared-preferences file that holds the repeat mode; the list-position key below
	 * lives in a different file, the one getPreferences returns for this activity.
	 */
	private static final String SHARED_PREF_ACTIVITY_NAME = "com.quaderio.bird_sounds_collection.SoundBoardActivity";
	private static final String SHARED_PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String SHARED_PREF_LIST_POSITION = "listIndex";
	/**
	 * Last error or status line shown in the track title view; it goes into the bundle so onCreate
	 * can show it again after recreation.
	 */
	private String statusText;
	private static boolean firstRun = true;
	/**
	 * Set only when the cache service connection arrives and cleared in onStop or on disconnect;
	 * onStart binds again while it is false.
	 */
	private boolean cacheServiceBound;

	/**
	 * Builds the ids below: PLAYLIST_PREFIX is "Audio625372/", so the built playlist id is
	 * "Audio625372/playlist_0", and PLAYLIST_FILENAME is "Audio625372_playlist.json", the file
	 * named in the playlist manager's load, save and expand requests.
	 */
	static final String PLAYLIST_ID = "Audio625372";
	static final String PLAYLIST_PREFIX = PLAYLIST_ID + "/";
	static final String PLAYLIST_FILENAME = PLAYLIST_ID + "_playlist.json";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; a key that was not
	 * written reads as null, false or the given default.
	 */
	private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
	private static final String BUNDLE_STATUS_TEXT = "StatusText";
	private static final String BUNDLE_TRACKINFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACKINFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACKINFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACKINFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_TRACKINFO_ITEM = "GettingTrackInfo";
	private static final String BUNDLE_SHOWING_TRACKINFO = "ShowingTrackInfo";
	private static final String BUNDLE_START_PROGRESS = "StartProgressWhenActionReady";

	/**
	 * Ids for the showDialog mechanism: 3 is the progress dialog whose onPrepareDialog starts the
	 * fetch, and 2 is the result dialog that showTrackInfoDialog opens when the fetch ends.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

	/**
	 * Codes 1 to 3 serve both as the runtime-permission request code and as pendingRequestCode,
	 * and map to the sound types 1, 2 and 4 that setAsSound receives. Code 50 is used only for the
	 * write-settings screen started for a result.
	 */
	private static final int WRITE_RINGTONE_REQUEST = 1;
	private static final int WRITE_NOTIFICATION_REQUEST = 2;
	private static final int WRITE_ALARM_REQUEST = 3;
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Intent extra holding the index to play as soon as service and playlist are ready; -1 when
	 * absent.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * One helper shared by all instances, consulted by isParentReachable.
	 */
	private static AndromoActivity.ThemeHelper sharedHelper = new AndromoActivity.ThemeHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onServiceConnected fills it from the binder, and reset to null in onDestroy; a
	 * disconnect only clears serviceBound, so this field can outlive the connection.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
	/**
	 * The list's model. It can be swapped for the service's own instance on connect, or for the
	 * manager's instance when a load or expansion finishes, so code reads this field each time
	 * instead of keeping its own copy of the reference.
	 */
	private Playlist playlist;
	/**
	 * serviceBindRequested is set as soon as bindService is called, serviceBound only when the
	 * connection arrives; onStop unbinds when either is true, so a bind still waiting to connect
	 * is released as well.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Found in onCreateOptionsMenu only when needRefreshAction holds; null otherwise, which makes
	 * showRefreshAction defer the spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True while the refresh spinner is wanted but the menu item does not exist yet;
	 * onCreateOptionsMenu then shows it. It is kept in the bundle across recreation.
	 */
	private boolean progressRunning;
	private boolean needRefreshAction;
	/**
	 * Whether the tracks come through the playlist manager instead of being built in onCreate; it
	 * also decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, onServiceConnected or refreshList plays track 0 once both service and playlist
	 * are present, then clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * These flags decide which context-menu entries are added and whether their selections are
	 * acted on; the ringtone entry also needs telephony.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private SeekBar seekBar;
	/**
	 * Each tick toggles the current-time label between visible and invisible, giving a blinking
	 * time display.
	 */
	private BlinkTimer titleBlinker;
	private boolean titleBlinkVisible = false;
	/**
	 * Created with no Looper argument, so it posts to the thread that built the activity; dialog
	 * changes requested from fetch callbacks are posted through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Reads the service position into the seek bar and time label, then reposts itself after 1000
	 * ms only while playing, so the loop ends on pause or stop.
	 */
	private Runnable progressUpdater;
	/**
	 * Choice of the fallback share text; -1 until onCreate asks ListeningTextHelper for the
	 * default.
	 */
	int listeningLabelId = -1;

	/**
	 * Content view of the track-info dialog, inflated once in onCreateDialog and refilled on each
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description, read from the live view in onSaveInstanceState and
	 * reapplied after the dialog lays out.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in the track-info dialog; a null or empty text hides its section together with
	 * its heading and divider.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Non-null while a track-info fetch is wanted or running; saved as a parcelable so a recreated
	 * activity restarts the fetch when the progress dialog is prepared again.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running fetch; cancelled with interruption when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri by isDifferentFromLastHtml; only a different uri starts a
	 * network fetch. volatile makes a write from another thread visible to readers.
	 */
	volatile String lastBad7Html;
	/**
	 * True while the result dialog is on screen; OK and cancel clear it, and onPrepareDialog fills
	 * the dialog only when it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared at
	 * the end of onPause; while set, onDestroy and onUserLeaveHint do not stop playback.
	 */
	private boolean retainingConfiguration;
	private int savedSeekPosition = -536870913;
	private int savedScrollPosition = -536870913;
	/**
	 * Remember which sound action and which track wait for a permission or the write-settings
	 * screen; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private int autoPlayTrackIndex = -1;
	/**
	 * Display rotation recorded in onCreate; onPause compares it with the current one to decide
	 * whether to stop playback.
	 */
	private int lastRotation = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private PlaylistHolder cacheHolder;
	private int toolbarColor;

	/**
	 * Background reconciliation of cache states with the list; replaced by startCacheSync and
	 * cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * The callbacks are built once here so bindService and unbindService receive the same
	 * ServiceConnection objects, which unbinding requires.
	 */
	public Audio625372() {
		this.audioServiceConnection = new ServiceConnection() {
			// Three outcomes: an empty service playlist gets this activity's playlist; a service
			// holding the same playlist keeps its instance, which the activity and adapter then
			// adopt so current index and state match playback; any other playlist in the service
			// is left as is. Pending autoplay runs afterwards in every case.
			public final void onServiceConnected(ComponentName className, IBinder service) {
				AudioBinder binder = (AudioBinder)service;
				Audio625372.this.audioService = (AudioService)binder.serviceRef.get();
				Audio625372.this.serviceBound = true;
				if (Audio625372.this.playlist != null) {
					if (Audio625372.this.audioService != null) {
						Playlist servicePlaylist = Audio625372.this.audioService.getPlaylist();
						if (servicePlaylist == null || servicePlaylist.size() == 0) {
							Audio625372.this.audioService.setPlaylist(Audio625372.this.playlist);
							Audio625372.this.audioService.playerType = 1;
							Audio625372.this.audioService.setContinuous(false);
						}
						else if (Audio625372.this.playlist.isSamePlaylist(servicePlaylist)) {
							Audio625372.this.playlist = servicePlaylist;
							Audio625372.this.audioService.playerType = 1;
							Audio625372.this.audioService.setContinuous(false);
							PlaylistAdapter listAdapter = (PlaylistAdapter)Audio625372.this.recyclerView.getAdapter();
							if (listAdapter != null) {
								listAdapter.setPlaylist(servicePlaylist);
							}
						}

						// An explicit track index from the starting intent wins over a plain
						// pending autoplay; both are cleared so the play happens once. playTrack
						// hands this playlist to the service, replacing whatever it held.
						if (Audio625372.this.autoPlayTrackIndex >= 0) {
							Audio625372.this.playTrack(Audio625372.this.autoPlayTrackIndex);
							Audio625372.this.autoPlayTrackIndex = -1;
							Audio625372.this.autoPlayPending = false;
						}
						else if (Audio625372.this.autoPlayPending) {
							Audio625372.this.playTrack(0);
							Audio625372.this.autoPlayPending = false;
						}
					}
				}
			}

			// Only the flag changes; audioService keeps its reference until onDestroy.
			public final void onServiceDisconnected(ComponentName className) {
				Audio625372.this.serviceBound = false;
			}
		};
		this.cacheServiceConnection = new ServiceConnection() {
			// mergeCache on the shared file runs before setCacheFile switches the service to this
			// screen's own file, and the sync starts last so it sees the cache after both calls.
			public final void onServiceConnected(ComponentName className, IBinder service) {
				AudioBinder binder = (AudioBinder)service;
				Audio625372.this.audioCacheService = (AudioCacheService)binder.serviceRef.get();
				Audio625372.this.cacheServiceBound = true;
				Audio625372.this.audioCacheService.mergeCache("audio_cache.dat");
				Audio625372.this.audioCacheService.setCacheFile("Audio625372_cache.dat");
				Audio625372.this.startCacheSync();
			}

			// Clears the flag and cacheHolder; audioCacheService itself keeps its reference.
			public final void onServiceDisconnected(ComponentName className) {
				Audio625372.this.cacheServiceBound = false;
				Audio625372.this.cacheHolder = null;
			}
		};
		this.titleBlinker = new BlinkTimer(new Runnable() {
			// The current state is applied first and then flipped, so with titleBlinkVisible
			// starting false the first tick hides the label and the next shows it.
			public final void run() {
				if (Audio625372.this.currentTimeView == null) {
					return;
				}

				if (Audio625372.this.titleBlinkVisible) {
					Audio625372.this.currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					Audio625372.this.currentTimeView.setVisibility(View.INVISIBLE);
				}

				Audio625372.this.titleBlinkVisible = !Audio625372.this.titleBlinkVisible;
			}
		});
		this.progressUpdater = new Runnable() {
			public final void run() {
				// Returning early here also ends the repeat loop, since rescheduling happens only
				// at the end.
				if (Audio625372.this.audioService == null) {
					return;
				}

				if (Audio625372.this.seekBar == null) {
					return;
				}

				int position = Audio625372.this.audioService.getCurrentPosition();
				// A position of -1 means the service has none; the label then reads "0:00" while
				// the bar receives the -1 value.
				if (position != -1) {
					Audio625372.this.seekBar.setProgress(position);
					// The label is looked up lazily and kept; the lookup is retried on each tick
					// while it is still missing.
					if (Audio625372.this.currentTimeView == null) {
						Audio625372.this.currentTimeView = (TextView)Audio625372.this.findViewById(R.id.time_current);
					}

					if (Audio625372.this.currentTimeView != null) {
						Audio625372.this.currentTimeView.setText(TimeFormatter.format(position));
					}
				}
				else {
					Audio625372.this.seekBar.setProgress(position);
					if (Audio625372.this.currentTimeView == null) {
						Audio625372.this.currentTimeView = (TextView)Audio625372.this.findViewById(R.id.time_current);
					}

					if (Audio625372.this.currentTimeView != null) {
						Audio625372.this.currentTimeView.setText("0:00");
					}
				}

				// The next tick is posted on the seek bar; after a pause or stop no new tick is
				// queued.
				if (Audio625372.this.audioService.isPlaying()) {
					Audio625372.this.seekBar.postDelayed(Audio625372.this.progressUpdater, 1000L);
				}
			}
		};
	}

	/**
	 * This builds "title (artist, album, year)" and leaves out empty parts. "album" holds the
	 * artist, album and year. For example, "Robin", "A", "", "2001"
	 * give "Robin (A, 2001)". Remote items get " " and their uri appended. Without a title only
	 * the uri is used, and the result is always wrapped in the listening_to string.
	 */
	private String getListeningText(AudioItem audioItem) {
		String listeningText = "";
		if (audioItem != null) {
			String name = audioItem.title;
			if (name != null && name.length() > 0) {
				listeningText = name;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					listeningText = listeningText + " (";
					if (hasArtist) {
						listeningText = listeningText + artist;
						if (hasAlbum) {
							listeningText = listeningText + ", " + album;
						}

						if (hasYear) {
							listeningText = listeningText + ", " + year;
						}
					}
					else {
						// With no artist the album leads: album "Spring" and year "1999" give "
						// (Spring, 1999)", and a year alone gives " (1999)".
						if (hasAlbum) {
							listeningText = listeningText + album;
							if (hasYear) {
								listeningText = listeningText + ", " + year;
							}
						}
						else if (hasYear) {
							listeningText = listeningText + year;
						}
					}

					listeningText = listeningText + ")";
				}

				if (audioItem.isRemote()) {
					if (listeningText.length() > 0) {
						listeningText = listeningText + " ";
					}

					listeningText = listeningText + audioItem.uri;
				}
			}
			else {
				String location = audioItem.uri;
				if (location != null && location.length() > 0) {
					listeningText = audioItem.uri;
				}
			}
		}

		listeningText = this.getString(R.string.listening_to, listeningText);
		return listeningText;
	}

	/**
	 * pendingRequestCode receives the request code (1, 2 or 3) and pendingTrackIndex
	 * receives the track index. onActivityResult passes them back in this order, and
	 * onRequestPermissionsResult reads the track from pendingTrackIndex. Both are -1 when no
	 * request is pending.
	 */
	private void startSetSoundFlow(final int requestCode, final int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		String permissionName = "android.permission.WRITE_EXTERNAL_STORAGE";
		int writePermission = ContextCompat.checkSelfPermission(this, permissionName);
		// Any value other than PERMISSION_GRANTED means write access to external storage is still
		// missing.
		if (writePermission != PackageManager.PERMISSION_GRANTED) {
			// The system asks for a rationale after an earlier refusal. The dialog's OK then
			// requests the permission using the stored pendingRequestCode, while Cancel, back or
			// any other button clears both pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
				String message = this.getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE /*-2*/:
							Audio625372.this.pendingRequestCode = -1;
							Audio625372.this.pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE /*-1*/:
							ActivityCompat.requestPermissions(Audio625372.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio625372.this.pendingRequestCode);
							break;
						default:
							Audio625372.this.pendingRequestCode = -1;
							Audio625372.this.pendingTrackIndex = -1;
							break;
						}

					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						Audio625372.this.pendingRequestCode = -1;
						Audio625372.this.pendingTrackIndex = -1;
					}
				};
				this.showConfirmDialog(message, clickListener, cancelListener);
			}
			else {
				// The answer comes back in onRequestPermissionsResult under the same request code,
				// which then reads the track from pendingTrackIndex.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		}
		else {
			// The permission is already held, so the sound is set now: request 1 maps to type 1, 2
			// to 2, and 3 to 4; any other code sets nothing. The pending values are cleared
			// because no callback will follow.
			switch (requestCode) {
			case WRITE_RINGTONE_REQUEST:
				this.setAsSound(trackIndex, 1);
				break;
			case WRITE_NOTIFICATION_REQUEST:
				this.setAsSound(trackIndex, 2);
				break;
			case WRITE_ALARM_REQUEST:
				this.setAsSound(trackIndex, 4);
				break;
			default:
				break;
			}

			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}

	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
	 * milliseconds; onCreate passes 86400000, which is 24 hours, or 0, and onRestart passes
	 * 86400000. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
	 * expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent load = new Intent("com.quaderio.bird_sounds_collection.Audio625372.PlaylistManager.action.LOAD", null, this, Audio625372_PlaylistManager.class);
		load.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		load.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(load);
	}

	/**
	 * Clears the task and item at once so a later fetch can start, then posts all dialog work to
	 * the handler, so the progress dialog is removed and the result dialog shown on the handler's
	 * thread whichever thread delivered the result.
	 */
	private void showTrackInfoDialog(final AudioItem gettingTrackInfoItem, final TrackMetadata metadata) {
		this.trackInfoTask = null;
		this.gettingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				public final void run() {
					Audio625372.this.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					// Both null and the shared empty instance count as no metadata: the title
					// stays bare and the stream section is left empty, which hides it.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String newLine = System.getProperty("line.separator");
						// A stream title goes below the item title after a blank line: item title,
						// line separator twice, then the stream's current title.
						if (metadata.getStreamTitle().length() > 0) {
							Audio625372.this.trackTitle = gettingTrackInfoItem.title + newLine + newLine + metadata.getStreamTitle();
						}
						else {
							Audio625372.this.trackTitle = gettingTrackInfoItem.title;
						}

						int statusId;
						// Any nonzero status counts as online.
						if (metadata.status != 0) {
							statusId = R.string.metadata_status_online;
						}
						else {
							statusId = R.string.metadata_status_offline;
						}

						// Five lines: online state, current and unique listeners, peak, maximum
						// and bitrate, each from its own string resource.
						Audio625372.this.trackShoutcast = Audio625372.this.getString(statusId) + newLine + Audio625372.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine + Audio625372.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine + Audio625372.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine + Audio625372.this.getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						Audio625372.this.trackTitle = gettingTrackInfoItem.title;
						Audio625372.this.trackShoutcast = "";
					}

					// Artist, album and year are blanked on every path, so those dialog sections
					// stay hidden; the description starts scrolled to the top.
					Audio625372.this.trackArtist = "";
					Audio625372.this.trackAlbum = "";
					Audio625372.this.trackYear = "";
					Audio625372.this.trackDescription = gettingTrackInfoItem.description;
					Audio625372.this.trackInfoScrollY = 0;
					Audio625372.this.showingTrackInfo = true;
					Audio625372.this.showDialog(DIALOG_TRACK_INFO_ID);
					Audio625372.this.isDifferentFromLastHtml(gettingTrackInfoItem.uri);
				}
			});
		}

	}

	/**
	 * Applies the mode to the service, the local playlist and the preferences file. The preference
	 * matters most because getRepeatMode reads it first; commit writes synchronously, so a read
	 * right after sees the new value.
	 */
	private void setRepeatMode(Playlist.PlaylistRepeatMode newMode, String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(newMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = newMode;
		}

		SharedPreferences sharedPrefs = this.getSharedPreferences(SHARED_PREF_ACTIVITY_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_REPEAT_MODE, newMode.name());
				editor.commit();
			}
		}

		// A null or empty message, as the options menu passes, changes the mode without a toast.
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toastMessage != null && toastMessage.length() > 0) {
				if (this.toast == null) {
					this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (this.toast != null) {
					this.toast.setText(toastMessage);
					this.toast.show();
				}
			}
		}

	}

	@Override
	public final void onItemClick(int trackIndex) {
		// A negative index is ignored and nothing plays.
		if (trackIndex < 0) {
			return;
		}

		this.playTrack(trackIndex);
		sendPlaybackEvent();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the item
	 * id carries the track index, which onContextItemSelected reads back. An invalid index adds no
	 * entries and no header.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = this.playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices hasTelephony accepts.
			if (this.ringtoneEnabled && this.hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationSoundEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmSoundEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio625372_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return sharedHelper.isParentReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returning from the system write-settings screen: if the permission is now granted and a
	 * sound action is pending, the flow continues into startSetSoundFlow for the storage
	 * permission; otherwise the pending action is dropped. Every result is also passed to super.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case WRITE_SETTINGS_REQUEST:
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.startSetSoundFlow(this.pendingRequestCode, this.pendingTrackIndex);
				}
			}
			else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play gives the service this playlist and starts it at the playlist's current index, or 0
	 * without a playlist. Prev and next talk to the service only when it holds this playlist;
	 * otherwise they just move the local current index and redraw the rows.
	 */
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 1;
					Intent play = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int initialTrack = 0;
					if (this.playlist != null) {
						initialTrack = this.playlist.getCurrentIndex();
					}

					play.putExtra("com.quaderio.bird_sounds_collection.extra.TRACK_INDEX", initialTrack);
					play.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYER_TYPE", 1);
					this.startService(play);
					sendPlaybackEvent();
					this.getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev) {
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);
					RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				if (this.getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
					Playlist.PlaylistShuffleMode newMode = Playlist.PlaylistShuffleMode.SHUFFLE;
					String shuffleSet = this.getString(R.string.audio_shuffle_is_on);
				}
				else {
					Playlist.PlaylistShuffleMode newMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
					String shuffleSet = this.getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Each tap moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
				// OFF, with a toast naming the new mode.
				Playlist.PlaylistRepeatMode newMode;
				Playlist.PlaylistRepeatMode currentMode = this.getRepeatMode();
				switch (currentMode) {
				case OFF:
					newMode = Playlist.PlaylistRepeatMode.ONE_TRACK;
					String message = this.getString(R.string.repeating_current_song);
					this.setRepeatMode(newMode, message);
					break;
				case ONE_TRACK:
					newMode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
					message = this.getString(R.string.repeating_all_songs);
					this.setRepeatMode(newMode, message);
					break;
				case ALL_TRACKS:
					newMode = Playlist.PlaylistRepeatMode.OFF;
					message = this.getString(R.string.repeat_is_off);
					this.setRepeatMode(newMode, message);
					break;
				default:
					break;
				}
			}
		}

	}

	/**
	 * The item id is the track index set by onCreateItemContextMenu, and -1 sends the item to
	 * super. Group 6 opens the track-info progress dialog, groups 1 to 4 are the sound and share
	 * actions, and groups 11 to 19 act on playback or the cache; any other group goes to super.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		int menuItemId = item.getItemId();
		if (menuItemId != -1) {
			int groupId = item.getGroupId();
			if (groupId == 6) {
				if (this.playlist != null) {
					AudioItem contextItem = this.playlist.getItem(menuItemId);
					if (contextItem != null) {
						this.gettingTrackInfoItem = contextItem;
						this.showDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}
				}
			}
			else {
				switch (groupId) {
				case 1:
					// Without the write-settings permission the user is first sent to the system
					// screen; onActivityResult resumes the flow with the stored request and track.
					if (this.ringtoneEnabled) {
						if (this.canWriteSettings()) {
							this.startSetSoundFlow(WRITE_RINGTONE_REQUEST, menuItemId);
						}
						else {
							this.requestWriteSettings(WRITE_RINGTONE_REQUEST, menuItemId);
						}
					}
					break;
				case 2:
					if (this.notificationSoundEnabled) {
						if (this.canWriteSettings()) {
							this.startSetSoundFlow(WRITE_NOTIFICATION_REQUEST, menuItemId);
						}
						else {
							this.requestWriteSettings(WRITE_NOTIFICATION_REQUEST, menuItemId);
						}
					}
					break;
				case 3:
					if (this.alarmSoundEnabled) {
						if (this.canWriteSettings()) {
							this.startSetSoundFlow(WRITE_ALARM_REQUEST, menuItemId);
						}
						else {
							this.requestWriteSettings(WRITE_ALARM_REQUEST, menuItemId);
						}
					}
					break;
				case 4:
					// The share text comes from getListeningText for that track, with a
					// ListeningTextHelper fallback when it is empty; a missing playlist or item
					// shows a toast and shares nothing.
					if (this.shareEnabled) {
						Intent shareIntent = null;
						if (this.playlist != null) {
							AudioItem shareItem = this.playlist.getItem(menuItemId);
							if (shareItem != null) {
								String shareText = this.getListeningText(shareItem);
								if (shareText == null || shareText.length() == 0) {
									shareText = this.getString(R.string.listening_to, ListeningTextHelper.getText(this, this.listeningLabelId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							this.startActivity(shareIntent);
						}
					}
					break;
				default:
					AudioItem audioItem;
					handled = false;
					Intent serviceIntent = null;
					// Cache and playback actions either call the bound cache service directly or,
					// when it is not bound, build serviceIntent, which is started after this
					// switch; a direct call breaks out before that.
					switch (groupId) {
					case 11:
						if (this.playlist != null) {
							audioItem = this.playlist.getItem(menuItemId);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// Download then play: the play intent and a load intent for the
								// saved playlist become two PendingIntents with fresh ids from
								// IdGenerator, so they do not share a request code, and the play
								// one is attached to the download request.
								int requestCode = IdGenerator.nextId();
								String title = audioItem.title;
								Intent playIntent = new Intent("com.quaderio.bird_sounds_collection.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.quaderio.bird_sounds_collection.extra.TRACK_INDEX", menuItemId);
								playIntent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYER_TYPE", 1);
								if (this.playlist != null) {
									playIntent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYLIST_ID", this.playlist.id);
								}

								playIntent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYLIST_MANAGER_PREFIX", Audio625372_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.quaderio.bird_sounds_collection.extra.TITLE", title);
								}

								Intent loadIntent = Audio625372_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
								int loadRequestCode = IdGenerator.nextId();
								PendingIntent playLoad = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
								playIntent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYLIST_LOAD_INTENT", playLoad);
								// Only downloadable, non-live items get here; a null PendingIntent
								// shows an error toast instead of downloading.
								PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (autoplayIntent != null) {
									if (this.audioCacheService != null) {
										this.audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
									}
									else {
										Intent download = new Intent("com.quaderio.bird_sounds_collection.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										download.putExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI", audioItem.uri);
										download.putExtra("com.quaderio.bird_sounds_collection.extra.AUTOPLAY", true);
										download.putExtra("com.quaderio.bird_sounds_collection.extra.AUTOPLAY_INTENT", autoplayIntent);
										this.startService(download);
									}

									sendPlaybackEvent();
									this.getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					case 12:
						if (this.playlist != null) {
							audioItem = this.playlist.getItem(menuItemId);
							// Queues a download with autoplay off, for downloadable, non-live
							// items only.
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (this.audioCacheService != null) {
									this.audioCacheService.requestDownload(audioItem.uri);
									break;
								}

								serviceIntent = new Intent("com.quaderio.bird_sounds_collection.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.quaderio.bird_sounds_collection.extra.AUTOPLAY", false);
							}
						}
						break;
					case 13:
						// Cancelling needs the bound cache service; there is no intent fallback.
						if (this.playlist != null && this.audioCacheService != null) {
							audioItem = this.playlist.getItem(menuItemId);
							if (audioItem != null) {
								this.audioCacheService.cancelDownload(audioItem.uri);
							}
						}
						break;
					// Groups 14 and 15 both play the track.
					case 14:
					case 15:
						this.playTrack(menuItemId);
						sendPlaybackEvent();
						this.getActivityTitleForAnalytics();
						break;
					case 16:
						// Pause and stop are sent only for the track the service is on in this
						// same playlist; for any other track nothing happens.
						if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemId)) {
							serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
							this.audioService.playerType = 1;
							this.audioService.setContinuous(false);
						}
						break;
					case 17:
						if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemId)) {
							serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
							this.audioService.playerType = 1;
							this.audioService.setContinuous(false);
						}
						break;
					case 18:
						// Reset: for the current track the player is reset and its stored progress
						// set to 0; for another track only the progress is zeroed, which needs the
						// cache service. Rows are redrawn only when something was done.
						if (this.audioService != null && this.playlist != null) {
							boolean useStreamItem = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemId);
							if (useStreamItem) {
								this.audioService.playerType = 1;
								this.audioService.setContinuous(false);
								this.audioService.resetPlayer();
								if (this.audioCacheService != null) {
									this.audioCacheService.setProgress(this.playlist.getUri(menuItemId), 0);
								}

								handled = true;
							}
							else if (this.audioCacheService != null) {
								this.audioCacheService.setProgress(this.playlist.getUri(menuItemId), 0);
								handled = true;
							}

							if (handled) {
								RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					case 19:
						// Deletes the cached copy, directly or through a DELETE intent when the
						// cache service is not bound.
						if (this.playlist != null) {
							audioItem = this.playlist.getItem(menuItemId);
							if (audioItem != null) {
								if (this.audioCacheService != null) {
									this.audioCacheService.deleteCached(audioItem.uri);
									break;
								}

								serviceIntent = new Intent("com.quaderio.bird_sounds_collection.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI", audioItem.uri);
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
					}

					if (serviceIntent != null) {
						this.startService(serviceIntent);
					}
					break;
				}
			}

			// Every path that reaches here, including ones that did nothing, reports the item as
			// handled.
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
			return handled;
		}

		return handled;
	}

	/**
	 * Restores dialog and menu state from the bundle, reads any autoplay index from the intent,
	 * then gets a playlist. When the manager is idle it either starts a load for an expandable
	 * list or builds the list straight from the four track arrays; when the manager is busy its
	 * running work will broadcast the result.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio625372_activity_title);
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.listeningLabelId == -1) {
			this.listeningLabelId = ListeningTextHelper.getDefaultId(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACKINFO);
			this.lastBad7Html = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
			this.gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(BUNDLE_TRACKINFO_ITEM);
			if (this.gettingTrackInfoItem != null) {
				// A track-info fetch was running at save time. onPrepareDialog starts it again for
				// the restored item.
				gettingTrackInfo = true;
			}

			this.trackTitle = savedInstanceState.getString(BUNDLE_TRACKINFO_TITLE);
			this.trackAlbum = savedInstanceState.getString(BUNDLE_TRACKINFO_ALBUM);
			this.trackArtist = savedInstanceState.getString(BUNDLE_TRACKINFO_ARTIST);
			this.trackYear = savedInstanceState.getString(BUNDLE_TRACKINFO_YEAR);
			this.trackShoutcast = savedInstanceState.getString(BUNDLE_TRACKINFO_SHOUTCAST);
			this.trackDescription = savedInstanceState.getString(BUNDLE_TRACKINFO_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACKINFO_SCROLL_Y, 0);
			this.statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			if (this.statusText != null) {
				this.showStatusText(this.statusText);
			}

			this.progressRunning = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS);
			this.needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
			this.playlistExpandable = savedInstanceState.getBoolean(BUNDLE_IS_EXPANDABLE);
		}

		Intent startingIntent = this.getIntent();
		if (startingIntent != null) {
			this.autoPlayTrackIndex = startingIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			startingIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		this.autoPlayPending = false;
		if (!Audio625372_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio625372_track_types, R.array.Audio625372_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// 86400000 ms is 24 hours; 0 is passed when the track-info dialog or its fetch was
				// active at save time.
				long maxAge = 86400000L;
				if (this.showingTrackInfo || gettingTrackInfo) {
					maxAge = 0L;
				}

				this.startPlaylistLoad(maxAge);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same id that expandPlaylist gives its playlist, so both ways of building produce
				// the same playlist id.
				builder.id = PLAYLIST_PREFIX + "playlist_0";
				builder = builder.addTracks(this, R.array.Audio625372_track_files, R.array.Audio625372_track_titles, R.array.Audio625372_track_descriptions, R.array.Audio625372_track_types);
				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				this.playlist = builder.build();
				this.refreshList();
			}
		}
		else {
			// On a fresh start expandability is computed here; after recreation the bundle values
			// stand. If the manager is expanding, the spinner is requested.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio625372_track_types, R.array.Audio625372_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Audio625372_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager)this.getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

	}

	/**
	 * Builds each dialog once; removeDialog discards it so the next showDialog builds it again.
	 * Closing the result dialog by OK or cancel clears showingTrackInfo.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO_ID:
			LayoutInflater inflater = LayoutInflater.from(this);
			this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info).setView(this.trackInfoView);
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int which) {
					Audio625372.this.showingTrackInfo = false;
				}
			};
			builder.setPositiveButton(android.R.string.ok, clickListener);
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialog) {
					Audio625372.this.showingTrackInfo = false;
				}
			};
			return builder.setOnCancelListener(cancelListener).create();
		case DIALOG_GETTING_TRACK_INFO_ID:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			String gettingTrackInfoLiteral = this.getString(R.string.getting_track_info);
			progressDialog.setMessage(gettingTrackInfoLiteral);
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog interrupts the fetch, forgets the item and removes
			// the dialog so it is rebuilt for the next fetch; without a task the cancel does
			// nothing more.
			DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialog) {
					if (Audio625372.this.trackInfoTask != null) {
						boolean cancellationMayInterruptIfRunning = Audio625372.this.trackInfoTask.cancel(true);
						Audio625372.this.trackInfoTask = null;
						Audio625372.this.gettingTrackInfoItem = null;
						Audio625372.this.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}
				}
			};
			progressDialog.setOnCancelListener(progressCancelListener);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * The share item is shown as an action or removed. The refresh item is kept only when
	 * needRefreshAction is set, and a spinner deferred by showRefreshAction is applied now that
	 * the item exists.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		MenuItem shareItem;
		if (this.showShareAction) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressRunning) {
				this.showRefreshAction();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops playback when the activity really ends but not across a configuration change, then
	 * cancels any track-info fetch.
	 */
	public void onDestroy() {
		if (this.audioService != null) {
			if (!this.retainingConfiguration) {
				if (this.audioService.isPlaying()) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
		}

		if (this.trackInfoTask != null) {
			boolean cancellationMayInterruptIfRunning = this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.gettingTrackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Returns true for handled items; the repeat items need a playlist, and the shuffle items and
	 * unknown ids report false so super receives them.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			// The list position is saved before expansion; refreshList restores it when the
			// expanded list arrives.
			this.saveListPosition();
			this.expandPlaylist();
			sendPlaybackEvent();
			this.getActivityTitleForAnalytics();
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				Playlist.PlaylistRepeatMode newMode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
				this.setRepeatMode(newMode, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				Playlist.PlaylistRepeatMode newMode = Playlist.PlaylistRepeatMode.OFF;
				this.setRepeatMode(newMode, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				Playlist.PlaylistRepeatMode newMode = Playlist.PlaylistRepeatMode.ONE_TRACK;
				this.setRepeatMode(newMode, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.shuffle_mode_off: {
			Playlist.PlaylistShuffleMode newMode1 = Playlist.PlaylistShuffleMode.SEQUENTIAL;
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on: {
			Playlist.PlaylistShuffleMode newMode1 = Playlist.PlaylistShuffleMode.SHUFFLE;
			handled = false;
			break;
		}
		case R.id.share:
			String info = "";
			// Sharing prefers the service's now-playing text, then the playlist's current item,
			// and then a name picked by listeningLabelId. The no_track text counts as empty.
			if (this.audioService != null && this.audioService.hasCurrentTrack()) {
				info = this.audioService.getNowPlayingText();
				if (info != null && info.length() > 0 && !info.equals(this.getString(R.string.no_track))) {
					info = this.getString(R.string.listening_to, info);
				}
				else {
					info = "";
				}

				// A remote current item also gets its uri appended after a space.
				AudioItem shareItem = this.audioService.getCurrentItem();
				if (shareItem != null && shareItem.isRemote()) {
					if (info.length() > 0) {
						info = info + " ";
					}

					info = info + shareItem.uri;
				}
			}
			else if (this.playlist != null) {
				int currentIndex = this.playlist.getCurrentIndex();
				if (currentIndex != -1) {
					AudioItem shareItem1 = this.playlist.getCurrentItem();
					info = this.getListeningText(shareItem1);
				}
			}

			// Falls back to a label text when neither source gave anything.
			if (info == null || info.length() == 0) {
				info = this.getString(R.string.listening_to, ListeningTextHelper.getText(this, this.listeningLabelId));
			}

			String share = info;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, share);
			this.startActivity(shareIntent);
			break;
		case R.id.stop:
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			break;
		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	public void onPause() {
		super.onPause();
		boolean rotationMatched = false;
		WindowManager windowManager;
		Display display;
		int rotation;
		if (this.audioService != null) {
			if (this.audioService.isPlaying()) {
				windowManager = (WindowManager)this.getSystemService(WINDOW_SERVICE);
				display = windowManager.getDefaultDisplay();
				if (display != null) {
					rotation = display.getRotation();
					// Playback is stopped only when the rotation equals the one recorded in
					// onCreate. A pause that comes with a new rotation, or with another
					// configuration change, keeps playing.
					if (this.lastRotation == rotation && !this.isChangingConfigurations()) {
						rotationMatched = true;
					}

					if (rotationMatched) {
						this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
				}
			}
		}

		// The list position is saved on every pause and the retain flag reset, so only a
		// configuration change in progress can set it again before onDestroy.
		this.saveListPosition();
		this.retainingConfiguration = false;
	}

	/**
	 * Dialog 2 is filled from the track fields. Dialog 3 starts the fetch: a DownloadManager task
	 * for a live stream, unless its uri equals lastBad7Html, in which case the result dialog opens
	 * with empty metadata; an AssetInfoTask on the asset's file descriptor for an asset; otherwise
	 * a UrlInfoTask.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		String gettingInfoTitle;
		switch (id) {
		case DIALOG_TRACK_INFO_ID:
			if (!this.showingTrackInfo || this.trackInfoView == null) {
				return;
			}

			TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				if (this.trackTitle != null && this.trackTitle.length() > 0) {
					gettingInfoTitle = this.trackTitle;
				}
				else {
					gettingInfoTitle = this.getString(R.string.track_has_no_title);
				}

				titleTextView.setText(gettingInfoTitle);
			}

			// The artist, album, year, stream and description sections each show heading, divider
			// and text only for non-empty text, and set all three to GONE otherwise.
			View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackArtist != null && this.trackArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}

				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}

				if (artistTextView != null) {
					artistTextView.setText(this.trackArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}

				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}

				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}

			View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			View AlbumLine = this.trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}

				if (AlbumLine != null) {
					AlbumLine.setVisibility(View.VISIBLE);
				}

				if (albumTextView != null) {
					albumTextView.setText(this.trackAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}

				if (AlbumLine != null) {
					AlbumLine.setVisibility(View.GONE);
				}

				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}

			View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackYear != null && this.trackYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}

				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}

				if (yearTextView != null) {
					yearTextView.setText(this.trackYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}

				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}

				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}

				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}

				if (shoutcastTextView != null) {
					shoutcastTextView.setText(this.trackShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}

				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}

				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackDescription != null && this.trackDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}

				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}

				if (descriptionTextView != null) {
					descriptionTextView.setText(this.trackDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll runs after the view has laid out the new text.
						scrollView.post(new Runnable() {
							public final void run() {
								scrollView.scrollTo(0, Audio625372.this.trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}

				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}

				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}

			return;
		case DIALOG_GETTING_TRACK_INFO_ID:
			if (this.gettingTrackInfoItem != null) {
				final AudioItem audioItem = this.gettingTrackInfoItem;
				if (audioItem.type.isLiveStream()) {
					if (this.isDifferentFromLastHtml(audioItem.uri)) {
						this.gettingTrackInfoItem = audioItem;
						DownloadManager.DownloadListener callbackHelper = new DownloadManager.DownloadListener() {
							public final void onResult(TrackMetadata metadata) {
								Audio625372.this.showTrackInfoDialog(audioItem, metadata);
							}

							public final void onCancelled() {
								if (Audio625372.this.handler != null) {
									Audio625372.this.handler.post(new Runnable() {
										public final void run() {
											Audio625372.this.gettingTrackInfoItem = null;
											Audio625372.this.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
										}
									});
								}

							}
						};
						DownloadManager streamInfoTask = new DownloadManager(callbackHelper);
						this.trackInfoTask = streamInfoTask;
						String location = audioItem.uri;
						String[] locations = new String[] {location};
						streamInfoTask.execute(locations);
					}
					else {
						this.showTrackInfoDialog(audioItem, TrackMetadata.empty());
					}
				}
				else {
					this.gettingTrackInfoItem = audioItem;
					DownloadManager.DownloadListener callbackHelper = new DownloadManager.DownloadListener() {
						public final void onResult(TrackMetadata metadata) {
							Audio625372.this.showTrackInfoDialog(audioItem, metadata);
						}

						public final void onCancelled() {
							Audio625372.this.trackInfoTask = null;
							Audio625372.this.gettingTrackInfoItem = null;
							Audio625372.this.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					};
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callbackHelper);
						this.trackInfoTask = assetInfoTask;

						try {
							String assetName = audioItem.uri;
							// The path is the playlist folder and the uri joined by a slash:
							// folder "sounds" and uri "robin.mp3" give "sounds/robin.mp3"; a null
							// or empty folder leaves the uri alone.
							String assetPrefix = this.playlist.folder;

							String filePath;
							if (assetPrefix != null && !"".equals(assetPrefix)) {
								filePath = assetPrefix + "/" + assetName;
							}
							else {
								filePath = assetName;
							}

							AssetManager assetManager = this.getAssets();
							assetInfoTask.execute(assetManager.openFd(filePath));
						}
						catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.gettingTrackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									public final void run() {
										Audio625372.this.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
									}
								});
							}
						}
					}
					else {
						UrlInfoTask urlInfoTask = new UrlInfoTask(callbackHelper);
						this.trackInfoTask = urlInfoTask;
						String location = audioItem.uri;
						String[] locations = new String[] {location};
						urlInfoTask.execute(locations);
					}
				}
			}
			else if (this.handler != null) {
				// No item to fetch, so the progress dialog is removed by a post rather than during
				// this preparation call.
				this.handler.post(new Runnable() {
					public final void run() {
						Audio625372.this.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}
				});
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Checks the repeat submenu entry matching the stored mode; OFF and any other value map to the
	 * off entry.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.PlaylistRepeatMode repeatMode = this.getRepeatMode();
				int repeatId;
				switch (repeatMode) {
				default:
					repeatId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;
				}

				MenuItem repeatModeItem = repeatMenu.findItem(repeatId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * An empty grantResults, as for an interrupted request, counts as refused. The track comes
	 * from pendingTrackIndex, and the pending values are cleared for every code, including codes
	 * passed to super.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case WRITE_RINGTONE_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.pendingTrackIndex, 1);
			}
			break;
		case WRITE_NOTIFICATION_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.pendingTrackIndex, 2);
			}
			break;
		case WRITE_ALARM_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.pendingTrackIndex, 4);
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
	 * For an expandable list, an EXPANDED status starts a new expansion and SAVED a reload with
	 * the 24-hour limit; other statuses do nothing.
	 */
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.resetAdState();
			PlaylistStatus status = Audio625372_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				this.startPlaylistLoad(86400000L);
			}
		}

	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks the coming destroy as a configuration change, so onDestroy does not stop playback.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while the result dialog is showing;
	 * otherwise the key is left out and onCreate reads 0.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.gettingTrackInfoItem != null) {
			outState.putParcelable(BUNDLE_TRACKINFO_ITEM, this.gettingTrackInfoItem);
		}

		outState.putString(BUNDLE_LAST_BAD7_HTML, this.lastBad7Html);
		outState.putBoolean(BUNDLE_SHOWING_TRACKINFO, this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(BUNDLE_TRACKINFO_SCROLL_Y, this.trackInfoScrollY);
			}
		}

		outState.putString(BUNDLE_TRACKINFO_TITLE, this.trackTitle);
		outState.putString(BUNDLE_TRACKINFO_ALBUM, this.trackAlbum);
		outState.putString(BUNDLE_TRACKINFO_ARTIST, this.trackArtist);
		outState.putString(BUNDLE_TRACKINFO_YEAR, this.trackYear);
		outState.putString(BUNDLE_TRACKINFO_SHOUTCAST, this.trackShoutcast);
		outState.putString(BUNDLE_TRACKINFO_DESCRIPTION, this.trackDescription);
		outState.putBoolean(BUNDLE_START_PROGRESS, this.progressRunning);
		outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, this.needRefreshAction);
		outState.putBoolean(BUNDLE_IS_EXPANDABLE, this.playlistExpandable);
		outState.putString(BUNDLE_STATUS_TEXT, this.statusText);
	}

	/**
	 * The playback service is bound at most once per start, with player type 1 in the intent. Each
	 * receiver is registered only when its field is null, and onStop unregisters and nulls it, so
	 * each start registers each receiver once.
	 */
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound) {
			if (!this.serviceBindRequested) {
				this.serviceBindRequested = true;
				Intent intent = new Intent("com.quaderio.bird_sounds_collection.soundboard.action.START", null, this, SoundboardService.class);
				intent.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYER_TYPE", 1);
				this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
			}
		}

		if (!this.cacheServiceBound) {
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.quaderio.bird_sounds_collection.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.quaderio.bird_sounds_collection.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.quaderio.bird_sounds_collection.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.quaderio.bird_sounds_collection.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.quaderio.bird_sounds_collection.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.quaderio.bird_sounds_collection.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.quaderio.bird_sounds_collection.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.quaderio.bird_sounds_collection.Audio625372.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.quaderio.bird_sounds_collection.Audio625372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.quaderio.bird_sounds_collection.Audio625372.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.quaderio.bird_sounds_collection.Audio625372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.quaderio.bird_sounds_collection.Audio625372.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}

	}

	/**
	 * The playlist is saved only when expandable and the manager is idle. The views are dropped so
	 * they are looked up again later, and the spinner and its deferred flag are cleared.
	 */
	public void onStop() {
		super.onStop();
		if (this.playlistExpandable) {
			if (!Audio625372_PlaylistManager.isBusy(this)) {
				this.savePlaylist();
			}
		}

		if (this.cacheSyncTask != null) {
			boolean cancelSyncTask = this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.serviceBound || this.serviceBindRequested) {
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		// The bind that onStart asked for is released, whether or not it has connected.
		this.unbindService(this.cacheServiceConnection);
		this.cacheServiceBound = false;

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
	}

	protected void onToolbarSwatchReady(int titleTextColor, int alpha) {
		if (titleTextColor != -1) {
			this.toolbarColor = titleTextColor;
		}

	}

	/**
	 * Stops playback when the user leaves for another app, unless a configuration change is in
	 * progress.
	 */
	protected void onUserLeaveHint() {
		if (this.audioService != null) {
			if (!this.retainingConfiguration) {
				if (this.audioService.isPlaying()) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
		}
	}

	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * telephony for type 1; each failure shows a toast. Otherwise SetRingtoneService receives the
	 * item, folder and type, and its RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem selectedItem;
				if (this.playlist.isValidIndex(trackIndex)) {
					selectedItem = this.playlist.getItem(trackIndex);
				}
				else {
					selectedItem = null;
				}

				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						String soundTypeName = this.getSoundTypeName(soundType);
						String errorMessage = this.getString(R.string.unable_to_set_live_stream, soundTypeName);
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					}
					else if (!this.hasTelephony() && soundType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.quaderio.bird_sounds_collection.SetRingtoneService.AUDIO_ITEM", selectedItem);
						setRingtoneIntent.putExtra("com.quaderio.bird_sounds_collection.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						setRingtoneIntent.putExtra("com.quaderio.bird_sounds_collection.SetRingtoneService.RINGTONE_TYPE", soundType);
						this.startService(setRingtoneIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String soundTypeName = this.getSoundTypeName(soundType);
			String errorMessage = this.getString(R.string.unable_to_set_no_external_storage, soundTypeName);
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Returns "soundboard_event", lowercased from the fixed type name.
	 */
	private static String sendPlaybackEvent() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * One click listener serves OK and Cancel and tells them apart by its which argument; the
	 * cancel listener covers back and taps outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/**
	 * False without the cache service or with a null or empty path; otherwise the name is mapped
	 * to its cache path and the file is checked on disk.
	 */
	private boolean cachedFileExists(String path) {
		return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * True only for a non-null value that differs from lastBad7Html; a null argument gives false,
	 * and while lastBad7Html is null any non-null value gives true.
	 */
	private boolean isDifferentFromLastHtml(String currentHtml) {
		boolean different = false;
		if (currentHtml != null && !currentHtml.equals(this.lastBad7Html)) {
			different = true;
		}

		return different;
	}

	/**
	 * Stores the pending action and asks for consent; OK opens the system write-settings screen
	 * for this package with request code 50, handled in onActivityResult, and any other choice
	 * clears the pending action.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		final DialogInterface.OnClickListener clickListener;
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		String message = this.getString(R.string.write_settings_permission_request);
		clickListener = new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE /*-2*/:
					Audio625372.this.pendingRequestCode = -1;
					Audio625372.this.pendingTrackIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE /*-1*/:
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					Uri uri = Uri.parse("package:com.quaderio.bird_sounds_collection");
					intent.setData(uri);
					Audio625372.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
					break;
				default:
					Audio625372.this.pendingRequestCode = -1;
					Audio625372.this.pendingTrackIndex = -1;
					break;
				}

			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialog) {
				Audio625372.this.pendingRequestCode = -1;
				Audio625372.this.pendingTrackIndex = -1;
			}
		};
		this.showConfirmDialog(message, clickListener, cancelListener);
	}

	/**
	 * The playlist's current index is set first, so the list marks the choice even if nothing
	 * plays. The item is looked up through the adapter, so without an adapter or service nothing
	 * starts; if the service is not bound, the play intent is also used to bind.
	 */
	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter listAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (listAdapter != null) {
			audioItem = (AudioItem)listAdapter.getItem(trackIndex);
		}

		if (audioItem != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 1;
				this.audioService.setContinuous(false);
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.quaderio.bird_sounds_collection.extra.TRACK_INDEX", trackIndex);
				this.startService(intent);
				// Cleared so showStatusText looks the title view up again.
				this.trackTitleView = null;
				if (!this.serviceBound) {
					this.serviceBindRequested = true;
					this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
				}
			}
		}

	}

	/**
	 * Keeps the text so it can be saved and shown again after recreation.
	 */
	private void showStatusText(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}

	}

	/**
	 * Accepts only types 1, 2 and 4 and throws IllegalArgumentException for any other, so callers
	 * must pass one of those.
	 */
	private String getSoundTypeName(int soundType) {
		String soundTypeName;
		int textId;
		switch (soundType) {
		case 1:
			textId = R.string.ringtone;
			break;
		case 2:
			textId = R.string.notification_sound;
			break;
		case 4:
			textId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		soundTypeName = this.getString(textId);
		return soundTypeName;
	}

	/**
	 * True whenever the service holds the same playlist, whether playing, paused or stopped; false
	 * when either object is missing.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playing = false;
		if (this.audioService != null && this.playlist != null) {
			boolean audioPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
			if (audioPlaylist) {
				playing = true;
			}
			else {
				playing = false;
			}
		}

		return playing;
	}

	/**
	 * The stored preference wins; the playlist's, then the service's mode are used only when
	 * loadRepeatMode returns null, and OFF when neither exists.
	 */
	private Playlist.PlaylistRepeatMode getRepeatMode() {
		Playlist.PlaylistRepeatMode repeatMode = this.loadRepeatMode();
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.PlaylistRepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * A missing key defaults to OFF; a stored string that is not a mode name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.PlaylistRepeatMode loadRepeatMode() {
		Playlist.PlaylistRepeatMode repeatMode = null;
		SharedPreferences sharedPrefs = this.getSharedPreferences(SHARED_PREF_ACTIVITY_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			String repeatModeString = sharedPrefs.getString(SHARED_PREF_REPEAT_MODE, Playlist.PlaylistRepeatMode.OFF.name());
			repeatMode = Playlist.PlaylistRepeatMode.valueOf(repeatModeString);
		}

		return repeatMode;
	}

	/**
	 * Returns SEQUENTIAL in every case, since the local starts non-null.
	 */
	private Playlist.PlaylistShuffleMode getShuffleMode() {
		Playlist.PlaylistShuffleMode shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Builds an empty playlist shell with this screen's id and modes, hands it to the manager, and
	 * asks the manager to fill it from the four track arrays and save it to PLAYLIST_FILENAME. The
	 * result arrives as PLAYLIST_EXPANDED, which hides the spinner shown here.
	 */
	private void expandPlaylist() {
		Intent expand = new Intent("com.quaderio.bird_sounds_collection.Audio625372.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio625372_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_PREFIX + "playlist_0";
		builder.source = Playlist.PlaylistSource.MANUAL;
		Playlist.PlaylistShuffleMode shuffleMode = this.getShuffleMode();
		builder.shuffleMode = shuffleMode;
		Playlist.PlaylistRepeatMode repeatMode = this.getRepeatMode();
		builder.repeatMode = repeatMode;
		builder.ownerClassName = this.getClass().getName();
		Playlist expandingPlaylist = builder.build();
		Audio625372_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
		expand.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.FILES_RES_ID", R.array.Audio625372_track_files);
		expand.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio625372_track_titles);
		expand.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio625372_track_descriptions);
		expand.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio625372_track_types);
		expand.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expand.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expand);
		this.showRefreshAction();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
	 * and restarts cache sync. Autoplay runs only when the service is stopped, or paused on
	 * another playlist; a pause on this playlist is left alone.
	 */
	private void refreshList() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio625372));
			}
			else {
				PlaylistAdapter listAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(this.playlist);
				}
			}

			this.restoreListPosition();
			this.startCacheSync();
			if (this.playlist != null && this.audioService != null) {
				boolean playThisPlaylist = false;
				if (this.autoPlayTrackIndex >= 0) {
					playThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					// && binds tighter than ||, so this reads isStopped() || (isPaused() &&
					// !playThisPlaylist).
					if (this.audioService.isStopped() || this.audioService.isPaused() && !playThisPlaylist) {
						this.playTrack(this.autoPlayTrackIndex);
					}

					this.autoPlayTrackIndex = -1;
					this.autoPlayPending = false;
				}
				else if (this.autoPlayPending) {
					playThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || this.audioService.isPaused() && !playThisPlaylist) {
						this.playTrack(0);
					}

					this.autoPlayPending = false;
				}
			}

		}
	}

	/**
	 * Reconciles the rows with the cache in the background, replacing a sync that is still running.
	 */
	private void startCacheSync() {
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
		}

		this.cacheSyncTask = new CacheSyncTask();
		this.cacheSyncTask.activity = this;
		this.cacheSyncTask.execute();
	}

	private void restoreListPosition() {
		SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
		if (settings != null) {
			// A missing position reads as 0, the top of the list.
			int listIndex = settings.getInt(SHARED_PREF_LIST_POSITION, 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

	}

	private void saveListPosition() {
		if (this.layoutManager != null) {
			// The first fully visible row is stored; -1, when no row is fully visible, becomes 0.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(SHARED_PREF_LIST_POSITION, listIndex);
					editor.commit();
				}
			}

		}
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Before API 23 there is no such check and true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	private boolean hasTelephony() {
		boolean hasTelephony = false;
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means none.
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = true;
		}

		return hasTelephony;
	}

	private static boolean isExternalStorageMounted() {
		boolean externalStorageMounted = false;
		String externalStorageState = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; read-only and all other states do not.
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			externalStorageMounted = true;
		}

		return externalStorageMounted;
	}

	private void showRefreshAction() {
		// With the menu item present, the spinner replaces its icon and the deferred flag is
		// cleared because the spinner is now shown.
		if (this.refreshMenuItem != null) {
			MenuItem refreshItem = this.refreshMenuItem;
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			this.progressRunning = false;
		}
		else {
			// the menu is not created yet, so remember to show it later
			this.progressRunning = true;
		}

	}

	/**
	 * Removes the spinner if the item exists and clears any deferred request.
	 */
	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItem refreshItem = this.refreshMenuItem;
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		this.progressRunning = false;
	}

	private void savePlaylist() {
		Intent save = new Intent("com.quaderio.bird_sounds_collection.Audio625372.PlaylistManager.action.SAVE", null, this, Audio625372_PlaylistManager.class);
		save.putExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist is handed to the manager through the static setter before the SAVE request
		// starts.
		Audio625372_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(save);
	}

	/**
	 * Its activity field must be set before execute. doInBackground walks the playlist off the
	 * main thread, stops early when cancelled, and returns whether any cache entry changed;
	 * onPostExecute then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio625372 activity;

		protected final Object doInBackground(Object[] none) {
			boolean changed = false;
			if (this.activity.playlist != null && this.activity.audioCacheService != null) {
				// With the playback service bound, the loop also fixes playing states and queued
				// downloads; without it, only the downloaded flags are reconciled.
				boolean online = CacheSettings.isAvailable();
				boolean onlyDownloadOnWifi = CacheSettings.isAutoDownloadEnabled();
				AudioItem currentItem;
				boolean isCurrentPlaylist;
				if (this.activity.audioService != null) {
					isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					if (isCurrentPlaylist) {
						currentItem = this.activity.audioService.getCurrentItem();
					}
					else {
						currentItem = AudioItem.empty();
					}

					int length = this.activity.playlist.size();
					for (int trackIndex = 0; trackIndex < length && !this.isCancelled(); trackIndex++) {
						AudioItem audioItem = this.activity.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean itemIsCurrentItem = audioItem.isSameAs(currentItem);
							if (this.activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								CacheItem.Status cacheState;
								if (cacheItem.cached) {
									// An entry marked cached is marked not downloaded unless
									// isAvailable is true and its file exists.
									boolean fileExists = online && this.activity.cachedFileExists(cacheItem.fileName);
									if (!fileExists) {
										this.activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else {
									cacheState = cacheItem.status;
									// An entry with status DOWNLOADED but not marked cached
									// becomes cached when isAvailable is true and its file exists,
									// and is reset to NONE otherwise.
									if (cacheState == CacheItem.Status.DOWNLOADED) {
										boolean fileExists = online && this.activity.cachedFileExists(cacheItem.fileName);
										if (fileExists) {
											this.activity.audioCacheService.setDownloaded(uri, true);
										}
										else {
											this.activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
										}

										changed = true;
									}
								}

								cacheState = cacheItem.status;
								// Queued items are requested for download when the auto-download
								// setting is on, for downloadable, non-live items only; PLAYING or
								// STREAMING marks on anything but the service's current item
								// become STOPPED.
								if (onlyDownloadOnWifi && cacheState == CacheItem.Status.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										this.activity.audioCacheService.requestDownload(audioItem.uri);
									}
								}
								else if (cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING) {
									if (!isCurrentPlaylist || !itemIsCurrentItem) {
										this.activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}

							// Only the service's current item in this same playlist reaches the
							// code below, which records STREAMING, PLAYING or PAUSED; a stopped
							// service leaves its status unchanged.
							if (!isCurrentPlaylist || !itemIsCurrentItem) {
								continue;
							}

							CacheItem.Status playingState;
							AudioCacheService audioCacheService;
							if (this.activity.audioService.isPlaying()) {
								if (this.activity.audioService.isStreaming()) {
									audioCacheService = this.activity.audioCacheService;
									playingState = CacheItem.Status.STREAMING;
								}
								else {
									audioCacheService = this.activity.audioCacheService;
									playingState = CacheItem.Status.PLAYING;
								}
							}
							else if (!this.activity.audioService.isPaused()) {
								continue;
							}
							else {
								audioCacheService = this.activity.audioCacheService;
								playingState = CacheItem.Status.PAUSED;
							}

							audioCacheService.setStatus(uri, playingState);
							changed = true;
						}
					}
				}
				else {
					// Without the playback service only the cached and DOWNLOADED reconciliation
					// runs; other statuses are skipped.
					int length = this.activity.playlist.size();
					int trackIndex = 0;

					while (true) {
						if (trackIndex < length && !this.isCancelled()) {
							AudioItem audioItem = this.activity.playlist.getItem(trackIndex);
							if (audioItem != null) {
								String uri = audioItem.uri;
								if (this.activity.audioCacheService.hasItem(uri)) {
									CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
									if (cacheItem.cached) {
										boolean fileExists = online && this.activity.cachedFileExists(cacheItem.fileName);
										if (!fileExists) {
											this.activity.audioCacheService.setDownloaded(uri, false);
											changed = true;
										}
									}
									else {
										if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
											trackIndex++;
											continue;
										}

										boolean fileExists = online && this.activity.cachedFileExists(cacheItem.fileName);
										if (fileExists) {
											this.activity.audioCacheService.setDownloaded(uri, true);
										}
										else {
											this.activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
										}

										changed = true;
									}
								}

								trackIndex++;
								continue;
							}

							trackIndex++;
							continue;
						}

						break;
					}
				}
			}

			return Boolean.valueOf(changed);
		}

		protected final void onCancelled() {
		}

		/**
		 * Redraws only when the task was not cancelled and some entry changed.
		 */
		protected final void onPostExecute(Object changedObj) {
			Boolean changed = (Boolean)changedObj;
			if (!this.isCancelled()) {
				if (changed) {
					if (this.activity.recyclerView != null) {
						RecyclerView.Adapter listAdapter = this.activity.recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
			}

		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			boolean isErrored;
			if (!"com.quaderio.bird_sounds_collection.SetRingtoneService.RINGTONE_SET".equals(action)) {
				isErrored = "com.quaderio.bird_sounds_collection.SetRingtoneService.ERROR".equals(action);
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED redraws the
	 * rows, POSITION_CHANGED moves the seek bar and time label, and ERROR shows the message in the
	 * title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			boolean isPlayingThisPlaylist = Audio625372.this.isPlayingThisPlaylist();
			if (isPlayingThisPlaylist) {
				if ("com.quaderio.bird_sounds_collection.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.STATE");
					int playerType = intent.getIntExtra("com.quaderio.bird_sounds_collection.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter listAdapter = Audio625372.this.recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}

				}
				else if ("com.quaderio.bird_sounds_collection.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio625372.this.seekBar != null) {
						int seekPosition = intent.getIntExtra("com.quaderio.bird_sounds_collection.extra.SEEK_POSITION", 0);
						Audio625372.this.seekBar.setProgress(seekPosition);
						if (Audio625372.this.currentTimeView == null) {
							Audio625372.this.currentTimeView = (TextView)Audio625372.this.findViewById(R.id.time_current);
						}

						if (Audio625372.this.currentTimeView != null) {
							Audio625372.this.currentTimeView.setText(TimeFormatter.format(seekPosition));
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
						Audio625372.this.showStatusText(errorMessage);
					}
				}

			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist, reapply the stored repeat and shuffle
	 * modes and reconcile it with the service; LOADED also saves it, EXPANDED hides the spinner.
	 * NOT_LOADED starts an expansion, and ERROR hides the spinner for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.quaderio.bird_sounds_collection.Audio625372.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it tells whether the service was empty
				// or on the old instance of this playlist.
				boolean playingThisPlaylist = Audio625372.this.audioService != null && (Audio625372.this.audioService.getPlaylist() == null || Audio625372.this.audioService.getPlaylist().isSamePlaylist(Audio625372.this.playlist));
				Playlist.PlaylistRepeatMode repeatMode = Audio625372.this.getRepeatMode();
				Playlist.PlaylistShuffleMode shuffleMode = Audio625372.this.getShuffleMode();
				Playlist loadedInstance = Audio625372_PlaylistManager.getCurrentPlaylist();
				if (loadedInstance != null) {
					Audio625372.this.playlist = loadedInstance;
					Audio625372.this.playlist.repeatMode = repeatMode;
					Audio625372.this.playlist.shuffleMode = shuffleMode;

					syncService:
					if (Audio625372.this.audioService != null && loadedInstance != null) {
						Playlist servicePlaylist = Audio625372.this.audioService.getPlaylist();
						if (servicePlaylist != null) {
							Playlist.refreshState();
							if (!servicePlaylist.matches(Audio625372.this.playlist)) {
								// a different playlist is playing, leave the service alone
								if (!servicePlaylist.isSamePlaylist(loadedInstance)) {
									break syncService;
								}

								// The service's index is kept when the loaded item there is the
								// same one; else the playing item is looked up by identity, then
								// by uri. If index 3 holds a different item and the playing one is
								// found at 5, index 5 becomes current; a miss leaves the loaded
								// index alone.
								int trackIndex = servicePlaylist.getCurrentIndex();
								if (trackIndex == -1 || !AudioItem.areSame(loadedInstance.getItem(trackIndex), Audio625372.this.audioService.getCurrentItem())) {
									AudioItem audioItem = Audio625372.this.audioService.getCurrentItem();
									if (audioItem != null) {
										trackIndex = loadedInstance.indexOf(audioItem);
										if (trackIndex == -1) {
											String streamUrl = audioItem.uri;
											trackIndex = loadedInstance.indexOfUri(streamUrl);
										}
									}
									else {
										trackIndex = -1;
									}
								}

								if (loadedInstance.isValidIndex(trackIndex)) {
									loadedInstance.setCurrentIndex(trackIndex);
								}
							}

							// The service's playback state is copied to the new instance before
							// the service receives it.
							loadedInstance.playbackState = Audio625372.this.audioService.getPlaybackState();
						}

						// Reached when the service is empty or the playlists match; break
						// syncService skips this handoff.
						Audio625372.this.audioService.setPlaylist(loadedInstance);
						Audio625372.this.audioService.playerType = 1;
					}

					Audio625372.this.refreshList();
					Audio625372.this.savePlaylist();
					// If the service was empty or on this playlist, it is given the current
					// instance again after refreshList, so it holds the same object the list
					// shows.
					if (playingThisPlaylist) {
						Audio625372.this.audioService.setPlaylist(Audio625372.this.playlist);
						Audio625372.this.audioService.playerType = 1;
					}
				}

			}
			else if ("com.quaderio.bird_sounds_collection.Audio625372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio625372.this.expandPlaylist();
			}
			else if ("com.quaderio.bird_sounds_collection.Audio625372.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThisPlaylist = Audio625372.this.audioService != null && (Audio625372.this.audioService.getPlaylist() == null || Audio625372.this.audioService.getPlaylist().isSamePlaylist(Audio625372.this.playlist));
				Playlist.PlaylistRepeatMode repeatMode = Audio625372.this.getRepeatMode();
				Playlist.PlaylistShuffleMode shuffleMode = Audio625372.this.getShuffleMode();
				Playlist loadedInstance = Audio625372_PlaylistManager.getCurrentPlaylist();
				if (loadedInstance != null) {
					Audio625372.this.playlist = loadedInstance;
					Audio625372.this.playlist.repeatMode = repeatMode;
					Audio625372.this.playlist.shuffleMode = shuffleMode;

					syncService:
					if (Audio625372.this.audioService != null && loadedInstance != null) {
						Playlist servicePlaylist = Audio625372.this.audioService.getPlaylist();
						if (servicePlaylist != null) {
							Playlist.refreshState();
							if (!servicePlaylist.matches(Audio625372.this.playlist)) {
								// a different playlist is playing, leave the service alone
								if (!servicePlaylist.isSamePlaylist(loadedInstance)) {
									break syncService;
								}

								int trackIndex = servicePlaylist.getCurrentIndex();
								if (trackIndex == -1 || !AudioItem.areSame(loadedInstance.getItem(trackIndex), Audio625372.this.audioService.getCurrentItem())) {
									AudioItem audioItem = Audio625372.this.audioService.getCurrentItem();
									if (audioItem != null) {
										trackIndex = loadedInstance.indexOf(audioItem);
										if (trackIndex == -1) {
											String streamUrl = audioItem.uri;
											trackIndex = loadedInstance.indexOfUri(streamUrl);
										}
									}
									else {
										trackIndex = -1;
									}
								}

								if (loadedInstance.isValidIndex(trackIndex)) {
									loadedInstance.setCurrentIndex(trackIndex);
								}
							}

							loadedInstance.playbackState = Audio625372.this.audioService.getPlaybackState();
						}

						Audio625372.this.audioService.setPlaylist(loadedInstance);
						Audio625372.this.audioService.playerType = 1;
					}

					// Same steps as for a load but without a save here; the expansion request
					// already asked the manager to save.
					Audio625372.this.refreshList();
					if (playingThisPlaylist) {
						Audio625372.this.audioService.setPlaylist(Audio625372.this.playlist);
						Audio625372.this.audioService.playerType = 1;
					}
				}

				// The spinner is hidden even when the manager returned no playlist.
				Audio625372.this.hideRefreshAction();
			}
			else if ("com.quaderio.bird_sounds_collection.Audio625372.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.quaderio.bird_sounds_collection.Audio625372.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String value = intent.getStringExtra("com.quaderio.bird_sounds_collection.PlaylistManager.extra.STATUS");
				if (value != null) {
					// valueOf throws for a status string that is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status) {
					case SAVED:
						break;
					case ERROR_EXPANDING:
						Audio625372.this.hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}

		}
	}
}
