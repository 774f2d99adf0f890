/*
 * Loads bitmaps for ImageViews on a two-thread pool and posts them back to the main thread. Each
 * load first tags the view with a key, and the post applies the bitmap only if the tag still
 * matches. This stops a slower, earlier load from overwriting a view that was given a new image.
 * loadImage keeps decoded bitmaps in an LRU cache keyed by the caller's key; video thumbnails are
 * not cached.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import com.elvalio.itelmobiledialer.R;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images into views off the main thread: a local file or an http(s) image, kept by key; a
 * video's thumbnail; the app logo.
 */
public class ImageLoader {
    private static ImageLoader instance;
    private static final ExecutorService workers = Executors.newFixedThreadPool(2);
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * sizeOf is not overridden, so the limit counts entries, not bytes: a 33rd key evicts the
     * least recently used bitmap.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<>(32);

    /**
     * Creates the single loader on first use; synchronized so two threads cannot each create one.
     */
    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    private static Bitmap decode(String path) throws Exception {
        // Only http and https paths are fetched over the network. Anything else goes through
        // LinkOpener.getUri, so "/sdcard/a.jpg" becomes a file URI whose path is decoded.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            try (InputStream in = new URL(path).openStream()) {
                return BitmapFactory.decodeStream(in);
            }
        }
        return BitmapFactory.decodeFile(LinkOpener.getUri(path).getPath());
    }

    /** Shows the bitmap once loaded, unless the view was given another image meanwhile. */
    private static void show(final ImageView view, final String key, final Bitmap bitmap) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null && key.equals(view.getTag())) {
                    view.setImageBitmap(bitmap);
                }
            }
        });
    }

    public void loadImage(Context context, final ImageView view, final String path, final String key) {
        // The tag is set before the cache check, so a pending worker for an older key sees a
        // different tag and skips its post.
        view.setTag(key);
        Bitmap cached = cache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        workers.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = decode(path);
                    // A null decode is not cached, so a failed image is retried on the next call.
                    if (bitmap != null) {
                        cache.put(key, bitmap);
                    }
                    show(view, key, bitmap);
                } catch (Exception e) {
                    android.util.Log.w("ImageLoader", "image not loaded: " + path, e);
                }
            }
        });
    }

    /** A local video's first frame as its thumbnail. */
    public static void loadVideoThumbnail(Context context, final ImageView view, final String path) {
        view.setTag(path);
        workers.execute(new Runnable() {
            @Override
            public void run() {
                show(view, path, ThumbnailUtils.createVideoThumbnail(LinkOpener.getUri(path).getPath(),
                        MediaStore.Images.Thumbnails.MINI_KIND));
            }
        });
    }

    public void loadLogo(Context context, ImageView view, boolean dimmed) {
        view.setImageResource(R.drawable.app_logo);
        view.setAlpha(dimmed ? 0.5f : 1f);
    }
}
