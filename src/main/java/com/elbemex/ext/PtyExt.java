package com.elbemex.ext;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvavo.niceibo.mURL;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Punto de entrada: la Application de la app llama a init y desde ahí cada
 * pantalla que se crea, se reanuda o se pausa pasa por las piezas de la extensión.
 */
public final class PtyExt implements Application.ActivityLifecycleCallbacks {

    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static PtyExt instance;
    private static volatile JSONObject config;

    private final Application app;
    private final Updater updater = new Updater(this);
    /** Pantalla reanudada ahora mismo, o null. */
    Activity resumed;
    /** El inicio ya se mostró en esta sesión. */
    private boolean homeSeen;
    /** El pedido del config está en curso. */
    private boolean pidiendo;

    private PtyExt(Application app) {
        this.app = app;
    }

    /** Lo llama la Application de la app en su onCreate. */
    public static void init(Application app) {
        instance = new PtyExt(app);
        config = null;
        Perfiles.chosenThisSession = false;
        app.registerActivityLifecycleCallbacks(instance);
        instance.pedirConfig();
    }

    /** Pide el config remoto; al terminar, bien o mal, lo lee el inicio si está a la vista. */
    private void pedirConfig() {
        pidiendo = true;
        new Thread(new Runnable() {
            @Override public void run() {
                JSONObject c = null;
                try {
                    c = new JSONObject(new String(httpGet(mURL.mBaseURl("config.json")), "UTF-8"));
                } catch (Throwable t) {
                    Log.w("PtyExt", "config: " + t);
                }
                final JSONObject llegado = c;
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        if (PtyExt.this != instance) return;
                        config = llegado;
                        pidiendo = false;
                        if (resumed != null && Eventos.HOME.equals(resumed.getClass().getName()))
                            conConfig(resumed);
                    }
                });
            }
        }, "pty-config").start();
    }

    /** Las piezas del inicio que leen el config (o sus valores por defecto, si no llegó). */
    private void conConfig(Activity home) {
        Vencimiento.onHomeResumed(home, config);
        if (config != null) updater.maybeUpdate(home, config);
    }

    /** Config remoto (infantil, update, vencimiento); null hasta que llega. */
    static JSONObject config() {
        return config;
    }

    static Context appContext() {
        return instance != null ? instance.app : null;
    }

    static boolean isResumed(Activity a) {
        return instance != null && instance.resumed == a;
    }

    // ---- HTTP ----------------------------------------------------------------

    /** Respuesta fuera de 2xx; body es el cuerpo que mandó el servidor. */
    static final class HttpError extends IOException {
        final String body;

        HttpError(int code, String body) {
            super("HTTP " + code);
            this.body = body;
        }
    }

    /** POST del texto JSON; devuelve el cuerpo de la respuesta. */
    static byte[] http(String url, String body) throws IOException {
        return request(url, body);
    }

    static byte[] httpGet(String url) throws IOException {
        return request(url, null);
    }

    private static byte[] request(String url, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            int code = c.getResponseCode();
            if (code < 200 || code > 299) {
                InputStream err = c.getErrorStream();
                throw new HttpError(code, err == null ? "" : new String(read(err), "UTF-8"));
            }
            try (InputStream in = c.getInputStream()) {
                return read(in);
            }
        } finally {
            c.disconnect();
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ---- ciclo de vida de las pantallas ----------------------------------------

    @Override
    public void onActivityPreCreated(Activity a, Bundle b) {
        // Antes de que la pantalla lea sus categorías.
        if (Infantil.CATEGORY_READERS.contains(a.getClass().getName())) {
            Infantil.apply(a);
            // Abierta desde eventos: sus categorías EVENTO se ven mientras esté abierta,
            // salvo en el perfil infantil, donde las oculta su filtro.
            if (modoEventos(a)) Eventos.ocultar(a, false);
        }
    }

    @Override public void onActivityCreated(Activity a, Bundle b) { }

    @Override public void onActivityStarted(Activity a) { }

    @Override
    public void onActivityResumed(Activity a) {
        resumed = a;
        if (Infantil.isBlocked(a)) {
            Infantil.block(a);
            return;
        }
        String name = a.getClass().getName();
        if (Eventos.CATEGORY_SCREENS.contains(name)) Eventos.onLiveResumed(a);
        if (Eventos.HOME.equals(name)) {
            Eventos.onHomeResumed(a);
            Inicio.attach(a);
            // Sin config ni pedido en curso se pide otra vez; mientras tanto, se espera.
            if (config == null && !pidiendo) pedirConfig();
            if (!pidiendo) conConfig(a);
            ElegirPerfil.onHomeResumed(a, !homeSeen);
            homeSeen = true;
        }
        Progreso.onResumed(a);
        Continuar.onResumed(a);
        Reporte.enganchar(a);
        updater.onResume(a);
        Perfiles.pull(a);
        Recordatorios.onResumed(a);
    }

    @Override
    public void onActivityPaused(Activity a) {
        Progreso.onPaused(a);
        if (resumed == a) resumed = null;
    }

    @Override public void onActivityStopped(Activity a) { }

    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }

    @Override
    public void onActivityDestroyed(Activity a) {
        // Al cerrar la pantalla abierta en modo eventos, las categorías EVENTO se ocultan otra vez.
        if (Infantil.CATEGORY_READERS.contains(a.getClass().getName()) && modoEventos(a))
            Eventos.ensureHidden(a);
    }

    private static boolean modoEventos(Activity a) {
        return Eventos.fromEventos(a) && !Perfiles.currentKid(a);
    }
}
