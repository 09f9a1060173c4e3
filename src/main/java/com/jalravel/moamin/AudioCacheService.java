/*
 * Runs an Android service that keeps the active audio cache map, keyed by source URI, and drives
 * worker services that download files, save and load cache files, and update caches other than the
 * active one. Requests arrive as AudioCacheApi calls or as actions to onStartCommand. Each request
 * becomes map updates plus an intent to a worker. The workers' local broadcasts come back to four
 * receivers, which update the map, rebroadcast results to the app and release the foreground
 * notification. Shared state is the current map and its file name, the names of the files being
 * saved and loaded, the set of pending download URIs with a matching counter, and a static
 * registry of maps by file name. onCreate must run first, since it creates the broadcast manager,
 * the notification channel and the receivers that everything else relies on.
 */
package com.jalravel.moamin;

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

/**
 * Serves both as a started service, through the actions handled in onStartCommand, and as a bound
 * one, through the ServiceBinder built from this instance in onBind. Intent senders and API
 * callers therefore act on the same cacheMap, the same pending-download bookkeeping and the same
 * save and load guards.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    // the current active file name for the cache
    String currentFile = "";
    /**
     * Read only by the saver receiver, which loads a non-empty value after the running save ends
     * (saved, cancelled or failed) and then empties it. loadFile also empties it when it starts a
     * load of the same name, so that name is not loaded twice.
     */
    private String queuedFile = "";
    /**
     * Name handed to the running AudioCacheSaver, or "" when no save is running. startSaver
     * refuses a second save of the same name while this holds it. Saver broadcasts carrying any
     * other name are ignored. It stays null until onCreate registers the saver receiver, and
     * equals(null) is simply false, so that case is harmless.
     */
    private String savingFile;
    /**
     * Name handed to the running AudioCacheLoader, or "" when idle. loadFile skips a request for
     * this same name, and loader broadcasts only count when their FILENAME matches it. Every
     * outcome of the load (loaded as current, loaded as another cache, cancelled, failed) resets
     * it to "", so the name can be loaded again.
     */
    private String loadingFile;

//=====================================================================================================================
// cache map helpers
//=====================================================================================================================

    static int getDefaultCacheSize() { return 1024;}

    // optional listener that also receives every item status change
    private StatusListener statusListener;

    /**
     * Attached as statusListener to every map the service makes current: in onCreate, in
     * selectCache and in the merge-and-delete load. Each item status change therefore passes
     * through here. It stamps the change time, rebroadcasts the change locally, and then forwards
     * it to the optional statusListener.
     */
    private StatusListener itemStatusListener = new StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status)
        {
            // Stamping the time first matters: any status change after the last SAVED makes
            // isCacheChanged() true. That is what lets saveCache, and a SAVE_CACHE request with
            // ONLY_IF_CHANGED, actually write the file.
            lastChangedTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.jalravel.moamin.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant's name. A receiver can rebuild it with
            // CacheItem.Status.valueOf, the same way the SET_ITEM action does in onStartCommand.
            statusIntent.putExtra("com.jalravel.moamin.extra.STATUS", status.name());
            statusIntent.putExtra("com.jalravel.moamin.extra.FILE", key);
            broadcastManager.sendBroadcast(statusIntent);

            // also forward to the listener directly, if any
            if (statusListener != null) statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Given to each map as its deleteListener. The map reports the URI, the path and whether
     * removing the file worked. Success becomes a DELETED broadcast. Failure becomes an ERROR
     * broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = (uri, path, success) ->
    {
        if (success)
            broadcastDeleted(uri, path);
        else
            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
    };

    /**
     * Every accessor below checks cacheMap for null because onDestroy sets it to null. After that,
     * writes are dropped silently and reads return empty defaults instead of throwing.
     */
    @Override
    public void setItemStatus(String key, CacheItem.Status status)
    {
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    @Override
    public void setItemSize(String key, int size)
    {
        if (cacheMap != null) cacheMap.setSize(key, size);
    }

    @Override
    public void setItemSizeAndStatus(String key, int size, CacheItem.Status status)
    {
        if (cacheMap != null) cacheMap.setSizeAndStatus(key, size, status);
    }

    /**
     * Falls back to CacheItem.empty() rather than null when there is no map, so a caller never has
     * to check the result for null.
     */
    @Override
    public CacheItem getItem(String key)
    {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        else
            return CacheItem.empty();
    }

    /**
     * Asks only whether the key is known to the map. isCached below asks the map's own cached
     * test. downloadFile and deleteFile rely on isCached, not on this.
     */
    @Override
    public boolean hasItem(String key)
    {
        if (cacheMap != null) return cacheMap.contains(key);
        return false;
    }

    @Override
    public void markItemDownloaded(String key, boolean downloaded)
    {
        if (cacheMap != null) cacheMap.setDownloaded(key, downloaded);
    }

    @Override
    public boolean isCached(String key)
    {
        if (cacheMap != null) return cacheMap.isCached(key);
        return false;
    }

    /**
     * An empty string means either that there is no map or whatever the map returns for an unknown
     * key. deleteFile treats an empty path as nothing to delete.
     */
    @Override
    public String getItemPath(String key)
    {
        if (cacheMap != null) return cacheMap.getItemPath(key);
        return "";
    }

    /**
     * Used as the download directory: downloadFile calls mkdirs on it before queuing a file.
     */
    @Override
    public String getCachePath()
    {
        if (cacheMap != null) return cacheMap.getDirectory();
        return "";
    }

    @Override
    public String getItemName(String key)
    {
        if (cacheMap != null) return cacheMap.getItemName(key);
        return "";
    }

    /**
     * Built when the service object is constructed, with the default size and the delete listener.
     * Its status listener is only attached in onCreate. onCreate replaces this map only if it is
     * null or the shared AudioCacheMap.emptyMap.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);

    /**
     * Makes the map registered under name the current one. For an unknown name, a fresh map is
     * registered and a load of that file is started; its LOADED broadcast later calls back here
     * with mergeWithCurrent true. For a known name, both listeners are reattached and, if asked,
     * the current items are merged in. Example: current map M, registry holding A under "a".
     * selectCache("a", true) gives A the listeners, calls A.mergeFrom(M), makes A current and sets
     * currentFile to "a".
     */
    void selectCache(String name, boolean mergeWithCurrent)
    {
        AudioCacheMap map = getCache(name);
        if (map == null)
        {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
            cacheMap.statusListener = itemStatusListener;
            registerCache(name, cacheMap);
            // The load runs in another service and reports by broadcast, which arrives on the main
            // thread after this method has already set currentFile. The loader receiver therefore
            // sees filename equal to currentFile and takes its selectCache branch.
            loadFile(name);
        } else
        {
            map.deleteListener = mapDeleteListener;
            map.statusListener = itemStatusListener;

            // merge the items of the current map into the selected one
            if (mergeWithCurrent && (cacheMap != null) && (map != cacheMap))
            {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = name;
    }
//=====================================================================================================================
// download
//=====================================================================================================================

    private Set<String> pendingDownloads;
    /**
     * Counts foreground holds. It goes up once per started download in startForegroundNotification
     * and down once per download end that counts toward this service. When it reaches zero or
     * less, it is clamped to 0, the cache is saved if changed, and the foreground notification is
     * removed. pendingDownloads holds the URIs of those downloads; the set is dropped to null
     * whenever it empties.
     */
    private int activeDownloadCount;

    // return true if the file in the key is currently being downloaded
    boolean isDownloading(String from)
    {
        // A null set means nothing is pending. A null URI is reported as not downloading instead
        // of being looked up.
        return (pendingDownloads != null && from != null && pendingDownloads.contains(from));
    }

    /**
     * The set is created lazily. Adding a URI that is already present leaves it unchanged, so the
     * repeated call from the DOWNLOADING broadcast does no harm.
     */
    private void addPendingDownload(String from)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(from);
    }

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    @Override
    public boolean download(String from)
    {
        return downloadFile(from, false, false, null);
    }

    /**
     * A single builder is reused, so the start notification and every PROGRESS update share one
     * channel, the "audio_cache" channel created in onCreate on Android O and later. It is
     * ongoing, alerts only once and shows no time. Callers reset the content text or progress each
     * time they build from it.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call raises the counter. Because the notification id is always the same, repeated calls
     * replace the one notification instead of adding more.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // return true if the request is handled: already downloading, already in cache or download started
    @Override
    public boolean downloadFile(String from, boolean forceOverwrite, boolean autoPlayAfter, PendingIntent pending)
    {
        // return true if already downloading and no need to perform any action
        if (isDownloading(from)) return true;

        // With no map, or a null or empty URI, nothing is touched and the method returns false.
        if ((cacheMap != null) && (from != null) && (from.length() > 0))
        {
            // forceOverwrite skips this shortcut. A cached entry whose file no longer exists on
            // disk also falls through to a new download.
            if (!forceOverwrite && (cacheMap.isCached(from)))
            {
                String aPath = cacheMap.getItemPath(from);
                if ((new File(aPath)).exists())
                {
                    // already downloaded, just mark it ready and report it
                    cacheMap.setStatus(from, CacheItem.Status.READY);
                    // Only reached when the file is really present. The item is set to READY and
                    // announced as already cached, and no download or foreground hold starts.
                    broadcastAlreadyInCache(from, aPath);
                    return true;
                }
            }
            // do not attempt download if not connected
            if (NetworkStatus.isOnline())
            {
                // When offline, this block is skipped and the method returns false without
                // changing the item's status. When online, the item becomes QUEUED before its
                // directory and path are prepared.
                cacheMap.setStatus(from, CacheItem.Status.QUEUED);
                (new File(cacheMap.getDirectory())).mkdirs();

                // first prepare the regular path name at time of original download
                String aPath = cacheMap.createPath(from);
                // The path is stored in the map first, and TO_PATH is then read back from the map.
                // This way the downloader writes exactly where the map will later look for the
                // file.
                cacheMap.setPath(from, aPath);

                // Declare the intent and set the original from URI as well as the final path
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.jalravel.moamin.extra.FROM_URI", from);
                i.putExtra("com.jalravel.moamin.extra.TO_PATH", cacheMap.getItemPath(from));
                i.putExtra("com.jalravel.moamin.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.jalravel.moamin.extra.AUTOPLAY", autoPlayAfter);
                // Tags the download with the cache name that is current when it starts. When the
                // result comes back, the receiver compares this with currentFile to decide whether
                // the file belongs to the current map or must be handed to AudioCacheUpdater.
                i.putExtra("com.jalravel.moamin.extra.AUDIO_CACHE_FILENAME", currentFile);
                i.putExtra("com.jalravel.moamin.extra.TIMESTAMP", System.currentTimeMillis());
                // The autoplay PendingIntent is only attached when given. The receivers look for
                // it only when AUTOPLAY is true.
                if (pending != null) i.putExtra("com.jalravel.moamin.extra.AUTOPLAY_INTENT", pending);
                // do not overwrite existing files
                i.putExtra("com.jalravel.moamin.extra.OVERWRITE", false);
                // Responses with these MIME types are listed as unacceptable to the downloader.
                // Here that is only text/html.
                ArrayList<String> blackList = new ArrayList<>();
                // reject text/html responses
                blackList.add("text/html");
                i.putStringArrayListExtra("com.jalravel.moamin.extra.UNACCEPTABLE_MIME_TYPES", blackList);
                // Only a started download holds the foreground; its content text is cleared of any
                // earlier file name.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                // The foreground hold is taken just before the worker starts, and only on this
                // path. The already-cached and offline cases never raise the counter.
                startService(i);
                // Recording the URI after the start makes isDownloading true for it. A second
                // request for the same URI then returns true at the top without starting another
                // worker or raising the counter.
                addPendingDownload(from);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when there is a map, the URI is non-empty, the device is online and the
     * item is cached. The actual result of deleting the file comes later as a broadcast. Example:
     * a cached item whose file is already gone is reset to not downloaded and READY at once, with
     * no broadcast. A cached item with an empty path changes nothing, yet still returns true.
     */
    @Override
    public boolean deleteFile(String from)
    {
        if (cacheMap != null && from != null && from.length() > 0)
        {
            if (NetworkStatus.isOnline())
            {
                if (cacheMap.isCached(from))
                {
                    String path = cacheMap.getItemPath(from);
                    // if no path exists, there is no need to try deleting file path at all
                    if (path != null && (path.length() > 0))
                    {
                        if ((new File(path)).exists())
                        {
                            // Deletion runs in FileDeleteTask with a callback. On success the item
                            // is marked not downloaded and READY, and a DELETED broadcast carries
                            // the URI and path. On failure an ERROR broadcast names the path.
                            new FileDeleteTask(result ->
                            {
                                if (result)
                                {
                                    cacheMap.setDownloaded(from, false);
                                    cacheMap.setStatus(from, CacheItem.Status.READY);
                                    broadcastDeleted(from, path);
                                } else
                                    broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                            }).execute(path);
                        } else
                        {
                            cacheMap.setDownloaded(from, false);
                            cacheMap.setStatus(from, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

//=====================================================================================================================
// cache save / load options
//=====================================================================================================================

    // remember when cache was last changed and saved to know whether we need to re-write to disk
    private long lastChangedTime;
    /**
     * Set only when the saver reports SAVED for the file in savingFile. A cancelled or failed save
     * leaves it unchanged.
     */
    private long lastSavedTime;
    // returns true if the cache changed since it was last saved
    private boolean isCacheChanged()
    {
        // Both times start at 0, so a new service counts as unchanged until the first status
        // change. Example: changed at 100, saved at 150, gives false. A further change at 200
        // gives true again.
        return lastChangedTime > lastSavedTime;
    }

//=====================================================================================================================
// cache map status broadcast helpers
//=====================================================================================================================

    final void broadcastDeleted(String from, String path)
    {
        // All broadcast helpers go through LocalBroadcastManager, so only receivers registered
        // with it inside this app process get them. Each intent carries CATEGORY_DEFAULT and the
        // URI and path extras that the matching receivers read.
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.jalravel.moamin.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.jalravel.moamin.extra.FROM_URI", from);
        deletedIntent.putExtra("com.jalravel.moamin.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    final void broadcastDownloaded(String from, String path)
    {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.jalravel.moamin.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.jalravel.moamin.extra.FROM_URI", from);
        downloadedIntent.putExtra("com.jalravel.moamin.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Sent by downloadFile when the file is already on disk. No download started, so nothing is
     * added to the pending set.
     */
    private void broadcastAlreadyInCache(String from, String path)
    {
        Intent cachedIntent = new Intent();
        cachedIntent.setAction("com.jalravel.moamin.AudioCache.broadcast.ALREADY_IN_CACHE");
        cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cachedIntent.putExtra("com.jalravel.moamin.extra.FROM_URI", from);
        cachedIntent.putExtra("com.jalravel.moamin.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(cachedIntent);
    }

    /**
     * Sent after a load has been applied as the current cache, and after a merge-and-delete has
     * folded the named file into the current cache.
     */
    final void broadcastLoaded(String filename)
    {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.jalravel.moamin.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.jalravel.moamin.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Used when a save or load of the file being worked on reports cancellation. Download
     * cancellations reach the app only through the STATUS_CHANGE sent by the item status listener.
     */
    final void broadcastCancelled(String filename)
    {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.jalravel.moamin.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.jalravel.moamin.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Sent when the downloader reports it has begun, after the item's status has become
     * DOWNLOADING.
     */
    private void broadcastDownloading(String from, String path)
    {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.jalravel.moamin.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.jalravel.moamin.extra.FROM_URI", from);
        downloadingIntent.putExtra("com.jalravel.moamin.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(downloadingIntent);
    }

    /**
     * Carries no ERROR_MESSAGE, and its FILE extra is an empty string. Used where no message came
     * back, and for failed saves and loads.
     */
    final void broadcastError()
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.jalravel.moamin.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.jalravel.moamin.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Carries a message and the URI it concerns. Used for failed deletions and for download errors
     * that arrive with a message.
     */
    final void broadcastErrorMessage(String from, String message)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.jalravel.moamin.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.jalravel.moamin.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.jalravel.moamin.extra.FILE", from);
        broadcastManager.sendBroadcast(errorIntent);
    }

//=====================================================================================================================
// service life cycle
//=====================================================================================================================

    LocalBroadcastManager broadcastManager;
    /**
     * Each receiver listens to one worker's broadcasts. They are created and registered in
     * onCreate and unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Each bind returns a ServiceBinder built from this instance, so bound clients call the
     * AudioCacheApi methods directly on it.
     */
    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    /**
     * The order of steps matters. The broadcast manager must exist before any listener or receiver
     * can send. The static cache directory is set to the app cache directory before any download
     * or load runs. The channel must exist before the "audio_cache" notification is shown.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        AudioCacheMap.cacheDirectory = getCacheDir().getAbsolutePath();

        // Notification channels only exist from Android O onward. This one is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel audioChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            audioChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioChannel.setShowBadge(false);
            audioChannel.enableLights(false);
            audioChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioChannel);
        }

        // Replaces a missing map, or the shared empty placeholder, so that the listener attached
        // next never lands on the shared emptyMap object.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap)
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);

        cacheMap.statusListener = itemStatusListener;

        // Each receiver is created and registered only when its field is null, so no receiver is
        // registered twice. Every filter also requires CATEGORY_DEFAULT.
        if (downloaderReceiver == null)
        {
            final IntentFilter filters = new IntentFilter("com.jalravel.moamin.FileDownloader.broadcast.DOWNLOADED");
            filters.addAction("com.jalravel.moamin.FileDownloader.broadcast.DOWNLOADING");
            filters.addAction("com.jalravel.moamin.FileDownloader.broadcast.PROGRESS");
            filters.addAction("com.jalravel.moamin.FileDownloader.broadcast.CANCELLED");
            filters.addAction("com.jalravel.moamin.FileDownloader.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filters);
        }
        if (saverReceiver == null)
        {
            final IntentFilter filters = new IntentFilter("com.jalravel.moamin.AudioCacheSaver.broadcast.SAVED");
            filters.addAction("com.jalravel.moamin.AudioCacheSaver.broadcast.CANCELLED");
            filters.addAction("com.jalravel.moamin.AudioCacheSaver.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filters);
                // Starting with "" instead of null marks no save as running. The loader's field is
                // treated the same way below.
                savingFile = "";
            }
        }
        if (loaderReceiver == null)
        {
            final IntentFilter filters = new IntentFilter("com.jalravel.moamin.AudioCacheLoader.broadcast.LOADED");
            filters.addAction("com.jalravel.moamin.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filters.addAction("com.jalravel.moamin.AudioCacheLoader.broadcast.CANCELLED");
            filters.addAction("com.jalravel.moamin.AudioCacheLoader.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filters);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null)
        {
            final IntentFilter filters = new IntentFilter("com.jalravel.moamin.AudioCacheUpdater.broadcast.SAVED");
            filters.addAction("com.jalravel.moamin.AudioCacheUpdater.broadcast.CANCELLED");
            filters.addAction("com.jalravel.moamin.AudioCacheUpdater.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filters);
        }
    }

    /**
     * Unregistering first stops worker broadcasts from reaching a service that is being torn down.
     * saveCache must run before cacheMap is nulled because it reads cacheMap and currentFile.
     * Listeners are detached because the map may still be held in the static registry after the
     * service is gone.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCache();
        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Dispatches on the intent's action. START only makes sure the service is running. The
     * empty-name fallback to currentFile applies only to SAVE_CACHE and LOAD_CACHE.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        if (action.equals("com.jalravel.moamin.AudioCache.action.START"))
        {

        } else if (action.equals("com.jalravel.moamin.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.jalravel.moamin.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty, startSaver
            // ignores the request.
            if ((fileName == null || (fileName.length() == 0)) && (currentFile != null) && (currentFile.length() > 0))
                fileName = currentFile;
            // Without ONLY_IF_CHANGED, or with it set to false, the save always starts. With it
            // set to true, the save starts only after a change newer than the last SAVED.
            if (!intent.getBooleanExtra("com.jalravel.moamin.extra.ONLY_IF_CHANGED", false) || isCacheChanged())
                saveFile(fileName);
        } else if (action.equals("com.jalravel.moamin.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.jalravel.moamin.extra.FILENAME");
            if ((fileName == null || (fileName.length() == 0)) && (currentFile != null) && (currentFile.length() > 0))
                fileName = currentFile;
            loadFile(fileName);
        } else if (action.equals("com.jalravel.moamin.AudioCache.action.SET_ITEM"))
        {
            // STATUS must be a Status constant's name, as produced by the status broadcast.
            setItemStatus(intent.getStringExtra("com.jalravel.moamin.extra.FROM_URI"),
                    CacheItem.Status.valueOf(intent.getStringExtra("com.jalravel.moamin.extra.STATUS")));
        } else if (action.equals("com.jalravel.moamin.AudioCache.action.DOWNLOAD"))
        {
            // Same path as the API call. OVERWRITE and AUTOPLAY default to false, and the autoplay
            // PendingIntent may be absent.
            downloadFile(intent.getStringExtra("com.jalravel.moamin.extra.FROM_URI"),
                    intent.getBooleanExtra("com.jalravel.moamin.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.jalravel.moamin.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.jalravel.moamin.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.jalravel.moamin.AudioCache.action.DELETE"))
        {
            deleteFile(intent.getStringExtra("com.jalravel.moamin.extra.FROM_URI"));
        }
        // do not restart the service if it is killed
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

//=====================================================================================================================
// Downloader broadcast receiving
//=====================================================================================================================

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles the downloader's five broadcasts. For each action, the URI is only acted on when
         * the download was tagged with the current cache's name or the current map already knows
         * the URI. A DOWNLOADED result for another cache is also passed on to AudioCacheUpdater.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            String aCache = intent.getStringExtra("com.jalravel.moamin.extra.AUDIO_CACHE_FILENAME");
            // A null cache name is never treated as current, even though currentFile may be empty.
            boolean isCurrentCache = (aCache != null) && aCache.equals(currentFile);

            if ("com.jalravel.moamin.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String from = intent.getStringExtra("com.jalravel.moamin.extra.FROM_URI");
                if ((from != null) && (from.length() > 0))
                {
                    // only handle items of the current cache or items known to the cache map
                    if (isCurrentCache || cacheMap.contains(from))
                    {
                        final String to = intent.getStringExtra("com.jalravel.moamin.extra.TO_PATH");
                        // The status change reaches the app as STATUS_CHANGE through the status
                        // listener. The explicit DOWNLOADING broadcast that follows adds the
                        // target path.
                        cacheMap.setStatus(from, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(from);
                        // broadcast downloading to UI notifying state has changed
                        broadcastDownloading(from,to);
                    }
                }
            }

            if ("com.jalravel.moamin.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String from = intent.getStringExtra("com.jalravel.moamin.extra.FROM_URI");
                if ((from != null) && (from.length() > 0))
                {
                    // only handle items of the current cache or items known to the cache map
                    if (isCurrentCache || cacheMap.contains(from))
                    {
                        final String to = intent.getStringExtra("com.jalravel.moamin.extra.TO_PATH");
                        // Marked downloaded before the status change, so anything reacting to
                        // DOWNLOADED through the status listener sees the flag already set.
                        cacheMap.setDownloaded(from, true);
                        cacheMap.setStatus(from, CacheItem.Status.DOWNLOADED);

                        // send the autoplay intent if requested
                        if (intent.getBooleanExtra("com.jalravel.moamin.extra.AUTOPLAY", false))
                        {
                            // The autoplay PendingIntent is only fired when AUTOPLAY is true. If
                            // it has been cancelled in the meantime, the exception is swallowed.
                            PendingIntent pending = intent.getParcelableExtra("com.jalravel.moamin.extra.AUTOPLAY_INTENT");
                            if (pending != null)
                            {
                                try
                                {
                                    pending.send();
                                } catch (PendingIntent.CanceledException e)
                                {
                                    // ignored, the intent is no longer valid
                                }
                            }
                        }

                        // Decides whether this result releases a foreground hold: it does for the
                        // current cache, or for another cache's URI that is still pending. This
                        // must be worked out before the URI is removed from the set below;
                        // otherwise isDownloading would always be false here for other caches.
                        // Example: cache "b" is not current and its URI is pending. The result
                        // counts, the counter drops from 1 to 0, the cache is saved and the
                        // foreground notification is removed.
                        boolean indicateSubActivity = true;
                        if (!isCurrentCache && !isDownloading(from)) indicateSubActivity = false;
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // broadcast downloaded to UI notifying state has changed
                        broadcastDownloaded(from, to);
                        // When the last counted download ends, any change is saved and
                        // stopForeground(true) removes the notification as well.
                        if (indicateSubActivity)
                        {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0)
                            {
                                activeDownloadCount = 0;
                                saveCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whenever the tag names another cache, whether or not the current map
                    // knew the URI. Such a download is recorded in that cache's own file by
                    // AudioCacheUpdater.
                    if (!isCurrentCache)
                    {
                        // the item is not owned by the current cache, hand it off to AudioCacheUpdater
                        final String to = intent.getStringExtra("com.jalravel.moamin.extra.TO_PATH");
                        // All three values must be present, because the updater is told which
                        // cache, which key and which path.
                        if ((aCache != null) && (!aCache.isEmpty()) && (from != null) && (!from.isEmpty()) && (to != null) && (!to.isEmpty()))
                        {
                            Intent updateIntent = new Intent("com.jalravel.moamin.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras are copied, including AUTOPLAY and
                            // the autoplay PendingIntent. The updater's SAVED broadcast can then
                            // fire autoplay through the updater receiver. The cache, key and path
                            // are then set under the updater's own names.
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.jalravel.moamin.extra.AUDIO_CACHE_FILENAME", aCache);
                            updateIntent.putExtra("com.jalravel.moamin.extra.KEY", from);
                            updateIntent.putExtra("com.jalravel.moamin.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // Shows progress on the same notification as the foreground hold. It changes no map
            // state and no counter.
            if ("com.jalravel.moamin.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String from = intent.getStringExtra("com.jalravel.moamin.extra.FROM_URI");
                if ((from != null) && (from.length() > 0))
                {
                    // only handle items of the current cache or items known to the cache map
                    if (isCurrentCache || cacheMap.contains(from))
                    {
                        final long progress = intent.getLongExtra("com.jalravel.moamin.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.jalravel.moamin.extra.TOTAL_BYTES", 0);

                        final String to = intent.getStringExtra("com.jalravel.moamin.extra.TO_PATH");
                        // Keeps only the last path segment. It splits on '/' and falls back to
                        // '\\' only when there is no '/'. Example: "dir/song.mp3" gives
                        // "song.mp3". A null path shows empty text.
                        String name = "";
                        if (to != null)
                        {
                            name = to;
                            int slashIndex = name.lastIndexOf('/');
                            if (slashIndex < 0) slashIndex = name.lastIndexOf('\\');
                            if (slashIndex >= 0) name = name.substring(slashIndex + 1);
                        }
                        // Bytes are cast to int for the progress bar. The last value built stays
                        // in the shared builder until the next download start clears the text.
                        Notification notification = getNotificationBuilder()
                                .setContentText(name).setProgress((int) total, (int) progress, false)
                                .build();
                        // Using the same id as startForeground updates the one notification in
                        // place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Unlike DOWNLOADED, the URI is removed from the pending set only when the result
            // counts toward the foreground hold.
            if ("com.jalravel.moamin.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String from = intent.getStringExtra("com.jalravel.moamin.extra.FROM_URI");
                if ((from != null) && (from.length() > 0))
                {
                    // only handle items of the current cache or items known to the cache map
                    if (isCurrentCache || cacheMap.contains(from))
                    {
                        cacheMap.setStatus(from, CacheItem.Status.CANCELLED);
                        boolean indicateSubActivity = true;
                        if (!isCurrentCache && !isDownloading(from)) indicateSubActivity = false;
                        if (indicateSubActivity)
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0)
                            {
                                activeDownloadCount = 0;
                                saveCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.jalravel.moamin.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String from = intent.getStringExtra("com.jalravel.moamin.extra.FROM_URI");
                if ((from != null) && (from.length() > 0))
                {
                    if (isCurrentCache || cacheMap.contains(from))
                    {
                        // first update status and broadcast status change with ERROR state, then broadcast
                        // the error
                        cacheMap.setStatus(from, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.jalravel.moamin.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0))
                            broadcastErrorMessage(from, message);
                        else
                            broadcastError();

                        // Uses the same rule as the other branches: only the current cache's
                        // downloads, or another cache's still pending URIs, release a hold and may
                        // stop the foreground notification.
                        boolean indicateSubActivity = true;
                        if (!isCurrentCache && !isDownloading(from)) indicateSubActivity = false;
                        if (indicateSubActivity)
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0)
                            {
                                activeDownloadCount = 0;
                                saveCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows the running save. Only broadcasts whose FILENAME matches savingFile count, so late
     * reports from earlier saves are dropped. Every outcome clears savingFile and then loads any
     * queued file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.jalravel.moamin.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.jalravel.moamin.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    // Only a successful save moves the saved time. After a cancelled or failed
                    // save, isCacheChanged stays true, so the next saveCache tries again.
                    lastSavedTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.jalravel.moamin.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.jalravel.moamin.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Clearing the name before the queued load means a save of the same name can
                    // start again right away.
                    savingFile = "";
                    // load the queued cache file once saving is done
                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.jalravel.moamin.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.jalravel.moamin.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.jalravel.moamin.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.jalravel.moamin.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Saves the current map under the given name. An empty name or a save already running for that
     * name is ignored.
     */
    void saveFile(String filename)
    {
        startSaver(filename, cacheMap);
    }

    // ===================== saving and loading ==================================================
    private void startSaver(String filename, AudioCacheMap cacheMap)
    {
        // Proceeds only for a non-empty name, an existing map, and a name different from the save
        // in progress. A save of another name can start while one is running and replaces
        // savingFile.
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFile))
        {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the file name, so the map is first placed in the static
            // registry under that name, where getCache can find it.
            registerCache(filename, cacheMap);
            saveIntent.putExtra("com.jalravel.moamin.extra.FILENAME", filename);
            // The name is recorded before the worker starts, so its broadcasts, which arrive
            // later, always find it set.
            savingFile = filename;
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Applies the loader's results. A normal load of the current file's name selects the loaded
     * map. A merge-and-delete load folds the current map into the loaded one, drops the loaded
     * file and keeps the current name. Failures and cancellations are reported only for the file
     * in loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.jalravel.moamin.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.jalravel.moamin.extra.FILENAME");
                // check if it is a merge & delete request
                if (intent.getBooleanExtra("com.jalravel.moamin.extra.MERGE_AND_DELETE", false))
                {
                    // merge the current cache map into the loaded one, select it and delete the loaded file
                    boolean deleted = false;
                    // Merging requires a non-empty name that differs from currentFile. The named
                    // file must also have a map in the registry by now; otherwise nothing changes
                    // and nothing is broadcast.
                    if (filename != null && (filename.length() > 0) && (!filename.equals(currentFile)))
                    {
                        AudioCacheMap loadedMap = AudioCacheService.getCache(filename);
                        if (loadedMap != null)
                        {
                            // update cache
                            loadedMap.deleteListener = mapDeleteListener;
                            loadedMap.statusListener = itemStatusListener;
                            if (loadedMap != cacheMap && cacheMap != null)
                            {
                                loadedMap.mergeFrom(cacheMap);
                            }
                            // The loaded map becomes current but is registered under currentFile,
                            // not under its own name. The current name now points at the merged
                            // items. Example: current "main", loaded "old". The old map takes
                            // main's items, becomes current and is registered as "main". "old" is
                            // then dropped from the registry, its file deleted and "notfound_old"
                            // set to true.
                            cacheMap = loadedMap;
                            AudioCacheService.registerCache(currentFile, cacheMap);

                            // delete file in this case
                            final File f = getFileStreamPath(filename);
                            final String path = f.getAbsolutePath();
                            if (f.exists()) {
                                // the result is ignored
                                (new FileDeleteTask(result -> { })).execute(path);
                            }
                            // mark the file as not found
                            final String key = "notfound_" + filename;
                            // The preference flag is set on this path and on FILE_NOT_FOUND during
                            // a merge.
                            SharedPreferences prefs = getSharedPreferences(
                                    "AudioCacheService", Context.MODE_PRIVATE);
                            if (prefs != null) {
                                SharedPreferences.Editor editor = prefs.edit();
                                if (editor != null) {
                                    editor.putBoolean(key, true);
                                    editor.apply();
                                }
                            }
                            if (caches != null)
                                caches.remove(filename);
                            deleted = true;
                        }
                    }
                    // Stamping the change lets the next saveCache write the merged map to
                    // currentFile.
                    if (deleted) {
                        lastChangedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename != null && filename.length() > 0 && filename.equals(currentFile))
                {
                    // The registry holds whatever map is now under the name. If that differs from
                    // the current map, the items gathered in the current map while the load ran
                    // are merged into it before it becomes current.
                    selectCache(filename, true);
                    if (filename.equals(queuedFile)) queuedFile = "";
                    lastChangedTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFile = "";
                } else if (filename != null && filename.equals(loadingFile))
                {
                    // The loader registered the map of a cache other than the current one, so it is
                    // not applied, but its load has ended and the name can be loaded again.
                    loadingFile = "";
                }


            } else if ("com.jalravel.moamin.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Only a cancel for the file being loaded is announced and releases the name.
                String filename = intent.getStringExtra("com.jalravel.moamin.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.jalravel.moamin.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.jalravel.moamin.extra.FILENAME");
                // handle differently if it was a merge
                if (intent.getBooleanExtra("com.jalravel.moamin.extra.MERGE_AND_DELETE", false))
                {
                    // mark the file as not found
                    if (filename != null && filename.length() > 0)
                    {
                        final String key = "notfound_" + filename;
                        SharedPreferences prefs = getSharedPreferences(
                                "AudioCacheService", Context.MODE_PRIVATE);
                        if (prefs != null) {
                            SharedPreferences.Editor editor = prefs.edit();
                            if (editor != null) {
                                editor.putBoolean(key, true);
                                editor.apply();
                            }
                        }
                    }
                } else
                {
                    if (filename != null && filename.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.jalravel.moamin.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.jalravel.moamin.extra.FILENAME");
                // handle differently if it was a merge
                if (!intent.getBooleanExtra("com.jalravel.moamin.extra.MERGE_AND_DELETE", false))
                {
                    if (filename != null && filename.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    // starts AudioCacheLoader for the file unless it is already being loaded
    void loadFile(String filename)
    {
        // Ignores empty names and a repeat request for the file already loading. The name is
        // recorded before the loader starts, so its broadcasts always find it.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile))
        {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.jalravel.moamin.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loadIntent);
            // clear queued if it is same
            if (filename.equals(queuedFile))
                queuedFile = "";
        }
    }

    /**
     * Called when the last counted download ends and from onDestroy. It writes to currentFile only
     * when something changed since the last SAVED, and startSaver ignores an empty currentFile.
     */
    private void saveCache()
    {
        if (isCacheChanged())
        {
            startSaver(currentFile, cacheMap);
        }
    }


    /**
     * Static, so the registry belongs to the process and outlives any one service instance. It is
     * created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * An empty or null name is ignored. A null map removes the entry, and a repeated name replaces
     * the earlier map.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            if (caches == null) caches = new ConcurrentHashMap<String, AudioCacheMap>();
            if (caches != null)
            {
                if (cache != null)
                    caches.put(filename, cache);
                else
                    caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, when the registry does not yet exist, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if ((filename != null) && (filename.length() > 0) && (caches != null))
            return caches.get(filename);
        return null;
    }

    /**
     * Handles reports from AudioCacheUpdater on downloads it recorded for other caches. SAVED
     * fires the copied autoplay PendingIntent and always sends DOWNLOADED. SAVED, CANCELLED and
     * ERROR release a foreground hold only when the key is still in the pending set, so each
     * counted download lowers the counter once.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.jalravel.moamin.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String key = intent.getStringExtra("com.jalravel.moamin.extra.KEY");
                if ((key != null) && (key.length() > 0))
                {
                    final String path = intent.getStringExtra("com.jalravel.moamin.extra.PATH");

                    if (intent.getBooleanExtra("com.jalravel.moamin.extra.AUTOPLAY", false))
                    {
                        PendingIntent pending = intent.getParcelableExtra("com.jalravel.moamin.extra.AUTOPLAY_INTENT");
                        if (pending != null)
                        {
                            try
                            {
                                pending.send();
                            } catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // A key already removed by the downloader receiver only gets the DOWNLOADED
                    // broadcast here. This avoids lowering the counter a second time.
                    if (isDownloading(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(key, path);
                }
            } else if ("com.jalravel.moamin.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("com.jalravel.moamin.extra.KEY");
                // A cancelled or failed update for a key no longer pending changes nothing. One
                // still pending is removed and releases its foreground hold, the same way a
                // finished download does.
                if ((key != null) && (key.length() > 0) && isDownloading(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0)
                    {
                        activeDownloadCount = 0;
                        saveCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.jalravel.moamin.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("com.jalravel.moamin.extra.KEY");
                if ((key != null) && (key.length() > 0) && isDownloading(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0)
                    {
                        activeDownloadCount = 0;
                        saveCache();
                        stopForeground(true);
                    }
                }
            }

        }
    }
}
