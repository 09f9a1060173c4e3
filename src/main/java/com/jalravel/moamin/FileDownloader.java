/*
 * Handles one download per start intent, in turn, on the IntentService worker thread. A target
 * that exists and may not be overwritten is reported DOWNLOADED at once, without touching the
 * network. Otherwise DOWNLOADING is sent, the response is checked for status 200 and for a refused
 * MIME type, and the body is copied in 64 KiB reads with a PROGRESS broadcast after each read.
 * Only a finished copy is renamed into place; any IOException deletes the part file and ends in
 * ERROR with the exception text.
 */
package com.jalravel.moamin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH off the main thread, through a part file so that TO_PATH is
 * always whole. Each step is a local broadcast com.jalravel.moamin.FileDownloader.broadcast.* that
 * carries the extras it was started with: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, and CANCELLED when
 * the service is destroyed mid-download.
 */
public class FileDownloader extends IntentService
{
    /**
     * Set on the main thread by onDestroy and read by the worker between reads, which is why it is
     * volatile.
     */
    private volatile boolean destroyed;

    public FileDownloader() { super("FileDownloader"); }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
    }

    // a result broadcast that carries the extras of the intent that started the download
    private static Intent result(Intent started, String name)
    {
        return new Intent("com.jalravel.moamin.FileDownloader.broadcast." + name)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(started);
    }

    private void send(Intent result) { LocalBroadcastManager.getInstance(this).sendBroadcast(result); }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        File to = new File(intent.getStringExtra("com.jalravel.moamin.extra.TO_PATH"));
        // an existing file is kept as it is unless it may be overwritten
        if (to.exists() && !intent.getBooleanExtra("com.jalravel.moamin.extra.OVERWRITE", false))
        {
            send(result(intent, "DOWNLOADED"));
            return;
        }
        send(result(intent, "DOWNLOADING"));
        // Example: TO_PATH /c/a.mp3 is written to /c/a.mp3.part first.
        File part = new File(to.getPath() + ".part");
        HttpURLConnection connection = null;
        boolean cancelled = false;
        try
        {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.jalravel.moamin.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.jalravel.moamin.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // Any code other than 200, including other 2xx codes, is an ERROR with a message such
            // as HTTP 404 Not Found, and no part file exists yet.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
            {
                send(result(intent, "ERROR").putExtra("com.jalravel.moamin.extra.ERROR_MESSAGE", "HTTP " + code + " " + connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.jalravel.moamin.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "text/html; charset=utf-8" becomes "text/html", so
            // the refused list must hold lower-case types without parameters.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase()))
            {
                send(result(intent, "ERROR").putExtra("com.jalravel.moamin.extra.ERROR_MESSAGE", "Unacceptable MIME type " + type));
                return;
            }
            // getContentLength returns -1 when the length is unknown, and TOTAL_BYTES then carries
            // -1.
            long total = connection.getContentLength();
            long progress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
            {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) >= 0; )
                {
                    // Checked after each read, so a chunk read after the service was destroyed is
                    // discarded rather than written.
                    cancelled = destroyed;
                    if (cancelled) break;
                    out.write(buffer, 0, n);
                    progress += n;
                    send(result(intent, "PROGRESS").putExtra("com.jalravel.moamin.extra.PROGRESS_BYTES", progress)
                            .putExtra("com.jalravel.moamin.extra.TOTAL_BYTES", total));
                }
            }
            // The streams are already closed by try-with-resources here, so the part file can be
            // deleted or renamed.
            if (cancelled)
            {
                part.delete();
                send(result(intent, "CANCELLED"));
            } else if (part.renameTo(to))
                send(result(intent, "DOWNLOADED"));
            else
                throw new IOException("Unable to move " + part + " to " + to);
        } catch (IOException e)
        {
            // Also reached by the failed rename thrown above and by a malformed FROM_URI, which
            // new URL reports as MalformedURLException.
            part.delete();
            send(result(intent, "ERROR").putExtra("com.jalravel.moamin.extra.ERROR_MESSAGE", e.toString()));
        } finally
        {
            // Runs on every path, including the early returns for a bad status code or MIME type.
            if (connection != null) connection.disconnect();
        }
    }
}
