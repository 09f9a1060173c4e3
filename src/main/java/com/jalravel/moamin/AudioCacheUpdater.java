/*
 * Prefers the registered map, so the running cache and its file agree. Only when no map is
 * registered does it read the file, change that copy and write it back. Either way the path, the
 * downloaded flag and the DOWNLOADED status are set together before the whole map is written.
 */
package com.jalravel.moamin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * A foreground service that marks KEY downloaded at PATH in the cache AUDIO_CACHE_FILENAME (its
 * registered map, else the one read from its file) and writes that cache's file, for a download that
 * ended after another cache was selected. It broadcasts com.jalravel.moamin.AudioCacheUpdater.broadcast.SAVED
 * (or ERROR) with the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Same as in AudioCacheSaver, with id 3 so the two notifications stay separate.
        startForeground(3, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.jalravel.moamin.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.jalravel.moamin.extra.KEY");
        File file = getFileStreamPath(filename);
        String result = "ERROR";
        try
        {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // A missing file makes readFrom throw FileNotFoundException, which is an IOException,
            // so the outcome is ERROR and nothing is written.
            if (map == null) map = AudioCacheMap.readFrom(file);
            map.setPath(key, intent.getStringExtra("com.jalravel.moamin.extra.PATH"));
            map.setDownloaded(key, true);
            // On a registered map this may notify its status listener; a map just read from the
            // file has none.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The whole map is written, not only the changed item.
            map.writeTo(file);
            result = "SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e)
        {
            // reported as ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.jalravel.moamin.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
        stopForeground(true);
    }
}
