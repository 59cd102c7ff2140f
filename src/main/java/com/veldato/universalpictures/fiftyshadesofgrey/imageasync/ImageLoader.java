/*
 * DisplayImage and RetrieveBitmap share one path: a memory lookup, then on a pool thread the file
 * cache or a download into it, then a downsampled decode, then delivery on the main thread. Both
 * caches are keyed by URL, the file one through the URL's hashCode. mViews keeps each view's
 * latest URL so that a late result for an older URL is dropped. The single instance is built from
 * the first context passed in.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.imageasync;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.google.common.io.Files;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images from http(s) and file: URLs off the main thread, keeps them in a memory cache and
 * a FileCache, and hands them over on the main thread. Image views get a BitmapDrawable.
 */
public class ImageLoader {

    /**
     * For each RetrieveBitmap call exactly one of these is called, on the main thread.
     */
    public interface BitmapListener {
        void onImageRetrieved(Bitmap bitmap);
        void onImageRetrievalFailed();
    }

    /**
     * The most recently used bitmaps by URL; get(null) answers null.
     */
    public static final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(
            new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
                // With access order set, the least recently read or written entry is evicted once
                // more than 40 bitmaps are held; the synchronized wrapper guards single calls
                // only.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                    return size() > 40;
                }
            });

    private static ImageLoader sInstance;

    private final FileCache mFileCache;
    // the last URL asked for each view, so a recycled row only shows its latest image
    private final Map<ImageView, String> mViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    private ImageLoader(Context context) {
        mFileCache = new FileCache(context, "images");
    }

    /**
     * Synchronized so that two threads cannot build two instances; the context of any later call
     * is ignored.
     */
    public static synchronized ImageLoader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ImageLoader(context);
        }
        return sInstance;
    }

    public void DisplayImage(String url, ImageView imageView, boolean flag) {
        DisplayImage(url, imageView, flag, 0);
    }

    /**
     * Shows the placeholder (if not 0) until the image is loaded; on failure it stays.
     */
    public void DisplayImage(final String url, final ImageView imageView, boolean flag, int placeholderRes) {
        // Recorded before anything else, so any earlier request still running for this view
        // becomes stale at once.
        mViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            // A memory hit is shown synchronously, with no thread hop.
            imageView.setImageBitmap(bitmap);
            return;
        }
        if (placeholderRes != 0) {
            imageView.setImageResource(placeholderRes);
        }
        RetrieveBitmap(url, new BitmapListener() {
            @Override
            public void onImageRetrieved(Bitmap bitmap) {
                // Drops the result if the view has since been asked for another URL. For example,
                // a row recycled from URL A to URL B ignores A's bitmap when it arrives.
                if (TextUtils.equals(url, mViews.get(imageView))) {
                    imageView.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onImageRetrievalFailed() {
            }
        }, flag);
    }

    public void RetrieveBitmap(final String url, final BitmapListener listener, boolean flag) {
        // Loading runs on AsyncTask's shared pool; the result is then posted to the main looper.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadBitmap(url);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            listener.onImageRetrieved(bitmap);
                        } else {
                            listener.onImageRetrievalFailed();
                        }
                    }
                });
            }
        });
    }

    /**
     * The bitmap from memory or the file cache, or null.
     */
    public Bitmap getCachedBitmap(String url) {
        // The file is decoded only when memory misses; the exists check is the only disk work on a
        // memory hit.
        Bitmap bitmap = memoryCache.get(url);
        File file = fileFor(url);
        return bitmap == null && file.exists() ? decode(url, file) : bitmap;
    }

    private Bitmap loadBitmap(String url) {
        try {
            Bitmap bitmap = getCachedBitmap(url);
            if (bitmap == null) {
                File file = fileFor(url);
                // A miss first downloads the whole body into the cache file and then decodes from
                // that file, so a later memory miss finds it on disk. File URLs take the same
                // openStream path.
                InputStream in = new URL(url).openStream();
                Files.asByteSink(file).writeFrom(in);
                in.close();
                bitmap = decode(url, file);
            }
            return bitmap;
        } catch (Exception e) {
            // Network and I/O errors are logged and become null, which RetrieveBitmap reports
            // through onImageRetrievalFailed.
            Log.w("fiftyshadesofgrey", "image not loaded: " + url, e);
            return null;
        }
    }

    private File fileFor(String url) {
        // The file name is the decimal hashCode of the URL, possibly negative, so URLs with equal
        // hashes map to the same file.
        return mFileCache.getFileById(String.valueOf(url.hashCode()));
    }

    // decoded at most 1024 pixels on the longer side
    private Bitmap decode(String url, File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits. A 3000x2000 image tries 3000, 1500
        // and 750, so inSampleSize becomes 4, giving about 750x500. An unreadable file leaves the
        // size at -1, so the loop stays at 1 and the second decode returns null.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1024) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap != null) {
            // Only successful decodes enter the memory cache.
            memoryCache.put(url, bitmap);
        }
        return bitmap;
    }
}
