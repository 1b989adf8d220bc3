package com.elbemex.ext;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extras de continuidad de la pantalla de series.
 *
 *  - guarda el episodio reproducido (temporada, episodio, clave de posición);
 *  - al reabrir una serie muestra CONTINUAR o SIGUIENTE EPISODIO en el botón de
 *    play y, al entrar desde Inicio, ubica la temporada y el episodio guardados.
 *
 * Una sola entrada por serie; la clave de preferencias sale de Perfiles.
 */
public final class Continuar {

    /**
     * Base preference key. Perfiles.localKey turns it into a per-profile key, so each profile
     * keeps its own list.
     */
    static final String KEY = "series_last_models";
    /**
     * Upper bound on the number of series stored. guardar drops the oldest entries beyond it.
     */
    private static final int MAX = 30;
    /**
     * Class names compared in onResumed with the running activity's class name to decide what to
     * do.
     */
    private static final String SEASONS = "com.ibopro.ultra.activities.SeasonActivity";
    private static final String INFO = "com.ibopro.ultra.activities.SeriesInfoActivity";

    /**
     * Polling step and limit for esperarTemporadas: at most 80 retries, because 81 × 250 = 20 250
     * exceeds 20 000.
     */
    private static final long ESPERA_MS = 250L;
    private static final long ESPERA_MAX_MS = 20_000L;

    /**
     * Series whose saved episode should start once its season screen is ready. Set by
     * alPresionarPlay and desdeInicio, cleared by the first ubicar or by the wait timing out. It
     * is static so it survives the switch between activities.
     */
    private static String pendiente;

    private Continuar() {
    }

    /** Guarda el progreso con la posición actual del player de la actividad. */
    public static void alSoltar(Activity activity) {
        // field returns null when the activity has no "player", so activities without one are
        // ignored.
        Object player = field(activity, "player");
        if (player instanceof Player) {
            Player exo = (Player) player;
            guardar(activity, exo.getCurrentPosition(), exo.getDuration());
        }
    }

    /**
     * Saves nothing when the series name, episode list or index is missing or the index is out of
     * range. Any exception is only logged.
     */
    static void guardar(Activity activity, long posicion, long duracion) {
        try {
            String serie = str(field(activity, "series_name"));
            Object modelos = field(activity, "episodeModels");
            Object indice = field(activity, "episode_position");
            if (serie.isEmpty() || !(modelos instanceof List) || !(indice instanceof Integer)) {
                return;
            }
            List<?> episodios = (List<?>) modelos;
            int pos = (int) indice;
            if (pos < 0 || pos >= episodios.size()) {
                return;
            }
            Object episodio = episodios.get(pos);

            JSONObject entry = new JSONObject();
            entry.put("name", serie);
            entry.put("series_name", serie);
            entry.put("season", str(field(activity, "season_name")));
            entry.put("episode_id", str(call(episodio, "getId")));
            entry.put("episode_num", num(call(episodio, "getEpisode_num")));
            entry.put("title", str(call(episodio, "getTitle")));
            entry.put("ext", str(call(episodio, "getContainer_extension")));
            // clave de posición del lector
            entry.put("key", str(field(activity, "resume_key")));
            // visto: quedan menos de 90 s o se pasó el 95 %
            boolean done = duracion > 0
                    && (duracion - posicion < 90_000L || posicion * 100 / duracion > 95);
            // Example: duration 3 600 000 ms, position 3 456 000 leaves 144 000 ms, but 345 600
            // 000 / 3 600 000 = 96 > 95, so it counts as done. Integer division means 95.9 %
            // counts as 95 and does not qualify on its own. A zero or unknown (negative) duration
            // never marks done.
            entry.put("done", done);
            entry.put("ts", System.currentTimeMillis());
            // id y portada salen del modelo de la serie
            portada(serie, entry);

            SharedPreferences sp = activity.getSharedPreferences("PREF", Context.MODE_PRIVATE);
            String key = Perfiles.localKey(activity, KEY);
            // lista falls back to an empty array on unreadable JSON, so a corrupt stored value is
            // replaced instead of blocking the save.
            JSONArray viejos = lista(sp.getString(key, "[]"));
            JSONArray nuevos = new JSONArray();
            nuevos.put(entry); // una sola entrada por serie
            // Newest entry goes first, then the older ones minus this series' previous entry, MAX
            // in total. Example: 30 stored plus a new series keeps the new one and the 29 most
            // recent.
            for (int i = 0; i < viejos.length() && nuevos.length() < MAX; i++) {
                JSONObject o = viejos.optJSONObject(i);
                if (o != null && !serie.equals(o.optString("name"))) {
                    nuevos.put(o);
                }
            }
            sp.edit().putString(key, nuevos.toString()).apply();
            Perfiles.scheduleUpload();
        } catch (Throwable t) {
            Log.w("PtyExt", "continuar guardar: " + t);
        }
    }

    /**
     * series_id and cover are optional. A missing model or any lookup failure leaves the entry
     * without them.
     */
    private static void portada(String serie, JSONObject entry) {
        try {
            Class<?> ctl = Class.forName("com.ibopro.ultra.helper.RealmController");
            Object realm = ctl.getMethod("with").invoke(null);
            Object model = ctl.getMethod("getSeriesByName", String.class).invoke(realm, serie);
            if (model == null) {
                return;
            }
            entry.put("series_id", num(call(model, "getSeries_id")));
            entry.put("cover", str(call(model, "getStream_icon")));
        } catch (Throwable ignored) {
        }
    }

    /** Lista de progresos del perfil activo. */
    static JSONArray registros(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        return lista(sp.getString(Perfiles.localKey(ctx, KEY), "[]"));
    }

    /** Toque de play en la ficha: marca la serie para reproducir al abrir las temporadas. */
    public static void alPresionarPlay(Activity activity) {
        try {
            String serie = serieDeFicha(activity);
            // Marks the series only when progress exists; otherwise it clears any earlier mark, so
            // the season screen opens without playing.
            pendiente = registro(activity, serie) != null ? serie : null;
        } catch (Throwable t) {
            pendiente = null;
        }
    }

    /**
     * Abre la pantalla de temporadas de la serie dejando marcada la reproducción
     * del episodio guardado.
     */
    static void desdeInicio(Activity activity, String serie, String seriesId) {
        // Set before startActivity because the season screen reads it when it resumes. Cleared if
        // the launch fails.
        pendiente = serie;
        try {
            Class<?> c = Class.forName("com.ibopro.ultra.activities.SeasonActivity");
            Intent it = new Intent(activity, c);
            it.putExtra("series_name", serie);
            if (seriesId != null && !seriesId.isEmpty()) {
                it.putExtra("series_id", seriesId);
            }
            activity.startActivity(it);
        } catch (Throwable t) {
            pendiente = null;
            Log.w("PtyExt", "continuar desde inicio: " + t);
        }
    }

    /** Progreso de una serie del perfil activo, o null si no hay. */
    static JSONObject registro(Context ctx, String serie) {
        if (serie == null || serie.isEmpty()) {
            return null;
        }
        SharedPreferences sp = ctx.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        JSONArray arr = lista(sp.getString(Perfiles.localKey(ctx, KEY), "[]"));
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Returns the first match. guardar keeps at most one entry per series, newest first.
            if (o != null && serie.equals(o.optString("name"))) {
                return o;
            }
        }
        return null;
    }

    static void onResumed(Activity activity) {
        try {
            String cls = activity.getClass().getName();
            if (INFO.equals(cls)) {
                etiqueta(activity);
            } else if (SEASONS.equals(cls)) {
                esperarTemporadas(activity, 0);
            }
        } catch (Throwable t) {
            Log.w("PtyExt", "continuar: " + t);
        }
    }

    /** Etiqueta del botón de play: SIGUIENTE EPISODIO si el guardado ya se vio. */
    private static void etiqueta(Activity activity) {
        // Does nothing when the series has no saved progress, leaving the app's own label.
        JSONObject entry = registro(activity, serieDeFicha(activity));
        if (entry == null) {
            return;
        }
        // se aplica ahora y otra vez más tarde por si la app la reescribe
        Runnable r = new Runnable() {
            public void run() {
                Object btn = field(activity, "txt_play");
                if (btn instanceof TextView) {
                    ((TextView) btn).setText(entry.optBoolean("done")
                            ? "SIGUIENTE EPISODIO"
                            : "CONTINUAR T" + entry.optString("season")
                            + " \u00b7 E" + entry.optString("episode_num"));
                }
            }
        };
        // The entry is read once per resume; the delayed run writes the same text again.
        r.run();
        PtyExt.MAIN.postDelayed(r, 1500L);
    }

    private static String serieDeFicha(Activity activity) {
        try {
            // The loaded series model's name wins. Otherwise the intent extra "name" is used, and
            // "" when neither exists.
            String n = str(call(field(activity, "currentSeries"), "getName"));
            if (!n.isEmpty()) {
                return n;
            }
        } catch (Throwable ignored) {
        }
        String e = activity.getIntent() != null ? activity.getIntent().getStringExtra("name") : null;
        return e != null ? e : "";
    }

    /** Espera a que la lista de temporadas y el adaptador estén listos para ubicarse. */
    private static void esperarTemporadas(final Activity activity, final int intento) {
        // Stops polling once the activity is going away.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        Object temporadas = field(activity, "seasonModelList");
        if (temporadas instanceof List && !((List<?>) temporadas).isEmpty()
                && field(activity, "episodeAdapter") != null) {
            try {
                ubicar(activity, (List<?>) temporadas);
            } catch (Throwable t) {
                Log.w("PtyExt", "continuar temporadas: " + t);
            }
            return;
        }
        // After about 20 s it gives up and drops the mark, so a later visit does not autoplay.
        if ((intento + 1) * ESPERA_MS > ESPERA_MAX_MS) {
            pendiente = null;
            return;
        }
        PtyExt.MAIN.postDelayed(new Runnable() {
            public void run() {
                esperarTemporadas(activity, intento + 1);
            }
        }, ESPERA_MS);
    }

    /**
     * Selecciona la temporada y el episodio guardados (o el siguiente si ya se
     * vio) invocando los handlers de la actividad, y lo reproduce si la serie
     * quedó marcada como pendiente.
     */
    private static void ubicar(Activity activity, List<?> temporadas) throws Exception {
        String serie = str(field(activity, "series_name"));
        // The mark is cleared here whether or not anything is found, so it triggers at most one
        // playback.
        boolean desdeFicha = serie.equals(pendiente);
        pendiente = null;

        JSONObject entry = registro(activity, serie);
        if (entry == null) {
            return;
        }
        // The season is matched by name. No match means nothing is selected.
        String nombreTemp = entry.optString("season");
        int temp = -1;
        for (int i = 0; i < temporadas.size() && temp < 0; i++) {
            if (nombreTemp.equals(str(call(temporadas.get(i), "getName")))) {
                temp = i;
            }
        }
        if (temp < 0) {
            return;
        }

        List<?> episodios = episodios(temporadas.get(temp));
        int idx = buscarEpisodio(episodios, entry);
        if (idx < 0) {
            return;
        }
        // A watched episode moves on to the next one. A series with nothing after it is only
        // positioned, not played.
        if (entry.optBoolean("done")) {
            if (idx + 1 < episodios.size()) {
                idx++;
            } else {
                // era el último de la temporada: primera temporada siguiente con episodios
                int t = temp + 1;
                while (t < temporadas.size() && episodios(temporadas.get(t)).isEmpty()) {
                    t++;
                }
                if (t < temporadas.size()) {
                    temp = t;
                    episodios = episodios(temporadas.get(t));
                    idx = 0;
                } else {
                    desdeFicha = false; // serie terminada: solo se ubica, sin reproducir
                }
            }
        }

        Class<?> seasonCls = Class.forName("com.ibopro.ultra.models.Season");
        Class<?> epCls = Class.forName("com.ibopro.ultra.models.EpisodeModel");

        // handler de selección de temporada
        Method sel = activity.getClass().getDeclaredMethod("lambda$onCreate$0", seasonCls, Integer.class, Boolean.class);
        sel.setAccessible(true);
        sel.invoke(activity, temporadas.get(temp), temp, true);

        // alinea ambas listas a lo guardado; el foco queda en los episodios
        seleccionar(field(activity, "season_list"), temp, false);
        seleccionar(field(activity, "episode_list"), idx, true);

        if (desdeFicha) {
            // handler de toque sobre el episodio
            Method ep = activity.getClass().getDeclaredMethod("lambda$onCreate$2", epCls, Integer.class, Boolean.class);
            ep.setAccessible(true);
            ep.invoke(activity, episodios.get(idx), idx, true);
        }
    }

    // ----- acceso por reflexión -----

    @SuppressWarnings("unchecked")
    private static List<?> episodios(Object season) throws Exception {
        // A null or non-list result becomes empty, so such seasons count as having no episodes.
        Object episodios = call(season, "getEpisodeModels");
        return episodios instanceof List ? (List<?>) episodios : Collections.emptyList();
    }

    private static int buscarEpisodio(List<?> episodios, JSONObject entry) throws Exception {
        // se prueba por id, luego por título y por último por número
        String[][] criterios = {
                {"getId", entry.optString("episode_id")},
                {"getTitle", entry.optString("title")},
                {"getEpisode_num", entry.optString("episode_num")},
        };
        for (String[] c : criterios) {
            if (c[1].isEmpty()) {
                continue;
            }
            for (int i = 0; i < episodios.size(); i++) {
                if (c[1].equals(str(call(episodios.get(i), c[0])))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * A non-View target is a no-op. Failures are logged, not rethrown.
     */
    private static void seleccionar(Object lista, int index, boolean alFoco) {
        if (!(lista instanceof View)) {
            return;
        }
        try {
            lista.getClass().getMethod("setSelectedPosition", int.class).invoke(lista, index);
            if (alFoco) {
                ((View) lista).requestFocus();
            }
        } catch (Throwable t) {
            Log.w("PtyExt", "continuar seleccionar: " + t);
        }
    }

    private static JSONArray lista(String json) {
        try {
            return new JSONArray(json);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Walks up the class hierarchy and reads private fields too. Returns null when the field is
     * missing or unreadable and never throws.
     */
    private static Object field(Object target, String name) {
        if (target == null) {
            return null;
        }
        Class<?> c = target.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    /**
     * Only public methods, inherited ones included. It throws when the method is missing, and
     * callers catch.
     */
    private static Object call(Object target, String method) throws Exception {
        return target == null ? null : target.getClass().getMethod(method).invoke(target);
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    /**
     * Null or non-numeric input gives 0. For example " 12 " gives 12.
     */
    private static int num(Object o) {
        try {
            return Integer.parseInt(str(o).trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
