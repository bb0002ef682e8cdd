/*
 * Bound and started service that plays a Playlist with one MediaPlayer at a time. PLAY, PAUSE,
 * STOP, PREV and NEXT start intents drive it. play resets the player and picks the source: an
 * asset in the playlist's folder, a cached file at the fixed cache path, or else the uri itself.
 * It then prepares asynchronously, and onPrepared starts playback. Every state change goes through
 * setState, which moves the service in and out of the foreground and broadcasts STATE_CHANGED
 * locally.
 */
package com.quaderio.bird_sounds_collection;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the tracks of a playlist with MediaPlayer: a bundled sound from the assets, a downloaded
 * track from the cache, else the remote file or live stream. It tells the screens its state with
 * local broadcasts and shows an ongoing notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener {
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	enum State {
		STOPPED, PREPARING, PLAYING, PAUSED
	}

	/** The latest instance of each playlist any player was given or a manager loaded, by id. */
	private static final Map<String, Playlist> playlists = new HashMap<>();
	/**
	 * Holds every live instance, added in onCreate and removed in onDestroy; it is also the lock
	 * guarding playlists.
	 */
	private static final List<AudioService> services = new ArrayList<>();

	/**
	 * Sent with every STATE_CHANGED; a PLAY intent without the extra keeps the earlier value.
	 */
	int playerType;
	/**
	 * Set through setContinuous; it lets onCompletion advance through the list when no repeat mode
	 * applies.
	 */
	private boolean continuous;
	private Playlist playlist;
	private Playlist.PlaylistRepeatMode repeatMode = Playlist.PlaylistRepeatMode.OFF;
	private MediaPlayer player;
	private AudioItem currentItem;
	private State state = State.STOPPED;
	private boolean streaming;
	/**
	 * The id of a playlist a PLAY asked for while no instance of it was known; onPlaylistLoaded
	 * clears it once it delivers that playlist.
	 */
	private String waitingPlaylistId;
	private int waitingIndex;
	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	public void onCreate() {
		super.onCreate();
		// A handler on the main looper lets onPlaylistLoaded hand work to this service from any
		// thread.
		this.handler = new Handler(Looper.getMainLooper());
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		// Channels exist from Android 8.0 on; creating an existing channel again leaves it
		// unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, this.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		synchronized (services) {
			services.add(this);
		}
	}

	public void onDestroy() {
		synchronized (services) {
			services.remove(this);
		}
		// Releases the player and leaves the foreground before the service goes.
		this.resetPlayer();
		super.onDestroy();
	}

	public IBinder onBind(Intent intent) {
		return new AudioBinder<>(this);
	}

	String getActionPrefix() {
		return "com.quaderio.bird_sounds_collection.audio.action.";
	}

	String getPlayAction() {
		return this.getActionPrefix() + "PLAY";
	}

	String getPauseAction() {
		return this.getActionPrefix() + "PAUSE";
	}

	String getStopAction() {
		return this.getActionPrefix() + "STOP";
	}

	String getPrevAction() {
		return this.getActionPrefix() + "PREV";
	}

	String getNextAction() {
		return this.getActionPrefix() + "NEXT";
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no action, so the service only returns.
		String action = intent == null ? null : intent.getAction();
		if (this.getPlayAction().equals(action)) {
			this.playerType = intent.getIntExtra("com.quaderio.bird_sounds_collection.extra.PLAYER_TYPE", this.playerType);
			this.onPlay(intent);
		}
		else if (this.getPauseAction().equals(action)) {
			// Pause is ignored unless playing, so PREPARING and STOPPED stay as they are.
			if (this.state == State.PLAYING) {
				this.player.pause();
				this.setState(State.PAUSED);
			}
		}
		else if (this.getStopAction().equals(action)) {
			this.resetPlayer();
		}
		else if (this.getPrevAction().equals(action)) {
			if (this.playlist != null) {
				// The playlist moves its own index first, and play reads it back.
				this.playlist.previous();
				this.play(this.playlist.getCurrentIndex());
			}
		}
		else if (this.getNextAction().equals(action)) {
			if (this.playlist != null) {
				this.playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);
				this.play(this.playlist.getCurrentIndex());
			}
		}
		// After the system kills the service it is not restarted, so playback must be asked for
		// again.
		return START_NOT_STICKY;
	}

	/**
	 * A PLAY for another playlist, as a finished download sends it, takes the latest instance of
	 * that playlist, or asks its manager to load it and plays once it is loaded.
	 */
	private void onPlay(Intent intent) {
		// The index defaults to the playlist's current one, or 0 without a playlist, and a
		// negative extra is raised to 0.
		int index = Math.max(intent.getIntExtra("com.quaderio.bird_sounds_collection.extra.TRACK_INDEX", this.playlist == null ? 0 : this.playlist.getCurrentIndex()), 0);
		String playlistId = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.PLAYLIST_ID");
		// Only an id that differs from the current playlist's causes a switch; the same id keeps
		// the instance already held.
		if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
			Playlist known;
			synchronized (services) {
				known = playlists.get(playlistId);
			}
			if (known == null) {
				// The wanted id and index are kept so that onPlaylistLoaded can resume; a later
				// PLAY for another unknown id replaces them.
				this.waitingPlaylistId = playlistId;
				this.waitingIndex = index;
				PendingIntent load = intent.getParcelableExtra("com.quaderio.bird_sounds_collection.extra.PLAYLIST_LOAD_INTENT");
				try {
					if (load != null) {
						load.send();
					}
				}
				catch (PendingIntent.CanceledException e) {
					this.broadcastError(e.toString());
				}
				// Returns without playing; without a load intent nothing happens until some
				// manager reports the playlist.
				return;
			}
			this.setPlaylist(known);
		}
		// A paused player resumes in place only when the same index is asked for; in every other
		// case the track starts over.
		if (this.state == State.PAUSED && this.playlist != null && this.playlist.isCurrentIndex(index)) {
			this.player.start();
			this.setState(State.PLAYING);
		}
		else {
			this.play(index);
		}
	}

	private void play(int index) {
		AudioItem item = this.playlist == null ? null : this.playlist.getItem(index);
		// The old player is released before the item is checked, so an index with no item leaves
		// the service stopped.
		this.resetPlayer();
		if (item == null) {
			return;
		}
		this.playlist.setCurrentIndex(index);
		this.currentItem = item;
		this.player = new MediaPlayer();
		this.player.setOnPreparedListener(this);
		this.player.setOnCompletionListener(this);
		this.player.setOnErrorListener(this);
		try {
			// The path comes from the uri alone, by the same rule AudioCacheMap uses for
			// downloads, so no cache map is needed to find the file.
			File cached = new File(AudioCacheMap.EMPTY.createPath(item.uri));
			this.streaming = false;
			if (item.isAsset()) {
				String folder = this.playlist.folder;
				// An empty or missing folder means the asset name is used as it is; otherwise it
				// becomes folder/uri.
				AssetFileDescriptor afd = this.getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
				this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// MediaPlayer lets the caller close the descriptor once setDataSource returns.
				afd.close();
			}
			else if (item.isDownloadable() && cached.exists()) {
				this.player.setDataSource(cached.getPath());
			}
			else {
				this.player.setDataSource(item.uri);
				// Marks the wait for a remote source; onPrepared clears it again.
				this.streaming = true;
			}
			// Listeners hear PREPARING, TRACK_CHANGED and the new text before prepareAsync is
			// called.
			this.setState(State.PREPARING);
			this.broadcast(new Intent("com.quaderio.bird_sounds_collection.broadcast.TRACK_CHANGED"));
			this.broadcast(new Intent("com.quaderio.bird_sounds_collection.broadcast.NOW_PLAYING_TEXT_CHANGED"));
			this.player.prepareAsync();
		}
		catch (IOException | RuntimeException e) {
			// A bad source leaves the service stopped and reports the message, or the exception's
			// text when it has none.
			this.resetPlayer();
			this.broadcastError(e.getMessage() == null ? e.toString() : e.getMessage());
		}
	}

	public void onPrepared(MediaPlayer mediaPlayer) {
		this.streaming = false;
		mediaPlayer.start();
		this.setState(State.PLAYING);
	}

	/**
	 * Repeat one plays the track again; repeat all goes on to the next, and after the last to the
	 * first; otherwise a continuous player goes on to the next until the last.
	 */
	public void onCompletion(MediaPlayer mediaPlayer) {
		int index = this.playlist == null ? -1 : this.playlist.getCurrentIndex();
		if (this.repeatMode == Playlist.PlaylistRepeatMode.ONE_TRACK) {
			this.play(index);
		}
		else if (this.repeatMode == Playlist.PlaylistRepeatMode.ALL_TRACKS || this.continuous && index + 1 < this.playlist.size()) {
			this.playlist.next(Playlist.PlaylistAdvanceReason.COMPLETED);
			this.play(this.playlist.getCurrentIndex());
		}
		else {
			this.resetPlayer();
		}
	}

	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		this.resetPlayer();
		this.broadcastError(this.getString(R.string.error_playing_track, what, extra));
		// Returning true tells MediaPlayer the error is handled, so onCompletion is not called
		// after it.
		return true;
	}

	void resetPlayer() {
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
		this.streaming = false;
		// The broadcast is skipped when already stopped, so repeated resets send STATE_CHANGED
		// only once.
		if (this.state != State.STOPPED) {
			this.setState(State.STOPPED);
		}
	}

	private void setState(State state) {
		this.state = state;
		if (state == State.PLAYING) {
			// Each move to PLAYING rebuilds the notification, so its title names the current
			// track.
			this.startForeground(NOTIFICATION_ID, this.buildNotification());
		}
		else if (state == State.STOPPED || state == State.PAUSED) {
			// STOPPED removes the notification, while PAUSED leaves it shown as the service leaves
			// the foreground.
			this.stopForeground(state == State.STOPPED);
		}
		Intent changed = new Intent("com.quaderio.bird_sounds_collection.broadcast.STATE_CHANGED");
		changed.putExtra("com.quaderio.bird_sounds_collection.extra.STATE", state.name());
		changed.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYER_TYPE", this.playerType);
		this.broadcast(changed);
	}

	/** Its tap reopens the screen that owns the playlist. */
	private android.app.Notification buildNotification() {
		Intent open = new Intent();
		if (this.playlist != null && this.playlist.ownerClassName != null) {
			open.setClassName(this, this.playlist.ownerClassName);
		}
		open.putExtra("fromNotification", true);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras each time.
		return new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(this.getNowPlayingText())
			.setOngoing(true)
			.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
			.build();
	}

	private void broadcastError(String message) {
		Intent error = new Intent("com.quaderio.bird_sounds_collection.broadcast.ERROR");
		error.putExtra("com.quaderio.bird_sounds_collection.extra.ERROR_MESSAGE", message);
		this.broadcast(error);
	}

	private void broadcast(Intent intent) {
		this.broadcastManager.sendBroadcast(intent);
	}

	Playlist getPlaylist() {
		return this.playlist;
	}

	/** The player takes the repeat mode of the playlist it is handed. */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// A null playlist keeps the earlier repeat mode.
			this.repeatMode = playlist.repeatMode;
		}
		if (playlist != null && playlist.id != null) {
			synchronized (services) {
				// Registering here makes this instance the one any other player picks up for this
				// id.
				playlists.put(playlist.id, playlist);
			}
		}
	}

	void setContinuous(boolean continuous) {
		this.continuous = continuous;
	}

	void setRepeatMode(Playlist.PlaylistRepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	Playlist.PlaylistRepeatMode getRepeatMode() {
		return this.repeatMode;
	}

	Playlist.PlaylistShuffleMode getShuffleMode() {
		// Always reports SEQUENTIAL.
		return Playlist.PlaylistShuffleMode.SEQUENTIAL;
	}

	boolean isPlaying() {
		return this.state == State.PLAYING;
	}

	boolean isPaused() {
		return this.state == State.PAUSED;
	}

	boolean isStopped() {
		return this.state == State.STOPPED;
	}

	/** A remote source is being fetched before it plays. */
	boolean isStreaming() {
		return this.streaming;
	}

	AudioItem getCurrentItem() {
		return this.currentItem;
	}

	boolean hasCurrentTrack() {
		return this.currentItem != null && this.state != State.STOPPED;
	}

	String getNowPlayingText() {
		return this.hasCurrentTrack() ? this.currentItem.title : this.getString(R.string.no_track);
	}

	/** The position in ms, or -1 when no track is loaded. */
	int getCurrentPosition() {
		// Only PLAYING and PAUSED read the player; PREPARING also gives -1.
		return this.state == State.PLAYING || this.state == State.PAUSED ? this.player.getCurrentPosition() : -1;
	}

	int getPlaybackState() {
		return this.getCurrentPosition();
	}

	/** A manager loaded a playlist: a player waiting for it plays the track it was asked for. */
	static void onPlaylistLoaded(final Playlist loaded) {
		synchronized (services) {
			playlists.put(loaded.id, loaded);
			for (final AudioService service : services) {
				// Each service checks its own waiting id on its main-thread handler, so its fields
				// are changed only on that thread.
				service.handler.post(new Runnable() {
					public void run() {
						// Only a service waiting for this id reacts; the others let the post pass.
						if (loaded.id.equals(service.waitingPlaylistId)) {
							service.waitingPlaylistId = null;
							service.setPlaylist(loaded);
							service.play(service.waitingIndex);
						}
					}
				});
			}
		}
	}

	/** A manager expanded a playlist: the expanded instance is the latest. */
	static void onPlaylistExpanded(Playlist expanded) {
		synchronized (services) {
			playlists.put(expanded.id, expanded);
		}
	}
}
