/*
 * Each step prints only the broadcasts that arrived since the previous step, because print returns
 * how many it has shown. Actions become AudioCacheService intents that carry the URL as FROM_URI,
 * while select calls the service directly. A step that is waited for goes through startService and
 * run(). A step marked & is handed to onStartCommand alone, so the work it starts runs with the
 * next step that is waited for.
 */
package com.jalravel.moamin;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.TreeSet;

/**
 * The README's start, run under Robolectric:
 * mvn -q test -Dtest=AudioCacheStart -Dstart="CACHE ACTION..."
 * It acts as the app component that uses AudioCacheService: it starts and binds the service, selects
 * CACHE, sends the actions in order (download:URL, delete:URL, set:URL=STATUS, save, load, select:NAME;
 * an action ending in & is not waited for) and prints every AudioCache broadcast with its extras, then
 * the files in the cache folder and the saved caches.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart
{
    @Test
    public void start() throws IOException
    {
        // With no start property, the cache is audio and no actions run.
        String[] args = System.getProperty("start", "audio").trim().split("\\s+");
        AndroidSystem system = new AndroidSystem();
        AudioCacheService service = system.startAudioCache();
        service.selectCache(args[0], false);
        system.run();
        int shown = print(system, 0);
        for (int i = 1; i < args.length; i++)
        {
            String arg = args[i].replaceAll("&$", "");
            // With no colon, indexOf gives -1 and value is the whole argument, as for save and
            // load.
            String value = arg.substring(arg.indexOf(':') + 1);
            Intent intent = new Intent(system.app, AudioCacheService.class)
                    .putExtra("com.jalravel.moamin.extra.FROM_URI", value.replaceAll("=[A-Z]+$", ""));
            if (arg.startsWith("download:")) intent.setAction("com.jalravel.moamin.AudioCache.action.DOWNLOAD");
            else if (arg.startsWith("delete:")) intent.setAction("com.jalravel.moamin.AudioCache.action.DELETE");
            else if (arg.startsWith("set:")) intent.setAction("com.jalravel.moamin.AudioCache.action.SET_ITEM")
                    .putExtra("com.jalravel.moamin.extra.STATUS", value.substring(value.lastIndexOf('=') + 1));
            else if (arg.equals("save")) intent.setAction("com.jalravel.moamin.AudioCache.action.SAVE_CACHE");
            else if (arg.equals("load")) intent.setAction("com.jalravel.moamin.AudioCache.action.LOAD_CACHE");
            else if (arg.startsWith("select:")) service.selectCache(value, false);
            else throw new IllegalArgumentException("unknown action " + arg);
            System.out.println("> " + args[i]);
            // an action that is not waited for reaches the service, but none of the work it starts runs yet
            if (args[i].endsWith("&"))
            {
                // deliver bypasses startService and run(): onStartCommand is called, but neither
                // the worker loopers nor the main looper are idled.
                if (intent.getAction() != null) system.deliver(intent);
            } else
            {
                if (intent.getAction() != null) system.app.startService(intent);
                system.run();
            }
            shown = print(system, shown);
        }
        // listFiles gives null for a missing folder, so both loops check for null.
        File[] files = new File(service.getCachePath()).listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            System.out.println("cache folder: " + files[i] + " (" + files[i].length() + " bytes)");
        // Prints the text of every file in the app's files folder, which is where the saver writes
        // each cache's JSON.
        files = system.app.getFilesDir().listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            System.out.println("cache " + files[i].getName() + ": " + new String(Files.readAllBytes(files[i].toPath()), "UTF-8"));
    }

    private static int print(AndroidSystem system, int from)
    {
        for (Intent intent : system.broadcasts.subList(from, system.broadcasts.size()))
        {
            StringBuilder line = new StringBuilder(intent.getAction().replace("com.jalravel.moamin.AudioCache.broadcast.", ""));
            for (String key : new TreeSet<>(intent.getExtras().keySet()))
                line.append(' ').append(key.replace("com.jalravel.moamin.extra.", "")).append('=').append(intent.getExtras().get(key));
            System.out.println(line);
        }
        return system.broadcasts.size();
    }
}
