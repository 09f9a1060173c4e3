/*
 * Each test builds one, starts and binds the service through it, and calls run() after each step.
 * run() keeps passing over the main looper, the queue of started intents, the IntentService worker
 * loopers and the counted AsyncTasks until a whole pass finds nothing new, because work done in
 * one place often queues work in another. Broadcasts reach the list only when the main looper is
 * idled, so a test must call run() before reading them.
 */
package com.jalravel.moamin;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Android system's part under Robolectric, for the README's start and the tests: it hands
 * each intent that a service starts to its service class, lets the worker threads finish and idles
 * the loopers. It records every AudioCache broadcast.
 */
class AndroidSystem
{
    /**
     * Suffixes of the actions com.jalravel.moamin.AudioCache.broadcast.*, the only ones recorded;
     * the workers' own broadcasts, such as FileDownloader's, are not.
     */
    static final String[] RESULTS = {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
            "SAVED", "LOADED", "CANCELLED", "ERROR"};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main thread in arrival order; last() and AudioCacheStart.print read it.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by class name, with one controller per service class, as Android keeps a single
     * instance of a started service.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Raised on each delivery, so every onStartCommand gets a new start id.
     */
    private int startId;
    /**
     * Tasks handed to the executor that have not yet finished; run() waits for this to reach zero.
     */
    private final AtomicInteger runningTasks = new AtomicInteger();

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
    };

    AndroidSystem()
    {
        IntentFilter filter = new IntentFilter();
        for (String result : RESULTS) filter.addAction("com.jalravel.moamin.AudioCache.broadcast." + result);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // AsyncTasks still run off the main thread, counted so that run() can wait for them
        ShadowPausedAsyncTask.overrideExecutor(task ->
        {
            // Counted before the task is queued, so run() can never see zero between a task being
            // handed over and its start.
            runningTasks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() ->
            {
                // The count drops in finally, so a task that throws still lets run() finish.
                try { task.run(); } finally { runningTasks.decrementAndGet(); }
            });
        });
    }

    // starts a service as a component of the app would, and runs until all is done
    void startService(Intent intent)
    {
        // Only queues the intent on the shadow application; run() then delivers it.
        app.startService(intent);
        run();
    }

    // destroys the services and stops listening: LocalBroadcastManager outlives a test
    void stop()
    {
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    // starts AudioCacheService with START and binds it, as the app's components do
    AudioCacheService startAudioCache()
    {
        startService(new Intent(app, AudioCacheService.class).setAction("com.jalravel.moamin.AudioCache.action.START"));
        // onBind is called on the instance directly, without a ServiceConnection, which works
        // because the binder holds the service itself.
        return (AudioCacheService) ((ServiceBinder<?>) service(AudioCacheService.class)
                .onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    // the last AudioCache broadcast of that result, or null
    Intent last(String result)
    {
        // found is overwritten on each match, so the latest match wins; null tells a test that no
        // such broadcast was sent.
        Intent found = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().equals("com.jalravel.moamin.AudioCache.broadcast." + result)) found = intent;
        return found;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) { return (T) services.get(type.getName()).get(); }

    void run()
    {
        boolean busy = true;
        while (busy)
        {
            // Delivers pending local broadcasts and results posted to the main thread, such as
            // AsyncTask's onPostExecute.
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            // busy is set in the update clause, so it turns true only when an intent was actually
            // delivered.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true)
                deliver(intent);
            // each worker is an IntentService, whose thread's looper is idled until its work is done
            for (ServiceController<? extends Service> controller : services.values())
                if (controller.get() instanceof IntentService)
                    shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
            while (runningTasks.get() > 0) Thread.yield();
            // Work that the workers or the finished tasks posted to the main looper, such as their
            // broadcasts, calls for one more pass.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    @SuppressWarnings("unchecked")
    void deliver(Intent intent)
    {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        try
        {
            if (controller == null)
            {
                // The first intent for a class builds and creates the service, so onCreate runs
                // once; later intents reuse the same instance, as on a device.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
        } catch (ClassNotFoundException e)
        {
            // A component that names an unknown class means a broken test setup and is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        // Calls onStartCommand directly with flags 0; for an IntentService this queues the intent
        // on its worker, which run() then idles. AudioCacheStart calls this on its own for an
        // action it does not wait for.
        controller.withIntent(intent).startCommand(0, ++startId);
    }
}
