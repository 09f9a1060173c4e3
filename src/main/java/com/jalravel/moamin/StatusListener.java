/*
 * AudioCacheMap.setStatus calls it only when a status actually changes.
 */
package com.jalravel.moamin;

// receives every status change of a cache item
public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.Status status);
}
