/*
 * Each load starts its own thread, named ItemLoader, which reads the item's path and hands a
 * LoadResult to the callback. read tells apart four cases: a missing path, a remote stream, a
 * local file that opens and one that does not.
 */
package com.ixvomex.dalexapps;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;

/**
 * Loads one item off the UI thread: opens its file with MediaMetadataRetriever and reads its tags.
 * The callback runs on the loader's thread; onLoaded ends every load, and a failed one calls
 * onError just before it.
 */
final class ItemLoader
{
    interface LoadCallback
    {
        void onLoaded(LoadResult result);

        void onError(String message, int code);
    }

    /**
     * The file is missing or cannot be opened.
     */
    static final int ERROR_CANNOT_OPEN = -1;
    /**
     * The item names no file.
     */
    static final int ERROR_NO_FILE = -2;
    /**
     * The file was opened but holds nothing the retriever can read.
     */
    static final int ERROR_UNREADABLE = -3;

    private ItemLoader()
    {
    }

    static void load(final AudioItem item, final LoadCallback callback)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // onLoaded runs for every outcome, after any onError that read made.
                callback.onLoaded(read(item.path, callback));
            }
        }, "ItemLoader").start();
    }

    private static LoadResult read(String path, LoadCallback callback)
    {
        if (path == null || path.length() == 0)
            return failed(callback, "No file", ERROR_NO_FILE);
        String scheme = Uri.parse(path).getScheme();
        // A stream is played from its server: there is no file here to read tags from.
        if (scheme != null && !"file".equals(scheme))
            return new LoadResult(0, null);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(path);
            // TrackInfo reads all tags here, before finally releases the retriever.
            return new LoadResult(0, new TrackInfo(retriever));
        }
        catch (IllegalArgumentException e)
        {
            // IllegalArgumentException is caught ahead of the wider RuntimeException, so it keeps
            // its own code.
            return failed(callback, e.getMessage(), ERROR_CANNOT_OPEN);
        }
        catch (RuntimeException e)
        {
            return failed(callback, e.getMessage(), ERROR_UNREADABLE);
        }
        finally
        {
            try
            {
                // A failure to release is ignored; the result has already been chosen.
                retriever.release();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    private static LoadResult failed(LoadCallback callback, String message, int code)
    {
        callback.onError(message, code);
        return new LoadResult(code, null);
    }
}
