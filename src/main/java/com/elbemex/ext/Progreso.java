/*
 * Records the playback position of movie and episode player activities about once a minute while a
 * profile is active. onResumed picks the activity and posts TICK on the main handler, and onPaused
 * cancels it. Each tick reads the activity's "player" field by reflection and skips the first
 * minute and the last ten seconds. A movie is then written through the realm controller and copied
 * to its preference. An episode is put at the head of the local episode list. Both paths then ask
 * Perfiles for an immediate upload.
 */
package com.elbemex.ext;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.exoplayer2.Player;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Guarda cada minuto la posicion del player de peliculas y episodios para el
 * "sigue viendo" y la sube al perfil activo.
 */
final class Progreso {

    private static final long EVERY_MS      = 60_000;
    private static final long MIN_POS_MS    = 60_000;  // no guardar el inicio (< 1 min)
    private static final long NEAR_END_MS   = 10_000;  // no guardar el final (< 10 s) = "terminado"

    private Progreso() { }

    static final java.util.Set<String> MOVIE_PLAYERS = new java.util.HashSet<>(java.util.Arrays.asList(
            "com.ibopro.ultra.activities.MoviePlayerActivity",
            "com.ibopro.ultra.activities.mobile.MovieMobilePlayer"));
    static final java.util.Set<String> SERIES_PLAYERS = new java.util.HashSet<>(java.util.Arrays.asList(
            "com.ibopro.ultra.activities.SeriesPlayerActivity",
            "com.ibopro.ultra.activities.mobile.SeriesMobilePlayer"));

    /**
     * Only one activity is tracked at a time. TICK reads this field on every run, so clearing it
     * also stops the loop.
     */
    private static Activity current;

    private static final Runnable TICK = new Runnable() {
        @Override public void run() {
            Activity a = current;
            if (a == null || a.isFinishing()) return;
            try { save(a); }
            catch (Throwable t) { Log.w("PtyExt", "progreso: " + t); }
            // Reposts itself even after a failed save, so the loop keeps running until current is
            // null or the activity is finishing.
            PtyExt.MAIN.postDelayed(this, EVERY_MS);
        }
    };

    /** arranca el guardado periodico si es un player y hay perfil activo. */
    static void onResumed(Activity a) {
        String name = a.getClass().getName();
        if (!MOVIE_PLAYERS.contains(name) && !SERIES_PLAYERS.contains(name)) return;
        if (Perfiles.currentId(a) <= 0) return;
        current = a;
        // Removing first leaves at most one pending TICK when a player resumes again. The first
        // save comes a full minute after resume.
        PtyExt.MAIN.removeCallbacks(TICK);
        PtyExt.MAIN.postDelayed(TICK, EVERY_MS);
    }

    static void onPaused(Activity a) {
        // Compared by identity, so a late pause from an older activity does not stop the loop of a
        // newer player.
        if (current == a) {
            PtyExt.MAIN.removeCallbacks(TICK);
            current = null;
        }
    }

    private static void save(Activity a) throws Exception {
        Object player = field(a, "player");
        // Returns quietly when the field is missing (null) or is not an ExoPlayer Player.
        if (!(player instanceof Player)) return;
        Player p = (Player) player;
        long pos = p.getCurrentPosition();
        long dur = p.getDuration();
        // resguardar el avance del episodio para "Continuar viendo"
        if (SERIES_PLAYERS.contains(a.getClass().getName()))
            Continuar.guardar(a, pos, dur);
        // no guardar el inicio ni el "terminado" (cerca del final)
        if (dur <= 0 || pos < MIN_POS_MS || dur - pos < NEAR_END_MS) return;
        // Computed in long before the cast, so 100 * pos cannot overflow int. Example: pos
        // 1,800,000 ms of dur 5,400,000 ms gives 33.
        int pro = (int) (100 * pos / dur);
        if (MOVIE_PLAYERS.contains(a.getClass().getName())) {
            String name = String.valueOf(field(a, "movie_name"));
            String tmdb = String.valueOf(field(a, "tmdb_id"));
            saveMovie(a, name, tmdb, pos, pro);
        } else {
            // Without a resume_key field, field() returns null and the episode is not saved.
            Object rk = field(a, "resume_key");
            if (rk != null) saveEpisode(a, rk.toString(), pos, pro);
        }
    }

    // películas: mismo guardado que ibo (realm y luego su preferencia), despues se sube el perfil
    private static void saveMovie(final Context c, String name, String tmdb, long pos, int pro)
            throws Exception {
        Class<?> rcClass = Class.forName("com.ibopro.ultra.helper.RealmController");
        final Object rc = rcClass.getMethod("with").invoke(null);
        Class<?> listenerClass = Class.forName("com.ibopro.ultra.helper.RealmChangeItemListener");
        // String.valueOf on a null field gives "null", which is passed on as an empty tmdb id.
        rcClass.getMethod("addPositionToMovies",
                String.class, String.class, boolean.class, long.class, int.class, listenerClass)
                .invoke(rc, name, "null".equals(tmdb) ? "" : tmdb,
                        true, pos, pro, Perfiles.noOpListener(listenerClass));
        // Runs 1.5 s later on the main thread. It reads the resume list back from the realm
        // controller and stores it in the preference, which is the copy Perfiles snapshots before
        // uploading.
        PtyExt.MAIN.postDelayed(new Runnable() { @Override public void run() {
            try {
                Object list = rc.getClass().getMethod("getResumeMovies").invoke(rc);
                Class<?> ph = Class.forName("com.ibopro.ultra.helper.PreferenceHelper");
                Object helper = ph.getConstructor(Context.class).newInstance(c);
                ph.getMethod("setSharedPreferenceResumeModel", List.class).invoke(helper, list);
                Perfiles.uploadNow();
            } catch (Throwable t) { Log.w("PtyExt", "progreso pref: " + t); }
        }}, 1500);
    }

    // episodios: el actual va primero en episode_resume_model con su posicion y porcentaje
    private static void saveEpisode(Context c, String resumeKey, long pos, int pro)
            throws Exception {
        SharedPreferences sp = c.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        // Uses the same per-account key that Perfiles snapshots, so the upload includes this list.
        String k = Perfiles.localKey(c, "episode_resume_model");
        JSONArray cur;
        try { cur = new JSONArray(sp.getString(k, "[]")); } catch (Exception e) { cur = new JSONArray(); }
        JSONArray out = new JSONArray();
        JSONObject it = new JSONObject();
        it.put("name",          resumeKey);
        it.put("last_position", pos);
        it.put("pro",           pro);
        out.put(it);
        // Keeps the older entries in order, dropping non-object items and the previous entry for
        // this episode, so each name appears once with the newest first.
        for (int i = 0; i < cur.length(); i++) {
            JSONObject o = cur.optJSONObject(i);
            if (o == null || resumeKey.equals(o.optString("name"))) continue;
            out.put(o);
        }
        sp.edit().putString(k, out.toString()).apply();
        Perfiles.uploadNow();
    }

    /** lee un campo por reflexión (recorre la jerarquía). null si no existe. */
    private static Object field(Object o, String name) {
        // Walks up the superclasses because getDeclaredField only sees a class's own fields.
        // setAccessible lets it read private fields, and any other failure returns null.
        Class<?> c = o.getClass();
        while (c != null) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) { c = c.getSuperclass(); }
            catch (Throwable t) { return null; }
        }
        return null;
    }
}
