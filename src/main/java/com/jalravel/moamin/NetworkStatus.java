/*
 * Holds one process-wide flag, read from any thread and written by each connectivity broadcast. It
 * starts true, and any broadcast without EXTRA_NO_CONNECTIVITY set turns it back on.
 */
package com.jalravel.moamin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Declared in the manifest for connectivity changes. Online until a change says there is no network.
 */
public class NetworkStatus extends BroadcastReceiver
{
    private static volatile boolean online = true;

    public static boolean isOnline() { return online; }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        online = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
