/*
 * Used as new FileDeleteTask(callback).execute(path). Only the first path is deleted, on a
 * background thread, and the boolean from File.delete, which is false for a missing file or a
 * non-empty folder, reaches the callback. The callback must not be null.
 */
package com.jalravel.moamin;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given path off the main thread and hands the result to its callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface Callback { void onResult(boolean result); }

    private final Callback callback;

    public FileDeleteTask(Callback callback) { this.callback = callback; }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        callback.onResult(result);
    }
}
