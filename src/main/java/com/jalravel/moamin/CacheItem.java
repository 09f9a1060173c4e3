/*
 * A plain mutable record with no locking of its own; AudioCacheMap changes its fields under the
 * map's lock. A new item starts READY, with an empty path, size 0 and not downloaded, and empty()
 * makes a new one on every call, so changes to it reach no map.
 */
package com.jalravel.moamin;

/**
 * One audio item of a cache map, by its key (the URI it is downloaded from).
 */
public class CacheItem
{
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    public String path = "";
    public int size;
    public Status status = Status.READY;
    public boolean downloaded;

    public CacheItem(String key) { this.key = key; }

    // an item for no key
    public static CacheItem empty() { return new CacheItem(""); }
}
