/*
 * Runs on the IntentService worker thread, one intent at a time. A missing file gives
 * FILE_NOT_FOUND and registers nothing, and a file that fails to parse gives ERROR. Only a map
 * that was read in full is registered before LOADED is sent.
 */
package com.jalravel.moamin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's file named FILENAME into a new map and registers it under that name with
 * AudioCacheService, then broadcasts com.jalravel.moamin.AudioCacheLoader.broadcast.LOADED,
 * FILE_NOT_FOUND or ERROR with the extras it was started with (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader() { super("AudioCacheLoader"); }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.jalravel.moamin.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "FILE_NOT_FOUND";
        if (file.exists())
        {
            try
            {
                // readFrom reports a status name that is not a CacheItem.Status as
                // IllegalArgumentException, so that case is caught with the I/O and JSON errors.
                AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(file));
                result = "LOADED";
            } catch (IOException | JSONException | IllegalArgumentException e)
            {
                result = "ERROR";
            }
        }
        // Receivers tell the results apart by the FILENAME extra carried over from the starting
        // intent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.jalravel.moamin.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
