/*
 * The binder that onBind returns; AndroidSystem casts it and calls getService to reach
 * AudioCacheService directly.
 */
package com.jalravel.moamin;

import android.os.Binder;

// hands the bound service to a client in the same process
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service) { this.service = service; }

    public T getService() { return service; }
}
