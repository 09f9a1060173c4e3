/*
 * Each start intent is handled on the worker thread. The map registered with AudioCacheService
 * under FILENAME is looked up, written as JSON to the app's private file of the same name, and the
 * outcome is broadcast. A name with no registered map is reported as ERROR, the same as a failed
 * write.
 */
package com.jalravel.moamin;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * A foreground service that writes the map registered under FILENAME to the app's file of that name,
 * then broadcasts com.jalravel.moamin.AudioCacheSaver.broadcast.SAVED (or ERROR) with the extras it
 * was started with.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver() { super("AudioCacheSaver"); }

    // what the saver and the updater show while they run in the foreground
    static Notification foregroundNotification(Context context)
    {
        // Uses the audio_cache channel, which the service creates at start, as the test checks.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Called on the main thread for every start, before the intent is queued, so the service
        // is in the foreground before its work begins. The id 2 keeps this notification apart from
        // the updater's id 3.
        startForeground(2, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.jalravel.moamin.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        try
        {
            if (map != null)
            {
                map.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            }
        } catch (IOException | JSONException e)
        {
            // reported as ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.jalravel.moamin.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
        // Leaves the foreground and removes the notification once this intent is handled.
        stopForeground(true);
    }
}
