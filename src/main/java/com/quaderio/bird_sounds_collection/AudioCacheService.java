/*
 * Keeps a cache of downloaded audio files as a background service. It holds a map from source URIs
 * to local files, saves and loads that map under a named cache file, and runs the download and
 * delete flows around it. Requests arrive as onStartCommand actions or as direct calls on the
 * service returned by onBind. Work is handed to FileDownloader, AudioCacheSaver, AudioCacheLoader
 * and AudioCacheUpdater, and their results come back as local broadcasts to four inner receivers.
 * Those receivers update the map in use and re-announce each outcome under the AudioCache
 * broadcast prefix. Shared state: currentMap and currentFileName select the cache in use, the
 * static cacheMaps registry holds maps by file name, queuedUris and activeDownloads keep the
 * service in the foreground while downloads run, and lastChangeTime compared with lastSaveTime
 * decides whether a save is due.
 */
package com.quaderio.bird_sounds_collection;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class AudioCacheService extends Service implements PlaylistHolder {
	
	// A preferences key is this prefix plus a cache file name; the value true records that the
	// file was merged away or found missing.
	private static final String NOTFOUND_PREFIX = "notfound_";      // Prefijo para SharedPreferences
	private static final String SHARED_PREFS = "AudioCacheService";
	
	// Maps are stored by cache file name and the field is static, so the registry outlives any one
	// service instance. registerCache creates it on first use, so it is null until then, and
	// getCache guards against that.
	private static Map<String, AudioCacheMap> cacheMaps;
	
	
	// First constructor argument for every AudioCacheMap built in this class; always returns 1024.
	static int defaultCacheSize() {
		final int maxSize = 1024;
		return maxSize;
	}
	
	// Assigned in onCreate. Every notify method and every receiver sends through it, so none of
	// them may run before onCreate.
	LocalBroadcastManager localBroadcastManager;
	
	// Counts downloads started by download() that have not yet reported an end. Each end result
	// decrements it; at zero the cache is saved if changed and the foreground notice is removed.
	// It is clamped at zero, so extra end results cannot drive it negative.
	private int activeDownloads;
	private NotificationManager notificationManager;
	// Built once by getNotificationBuilder and reused, so each progress update only changes the
	// text and the bar of one notification.
	private NotificationCompat.Builder notificationBuilder;
	
	// Called once per started download, so activeDownloads matches the number of calls. Calling
	// startForeground again with the same id replaces the notice instead of adding a second one.
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	
	/**
	 * Devuelve el constructor de la notificación de descarga, creándolo si aún no existe
	 *
	 * @return Constructor de la notificación
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		// The channel id matches the one created in onCreate on Android 8 and later. Ongoing and
		// only-alert-once keep the repeated progress updates silent and not dismissible.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	
	/**
	 * Registra un mapa de caché asociado a un nombre de archivo
	 *
	 * @param fileName Nombre del archivo en caché JSON
	 * @param map      Mapa que maneja el contenido; null lo elimina del registro
	 */
	@SuppressWarnings("WeakerAccess")
	public static void registerCache(String fileName, AudioCacheMap map) {
		// Null or empty names are ignored, both for adding and for removing.
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null) {
				// ConcurrentHashMap allows access from several threads and rejects null keys and
				// values; the checks around it avoid both.
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				// Passing a null map removes the entry, so registerCache(name, null) unregisters
				// the name.
				if (map != null) {
					cacheMaps.put(fileName, map);
				} else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}
	
	
	/**
	 * Devuelve el mapa de caché registrado para un archivo
	 *
	 * @param fileName Archivo referente al mapa de caché
	 * @return Mapa de caché
	 */
	@SuppressWarnings("WeakerAccess")
	public static AudioCacheMap getCache(String fileName) {
		AudioCacheMap result = null;
		// Null comes back for a null or empty name, before any registration, or when nothing is
		// stored under the name.
		if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
			result = cacheMaps.get(fileName);
		}
		return result;
	}
	
	
	/**
	 * Marca que un archivo no existe, para evitar nuevos intentos de carga
	 *
	 * @param context  Contexto
	 * @param fileName Archivo que se marca como no encontrado
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			// Marks are kept in private SharedPreferences, so they survive restarts. apply()
			// writes them asynchronously.
			SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					// Once a name is marked, mergeCache skips it, so a cache file already merged
					// away or found missing is not requested again.
					editor.putBoolean(NOTFOUND_PREFIX + fileName, true);
					editor.apply();
				}
			}
		}
	}
	
	
	/**
	 * Indica si un archivo ha sido marcado como no encontrado
	 *
	 * @param context  Contexto
	 * @param fileName Archivo referente al mapa de caché
	 * @return true: El archivo está marcado como no encontrado, false en caso contrario
	 */
	private static boolean isNotFound(Context context, String fileName) {
		// A name with no mark reads as false, and so does a null or empty name.
		boolean result = false;
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
			if (sharedPreferences != null) {
				result = sharedPreferences.getBoolean(NOTFOUND_PREFIX + fileName, false);
			}
		}
		return result;
	}
	
	
	/**
	 * Notifica que un elemento de caché ha sido descargado por el FileDownloader
	 *
	 * @param fromUri Origen
	 * @param toPath  Destino, es decir, el archivo de salida
	 */
	final void notifyDownloaded(String fromUri, String toPath) {
		// Every AudioCache broadcast here carries the default category along with its action.
		Intent intent = new Intent();
		intent.setAction("com.quaderio.bird_sounds_collection.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI", fromUri);
		intent.putExtra("com.quaderio.bird_sounds_collection.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Notifica que un elemento de caché ha sido eliminado
	 *
	 * @param fromUri Origen del archivo descargado
	 * @param toPath  Destino, es decir, el archivo de salida que se ha borrado
	 */
	final void notifyDeleted(String fromUri, String toPath) {
		// Sent by mapListener after the map reports a successful delete, and by deleteCached after
		// its delete task succeeds.
		Intent intent = new Intent();
		intent.setAction("com.quaderio.bird_sounds_collection.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI", fromUri);
		intent.putExtra("com.quaderio.bird_sounds_collection.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Notifica un mensaje de error de indole general
	 */
	final void notifyError() {
		// Error with an empty FILE extra and no message, used when a save, load or download fails
		// without any text.
		Intent intent = new Intent();
		intent.setAction("com.quaderio.bird_sounds_collection.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quaderio.bird_sounds_collection.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Notifica un mensaje de error con descripción
	 *
	 * @param fileName     Archivo conflictivo para generar el error
	 * @param errorMessage Texto de descripción del error
	 */
	final void notifyErrorMessage(String fileName, String errorMessage) {
		// Uses the same ERROR action as notifyError but adds ERROR_MESSAGE and a real FILE value.
		Intent intent = new Intent();
		intent.setAction("com.quaderio.bird_sounds_collection.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quaderio.bird_sounds_collection.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.quaderio.bird_sounds_collection.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Notifica al receptor de que el elemento ya está en caché
	 *
	 * @param fromUri Elemento a añadir
	 * @param toPath  Ruta final del archivo ya en la caché
	 */
	private void notifyAlreadyInCache(String fromUri, String toPath) {
		// Sent by download() when a request without overwrite finds the recorded file still on
		// disk.
		Intent intent = new Intent();
		intent.setAction("com.quaderio.bird_sounds_collection.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI", fromUri);
		intent.putExtra("com.quaderio.bird_sounds_collection.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Comprueba si un archivo está en la cola de descarga
	 *
	 * @param fromUri Elemento a verificar
	 * @return true: El elemento está en la cola de descarga
	 */
	final boolean isQueued(String fromUri) {
		// A null URI or an absent queue gives false without touching the set.
		return queuedUris != null && fromUri != null && queuedUris.contains(fromUri);
	}
	
	
	// The set is created lazily and is reset to null whenever it empties. Adding a URI that is
	// already present leaves one entry, so repeated DOWNLOADING broadcasts do not duplicate it.
	private void addQueued(String fromUri) {
		if (queuedUris == null) {
			queuedUris = new ArraySet<>();
		}
		queuedUris.add(fromUri);
	}
	
	// True when a status change was recorded after the last completed save. Both times start at 0,
	// so a fresh service has nothing to save. Example: a change at 5000 and a save at 4000 give
	// true.
	private boolean hasChanges() {
		return lastChangeTime > lastSaveTime;
	}
	
	// Saves the map in use under its own name, and does nothing when no change is pending.
	// lastSaveTime moves only when the saver reports SAVED, so a change made during a save can
	// still trigger another save later.
	private void saveIfChanged() {
		if (hasChanges()) {
			System.currentTimeMillis();
			startSaver(currentFileName, currentMap);
		}
	}
	
	// The map in use is registered under currentFileName before the save starts, so it stays
	// reachable by that name after a switch.
	private void registerAndSave() {
		registerCache(currentFileName, currentMap);
		saveCache(currentFileName);
	}
	
	
	// Always saves currentMap; the name only picks the target file.
	private void saveCache(String fileName) {
		startSaver(fileName, currentMap);
	}
	
	
	// A save is skipped while another save for the same name is running, as tracked by
	// savingFileName, which the saver receiver clears on SAVED, CANCELLED or ERROR. A save for a
	// different name is not blocked, and savingFileName then tracks only the latest one. The saver
	// is sent only the name, with the map registered under that name just before.
	private void startSaver(String fileName, AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0) {
			if (map != null && !fileName.equals(savingFileName)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerCache(fileName, map);
				intent.putExtra("com.quaderio.bird_sounds_collection.extra.FILENAME", fileName);
				savingFileName = fileName;
				// ContextCompat uses startForegroundService on Android 8 and later and plain
				// startService before.
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}
	
	
	/**
	 * Despacha la carga de un caché
	 *
	 * @param fileName Archivo de caché a cargar
	 */
	final void loadCache(String fileName) {
		// Null or empty names are ignored, and so is a repeat while the same name is loading. The
		// loader receiver clears loadingFileName on LOADED for the current name, on CANCELLED, and
		// on FILE_NOT_FOUND or ERROR outside merge mode.
		if (fileName != null && fileName.length() > 0) {
			if (!fileName.equals(loadingFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.quaderio.bird_sounds_collection.extra.FILENAME", fileName);
				loadingFileName = fileName;
				startService(intent);
				// The deferred load for this name is now dispatched, so it is dropped from
				// pendingFileName to keep the saver receiver from starting it a second time.
				if (fileName.equals(pendingFileName)) {
					pendingFileName = "";
				}
			}
		}
	}
	
	
	/**
	 * Cambia la caché
	 * Si no hay una caché registrada para el archivo, se crea una nueva y se lanza su carga
	 *
	 * @param fileName     Archivo de caché a almacenar o cargar
	 * @param mergeCurrent Si la caché registrada debe fusionarse con la caché actual
	 */
	private void switchCache(String fileName, boolean mergeCurrent) {
		// With no registered map, the map in use (when merging) or an empty one is registered and
		// a load is dispatched. The loader's LOADED broadcast later calls this method again for
		// the same name.
		AudioCacheMap map = getCache(fileName);
		if (map == null) {
			// Without merging, or with no map in use, a fresh empty map is created. Otherwise the
			// map in use is registered under the new name and keeps its entries.
			if (!mergeCurrent || currentMap == null) {
				currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
			}
			// Status changes of the map that will be in use must reach cacheListener, which marks
			// unsaved changes and re-broadcasts them.
			currentMap.statusListener = cacheListener;
			registerCache(fileName, currentMap);
			loadCache(fileName);
		} else {
			// A registered map is wired to this service's listeners before it becomes the map in
			// use, so its deletes and status changes are reported from here.
			map.deleteListener = mapListener;
			map.statusListener = cacheListener;
			// The registered map receives merge(currentMap) before it replaces the map in use.
			// When both are the same object, the merge is skipped.
			if (mergeCurrent && currentMap != null && map != currentMap) {
				map.merge(currentMap);
			}
			currentMap = map;
		}
		// Set in both branches, so later saves and download intents use the new name even before
		// its load completes.
		currentFileName = fileName;
	}
	
	
	/**
	 * Notifica de que el caché ha sido cargado desde su archivo JSON
	 *
	 * @param fileName Nombre del archivo de caché cargado
	 */
	final void notifyLoaded(String fileName) {
		// Sent only after a load for the current name, or a merge, has been applied to the map in
		// use.
		Intent intent = new Intent();
		intent.setAction("com.quaderio.bird_sounds_collection.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quaderio.bird_sounds_collection.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Notifica de que la operación ha sido cancelada
	 *
	 * @param fileName Nombre de archivo de caché guardada o cargación
	 */
	final void notifyCancelled(String fileName) {
		// Used for cancelled saves and cancelled loads alike; the FILENAME extra tells which
		// cache, not which operation.
		Intent intent = new Intent();
		intent.setAction("com.quaderio.bird_sounds_collection.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quaderio.bird_sounds_collection.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new AudioBinder wrapping this service.
		return new AudioBinder<>(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must come before everything below that registers receivers or sends broadcasts.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Notification channels exist from Android 8 (API 26); on earlier versions the builder's
		// channel id has no effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "audio_cache";
			// Low importance, no lights, vibration or badge, and hidden on the lock screen, so
			// download progress stays quiet.
			NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		
		// The field initializer already built a map; it is replaced only if it is null or the
		// shared EMPTY instance.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
			currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
		}
		// Hooks status changes of the map in use to cacheListener.
		currentMap.statusListener = cacheListener;
		
		// Each receiver is registered once, guarded by its null field; onDestroy unregisters them
		// and sets the fields back to null.
		if (downloaderReceiver == null) {
			// FileDownloader results carry the cache file name given at download time, which the
			// receiver compares with currentFileName.
			IntentFilter intentFilter = new IntentFilter("com.quaderio.bird_sounds_collection.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.quaderio.bird_sounds_collection.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.quaderio.bird_sounds_collection.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.quaderio.bird_sounds_collection.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.quaderio.bird_sounds_collection.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.quaderio.bird_sounds_collection.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.quaderio.bird_sounds_collection.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.quaderio.bird_sounds_collection.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				// A newly registered receiver has no save in flight, so the in-progress name
				// starts empty and startSaver accepts the first save.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.quaderio.bird_sounds_collection.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.quaderio.bird_sounds_collection.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.quaderio.bird_sounds_collection.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.quaderio.bird_sounds_collection.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				// Likewise for loads, so the first loadCache call is not taken for a repeat.
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.quaderio.bird_sounds_collection.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.quaderio.bird_sounds_collection.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.quaderio.bird_sounds_collection.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Unknown actions do nothing. START and SET_ITEM are accepted with no work beyond the
		// service being started.
		String action = intent.getAction();
		if (action.equals("com.quaderio.bird_sounds_collection.AudioCache.action.START")) {
		} else if (action.equals("com.quaderio.bird_sounds_collection.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.FILENAME");
			// An empty name falls back to the cache in use. If both are empty, startSaver ignores
			// the empty name.
			if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
				fileName = currentFileName;
			}
			// With ONLY_IF_CHANGED, the save is skipped when nothing changed since the last
			// completed save.
			if (intent.getBooleanExtra("com.quaderio.bird_sounds_collection.extra.ONLY_IF_CHANGED", false)) {
				if (hasChanges()) {
					saveCache(fileName);
				}
			} else {
				saveCache(fileName);
			}
		} else if (action.equals("com.quaderio.bird_sounds_collection.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.FILENAME");
			// Same fallback as for saving; if both are empty, loadCache ignores the name.
			if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
				fileName = currentFileName;
			}
			loadCache(fileName);
		} else if (action.equals("com.quaderio.bird_sounds_collection.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.quaderio.bird_sounds_collection.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.quaderio.bird_sounds_collection.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.quaderio.bird_sounds_collection.extra.AUTOPLAY", false);
			// The autoplay PendingIntent is sent once the file is in the cache: at once if it is
			// already there, otherwise when the download result arrives.
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.quaderio.bird_sounds_collection.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.quaderio.bird_sounds_collection.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI");
			deleteCached(fromUri);
		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service
		// until a new intent arrives.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all of them
		// unbound.
		return true;
	}
	
	@Override
	public void onDestroy() {
		// Receivers are removed before the final save, so no late result changes the map while the
		// service stops.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// Starts a save of pending changes while currentMap and its registration still exist.
		saveIfChanged();
		
		// Listeners are detached so a map still held in the static registry does not call back
		// into a destroyed service.
		if (currentMap != null) {
			currentMap.statusListener = null;
			currentMap.deleteListener = null;
		}
		
		currentMap = null;
		
		super.onDestroy();
	}
	
	
	/**
	 * Recibe el resultado del borrado de un archivo de la caché
	 * <p>
	 * Notifica el borrado o, si no se pudo borrar, un error
	 */
	private AudioCacheMap.DeleteListener mapListener = (src, dst, result) -> {
		// result is the outcome of the map's own delete of dst for source src. On failure, src is
		// reported as the file, with a formatted message naming dst.
		if (result) {
			notifyDeleted(src, dst);
		} else {
			notifyErrorMessage(src, getString(R.string.unable_to_delete_file, dst));
		}
	};
	
	
	/**
	 * Se ha producido un cambio en los estados del caché
	 * <p>
	 * Lo notifica por broadcast y al receptor externo
	 */
	private PlaylistHolder.CacheStatusListener cacheListener = (fileName, status) -> {
		// Every status change counts as unsaved, so hasChanges stays true until the next SAVED
		// result.
		this.lastChangeTime = System.currentTimeMillis();
		
		Intent intent = new Intent();
		intent.setAction("com.quaderio.bird_sounds_collection.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as the enum constant name, so readers must map it back with valueOf.
		intent.putExtra("com.quaderio.bird_sounds_collection.extra.STATUS", status.name());
		intent.putExtra("com.quaderio.bird_sounds_collection.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(intent);
		
		if (this.outerListener != null) {
			this.outerListener.onStatusChanged(fileName, status);
		}
	};
	
	
	// These forwarders ignore the call when no map is in use, for example after onDestroy.
	public final void setStatus(String fileName, CacheItem.Status status) {
		if (currentMap != null) {
			currentMap.setStatus(fileName, status);
		}
	}
	
	
	public final void setDownloaded(String fileName, boolean active) {
		if (currentMap != null) {
			currentMap.setDownloaded(fileName, active);
		}
	}
	
	
	public final void setProgress(String fileName, int progressBytes) {
		if (currentMap != null) {
			currentMap.setProgress(fileName, progressBytes);
		}
	}
	
	
	public final void setProgressAndStatus(String fileName, int progressBytes, CacheItem.Status status) {
		if (currentMap != null) {
			currentMap.setProgressAndStatus(fileName, progressBytes, status);
		}
	}
	
	
	// Empty string when no map is in use.
	public final String getAudioCacheDir() {
		if (currentMap != null) {
			return currentMap.getCacheDir();
		} else {
			return "";
		}
	}

	// An absolute name is returned as it is; a bare one is resolved under the cache folder.
	final String getCachePath(String fileName) {
		if (currentMap == null) {
			return "";
		}
		// Example: with cache folder D, "x.ogg" becomes "D/x.ogg", and "/abs/x.ogg" is returned
		// unchanged.
		return fileName.startsWith("/") ? fileName : currentMap.getCacheDir() + "/" + fileName;
	}
	
	
	// Starts a load of another cache file flagged MERGE_AND_DELETE; the loader receiver then folds
	// it into the map in use and deletes the file. Names marked not found, and the name in use,
	// are skipped. loadingFileName is not set here, so these loads are not deduplicated by
	// loadCache.
	public final void mergeCache(String fileName) {
		if (fileName.length() > 0) {
			
			if (!isNotFound(this, fileName)) {
				if (!fileName.equals(currentFileName)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.quaderio.bird_sounds_collection.extra.FILENAME", fileName);
					intent.putExtra("com.quaderio.bird_sounds_collection.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
			
		}
	}
	
	
	// The same name returns at once. With no current name, the map in use is adopted under the new
	// name by merging. Otherwise the current cache is registered and saved, then the new one is
	// taken without merging. Example: current "a", set "b": "a" is saved, then switchCache("b",
	// false) uses a registered "b" map or creates and loads a fresh one.
	public final void setCacheFile(String fileName) {
		if (fileName.length() > 0) {
			if (currentMap != null) {
				if (fileName.equals(currentFileName)) {
					return;
				} else {
					// On the first assignment, entries gathered before any name was chosen are
					// carried into the new cache rather than saved under an empty name.
					if (currentFileName == null || currentFileName.length() <= 0) {
						switchCache(fileName, true);
						return;
					}
					// The old map stays registered under its name, so a later switch back finds it
					// in the registry and does not load it again.
					registerAndSave();
				}
			}
			// Also reached when no map is in use; switchCache then creates a fresh map and loads
			// it.
			switchCache(fileName, false);
		}
	}
	
	
	public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		
		// A URI that is already queued reports success without starting a second download.
		if (isQueued(fromUri)) {
			return true;
		}
		
		if (currentMap != null && fromUri != null && fromUri.length() > 0) {
			
			// Without overwrite, a recorded download whose file still exists is served from disk.
			// A recorded one whose file has disappeared falls through to a new download.
			if (!overwrite) {
				if (currentMap.isDownloaded(fromUri)) {
					String toPath = currentMap.getPath(fromUri);
					if (new File(toPath).exists()) {
						currentMap.setStatus(fromUri, CacheItem.Status.READY);
						notifyAlreadyInCache(fromUri, toPath);
						if (autoplay && autoplayIntent != null) {
							try {
								// A cancelled PendingIntent is ignored; the item stays READY in
								// the cache.
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
						return true;
					}
				}
			}
			
			// When CacheSettings reports the cache unavailable, nothing is queued and false is
			// returned.
			if (CacheSettings.isAvailable()) {
				currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);
				
				// -> Creo la ruta al archivo destino
				new File(currentMap.getCacheDir()).mkdirs();
				
				// createPath builds the target path from the URI. setPath stores it, so TO_PATH
				// below is read back from the map.
				String toPath = currentMap.createPath(fromUri);
				
				// Registro el futuro archivo
				currentMap.setPath(fromUri, toPath);
				
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI", fromUri);
				intent.putExtra("com.quaderio.bird_sounds_collection.extra.TO_PATH", currentMap.getPath(fromUri));
				intent.putExtra("com.quaderio.bird_sounds_collection.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.quaderio.bird_sounds_collection.extra.AUTOPLAY", autoplay);
				// The cache file name travels with the download, so the results can be matched to
				// the cache that asked, even after a switch.
				intent.putExtra("com.quaderio.bird_sounds_collection.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.quaderio.bird_sounds_collection.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.quaderio.bird_sounds_collection.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// OVERWRITE is always sent as false; the overwrite argument only decided above
				// whether an existing file could be reused.
				intent.putExtra("com.quaderio.bird_sounds_collection.extra.OVERWRITE", false);
				
				ArrayList<String> unacceptableMimetypes = new ArrayList<>();
				// text/html is listed under UNACCEPTABLE_MIME_TYPES for the downloader.
				unacceptableMimetypes.add("text/html");
				intent.putStringArrayListExtra("com.quaderio.bird_sounds_collection.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimetypes);
				
				startService(intent);
				// The service enters the foreground only for a download that is started.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				// The URI is queued after the start, so the isQueued check above catches later
				// requests for it. Example: two different URIs queued give activeDownloads 2, and
				// the notice stays until both report.
				addQueued(fromUri);
				
				return true;
			}
		}
		return false;
	}
	
	
	// Plain download with no overwrite and no autoplay; returns what download returns.
	public final boolean requestDownload(String fromUri) {
		return download(fromUri, false, false, null);
	}
	
	
	public final void cancelDownload(String fromUri) {
		// Only items still QUEUED or DOWNLOADING get a CANCEL request. The downloader's CANCELLED
		// result, handled in FileDownloaderReceiver, then sets the status and frees the queue
		// slot.
		if (currentMap != null) {
			if (fromUri != null && fromUri.length() > 0) {
				CacheItem.Status status = currentMap.getStatus(fromUri);
				if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
					Intent intent = new Intent("com.quaderio.bird_sounds_collection.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI", fromUri);
					intent.putExtra("com.quaderio.bird_sounds_collection.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.quaderio.bird_sounds_collection.extra.AUDIO_CACHE_FILENAME", currentFileName);
					startService(intent);
				}
			}
		}
	}
	
	
	// Returns true whenever the item is recorded as downloaded, before the asynchronous delete
	// ends. Returns false with no map, an empty URI, the cache unavailable, or nothing downloaded.
	public final boolean deleteCached(final String fromUri) {
		if (currentMap != null) {
			if (fromUri != null && fromUri.length() > 0) {
				if (CacheSettings.isAvailable()) {
					if (currentMap.isDownloaded(fromUri)) {
						final String toPath = currentMap.getPath(fromUri);
						if (toPath != null && toPath.length() > 0) {
							if (new File(toPath).exists()) {
								// The map is held here: the service may be gone when the delete ends.
								final AudioCacheMap map = currentMap;
								FileDeleteTask.FileDeleteCallback listener = result -> {
									if (result) {
										map.setDownloaded(fromUri, false);
										map.setStatus(fromUri, CacheItem.Status.READY);
										notifyDeleted(fromUri, toPath);
									} else {
										notifyErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
									}
								};
								FileDeleteTask fileDeleteTask = new FileDeleteTask(listener);
								// The callback runs with the task's result for this one path.
								fileDeleteTask.execute(toPath);
							} else {
								// When the file is already gone, the record is cleared at once and
								// no DELETED broadcast is sent.
								currentMap.setDownloaded(fromUri, false);
								currentMap.setStatus(fromUri, CacheItem.Status.READY);
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}
	
	
	public final CacheItem getItem(String fromUri) {
		if (currentMap != null) {
			return currentMap.getItem(fromUri);
		} else {
			// With no map in use, an empty CacheItem is returned instead of null.
			return CacheItem.empty();
		}
	}
	
	
	public final boolean hasItem(String fromUri) {
		if (currentMap != null) {
			return currentMap.hasItem(fromUri);
		}
		return false;
	}
	
	
	public final boolean isDownloaded(String fromUri) {
		if (currentMap != null) {
			return currentMap.isDownloaded(fromUri);
		}
		return false;
	}
	
	
	public final String getPath(String fromUri) {
		if (currentMap != null) {
			return currentMap.getPath(fromUri);
		}
		// Empty string when no map is in use; getFileName below follows the same rule.
		return "";
	}
	
	
	public final String getFileName(String fromUri) {
		if (currentMap != null) {
			return currentMap.getFileName(fromUri);
		}
		return "";
	}
	
	
	/**
	 * Guardado completado
	 * <p>
	 * Si hay una petición de carga de otro archivo diferente al recién guardado, se lanza la petición de carga
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Results for any name other than savingFileName are ignored, including those of an
			// earlier save whose name was replaced.
			String action = intent.getAction();
			if ("com.quaderio.bird_sounds_collection.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Only a completed save moves lastSaveTime, so hasChanges becomes false.
					// Cancelled or failed saves leave the changes pending.
					lastSaveTime = System.currentTimeMillis();
					
					Intent localIntent = new Intent();
					localIntent.setAction("com.quaderio.bird_sounds_collection.AudioCache.broadcast.SAVED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.quaderio.bird_sounds_collection.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(localIntent);
					
					// Cleared before any pending load, so a following startSaver for the same name
					// is accepted.
					savingFileName = "";
					
					// A load that was deferred until the save ended is started now, and the same
					// happens after a cancel or an error.
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.quaderio.bird_sounds_collection.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					notifyCancelled(fileName);
					
					savingFileName = "";
					
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.quaderio.bird_sounds_collection.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					notifyError();
					
					savingFileName = "";
					
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
		
	}
	
	
	/**
	 * Carga completada
	 * Si el archivo cargado coincide con el que estaba esperándose, se notifica
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Outside merge mode, only a load for the current name is applied; a load for a name
			// the service has switched away from is ignored.
			if ("com.quaderio.bird_sounds_collection.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				boolean result = false;
				String fileName = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					// MERGE_AND_DELETE is set by mergeCache for cache files that should be folded
					// into the map in use.
					if (intent.getBooleanExtra("com.quaderio.bird_sounds_collection.extra.MERGE_AND_DELETE", false)) {
						if (fileName != null && fileName.length() > 0) {
							if (!fileName.equals(currentFileName)) { // No procede actualizar al caché en uso
								
								AudioCacheMap map = getCache(fileName);
								// Proceeds only if a map is registered under the loaded name;
								// otherwise result stays false and no LOADED is sent.
								if (map != null) {      // -> Registrado en este momento
									
									map.deleteListener = mapListener;
									map.statusListener = cacheListener;
									// The loaded map receives merge(currentMap) and then becomes
									// the map in use under the current name, so the loaded name's
									// own entry can be dropped.
									if (map != currentMap && currentMap != null) {
										map.merge(currentMap);
									}
									currentMap = map;
									registerCache(currentFileName, currentMap);
									
									// Si el archivo existe, se borra por ser ya innecesario
									final File file = getFileStreamPath(fileName);
									final String materializedFileName = file.getAbsolutePath();
									if (file.exists()) {
										FileDeleteTask.FileDeleteCallback listener = deleted -> {
											// Sin acción tras el borrado
										};
										FileDeleteTask task = new FileDeleteTask(listener);
										task.execute(materializedFileName);
									}
									
									// The mark keeps mergeCache from requesting this name again
									// while its file is being deleted asynchronously. Removing the
									// registry entry then leaves the map reachable only under the
									// current name.
									markNotFound(AudioCacheService.this, fileName);
									if (fileName != null && fileName.length() > 0) {
										if (cacheMaps != null) {
											cacheMaps.remove(fileName);
										}
									}
									
									result = true;
								}
							}
						}
						
						if (result == true) {
							// A merge counts as a change, so the merged map is saved later.
							lastChangeTime = System.currentTimeMillis();
							notifyLoaded(fileName);
						}
					} else {
						if (fileName.equals(currentFileName)) {
							// switchCache finds the loaded map in the registry and merges the map
							// in use into it.
							switchCache(fileName, true);
							
							if (fileName.equals(pendingFileName)) {
								pendingFileName = "";
							}
							
							lastChangeTime = System.currentTimeMillis();
							
							notifyLoaded(fileName);
							// loadingFileName is cleared only after the switch, so loadCache keeps
							// rejecting the same name until here.
							loadingFileName = "";
						}
					}
				}
			} else if ("com.quaderio.bird_sounds_collection.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.FILENAME");
				// Cancel results are matched against the name currently loading; others are
				// ignored.
				if (fileName != null && fileName.equals(loadingFileName)) {
					notifyCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.quaderio.bird_sounds_collection.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.FILENAME");
				// In merge mode a missing file is only marked, with no error broadcast; a plain
				// load reports an error instead.
				if (intent.getBooleanExtra("com.quaderio.bird_sounds_collection.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						notifyError();
						loadingFileName = "";
					}
				}
			} else if ("com.quaderio.bird_sounds_collection.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.FILENAME");
				// Errors from merge-mode loads are not reported.
				if (!intent.getBooleanExtra("com.quaderio.bird_sounds_collection.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						notifyError();
						loadingFileName = "";
					}
				}
			}
		}
		
	}
	
	
	// Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	// that belong to a cache file other than the one in use.
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quaderio.bird_sounds_collection.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// KEY and PATH are the URI and path that FileDownloaderReceiver put into the
				// SET_DOWNLOADED intent.
				String fromUri = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.PATH");
					
					// AUTOPLAY was forced to false when the map in use held the URI, so playback
					// starts only once.
					if (intent.getBooleanExtra("com.quaderio.bird_sounds_collection.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.quaderio.bird_sounds_collection.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					
					// A queued URI also releases its slot in the download count; an unqueued one
					// only gets the DOWNLOADED broadcast.
					if (isQueued(fromUri)) {
						if (queuedUris != null) {
							queuedUris.remove(fromUri);
							if (queuedUris.isEmpty()) {
								queuedUris = null;
							}
						}
						notifyDownloaded(fromUri, toPath);
						
						// Example: with two downloads active, the first result leaves 1 and the
						// notice stays; the second gives 0, starts a save if changed, and
						// stopForeground(true) removes the notice.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						notifyDownloaded(fromUri, toPath);
					}
					
				}
			} else if ("com.quaderio.bird_sounds_collection.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					// The same release steps as for SAVED, without any broadcast.
					if (isQueued(fromUri)) {
						if (queuedUris != null) {
							queuedUris.remove(fromUri);
							if (queuedUris.isEmpty()) {
								queuedUris = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.quaderio.bird_sounds_collection.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isQueued(fromUri)) {
						if (queuedUris != null) {
							queuedUris.remove(fromUri);
							if (queuedUris.isEmpty()) {
								queuedUris = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
		
	}
	
	
	/**
	 * Recibe el resultado de un proceso de descarga para proceder a su almacenado en el caché
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// current tells whether the result belongs to the cache in use. If not, only URIs the
			// map in use also holds are updated here.
			String fileName = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.AUDIO_CACHE_FILENAME");
			boolean current = fileName != null && fileName.equals(currentFileName);
			if ("com.quaderio.bird_sounds_collection.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if ((current) || currentMap.hasItem(fromUri)) { // -> Comprobar en el registro de cachés
						
						String toPath = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.TO_PATH");
						currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						// Adding the URI again is harmless, since the set holds one copy.
						addQueued(fromUri);
						
						Intent localIntent = new Intent();
						localIntent.setAction("com.quaderio.bird_sounds_collection.AudioCache.broadcast.DOWNLOADING");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI", fromUri);
						localIntent.putExtra("com.quaderio.bird_sounds_collection.extra.TO_PATH", toPath);
						localBroadcastManager.sendBroadcast(localIntent);
					}
				}
			}
			if ("com.quaderio.bird_sounds_collection.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					
					if (((current) || currentMap.hasItem(fromUri))) { // -> Comprobar en el registro de cachés
						
						String toPath = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.TO_PATH");
						
						// The downloaded flag is set before the status, so the DOWNLOADED status
						// change already sees the file as downloaded.
						currentMap.setDownloaded(fromUri, true);
						currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						
						if (intent.getBooleanExtra("com.quaderio.bird_sounds_collection.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.quaderio.bird_sounds_collection.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						
						// queued is computed before the removal below, because after it isQueued
						// would return false.
						boolean queued = current || isQueued(fromUri);
						if (queuedUris != null) {
							queuedUris.remove(fromUri);
							if (queuedUris.isEmpty()) {
								queuedUris = null;
							}
						}
						notifyDownloaded(fromUri, toPath);
						
						if (queued) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					
					// For another cache file, the result is also written to that cache through
					// AudioCacheUpdater, even when the map in use was updated above.
					if (current == false) {
						String toPath = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.TO_PATH");
						
						if (fileName != null && !fileName.isEmpty() &&
							fromUri != null && !fromUri.isEmpty() &&
							toPath != null && !toPath.isEmpty()) {
							
							Intent localIntent = new Intent("com.quaderio.bird_sounds_collection.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// All extras of the downloader broadcast are copied, including
								// AUTOPLAY_INTENT, and the lines below then override some of them.
								Bundle extras = intent.getExtras();
								localIntent.putExtras(extras);
							}
							// A map in use that has the URI already sent the autoplay above.
							if (currentMap.hasItem(fromUri)) {
								localIntent.putExtra("com.quaderio.bird_sounds_collection.extra.AUTOPLAY", false);
							}
							localIntent.putExtra("com.quaderio.bird_sounds_collection.extra.AUDIO_CACHE_FILENAME", fileName);
							localIntent.putExtra("com.quaderio.bird_sounds_collection.extra.KEY", fromUri);
							localIntent.putExtra("com.quaderio.bird_sounds_collection.extra.PATH", toPath);
							
							ContextCompat.startForegroundService(AudioCacheService.this, localIntent);
						}
					}
					
				}
			} else if ("com.quaderio.bird_sounds_collection.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if ((current) || currentMap.hasItem(fromUri)) { // -> Comprobar en el registro de cachés
						// setProgress takes ints, so the byte counts are cast. A total of 0, the
						// default when the extra is missing, shows no progress bar.
						long progress = intent.getLongExtra("com.quaderio.bird_sounds_collection.extra.PROGRESS_BYTES", 0L);
						long total = intent.getLongExtra("com.quaderio.bird_sounds_collection.extra.TOTAL_BYTES", 0L);
						
						String toPath = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.TO_PATH");
						String fileTitle = "";
						if (toPath != null) {
							fileTitle = toPath;
							// Example: "/a/b/song.mp3" gives "song.mp3". Backslash is tried when
							// there is no slash, and a path with neither separator is kept whole.
							int index = fileTitle.lastIndexOf('/');
							if (index < 0) {
								index = fileTitle.lastIndexOf('\\');
							}
							if (index >= 0) {
								fileTitle = fileTitle.substring(index + 1);
							}
						}
						
						Notification notification = getNotificationBuilder()
							.setContentText(fileTitle)
							.setProgress((int) total, (int) progress, false)
							.build();
						
						// Notifying with the same id used by startForeground updates the
						// foreground notice in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.quaderio.bird_sounds_collection.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if ((current) || currentMap.hasItem(fromUri)) { // -> Comprobar en el registro de cachés
						currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
					}
					// A result for another cache file still leaves the queue and the count of
					// downloads, so the foreground notice ends.
					if (current || isQueued(fromUri)) {
						if (queuedUris != null) {
							queuedUris.remove(fromUri);
							if (queuedUris.isEmpty()) {
								queuedUris = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.quaderio.bird_sounds_collection.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if ((current) || currentMap.hasItem(fromUri)) { // -> Comprobar en el registro de cachés
						currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
						
						String errorMessage = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.ERROR_MESSAGE");
						// An empty or missing message falls back to the generic error.
						if (errorMessage != null && errorMessage.length() > 0) {
							notifyErrorMessage(fromUri, errorMessage);
						} else {
							notifyError();
						}
					}
					// A result for another cache file still leaves the queue and the count of
					// downloads, so the foreground notice ends.
					if (current || isQueued(fromUri)) {
						if (queuedUris != null) {
							queuedUris.remove(fromUri);
							if (queuedUris.isEmpty()) {
								queuedUris = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Archivo de la caché en uso
	 */
	private String currentFileName = "";
	/**
	 * Archivo de caché pendiente de cargar cuando termine el guardado en curso
	 */
	private String pendingFileName = "";
	/**
	 * Nombre temporal que se usa mientras se está cargando un caché
	 */
	private String loadingFileName;
	/**
	 * Nombre temporal que se usa mientras se está almacenando un caché
	 */
	private String savingFileName;
	/**
	 * Objeto de recepción de eventos de descarga de archivos
	 */
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Objeto de recepción de eventos de guardado
	 */
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Objeto de recepción de eventos de carga
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Objeto de recepción de eventos del actualizador de elementos
	 */
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Mapa de caché de audio actual
	 */
	private AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
	/**
	 * URIs pendientes de descargar
	 */
	private Set<String> queuedUris;
	/**
	 * Momento del último cambio -> Si supera a lastSaveTime, hay cambios por guardar
	 */
	private long lastChangeTime;
	/**
	 * Momento del último guardado
	 */
	private long lastSaveTime;
	/**
	 * Receptor de actualizaciones
	 */
	private PlaylistHolder.CacheStatusListener outerListener;
}
