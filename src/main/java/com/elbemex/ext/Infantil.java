/*
 * Applies the kid profile to the stored invisible-category lists and guards leaving that profile.
 * apply handles live, VOD and series in turn, hiding each category whose folded name matches no
 * configured pattern, except add_group. Before the first change it saves the adult list per user
 * in a private preferences file, and outside the kid profile it writes that list back and deletes
 * it. isBlocked and block close listed screens while the kid profile is active. askPin runs a
 * callback only after pinOk accepts the typed PIN.
 */
package com.elbemex.ext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Perfil "Infantil": filtra las categorias visibles y bloquea pantallas.
 *  Al salir restaura la lista guardada del adulto. */
final class Infantil {

    /**
     * Private preferences file that keeps the saved adult lists, one key per kind and user id.
     */
    private static final String PREFS = "pty_infantil";
    private static final String DEFAULT_PIN = "9876";

    /**
     * Default patterns used when the config has none; they are compared as substrings of folded
     * category names.
     */
    private static final String[] DEF_LIVE = {"INFANTIL", "KID"};
    private static final String[] DEF_VOD = {"INFANTIL", "FAMILIA"};
    private static final String[] DEF_SERIES = {"INFANTIL"};

    /** Pantallas bloqueadas en el perfil infantil. */
    static final Set<String> BLOCKED = new HashSet<>(Arrays.asList(
            "com.ibopro.ultra.activities.SearchActivity",
            "com.ibopro.ultra.activities.SettingActivity",
            "com.ibopro.ultra.activities.AddGroupActivity",
            "com.ibopro.ultra.activities.ChangePlaylistActivity",
            "com.ibopro.ultra.activities.MovieCreditActivity",
            "com.elbemex.ext.EventosActivity",
            "com.elbemex.ext.EventoDetalleActivity"));

    static final Set<String> CATEGORY_READERS = new HashSet<>(Arrays.asList(
            "com.ibopro.ultra.activities.LiveActivity",
            "com.ibopro.ultra.activities.mobile.LiveMobileActivity",
            "com.ibopro.ultra.activities.LiveChannelActivity",
            "com.ibopro.ultra.activities.mobile.LiveChannelMobileActivity",
            "com.ibopro.ultra.activities.CategoryActivity",
            "com.ibopro.ultra.activities.MovieActivity",
            "com.ibopro.ultra.activities.MovieSecondActivity",
            "com.ibopro.ultra.activities.SeriesActivity",
            "com.ibopro.ultra.activities.SeriesSecondActivity",
            "com.ibopro.ultra.activities.SearchActivity"));

    private Infantil() {}

    /**
     * Null when there is no config or it has no "infantil" object.
     */
    private static JSONObject cfg() {
        JSONObject c = PtyExt.config();
        return c != null ? c.optJSONObject("infantil") : null;
    }

    /**
     * Input is trimmed, and null counts as empty. Without a configured pin_sha, the built-in
     * default is compared as plain text; otherwise the SHA-256 from Perfiles is compared with the
     * configured value, ignoring case.
     */
    static boolean pinOk(String pin) {
        String in = pin == null ? "" : pin.trim();
        JSONObject c = cfg();
        String want = c != null ? c.optString("pin_sha", "") : "";
        if (want.isEmpty()) return DEFAULT_PIN.equals(in);
        String got = Perfiles.sha256(in);
        return got != null && got.equalsIgnoreCase(want);
    }

    // ---- filtro de categorias ------------------------------------------------

    private static String[] patterns(String key, String[] fallback) {
        // Config entries are folded like category names, so matching ignores case and accents.
        // Empty entries are dropped; a missing array, an empty one, or one with only empty entries
        // falls back to the defaults.
        JSONObject c = cfg();
        JSONArray a = c != null ? c.optJSONArray(key) : null;
        if (a == null || a.length() == 0) return fallback;
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            String p = fold(a.optString(i));
            if (!p.isEmpty()) out.add(p);
        }
        return out.isEmpty() ? fallback : out.toArray(new String[0]);
    }

    /** MAYUSCULAS sin diacriticos ("Películas" y "PELICULAS" comparan igual). */
    static String fold(String s) {
        // NFD splits accented letters into a base letter plus combining marks, and \p{M} removes
        // the marks. Example: "Películas" becomes "Peliculas" and then "PELICULAS".
        String n = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return n.toUpperCase(Locale.ROOT).trim();
    }

    /**
     * Substring match. Example: "Dibujos Infantiles" folds to "DIBUJOS INFANTILES", which contains
     * "INFANTIL", so it stays visible.
     */
    private static boolean allowed(String name, String[] pats) {
        String n = fold(name);
        for (String p : pats) if (n.contains(p)) return true;
        return false;
    }

    /** Sincroniza las categorias invisibles acorde al perfil actual. */
    static void apply(Context ctx) {
        // The profile is read once, so all three kinds and the EVENTO step below follow the same
        // decision.
        boolean kid = Perfiles.currentKid(ctx);
        try {
            Class<?> ph = Class.forName("com.ibopro.ultra.helper.PreferenceHelper");
            Object p = ph.getConstructor(Context.class).newInstance(ctx);
            // An exception in one kind reaches the catch and skips the kinds after it.
            applyKind(ctx, p, "live", "getSharedLiveCategoryModels",
                    "InvisibleLiveCategories", patterns("live", DEF_LIVE), kid);
            applyKind(ctx, p, "vod", "getSharedPreferenceVodCategory",
                    "InvisibleVodCategories", patterns("vod", DEF_VOD), kid);
            applyKind(ctx, p, "series", "getSharedPreferenceSeriesCategoryModel",
                    "InvisibleSeriesCategories", patterns("series", DEF_SERIES), kid);
        } catch (Throwable t) {
            Log.w("PtyExt", "infantil: " + t);
        }
        // Fuera del infantil, las categorias EVENTO siguen ocultas.
        if (!kid) Eventos.ensureHidden(ctx);
    }

    /** getter/setter SharedPreference<suffix> es el contrato de PreferenceHelper. */
    private static void applyKind(Context ctx, Object p, String kind,
                                  String getter, String suffix, String[] pats,
                                  boolean kid) throws Exception {
        // getter returns the category models of this kind; suffix names the getter and setter pair
        // for the invisible list.
        Class<?> c = p.getClass();
        Method get = c.getMethod("getSharedPreference" + suffix);
        Method set = c.getMethod("setSharedPreference" + suffix, List.class);
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The user id comes from the app's "PREF" file, so different accounts keep separate saved
        // lists; a missing id gives the key suffix "".
        String user = ctx.getSharedPreferences("PREF", Context.MODE_PRIVATE).getString("user_id", "");
        String key = "adult_" + kind + "_" + user;

        // The current invisible list, which is the adult one until the kid profile has changed it.
        List<String> adult = new ArrayList<String>((List<String>) get.invoke(p));
        if (kid) {
            List<?> cats = (List<?>) c
                    .getMethod(getter).invoke(p);
            if (cats == null || cats.isEmpty()) return; // aun no cargado: siguiente pasada
            // The copy is saved only when none exists, so a later kid pass does not overwrite the
            // adult list with the kid one.
            if (!sp.contains(key)) {
                sp.edit().putString(key, new JSONArray(adult).toString()).commit();
            }
            List<String> invisible = new ArrayList<>();
            for (Object m : cats) {
                String id = String.valueOf(m.getClass().getMethod("getId").invoke(m));
                String name = String.valueOf(m.getClass().getMethod("getName").invoke(m));
                // El grupo "add_group" nunca se oculta.
                boolean keep = "add_group".equals(id) || allowed(name, pats);
                if (!keep) invisible.add(id);
            }
            // The list is written only when it differs as a set, so order and duplicates alone
            // cause no write.
            if (!new HashSet<>(adult).equals(new HashSet<>(invisible))) {
                set.invoke(p, invisible);
            }
        } else if (sp.contains(key)) {
            JSONArray restored = new JSONArray(sp.getString(key, "[]"));
            List<String> back = new ArrayList<>();
            for (int i = 0; i < restored.length(); i++) back.add(restored.optString(i));
            sp.edit().remove(key).commit();
            if (!new HashSet<>(adult).equals(new HashSet<>(back))) {
                set.invoke(p, back);
            }
        }
    }

    // ---- bloqueo de pantallas --------------------------------------------------

    static boolean isBlocked(Activity a) {
        // Both conditions must hold: the screen is in BLOCKED and the current profile is the kid
        // one.
        return BLOCKED.contains(a.getClass().getName()) && Perfiles.currentKid(a);
    }

    static void block(Activity a) {
        Toast.makeText(a, "No disponible en el perfil infantil", Toast.LENGTH_SHORT).show();
        // The screen closes right after the message, so the user returns to the previous one.
        a.finish();
    }

    // ---- salida al selector: PIN -----------------------------------------------

    static void askPin(final Activity a, final Runnable ok) {
        final EditText et = new EditText(a);
        // Digits only, with the typed characters masked.
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        et.setHint("PIN");
        et.setGravity(Gravity.CENTER);
        new AlertDialog.Builder(a)
                .setTitle("Perfil infantil")
                .setMessage("Para salir del perfil infantil escribe el PIN")
                .setView(et)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        // A wrong PIN only shows a message and the dialog closes. Cancelar also
                        // closes it without running ok.
                        if (pinOk(et.getText().toString())) {
                            ok.run();
                        } else {
                            Toast.makeText(a, "PIN incorrecto", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .show();
        // Focus goes to the field so the user can type without selecting it first.
        et.requestFocus();
    }
}
