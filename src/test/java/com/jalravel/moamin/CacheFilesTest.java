/*
 * tests how the audio cache service keeps named caches in files, using Robolectric. It covers
 * saving and loading through intents, selecting a cache that is on disk or already registered,
 * loading into another registered cache, failed loads, and the loader's merge and delete. Each
 * test gets a fresh AndroidSystem and started service in start, and stops them in stop. Requests
 * are intents built from the action and extra prefixes, and results are read back from the
 * broadcasts the system records. The saved helper leaves one item on disk with nothing in memory,
 * so later selects and loads have to read the file.
 */
package com.jalravel.moamin;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// select, save, load, merge and delete
@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest
{
    /**
     * prefix for extra names; the tests append FILENAME, ONLY_IF_CHANGED or MERGE_AND_DELETE to it
     */
    static final String EXTRA = "com.jalravel.moamin.extra.";

    AndroidSystem system;
    AudioCacheService service;

    @Before
    public void start()
    {
        system = new AndroidSystem();
        service = system.startAudioCache();
    }

    @After
    public void stop() { system.stop(); }

    Intent action(String name)
    {
        // the name is appended to the service's action prefix, so action("SAVE_CACHE") reaches the
        // save handling of AudioCacheService
        return new Intent(system.app, AudioCacheService.class).setAction("com.jalravel.moamin.AudioCache.action." + name);
    }

    // a cache saved to its file with one item, then dropped from memory as in a new process
    void saved(String name, String key)
    {
        service.selectCache(name, false);
        // work queued by the selection is run before the item is added, so the item goes into the
        // cache named here
        system.run();
        service.setItemSizeAndStatus(key, 3, CacheItem.Status.QUEUED);
        system.startService(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", name));
        assertEquals(name, system.last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // from here on the items can only come back by reading the file written above
        AudioCacheService.registerCache(name, null);
    }

    @Test
    public void saveThenLoadBringsTheItemsBack()
    {
        service.selectCache("kept", false);
        service.setItemSizeAndStatus("http://h/k.mp3", 5, CacheItem.Status.CANCELLED);
        service.markItemDownloaded("http://h/k.mp3", true);
        // ONLY_IF_CHANGED still leads to a save because the select and the item updates above
        // changed the cache; with no FILENAME the current cache's name is used
        system.startService(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals("kept", system.last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // keeping the old reference shows that LOAD_CACHE without a filename puts a new map read
        // from the file in place of the current one
        AudioCacheMap before = service.cacheMap;
        system.startService(action("LOAD_CACHE"));
        assertEquals("kept", system.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertNotSame(before, service.cacheMap);
        // isCached comes from markItemDownloaded, while the size 5 and CANCELLED status set before
        // it survive the round trip
        assertTrue(service.isCached("http://h/k.mp3"));
        assertEquals(5, service.getItem("http://h/k.mp3").size);
        assertEquals(CacheItem.Status.CANCELLED, service.getItem("http://h/k.mp3").status);
    }

    @Test
    public void selectingACacheOnDiskLoadsItsItemsAndARegisteredOneMerges()
    {
        saved("disk", "http://h/disk.mp3");
        service.selectCache("elsewhere", false);
        service.setItemStatus("http://h/else.mp3", CacheItem.Status.QUEUED);
        system.run();
        // the disk item is not in elsewhere, so the checks below can only pass by reading disk's
        // file
        assertFalse(service.hasItem("http://h/disk.mp3"));

        // selecting a name with a file on disk reads it and broadcasts LOADED; the size 3 is the
        // one set in saved
        service.selectCache("disk", false);
        system.run();
        assertEquals("disk", system.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(3, service.getItem("http://h/disk.mp3").size);

        // selecting with true merges, so the result holds the item loaded from disk and the one
        // added to elsewhere
        service.selectCache("elsewhere", true);
        assertTrue(service.hasItem("http://h/disk.mp3"));
        assertTrue(service.hasItem("http://h/else.mp3"));
    }

    @Test
    public void loadingAnotherCacheRegistersItAndItCanBeLoadedAgain()
    {
        saved("preloaded", "http://h/pre.mp3");
        service.selectCache("inUse", false);
        system.run();
        // loading a name other than the current cache registers the loaded map under that name and
        // leaves the current cache without its item
        system.startService(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "preloaded"));
        AudioCacheMap loaded = AudioCacheService.getCache("preloaded");
        assertTrue(loaded.contains("http://h/pre.mp3"));
        assertFalse(service.hasItem("http://h/pre.mp3"));

        // a second load of the same name reads the file again and registers a new map rather than
        // reusing the first
        system.startService(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "preloaded"));
        assertNotSame(loaded, AudioCacheService.getCache("preloaded"));
    }

    @Test
    public void loadingAMissingOrUnreadableFileIsAnError() throws IOException
    {
        // no file by this name exists, so the only broadcast is ERROR
        system.startService(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "nothing"));
        assertEquals(1, system.broadcasts.size());
        assertEquals("com.jalravel.moamin.AudioCache.broadcast.ERROR", system.broadcasts.get(0).getAction());

        // a file that parses but whose item has no fields also fails, and nothing is registered
        // under its name
        AudioCacheServiceTest.file(system.app.getFileStreamPath("garbled").getPath(), "{\"items\": [{}]}");
        system.startService(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "garbled"));
        assertEquals(2, system.broadcasts.size());
        assertEquals("com.jalravel.moamin.AudioCache.broadcast.ERROR", system.broadcasts.get(1).getAction());
        assertNull(AudioCacheService.getCache("garbled"));
    }

    @Test
    public void mergeAndDeleteTakesTheCurrentItemsAndDropsTheFile()
    {
        saved("old", "http://h/old.mp3");
        service.selectCache("current", false);
        service.setItemStatus("http://h/new.mp3", CacheItem.Status.QUEUED);
        system.run();

        // the loader with MERGE_AND_DELETE merges the old file's items into the current cache,
        // deletes the file, leaves nothing registered as old and sets notfound_old in the
        // preferences
        system.startService(new Intent(system.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("old", system.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.hasItem("http://h/old.mp3"));
        assertTrue(service.hasItem("http://h/new.mp3"));
        assertFalse(system.app.getFileStreamPath("old").exists());
        assertNull(AudioCacheService.getCache("old"));
        assertTrue(system.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old", false));

        // a name with no file sends no broadcast at all but still sets its notfound flag
        int count = system.broadcasts.size();
        system.startService(new Intent(system.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "never").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertEquals(count, system.broadcasts.size());
        assertTrue(system.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_never", false));
    }
}
