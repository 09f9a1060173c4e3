/*
 * tests the download path of the audio cache service against an in-process HttpServer on a free
 * local port. The server records each request's Accept header. It answers .mp3 paths with a fixed
 * audio body typed audio/mpeg and other paths with a small HTML page, and it sends status 404 for
 * paths starting with /missing. The tests check the file written, the item status, the broadcasts
 * recorded by AndroidSystem and that the service leaves the foreground. They also cover being
 * offline, a cache switch during a download, and a cache file that cannot be written.
 */
package com.jalravel.moamin;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// downloads from a server on 127.0.0.1, into the current cache and into another one
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    static final String EXTRA = "com.jalravel.moamin.extra.";
    /**
     * 150000 bytes, all set to 7 in start, so a written file can be compared byte for byte
     */
    static final byte[] AUDIO = new byte[150000];

    HttpServer server;
    String url;
    /**
     * the Accept header of each request in order; its size counts how often the server was hit
     */
    final List<String> accepted = new ArrayList<>();
    AndroidSystem system;
    AudioCacheService service;

    @Before
    public void start() throws IOException
    {
        Arrays.fill(AUDIO, (byte) 7);
        // port 0 lets the system pick a free port, which is read back into url
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            accepted.add(exchange.getRequestHeaders().getFirst("Accept"));
            String path = exchange.getRequestURI().getPath();
            // the path decides body, type and status; /missing.mp3 still gets an audio body but
            // with 404, so only the status can make it fail
            byte[] body = path.endsWith(".mp3") ? AUDIO : "<html></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        system = new AndroidSystem();
        service = system.startAudioCache();
    }

    @After
    public void stop()
    {
        system.stop();
        server.stop(0);
    }

    @Test
    public void downloadFetchesIntoTheCacheThenFindsItThere() throws IOException
    {
        service.selectCache("downloads", false);
        Intent autoplay = new Intent("test.AUTOPLAY");
        // AUTOPLAY carries a PendingIntent broadcast, which is found below by its action among the
        // app's broadcasts
        system.startService(new Intent(system.app, AudioCacheService.class)
                .setAction("com.jalravel.moamin.AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", url + "a.mp3").putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(system.app, 0, autoplay, 0)));

        // DOWNLOADING and DOWNLOADED both name the same target path, and that file holds the
        // server's bytes
        String path = system.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(path, system.last("DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(Arrays.asList("audio/*"), accepted);
        assertTrue(service.isCached(url + "a.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url + "a.mp3").status);
        assertEquals("test.AUTOPLAY", shadowOf(system.app).getBroadcastIntents().get(0).getAction());
        // when the download ends the cache is saved under its name and the service is out of the
        // foreground
        assertEquals("downloads", system.last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // a second request finds the item cached and answers ALREADY_IN_CACHE with the same path,
        // without a new request, so accepted stays at 1
        assertTrue(service.download(url + "a.mp3"));
        system.run();
        assertEquals(path, system.last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, accepted.size());

        // a file that is there for an item not cached is kept as it is, not fetched again; the
        // answer from the cache above held no download, so this one's end saves the cache
        system.broadcasts.clear();
        File kept = AudioCacheServiceTest.file(service.cacheMap.createPath(url + "kept.mp3"), "kept");
        assertTrue(service.download(url + "kept.mp3"));
        system.run();
        assertTrue(service.isCached(url + "kept.mp3"));
        assertEquals("downloads", system.last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // the length 4 is that of the text written, not 150000, so the file was not fetched again
        // over it
        assertEquals(4, kept.length());
        assertEquals(1, accepted.size());
    }

    @Test
    public void refusedTypesAndHttpErrorsEndInError()
    {
        // "page" has no .mp3, so the server sends text/html; that type is refused, the item ends
        // in ERROR and no file is left
        assertTrue(service.download(url + "page"));
        system.run();
        assertEquals(CacheItem.Status.ERROR, service.getItem(url + "page").status);
        assertTrue(system.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.cacheMap.createPath(url + "page")).exists());

        // a 404 ends in ERROR with a message starting "HTTP 404", and the item is not cached
        assertTrue(service.download(url + "missing.mp3"));
        system.run();
        assertEquals(CacheItem.Status.ERROR, service.getItem(url + "missing.mp3").status);
        assertTrue(system.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("HTTP 404"));
        assertFalse(service.isCached(url + "missing.mp3"));
    }

    @Test
    public void offlineNothingStarts()
    {
        // a connectivity broadcast with no connectivity makes downloadFile return false and start
        // no service
        system.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        system.run();
        try
        {
            assertFalse(service.downloadFile(url + "a.mp3", false, false, null));
            assertNull(shadowOf(system.app).getNextStartedService());
        } finally
        {
            // a plain connectivity broadcast brings the online state back even when an assertion
            // fails, which isOnline confirms
            system.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            system.run();
        }
        assertTrue(NetworkStatus.isOnline());
    }

    @Test
    public void aDownloadThatEndsInAnotherCacheIsWrittenToItsFile() throws Exception
    {
        // the download starts while first is selected and ends after second is selected
        service.selectCache("first", false);
        assertTrue(service.download(url + "b.mp3"));
        service.selectCache("second", false);
        system.run();

        assertEquals(url + "b.mp3", system.last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.hasItem(url + "b.mp3"));
        // reading first's file back shows the item cached, with the full body at its path
        AudioCacheMap first = AudioCacheMap.readFrom(system.app.getFileStreamPath("first"));
        assertTrue(first.isCached(url + "b.mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(first.getItemPath(url + "b.mp3")).toPath()));
    }

    @Test
    public void anUpdaterThatCannotWriteEndsInError()
    {
        final List<Intent> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.jalravel.moamin.AudioCacheUpdater.broadcast.ERROR");
        // the filter adds CATEGORY_DEFAULT so updater errors sent with that category still match
        // this receiver
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(system.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent) { errors.add(intent); }
        }, filter);
        // a directory in place of the cache file makes writing "unwritable" fail when the download
        // ends after another cache is selected
        assertTrue(system.app.getFileStreamPath("unwritable").mkdirs());
        service.selectCache("unwritable", false);
        assertTrue(service.download(url + "c.mp3"));
        service.selectCache("other", false);
        system.run();

        // the error names the item as KEY, no DOWNLOADED is broadcast, the item stops downloading
        // and the service still leaves the foreground
        assertEquals(url + "c.mp3", errors.get(0).getStringExtra(EXTRA + "KEY"));
        assertNull(system.last("DOWNLOADED"));
        assertFalse(service.isDownloading(url + "c.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
