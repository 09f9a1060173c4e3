/*
 * Drives a started and bound AudioCacheService through AndroidSystem, reaching it both as
 * AudioCacheApi and directly for its cacheMap. Each test gets a fresh system and service. Calls on
 * the api take effect at once on the test thread, but their broadcasts, and the work of actions
 * sent as intents, appear only after system.run().
 */
package com.jalravel.moamin;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// start, bind, delete, set an item, eviction
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    static final String ACTION = "com.jalravel.moamin.AudioCache.action.";
    static final String EXTRA = "com.jalravel.moamin.extra.";

    AndroidSystem system;
    AudioCacheService service;
    AudioCacheApi api;

    @Before
    public void start()
    {
        system = new AndroidSystem();
        service = system.startAudioCache();
        api = service;
    }

    @After
    public void stop() { system.stop(); }

    /**
     * Creates missing parent folders, so it can also turn a path into a folder by writing
     * path/inside.
     */
    static File file(String path, String text) throws IOException
    {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(text.getBytes("UTF-8")); }
        return file;
    }

    // an item downloaded to a file that exists
    File downloaded(String key) throws IOException
    {
        File f = file(service.cacheMap.createPath(key), key);
        // The path is set on cacheMap itself because AudioCacheApi has no setter for it; the
        // file's content is the key.
        service.cacheMap.setPath(key, f.getPath());
        api.markItemDownloaded(key, true);
        return f;
    }

    Intent action(String name, String key)
    {
        // Every action names its item by FROM_URI.
        return new Intent(system.app, AudioCacheService.class).setAction(ACTION + name).putExtra(EXTRA + "FROM_URI", key);
    }

    @Test
    public void startMakesTheChannelAndTheMapInTheCacheFolder()
    {
        NotificationManager manager = (NotificationManager) system.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
        assertEquals(system.app.getCacheDir().getAbsolutePath(), api.getCachePath());
    }

    @Test
    public void boundApiChangesAnItemAndBroadcastsTheStatus()
    {
        api.setItemSizeAndStatus("http://h/a.mp3", 7, CacheItem.Status.QUEUED);
        // Needed before reading broadcasts, because the STATUS_CHANGE is received only when the
        // main looper is idled.
        system.run();
        Intent change = system.last("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        // FILE carries the item's key, which is its source URI.
        assertEquals("http://h/a.mp3", change.getStringExtra(EXTRA + "FILE"));
        assertEquals(7, api.getItem("http://h/a.mp3").size);
        assertTrue(api.hasItem("http://h/a.mp3"));
        assertEquals(new File(system.app.getCacheDir(), "a.mp3").getPath(), service.cacheMap.createPath("http://h/a.mp3"));
    }

    @Test
    public void deleteRemovesTheFileAndMarksTheItemReady() throws IOException
    {
        File f = downloaded("http://h/d.mp3");
        api.setItemStatus("http://h/d.mp3", CacheItem.Status.DOWNLOADED);
        // Sent as an intent, so startService runs all the resulting work before the asserts.
        system.startService(action("DELETE", "http://h/d.mp3"));
        assertFalse(f.exists());
        assertEquals(f.getPath(), system.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(api.isCached("http://h/d.mp3"));
        assertEquals(CacheItem.Status.READY, api.getItem("http://h/d.mp3").status);
    }

    @Test
    public void deleteOfAGoneFileOnlyMarksAndAFailedDeleteIsAnError() throws IOException
    {
        // The file is deleted behind the map's back, so the item is still marked downloaded.
        downloaded("http://h/gone.mp3").delete();
        assertTrue(api.deleteFile("http://h/gone.mp3"));
        system.run();
        assertFalse(api.isCached("http://h/gone.mp3"));
        // A file that is already gone counts as success: deleteFile returns true and only the mark
        // is cleared, with no DELETED broadcast.
        assertNull(system.last("DELETED"));

        // a folder that is not empty cannot be deleted
        File folder = downloaded("http://h/folder");
        // The plain file at createPath is replaced by a folder of the same name that holds a file.
        folder.delete();
        file(folder.getPath() + "/inside", "x");
        assertTrue(api.deleteFile("http://h/folder"));
        system.run();
        assertEquals(system.app.getString(R.string.unable_to_delete_file, folder.getPath()),
                system.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // A failed delete leaves the item marked downloaded.
        assertTrue(api.isCached("http://h/folder"));

        // An empty key, or one the map lacks, is refused at once.
        assertFalse(api.deleteFile(""));
        assertFalse(api.deleteFile("http://h/unknown.mp3"));
    }

    @Test
    public void setItemSetsTheStatus()
    {
        // STATUS is the enum constant's name as text.
        system.startService(action("SET_ITEM", "http://h/s.mp3").putExtra(EXTRA + "STATUS", "CANCELLED"));
        assertEquals(CacheItem.Status.CANCELLED, api.getItem("http://h/s.mp3").status);
        assertEquals("CANCELLED", system.last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aFullMapDropsItsLeastRecentlyUsedItemAndItsFile() throws IOException
    {
        File oldest = downloaded("http://h/0.mp3");
        // stuck becomes a folder with a file inside, so deleting it on eviction fails.
        File stuck = downloaded("http://h/stuck");
        stuck.delete();
        file(stuck.getPath() + "/inside", "x");
        // With N = getDefaultCacheSize(), this brings the map to N items. Each setter touches its
        // key, so after the getItem below the order from oldest is stuck, 1.mp3 … N-2.mp3, 0.mp3.
        for (int i = 1; i < AudioCacheService.getDefaultCacheSize() - 1; i++) api.setItemSize("http://h/" + i + ".mp3", i);
        api.getItem("http://h/0.mp3");  // now the most recently used

        // Item N+1 evicts stuck: its failed delete shows up as ERROR with the
        // unable_to_delete_file message, and the item is gone anyway.
        api.setItemSize("http://h/new.mp3", 1);
        system.run();
        assertFalse(api.hasItem("http://h/stuck"));
        assertEquals(system.app.getString(R.string.unable_to_delete_file, stuck.getPath()),
                system.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // Two more items evict 1.mp3 and 2.mp3, which were never downloaded, so no file is touched
        // and DELETED is never sent; 0.mp3 survives because it was used last.
        api.setItemSize("http://h/newer.mp3", 1);
        api.setItemSize("http://h/newest.mp3", 1);
        system.run();
        assertFalse(api.hasItem("http://h/1.mp3"));
        assertTrue(api.hasItem("http://h/0.mp3"));
        assertTrue(oldest.exists());
        assertNull(system.last("DELETED"));
    }
}
