package com.elbemex.ext;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Perfiles por cuenta: guarda en el servidor el progreso y los favoritos de
 * cada perfil y los aplica localmente al elegirlo o al traer cambios.
 */
final class Perfiles {

    static final String URL = "https://sync.example/api/perfiles.php";

    /** base para mostrar los avatares */
    static final String AVATAR_BASE = "https://sync.example/api/avatars/";

    private static final String APP_PREFS = "PREF";
    private static final String MY_PREFS  = "pty_perfil";
    private static final int DATA_VERSION = 2;

    static boolean chosenThisSession;

    /**
     * Claves del SharedPreferences que se sincronizan (progreso y favoritos).
     */
    static final String[] KEYS = {
            "vod_resume_model",        // progreso peliculas
            "episode_resume_model",    // progreso episodios
            "vod_fav_names",           // favoritos peliculas
            "series_fav_names",        // favoritos series
            "series_recent_models",    // series vistas recientemente
            "series_last_models"       // ultimos episodios vistos
    };

    private Perfiles() { }

    /** cuenta del usuario actual (host + user + pass), o null si no hay login */
    static String account(Context c) {
        SharedPreferences p = c.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        String user = p.getString("user_name", "").trim();
        String pass = p.getString("password", "");
        String host = p.getString("server_url", "").trim().toLowerCase();
        try {
            String h = Uri.parse(host).getHost();
            if (h != null) host = h;
        } catch (Exception ignored) { }
        // Without a user name the MAC address is used instead. With neither, the result is null,
        // which api and currentId treat as no login.
        if (!user.isEmpty())
            return sha256(host + "|" + user + "|" + pass);
        // cuentas con MAC: cada dispositivo tiene sus perfiles (no se
        // comparte entre dispositivos, pero tampoco se rompe nada)
        String mac = p.getString("mac_address", "").trim().toLowerCase();
        return mac.isEmpty() ? null : sha256("mac|" + mac);
    }

    static String sha256(String s) {
        try {
            byte[] h = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so 32 bytes give 64 characters. Every
            // hash compared here is made this way.
            for (byte b : h) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return null; }
    }

    /** llamada JSON al servidor: agrega account y devuelve la respuesta. */
    static JSONObject api(Context c, String action, JSONObject body) throws Exception {
        String account = account(c);
        if (account == null) throw new IllegalStateException("sin cuenta");
        // The body is copied through its text, so adding action and account never changes the
        // caller's object.
        JSONObject b = body != null ? new JSONObject(body.toString()) : new JSONObject();
        b.put("action", action);
        b.put("account", account);
        try {
            byte[] resp = PtyExt.http(URL, b.toString());
            return new JSONObject(new String(resp, "UTF-8"));
        } catch (PtyExt.HttpError he) {
            String msg = null;
            // An error body may be JSON with an "error" message. Otherwise a generic message is
            // thrown.
            try { msg = new JSONObject(he.body).optString("error", null); }
            catch (Exception ignored) { }
            throw new Exception((msg == null || msg.isEmpty())
                    ? "No se pudo conectar con el servidor" : msg);
        }
    }

    // -------- memoria local del perfil activo --------

    private static SharedPreferences my(Context c) {
        return c.getApplicationContext().getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
    }

    /** id del perfil activo, 0 si no hay / si la cuenta cambio. */
    static long currentId(Context c) {
        String acct = account(c);
        // The profile id counts only for the account that chose it. After a login change it stays
        // 0 until select runs again.
        if (acct == null || !acct.equals(my(c).getString("account", ""))) return 0;
        return my(c).getLong("id", 0);
    }

    static String currentName(Context c)  { return my(c).getString("name", ""); }
    static String currentColor(Context c) { return my(c).getString("color", "#E53935"); }
    static String currentAvatar(Context c){ return my(c).getString("avatar", ""); }

    /** URL del avatar de un perfil (null si no tiene) */
    static String avatarUrl(String avatar) {
        if (avatar == null || avatar.isEmpty()) return null;
        return AVATAR_BASE + avatar + ".png";
    }

    /** clave local = clave base + user_id de la cuenta. */
    static String localKey(Context c, String key) {
        SharedPreferences p = c.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        // With no user_id the suffix is empty and the bare key is used.
        return key + p.getString("user_id", "");
    }

    /** snapshot JSON de las claves KEYS del SharedPreferences local. */
    private static JSONObject snapshot(Context c) throws Exception {
        SharedPreferences p = c.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        JSONObject j = new JSONObject();
        for (String k : KEYS) {
            String v = p.getString(localKey(c, k), null);
            // Empty values are left out. The hash in pull and UPLOAD is taken over this text, so
            // the same stored values must give the same snapshot.
            if (v != null && !v.isEmpty()) j.put(k, v); // poner claves conocidas
        }               
        return j;         
    }

    /** aplica un snapshot (vacio = limpiar todo) al SharedPreferences.      */
    private static void apply(Context c, JSONObject j) {
        SharedPreferences.Editor e = c.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).edit();
        for (String k : KEYS) {
            // Keys missing from j are removed, so an empty object clears every synced key. commit
            // writes at once, so a snapshot taken right after sees the new values.
            if (j.has(k)) e.putString(localKey(c, k), j.optString(k));
            else          e.remove(localKey(c, k));     // no tocar user_id ni nada mas
        }
        e.commit();
    }

    /** el snapshot tiene algun dato real? */
    private static boolean isEmpty(JSONObject j) {
        Iterator<String> it = j.keys();
        while (it.hasNext()) {
            String v = j.optString(it.next(), "");
            // "", "[]" and "null" count as no data, so {"vod_fav_names":"[]"} is empty.
            if (!v.isEmpty() && !"[]".equals(v) && !"null".equals(v)) return false;
        }
        return true;
    }

    // -------- sincronizacion --------

    private static void put(Context c, long id, JSONObject data) throws Exception {
        JSONObject b = new JSONObject();
        b.put("id", id);
        b.put("data", data);
        b.put("v", DATA_VERSION);
        JSONObject r = api(c, "put", b);
        // This runs only if api did not throw. The hash of the sent data makes later unchanged
        // snapshots skip the upload, and remote_ts keeps the next pull from reapplying this same
        // write.
        my(c).edit().putString("hash", sha256(data.toString()))
                .putLong("remote_ts", r.optLong("updated", 0)).apply();
    }

    /**
     * Actualiza el realm con el estado guardado usando las funciones publicas
     * del RealmController.
     */
    static void applyToRealm(Context c, JSONObject saved, JSONObject previous) {
        try {
            // Any missing class or method ends in the log, and steps already done stay applied.
            Object realmController = Class.forName("com.ibopro.ultra.helper.RealmController")
                    .getMethod("with").invoke(null);
            Class<?> listenerClass = Class.forName("com.ibopro.ultra.helper.RealmChangeItemListener");
            Object noop = noOpListener(listenerClass);
            Method addPos = realmController.getClass().getMethod("addPositionToMovies",
                    String.class, String.class, boolean.class, long.class, int.class, listenerClass);
            // 1) progreso de peliculas: el realm queda como el perfil
            java.util.Set<String> wanted = new java.util.HashSet<>();
            JSONArray resume = array(saved.optString("vod_resume_model", "[]"));
            for (int i = 0; i < resume.length(); i++) {
                JSONObject o = resume.optJSONObject(i);
                if (o != null && !o.optString("name").isEmpty()) wanted.add(o.optString("name"));
            }
            List<?> current = (List<?>) realmController.getClass()
                    .getMethod("getResumeMovies").invoke(realmController);
            // Realm entries not in the profile are reset (false, 0, 0) before the profile entries
            // are written. A name in both lists therefore ends with the saved position.
            if (current != null) for (Object it : current) {
                String n = String.valueOf(field(it, "name"));
                if (!wanted.contains(n))
                    addPos.invoke(realmController, n, String.valueOf(field(it, "tmdb_id")),
                            false, 0L, 0, noop);
            }
            for (int i = 0; i < resume.length(); i++) {
                JSONObject o = resume.optJSONObject(i);
                if (o == null || o.optString("name").isEmpty()) continue;
                addPos.invoke(realmController, o.optString("name"),
                        o.optString("tmdb_id", ""), true,
                        o.optLong("last_position"), o.optInt("pro"), noop);
            }
            // 2) favoritos: quitar los que sobran y agregar los nuevos
            syncFavs(realmController, listenerClass, noop, "addToFavMovie",
                    previous.optString("vod_fav_names", "[]"),
                    saved.optString("vod_fav_names", "[]"));
            syncFavs(realmController, listenerClass, noop, "addToFavSeries",
                    previous.optString("series_fav_names", "[]"),
                    saved.optString("series_fav_names", "[]"));
        } catch (Throwable t) {
            Log.w("PtyExt", "perfil realm: " + t);
        }
    }

    /**
     * Names in the old list but not the new one are turned off, then every new name is turned on.
     * Duplicates collapse in the set and empty names are skipped.
     */
    private static void syncFavs(Object rc, Class<?> listenerClass, Object noop,
                                 String method, String oldJson, String newJson)
            throws Exception {
        Method add = rc.getClass().getMethod(method, String.class, boolean.class, listenerClass);
        JSONArray cur = array(oldJson), fut = array(newJson);
        java.util.Set<String> futSet = new java.util.HashSet<>();
        for (int i = 0; i < fut.length(); i++) futSet.add(fut.optString(i));
        for (int i = 0; i < cur.length(); i++) {   // quitar los que sobran
            String n = cur.optString(i);
            if (!n.isEmpty() && !futSet.contains(n))
                add.invoke(rc, n, false, noop);
        }
        for (String n : futSet)                    // agregar los que faltan
            if (!n.isEmpty()) add.invoke(rc, n, true, noop);
    }

    private static JSONArray array(String s) {
        // Text that does not parse counts as an empty array.
        try { return new JSONArray(s); } catch (Exception e) { return new JSONArray(); }
    }

    private static Object field(Object o, String name) {
        try { return o.getClass().getField(name).get(o); }
        catch (Throwable t) { return ""; }
    }

    /** proxy que no hace nada para RealmChangeItemListener. */
    static Object noOpListener(Class<?> listenerClass) {
        // Answering hashCode, equals and toString lets the proxy sit in sets and maps. Any other
        // call returns null, which is only valid for void or object return types.
        return Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[]{ listenerClass },
                new InvocationHandler() {
                    @Override public Object invoke(Object p, Method m, Object[] a) {
                        if ("hashCode".equals(m.getName())) return System.identityHashCode(p);
                        if ("equals".equals(m.getName()))   return a != null && p == a[0];
                        if ("toString".equals(m.getName())) return "pty-listener";
                        return null;
                    }
                });
    }

    /**
     * Une progreso y favoritos de dos estados por nombre: si un elemento se
     * repite, queda el primero que aparece (primero a, luego b).
     */
    static JSONObject merge(JSONObject a, JSONObject b) {
        // An item's identity is its "name" field, or its own text if it is not an object. Example:
        // a=[{"name":"X","pro":40}], b=[{"name":"X","pro":90},{"name":"Y"}] gives
        // [{"name":"X","pro":40},{"name":"Y"}]. Keys empty on both sides are left out. On an
        // exception, whatever was built so far is returned.
        JSONObject out = new JSONObject();
        try {
            for (String k : KEYS) {
                JSONArray la = array(a.optString(k, "[]"));
                JSONArray lb = array(b.optString(k, "[]"));
                if (la.length() == 0 && lb.length() == 0) continue;
                JSONArray res = new JSONArray();
                java.util.Set<String> seen = new java.util.HashSet<>();
                JSONArray[] srcs = {la, lb};
                for (JSONArray src : srcs) for (int i = 0; i < src.length(); i++) {
                    Object it = src.opt(i);
                    String name = (it instanceof JSONObject)
                            ? ((JSONObject) it).optString("name") : String.valueOf(it);
                    if (name.isEmpty() || !seen.add(name)) continue;
                    res.put(it);
                }
                out.put(k, res.toString());
            }
        } catch (Exception ignored) { }
        return out;
    }

    /** aplica un estado remoto al disco y luego al realm (sin logout). */
    private static void applyRemote(final Context c, final JSONObject remote) {
        JSONObject snap;
        // The state before applying is kept as "previous", so syncFavs can turn off favorites that
        // are dropped.
        try { snap = snapshot(c); } catch (Exception e) { snap = new JSONObject(); }
        final JSONObject prev = snap;
        apply(c, remote);
        // The hash is taken from the local snapshot rather than from remote, so the next snapshot
        // matches it and no change is detected.
        try { my(c).edit().putString("hash", sha256(snapshot(c).toString())).apply(); }
        catch (Exception ignored) { }
        // Realm updates run on the main thread.
        PtyExt.MAIN.post(new Runnable() {
            @Override public void run() {
                applyToRealm(c, remote, prev);
            }
        });
    }

    private static volatile boolean uploading;
    private static volatile boolean pulling;
    private static long lastPull;

    /**
     * Trae el estado del perfil activo del servidor (como mucho cada 15 s): si
     * otro dispositivo lo actualizo, lo aplica mezclado con los cambios locales.
     */
    static void pull(final Context c) {
        // Runs at most once every 15 s. lastPull is set before the call, so a failed pull also
        // waits out the interval.
        if (pulling || System.currentTimeMillis() - lastPull < 15000) return;
        final long id = currentId(c);
        if (id <= 0) return;
        lastPull = System.currentTimeMillis();
        pulling = true;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject local = snapshot(c);
                    // Local changes are detected before fetching, by comparing against the hash of
                    // the last sync.
                    boolean localChanged = !sha256(local.toString()).equals(my(c).getString("hash", ""));
                    JSONObject b = new JSONObject(); b.put("id", id);
                    JSONObject r = api(c, "get", b);
                    long ts = r.optLong("updated", 0);
                    JSONObject remote = r.optJSONObject("data") != null
                            ? r.optJSONObject("data") : new JSONObject();
                    if (ts > my(c).getLong("remote_ts", 0)) {
                        // When the server copy is newer, local entries win on duplicate names. The
                        // merge is uploaded back only when there were local changes.
                        JSONObject keep = localChanged ? merge(local, remote) : remote;
                        applyRemote(c, keep);
                        my(c).edit().putLong("remote_ts", ts).apply();
                        if (localChanged) put(c, id, keep);
                    } else if (localChanged) {
                        put(c, id, local);
                    }
                } catch (Throwable t) {
                    Log.w("PtyExt", "perfil traer: " + t);
                } finally { pulling = false; }
            }
        }, "pty-perfil-traer").start();
    }

    private static final Runnable UPLOAD = new Runnable() {
        @Override public void run() {
            final Context c = PtyExt.appContext();
            // The uploading flag keeps a second thread from starting while one is still running.
            // finally clears it, even on the early return.
            if (c == null || uploading) return;
            final long id = currentId(c);
            if (id <= 0) return;
            uploading = true;
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        JSONObject snap = snapshot(c);
                        // no subir si nada cambio desde la ultima sync
                        if (sha256(snap.toString()).equals(my(c).getString("hash", ""))) return;
                        put(c, id, snap);
                    } catch (Throwable t) {
                        Log.w("PtyExt", "perfil subir: " + t);
                    } finally { uploading = false; }
                }
            }, "pty-perfil").start();
        }
    };

    /** sube el snapshot al servidor en segundo plano, enseguida. */
    static void uploadNow() {
        // Removing first makes repeated calls collapse into one pending run.
        PtyExt.MAIN.removeCallbacks(UPLOAD);
        PtyExt.MAIN.post(UPLOAD);
    }

    /** elige un perfil: guarda el anterior, trae los datos del nuevo y lo deja activo. */
    static void select(Context c, JSONObject prof) throws Exception {
        final long id = prof.getLong("id");
        long prev = currentId(c);
        JSONObject local = snapshot(c);

        // The old profile is saved before its local data is overwritten. If that put throws,
        // nothing local has changed yet.
        if (prev > 0 && prev != id) put(c, prev, local); // guarda al anterior

        JSONObject b = new JSONObject(); b.put("id", id);
        JSONObject resp = api(c, "get", b);
        JSONObject remote = resp.optJSONObject("data");
        boolean remoteEmpty = remote == null || isEmpty(remote);

        // Four cases. Switching to a profile with no data clears local data. With no data and no
        // switch, the local data becomes this profile's. Switching to a profile with data replaces
        // local data. The same profile merges with remote first, so the server wins on duplicates
        // and uploads only if the merge differs.
        if (remoteEmpty && prev > 0 && prev != id) {
            // perfil sin datos al cambiar desde otro: parte limpio
            applyRemote(c, new JSONObject());
        } else if (remoteEmpty) {
            put(c, id, local); // sin datos en el servidor -> sube lo local
        } else if (prev > 0 && prev != id) {
            applyRemote(c, remote);     // reemplaza progreso y favoritos
            my(c).edit().putLong("remote_ts", resp.optLong("updated", 0)).apply();
        } else {
            JSONObject keep = merge(remote, local); // mismo perfil: mezcla con lo local
            applyRemote(c, keep);
            my(c).edit().putLong("remote_ts", resp.optLong("updated", 0)).apply();
            if (!keep.toString().equals(remote.toString())) put(c, id, keep);
        }

        // commit writes synchronously, so currentId returns the new id as soon as this returns.
        my(c).edit().putString("account", account(c)).putLong("id", id)
                .putString("name", prof.optString("name"))
                .putString("color", prof.optString("color"))
                .putBoolean("kid", prof.optBoolean("kid"))
                .putString("avatar", prof.optString("avatar", ""))
                .commit();
        chosenThisSession = true;
        Infantil.apply(c);
    }

    static boolean currentKid(Context c) {
        // The kid flag counts only while the stored profile belongs to the current account.
        return currentId(c) > 0 && my(c).getBoolean("kid", false);
    }

    /** refresca kid/avatar/nombre/color del perfil activo con la lista de perfiles.
     *  Solo toca las llaves de "my", no re-aplica snapshot. */
    static void refreshCurrentKid(Context c, org.json.JSONArray profiles) {
        long cid = currentId(c);
        if (cid <= 0 || profiles == null) return;
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject p = profiles.optJSONObject(i);
            if (p != null && p.optLong("id") == cid) {
                // Only the profile keys are updated. Progress and favorites are left as they are.
                my(c).edit()
                        .putBoolean("kid", p.optBoolean("kid"))
                        .putString("avatar", p.optString("avatar", ""))
                        .putString("name", p.optString("name"))
                        .putString("color", p.optString("color"))
                        .commit();
                return;
            }
        }
    }

    /** reprograma la subida para dentro de 4 s. */
    static void scheduleUpload() {
        PtyExt.MAIN.removeCallbacks(UPLOAD);
        // Each call pushes the upload 4 s further, so a burst of changes sends one upload.
        PtyExt.MAIN.postDelayed(UPLOAD, 4000);
    }

}
