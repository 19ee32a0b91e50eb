/*
 * Loads bitmaps for ImageViews off the main thread and caches them in two levels. load first
 * checks a per-loader access-ordered map of up to ten bitmaps, then a static soft-reference map
 * shared by every loader. On a miss it starts an AsyncTask that asks the ImageProvider for the
 * bitmap. The view's placeholder AsyncDrawable holds a weak reference to its task, which lets a
 * later load cancel a stale task and lets a finished task check it is still current.
 */
package com.cyrotro.picplaypost.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageAsyncLoader<T> {

    private static byte threadCounter = 0;

    static final ConcurrentHashMap<Object, SoftReference<Bitmap>> softCache = new ConcurrentHashMap<Object, SoftReference<Bitmap>>(5);
    /**
     * With access order true, the eleventh entry pushes out the least recently used one, which
     * moves into softCache rather than being dropped.
     */
    private final HashMap<T, Bitmap> memoryCache = new LinkedHashMap<T, Bitmap>(5, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<T, Bitmap> eldest) {
            if (size() > 10) {
                softCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
                return true;
            }
            return false;
        }
    };

    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that constructs the
     * loader.
     */
    private final Handler handler = new Handler();
    private final Runnable clearCacheTask = new Runnable() {
        public void run() {
            clearCache();
        }
    };

    private int reqWidth;
    private int reqHeight;

    ImageProvider<T> imageProvider;

    /**
     * Only numbers task thread names; the byte counter wraps from 127 to -128.
     */
    private static byte nextThreadId() {
        return ++threadCounter;
    }

    public ImageAsyncLoader(int reqWidth, int reqHeight) {
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
    }

    /**
     * Every call pushes the cache clear back by ten seconds. On a hit, shouldStartLoad still runs
     * so a pending task for another key on this view is cancelled before the cached bitmap is
     * shown.
     */
    public void load(T key, ImageView view) {

        scheduleCacheClear();

        Bitmap bitmap = getFromCache(key);

        if(bitmap == null)
            startLoad(key, view);
        else {
            shouldStartLoad(key, view);
            view.setImageBitmap(bitmap);
        }
    }

    /**
     * Returns false when the view's current task already loads this key, leaving it running; a
     * task for another key is cancelled and true is returned.
     */
    private boolean shouldStartLoad(T key, ImageView imageView) {
        BitmapExtractorTask extractorTask = getExtractorTask(imageView);
        if(extractorTask != null) {
            final Object extractorKey = extractorTask.key;
            if(extractorKey != null && extractorKey.equals(key))
                return false;
            else
                extractorTask.cancel(true);
        }
        return true;
    }

    private void startLoad(T key, ImageView imageView) {

        if(key == null) {
            imageView.setImageDrawable(null);
        }

        if(shouldStartLoad(key, imageView)) {

            // The AsyncDrawable is set on the view before the task runs, so getExtractorTask can
            // reach the task through the view while it is in flight.
            BitmapExtractorTask task = new BitmapExtractorTask(this, imageView);
            AsyncDrawable asyncDrawable = new AsyncDrawable(this, task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute(key);
        }
    }

    public void setImageProvider(ImageProvider<T> provider) {
        imageProvider = provider;
    }

    private BitmapExtractorTask getExtractorTask(ImageView imageView) {
        if(imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if(drawable instanceof AsyncDrawable)
                return ((AsyncDrawable) drawable).getTask();
        }
        return null;
    }

    private void putInCache(T key, Bitmap bitmap) {
        if(bitmap != null) {
            synchronized (memoryCache) {
                memoryCache.put(key, bitmap);
            }
        }
    }

    private Bitmap getFromCache(T key) {

        Bitmap bitmap = null;

        synchronized (memoryCache) {
            bitmap = memoryCache.get(key);

            if(bitmap != null) {
                memoryCache.remove(key);
                memoryCache.put(key, bitmap);
                return bitmap;
            }
        }

        // The concurrent map takes no null key, so a null key has no second-level entry.
        SoftReference<Bitmap> bitmapRef = (key != null) ? softCache.get(key) : null;
        if(bitmapRef != null) {
            bitmap = bitmapRef.get();

            if(bitmap != null)
                return bitmap;
            else
                softCache.remove(key);
        }

        return null;
    }

    public void clearCache() {
        memoryCache.clear();
        softCache.clear();
    }

    /**
     * Removing the pending clear before posting a new one means the caches empty only after ten
     * seconds with no load call.
     */
    private void scheduleCacheClear() {
        handler.removeCallbacks(clearCacheTask);
        handler.postDelayed(clearCacheTask, 10000);
    }



    public interface ImageProvider<T> {
        Bitmap provide(T object);
    }



    static class BitmapExtractorTask extends AsyncTask<Object, Void, Bitmap> {

        Object key;

        final ImageAsyncLoader owner;
        private final WeakReference<ImageView> viewRef;

        public BitmapExtractorTask(ImageAsyncLoader owner, ImageView imageView) {
            this.owner = owner;
            viewRef = new WeakReference<ImageView>(imageView);
        }

        protected Bitmap loadBitmap(Object... params) {

            Thread.currentThread().setName("AT_BitmapExtractor_" + nextThreadId());

            key = params[0];
            return (owner.imageProvider != null) ? owner.imageProvider.provide(key) : null;
        }

        protected void deliverResult(Bitmap bitmap) {

            // A cancelled task stores nothing, since putInCache ignores null, and hands null on.
            if(isCancelled()) {
                bitmap = null;
            }

            owner.putInCache(key, bitmap);

            if(viewRef != null) {
                ImageView imageView = viewRef.get();
                // the view may already have been collected
                if(imageView != null) {
                    // The task is looked up before the transparent drawable below replaces the
                    // AsyncDrawable, which would remove the link to it.
                    BitmapExtractorTask extractorTask = owner.getExtractorTask(imageView);
                    if(imageView.getTag() == null)
                        imageView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // Only the view's current task sets its bitmap, so a view reused for another
                    // key does not show this older result.
                    if(this == extractorTask) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }

        @Override
        protected Bitmap doInBackground(Object... objects) {
            return loadBitmap(objects);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            deliverResult(bitmap);
        }
    }



    /**
     * Shown while loading, filled with UIUtils.defaultTextColor; its weak task reference keeps the
     * view from holding the task alive.
     */
    static class AsyncDrawable extends ColorDrawable {

        final ImageAsyncLoader owner;

        private final WeakReference taskRef;

        public AsyncDrawable(ImageAsyncLoader owner, BitmapExtractorTask task) {
            super(UIUtils.defaultTextColor);
            this.owner = owner;
            taskRef = new WeakReference<BitmapExtractorTask>(task);
        }

        public BitmapExtractorTask getTask() {
            return (BitmapExtractorTask) taskRef.get();
        }
    }
}
