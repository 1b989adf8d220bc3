/*
 * Builds and sends playback failure reports. contenido reads what is playing from the player
 * screen's fields, and falla collapses repeats of the same failure and fills a JSON object. base
 * adds device, network, user and profile details. enviar posts the report from a new background
 * thread. The shared map ultimos, locked on itself, keeps for each key the time of the last send
 * and how many reports were absorbed since then.
 */
package com.elbemex.ext;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Informe de fallas al panel. Colapsa rafagas: misma fuente y error en
 *  menos de 2 min = un solo envio con "repeticiones". */
final class Fallas {

    static final String URL = "https://fallas-panel.example/api/fallas.php";
    /**
     * Two-minute window during which a repeat of the same key is only counted, not sent.
     */
    private static final long CADA_MS = 120000;
    /**
     * Maps "type|content|error" to {time of last send in ms, repeats absorbed since}.
     */
    private static final Map<String, long[]> ultimos = new HashMap<>();

    private Fallas() {}

    /** Tipo de contenido, nombre e id desde los campos del reproductor. */
    static String[] contenido(Activity a) {
        // The screen is identified by its class name. Any name containing ".Live" counts as live
        // TV and is checked before the movie and series sets.
        String screen = a.getClass().getName();
        if (screen.contains(".Live")) {
            return new String[]{"vivo", str(campo(a, "channel_name")), ""};
        }
        if (Progreso.MOVIE_PLAYERS.contains(screen)) {
            return new String[]{"pelicula", str(campo(a, "movie_name")),
                    str(campo(a, "stream_id"))};
        }
        if (Progreso.SERIES_PLAYERS.contains(screen)) {
            String serie = str(campo(a, "series_name"));
            String temp = str(campo(a, "season_name"));
            String cap = str(campo(a, "name"));
            // Example: series "Show", season "2" and episode "Pilot" give "Show · T2 · Pilot"; an
            // empty part drops its separator too.
            return new String[]{"serie", serie
                    + (temp.isEmpty() ? "" : " \u00b7 T" + temp)
                    + (cap.isEmpty() ? "" : " \u00b7 " + cap), ""};
        }
        return new String[]{"otro", "", ""};
    }

    static void falla(Activity a, String error, String detail) {
        try {
            String[] c = contenido(a);
            // The content id is not part of the key, so the same error on two items with equal
            // type and name collapses together.
            String key = c[0] + "|" + c[1] + "|" + error;
            long ahora = System.currentTimeMillis();
            synchronized (ultimos) {
                long[] t = ultimos.get(key);
                // Within 120 s of the last send, the report only raises the counter.
                if (t != null && ahora - t[0] < CADA_MS) {
                    t[1]++; // colapsar rafaga
                    return;
                }
                // The count absorbed in the previous window travels with the first report of the
                // next window, and the entry restarts at zero. Example: a send at 0 s, three
                // repeats before 120 s, then a new report at 150 s is sent with repeticiones 3.
                long rep = (t == null) ? 0 : t[1];
                ultimos.put(key, new long[]{ahora, 0});
                JSONObject o = base(a, "falla");
                o.put("contenido_tipo", c[0]);
                o.put("contenido", c[1]);
                o.put("contenido_id", c[2]);
                o.put("error", error);
                // A null detail becomes empty, and a longer one is cut to its first 300
                // characters.
                o.put("detalle", detail == null ? "" :
                        detail.length() > 300 ? detail.substring(0, 300) : detail);
                o.put("repeticiones", rep);
                // The network call runs on its own thread, so the lock is held only while the
                // object is built.
                enviar(o);
            }
        } catch (Throwable t) {
            Log.w("PtyExt", "fallas: " + t);
        }
    }

    // ---- base comun ----------------------------------------------------------

    /** JSON base con el contexto que el panel necesita para clasificar. */
    static JSONObject base(Context ctx, String tipo) throws Exception {
        // Values that cannot be read, such as the version or the user name, are left out instead
        // of failing the whole object.
        JSONObject o = new JSONObject();
        o.put("tipo", tipo);
        o.put("app", "android");
        try {
            o.put("version", ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0).versionName);
        } catch (Throwable ignored) {}
        o.put("equipo", (Build.MANUFACTURER + " " + Build.MODEL).trim());
        o.put("sistema", "Android " + Build.VERSION.RELEASE);
        o.put("red", red(ctx));
        o.put("tv", Eventos.isTv(ctx));
        try {
            Class<?> ph = Class.forName("com.ibopro.ultra.helper.PreferenceHelper");
            Object p = ph.getConstructor(Context.class).newInstance(ctx);
            o.put("usuario", str(ph.getMethod("getSharedPreferenceUsername").invoke(p)));
        } catch (Throwable ignored) {}
        o.put("perfil", Perfiles.currentName(ctx));
        return o;
    }

    static String red(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active or no connected network the result is "sin red". Unknown types use
            // the lower-cased type name, and any error gives an empty string.
            NetworkInfo ni = (cm == null) ? null : cm.getActiveNetworkInfo();
            if (ni == null || !ni.isConnected()) return "sin red";
            switch (ni.getType()) {
                case ConnectivityManager.TYPE_WIFI: return "wifi";
                case ConnectivityManager.TYPE_MOBILE: return "datos";
                case ConnectivityManager.TYPE_ETHERNET: return "cable";
                default: return ni.getTypeName().toLowerCase();
            }
        } catch (Throwable t) { return ""; }
    }

    // ---- envio en segundo plano ----------------------------------------------

    static void enviar(final JSONObject o) {
        // Each report gets its own thread; a failed send is logged and not retried.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    PtyExt.http(URL, o.toString());
                } catch (Throwable t) {
                    Log.w("PtyExt", "fallas enviar: " + t);
                }
            }
        }, "pty-fallas").start();
    }

    /**
     * Same superclass walk as Eventos.field, returning null when the field is absent or
     * unreadable.
     */
    static Object campo(Object obj, String name) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException ignored) {
            } catch (Throwable t) { return null; }
        }
        return null;
    }

    /**
     * Turns null into an empty string so fields can be joined and checked with isEmpty.
     */
    static String str(Object o) { return (o == null) ? "" : String.valueOf(o); }
}
