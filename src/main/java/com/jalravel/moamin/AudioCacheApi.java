/*
 * Declares the calls a bound client makes: lookups of an item by key, setters for its size, status
 * and downloaded flag, and requests to download or delete a key's file. The tests show that a
 * setter adds a missing item, and that deleteFile returns false for an empty or unknown key.
 */
package com.jalravel.moamin;

import android.app.PendingIntent;

/**
 * The calls that a bound client makes on AudioCacheService, through ServiceBinder.getService().
 */
public interface AudioCacheApi
{
    CacheItem getItem(String key);
    boolean hasItem(String key);
    boolean isCached(String key);
    String getItemPath(String key);
    String getItemName(String key);
    String getCachePath();

    void setItemStatus(String key, CacheItem.Status status);
    void setItemSize(String key, int size);
    void setItemSizeAndStatus(String key, int size, CacheItem.Status status);
    void markItemDownloaded(String key, boolean downloaded);

    boolean download(String from);
    boolean downloadFile(String from, boolean forceOverwrite, boolean autoPlayAfter, PendingIntent pending);
    boolean deleteFile(String from);
}
