/*
 * Loads bitmaps by URL for callers. A hit in the memory cache, keyed by URL and decode width, is
 * answered at once on the caller's thread. Otherwise one of four pool threads downloads and
 * downsamples the image and posts the result to PtyExt.MAIN. Any failure reaches the callback as
 * null.
 */
package com.elbemex.ext;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Cargador de imagenes con LRU en memoria (hasta 24 MB). */
final class Img {

    static interface Callback { void onBitmap(Bitmap b); }

    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>(24 * 1024 * 1024) {
        // Size is measured in bytes per bitmap, so the 24 MB limit counts pixel memory, not the
        // number of entries.
        @Override protected int sizeOf(String k, Bitmap b) { return b.getByteCount(); }
    };
    /** 4 descargas en paralelo. */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);

    private Img() {}

    /** maxW: ancho al que se permite decodificar (menor consumo de RAM). */
    static void load(final String url, final int maxW, final Callback cb) {
        // A null or empty URL is answered immediately, on the caller's thread, with null.
        if (url == null || url.isEmpty()) { cb.onBitmap(null); return; }
        // The same URL requested at different widths is cached as separate entries.
        final String key = url + "@" + maxW;
        Bitmap cached = CACHE.get(key);
        if (cached != null) {
            cb.onBitmap(cached);
            return;
        }
        POOL.execute(new Runnable() { @Override public void run() {
            Bitmap out = null;
            try {
                byte[] data = PtyExt.httpGet(url);
                // Decode con inSampleSize para no cargar bitmaps gigantes.
                BitmapFactory.Options o = new BitmapFactory.Options();
                // This first pass only reads the dimensions into o and allocates no pixels.
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, o);
                int sample = 1;
                while (o.outWidth / (sample * 2) >= maxW) sample *= 2;
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = sample;
                out = BitmapFactory.decodeByteArray(data, 0, data.length, o2);
                if (out != null) CACHE.put(key, out);
            } catch (Throwable t) {
                Log.w("PtyExt", "img " + url + ": " + t);
            }
            final Bitmap result = out;
            // The callback always runs on the main thread, with null when the download or the
            // decode failed.
            PtyExt.MAIN.post(new Runnable() { @Override public void run() { cb.onBitmap(result); } });
        } });
    }
}
