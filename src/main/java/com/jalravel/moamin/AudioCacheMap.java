/*
 * Keeps one cache's items in a LinkedHashMap in access order, so every get or put through item()
 * or getItem makes that key the most recently used. Each put past maxSize evicts the least
 * recently used entry inside the same call. All item reads and writes are synchronized on the map,
 * and a setter for an unknown key first creates a READY item, which can itself push the oldest
 * item out. writeTo and readFrom turn the map into JSON and back, and the recency order survives
 * because items are written oldest first.
 */
package com.jalravel.moamin;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio items of one cache by key, at most maxSize of them: past that the least recently used item
 * is dropped, and the file of a downloaded one is deleted and reported to the DeleteListener.
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater keep a map in a file with writeTo and readFrom.
 */
public class AudioCacheMap
{
    public interface DeleteListener { void onDeleted(String uri, String path, boolean success); }

    /**
     * With maxSize 0, every item put into it is evicted by that same put, so it stays empty; an
     * item that item() adds is returned but not kept.
     */
    static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    // the app's cache folder, handed on by AudioCacheService.onCreate; a map without a folder of its own uses it
    static String cacheDirectory;

    /**
     * setStatus tells it only when a status really changes; null means no one listens.
     */
    StatusListener statusListener;
    DeleteListener deleteListener;

    private final int maxSize;
    private String directory;
    /**
     * The third argument, true, orders entries by access rather than by insertion, and
     * removeEldestEntry is asked after each put. Example with maxSize 3: put a, b, c, then get a,
     * then put d, and b is evicted.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
        {
            // Runs after the new entry is in, so the map holds maxSize + 1 entries for a moment;
            // at most one entry goes per put.
            if (size() <= maxSize) return false;
            CacheItem item = eldest.getValue();
            // An item that was never downloaded, or that has the default empty path, is dropped
            // without touching the disk. A failed delete is still handed on with success false,
            // for example for a folder that is not empty.
            if (item.downloaded && item.path.length() > 0)
            {
                boolean success = new File(item.path).delete();
                if (deleteListener != null) deleteListener.onDeleted(item.key, item.path, success);
            }
            // The entry leaves the map whether or not its file could be deleted.
            return true;
        }
    };

    public AudioCacheMap(int maxSize, DeleteListener deleteListener)
    {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    // the item of the key, added when missing
    private CacheItem item(String key)
    {
        // items.get counts as a use, so looking up an existing key also moves it to the most
        // recent end.
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem(key);
            // This put may evict the eldest item and delete its file before the new item is
            // returned.
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setStatus(String key, CacheItem.Status status)
    {
        CacheItem item = item(key);
        // Setting the same status again does nothing, so the listener sees only changes, never
        // repeats.
        if (item.status == status) return;
        item.status = status;
        if (statusListener != null) statusListener.onStatusChanged(key, status);
    }

    public synchronized void setSize(String key, int size) { item(key).size = size; }

    public synchronized void setSizeAndStatus(String key, int size, CacheItem.Status status)
    {
        // Both calls run under the lock already held, since Java monitors are reentrant, so no
        // other thread sees the new size without the new status.
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) { item(key).downloaded = downloaded; }

    public synchronized void setPath(String key, String path) { item(key).path = path; }

    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // An unknown key yields a fresh item that is not added: empty key and path, size 0, READY,
        // not downloaded. isCached therefore gives false for it, and getItemPath gives an empty
        // string.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) { return items.containsKey(key); }

    public synchronized boolean isCached(String key) { return getItem(key).downloaded; }

    public synchronized String getItemPath(String key) { return getItem(key).path; }

    /**
     * For an unknown key or an empty path, the name is empty.
     */
    public synchronized String getItemName(String key) { return new File(getItem(key).path).getName(); }

    /**
     * A map read from a file keeps the folder recorded in it; any other map follows cacheDirectory
     * as it stands at the time of the call.
     */
    public String getDirectory() { return directory != null ? directory : cacheDirectory; }

    // the file for the key in this map's folder, named after the URI's last segment
    public String createPath(String key)
    {
        return new File(getDirectory(), Uri.parse(key).getLastPathSegment()).getPath();
    }

    // takes copies of the other map's items, which replace its own of the same keys
    public void mergeFrom(AudioCacheMap other)
    {
        ArrayList<CacheItem> others;
        // The other map's values are copied under its own lock, and the two locks are never held
        // together, so two maps merging into each other from two threads cannot deadlock.
        synchronized (other) { others = new ArrayList<>(other.items.values()); }
        synchronized (this)
        {
            for (CacheItem from : others)
            {
                // item() may add the key, and so evict this map's eldest item and its file when
                // this map is full.
                CacheItem to = item(from.key);
                to.path = from.path;
                to.size = from.size;
                to.status = from.status;
                to.downloaded = from.downloaded;
            }
        }
    }

    public void writeTo(File file) throws IOException, JSONException
    {
        JSONObject json = new JSONObject();
        // Only the JSON is built under the lock; the file is written after the lock is released,
        // so slow storage does not hold up the map's other callers.
        synchronized (this)
        {
            JSONArray array = new JSONArray();
            for (CacheItem item : items.values())
            {
                array.put(new JSONObject().put("key", item.key).put("path", item.path).put("size", item.size)
                        .put("status", item.status.name()).put("downloaded", item.downloaded));
            }
            // The folder saved is the one in effect now, so a map read back later uses it even if
            // cacheDirectory has changed since.
            json.put("directory", getDirectory()).put("items", array);
        }
        // FileOutputStream replaces any earlier content of the file.
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    public static AudioCacheMap readFrom(File file) throws IOException, JSONException
    {
        // Reads the whole file in one go; readFully throws EOFException if the file is shorter
        // than its reported length.
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file))
        {
            new DataInputStream(in).readFully(data);
        }
        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        // maxSize is the service's default cache size, and the new map starts with no delete
        // listener and no status listener.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // An absent directory gives null, so getDirectory falls back to cacheDirectory.
        map.directory = json.optString("directory", null);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject o = array.getJSONObject(i);
            // Items are added in file order, oldest first, which restores the recency order. A
            // file with more than maxSize items keeps only the last ones, and an earlier
            // downloaded item has its file deleted as it is pushed out.
            CacheItem item = map.item(o.getString("key"));
            item.path = o.getString("path");
            item.size = o.getInt("size");
            // valueOf throws IllegalArgumentException for a name that is not a Status constant.
            item.status = CacheItem.Status.valueOf(o.getString("status"));
            item.downloaded = o.getBoolean("downloaded");
        }
        return map;
    }
}
