/*
 * Tests image loading, the login background view and whether that view keeps a closed activity
 * alive. Img.load is checked for three cases: the first download arrives later on the main thread,
 * a repeat of the same URL returns the cached Bitmap at once, and an empty URL calls back with
 * null. The background view's source is switched by writing JPEG files into the app's cache
 * directory.
 */
package com.elbemex.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.cherotv.app.R;
import com.renvavo.niceibo.GraphicTask.mRTXViewBG;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ImagenesTest extends Prueba {

    @Test
    public void unaImagenSeDescargaUnaVezYDespuesSaleDeLaCache() throws Exception {
        Bitmap[] b = new Bitmap[1];
        // The callback stores the bitmap in a one-element array so the lambda can write to it.
        Img.load("https://cdn.example/img/cache.png", 64, x -> b[0] = x);
        assertNull("la descarga llega despu\u00e9s, en el hilo principal", b[0]);
        esperar(() -> b[0] != null);
        Bitmap[] otra = new Bitmap[1];
        Img.load("https://cdn.example/img/cache.png", 64, x -> otra[0] = x);
        // An identity check, so the second load must hand back the very object already cached, and
        // do it within the call.
        assertTrue("de la cach\u00e9, en el acto", otra[0] == b[0]);
        boolean[] vacia = {false};
        // An empty URL calls back with null without waiting for the looper.
        Img.load("", 64, x -> vacia[0] = x == null);
        assertTrue(vacia[0]);
    }

    /**
     * Writes a blank square JPEG of lado pixels per side to the cache directory under the given
     * name.
     */
    private void guardar(String nombre, int lado) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(ctx.getCacheDir(), nombre))) {
            Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static int ancho(mRTXViewBG v) {
        return ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void elFondoDelLoginUsaLaImagenGuardadaOLaDeFabrica() throws Exception {
        mRTXViewBG v = new mRTXViewBG(ctx);
        // With no saved file, the view uses the packaged login drawable.
        assertEquals(R.drawable.aaaaaaaaaa_rtx_login, shadowOf(v.getDrawable()).getCreatedFromResId());
        guardar("image1.jpg", 10);
        // A saved image1.jpg 10 px wide replaces the default.
        assertEquals(10, ancho(new mRTXViewBG(ctx)));
        guardar("old_image1.jpg", 20);
        // Once old_image1.jpg (20 px) also exists, it is used ahead of image1.jpg.
        assertEquals(20, ancho(new mRTXViewBG(ctx)));
        assertNotNull(v);
    }

    @Test
    public void elFondoNoRetieneLaPantallaCerrada() throws Exception {
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        c.get().setContentView(R.layout.activity_home);
        // Only a weak reference to the destroyed activity is kept, and c is cleared, so nothing in
        // the test holds it.
        WeakReference<Activity> cerrada = new WeakReference<>(c.pause().stop().destroy().get());
        c = null;
        idle();
        // Up to 50 rounds of GC with 20 ms pauses, about 1 s, before concluding that something
        // still holds the activity.
        for (int i = 0; i < 50 && cerrada.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull("la pantalla cerrada sigue en memoria", cerrada.get());
    }
}
