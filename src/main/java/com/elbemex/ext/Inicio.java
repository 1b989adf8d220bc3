/*
 * Builds up to two horizontally scrolling rows of poster cards, one of items with saved progress
 * and one of the newest catalog entries, and inserts them into the activity's content frame in the
 * vertical gap between the home logo and the home background view. attach posts the work so armar
 * runs after layout, when the on-screen positions it measures are known. armar gathers items from
 * seguirViendo and novedades, which read the app's data store and preferences through reflection
 * and turn each record into an Item. tarjeta turns each Item into a focusable card whose click
 * goes to abrir, and focus links tie the lowest row to the buttons below it in both directions.
 * Reflective failures are caught and either logged or ignored, so a missing class or method yields
 * fewer items or no rows rather than a crash.
 */
package com.elbemex.ext;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Añade filas de tarjetas ("Seguir viendo", "Novedades") entre el logo y la
 * línea de botones del inicio, con la altura que deja el hueco libre. La
 * fila más baja baja a Live TV, y desde los botones se sube a ella.
 */
final class Inicio {

    /**
     * Cap on the number of items each source returns.
     */
    private static final int MAX = 20;
    /**
     * Marks the inserted block so a later call to armar can find and remove it before rebuilding,
     * keeping at most one block in the frame.
     */
    private static final String TAG_FILAS = "pty_filas";
    /**
     * Resource id names of the home buttons whose up-focus is redirected to the lowest row; names
     * that do not resolve are skipped because vista returns null.
     */
    private static final String[] BOTONES = {
            "ly_live", "ly_movie", "ly_series", "ly_pty_eventos", "ly_pty_multi"};

    /**
     * Does nothing unless the content view is a FrameLayout, since the block is placed with
     * FrameLayout margins; any failure during the build is only logged.
     */
    static void attach(final Activity a) {
        final ViewGroup root = a.findViewById(android.R.id.content);
        if (!(root instanceof FrameLayout)) {
            return;
        }
        root.post(new Runnable() {
            @Override
            public void run() {
                try {
                    armar(a, (FrameLayout) root);
                } catch (Throwable t) {
                    Log.w("PtyExt", "inicio filas: " + t);
                }
            }
        });
    }

    /**
     * Returns without adding anything when the home background view is missing, the gap is under
     * 90dp, or both sources are empty. An earlier block is removed first, so repeated calls
     * replace rows rather than stacking them.
     */
    private static void armar(final Activity a, final FrameLayout root) {
        View viejo = root.findViewWithTag(TAG_FILAS);
        if (viejo != null) {
            root.removeView(viejo);
        }
        View logo = vista(a, "image_logo");
        View fondo = vista(a, "ly_home");
        if (fondo == null) {
            return;
        }
        // Window coordinates of the frame, the home background and the logo; subtracting the
        // frame's y gives positions relative to where the block is placed.
        int[] fp = new int[2];
        int[] cp = new int[2];
        int[] ip = new int[2];
        root.getLocationInWindow(fp);
        fondo.getLocationInWindow(cp);
        // Dónde empieza el contenido: bajo el logo (si se ve) o a 64dp del borde.
        int inicio = dp(a, 64);
        if (logo != null && logo.getVisibility() == View.VISIBLE) {
            logo.getLocationInWindow(ip);
            inicio = Math.max(inicio, ip[1] - fp[1] + logo.getHeight() + dp(6));
        }
        // The gap ends 8dp above the top of the home background view. Example at density 1: frame
        // at y 0, background at y 600 and a start of 120 give tope 592 and hueco 472.
        int tope = cp[1] - fp[1] - dp(8);
        int hueco = tope - inicio;
        if (hueco < dp(90)) {
            return;
        }
        final List<Item> seguir = seguirViendo(a);
        final List<Item> nuevos = novedades(a);
        final int head = dp(22);
        // Example at density 1: head is 22, so two rows need (80 + 22) * 2 = 204 px of gap.
        int dos = (dp(80) + head) * 2;
        // Dos filas solo si cada una tiene al menos 80dp de tarjeta más su título.
        boolean entran2 = !seguir.isEmpty() && !nuevos.isEmpty() && hueco >= dos;
        List<List<Item>> filas = new ArrayList<>();
        List<String> titulos = new ArrayList<>();
        if (!seguir.isEmpty()) {
            filas.add(seguir);
            titulos.add("Seguir viendo");
        }
        // Novedades appears either alongside Seguir viendo when both fit, or alone when there is
        // nothing to resume; with a tight gap and both lists filled, only Seguir viendo remains.
        if (!nuevos.isEmpty() && (entran2 || seguir.isEmpty())) {
            filas.add(nuevos);
            titulos.add("Novedades");
        }
        if (filas.isEmpty()) {
            return;
        }
        // Cada fila toma su parte del hueco y no crece más allá de un tamaño cómodo.
        int fila = Math.min(hueco / filas.size(), dp(200));
        // Example at density 1: hueco 472 with two rows gives fila min(236, 200) = 200, and
        // tarjetaH 200 - 22 - 6 = 172.
        int tarjetaH = fila - head - dp(6);
        final LinearLayout bloque = new LinearLayout(a);
        bloque.setTag(TAG_FILAS);
        bloque.setOrientation(LinearLayout.VERTICAL);
        int primero = View.NO_ID;
        for (int f = 0; f < filas.size(); f++) {
            TextView t = texto(a, titulos.get(f), 14, true);
            t.setShadowLayer(dp(a, 4), 0, 0, Color.BLACK);
            t.setPadding(dp(a, 24), 0, 0, dp(a, 4));
            bloque.addView(t, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, head));
            HorizontalScrollView scroll = new HorizontalScrollView(a);
            scroll.setHorizontalScrollBarEnabled(false);
            // Turning off clip-to-padding lets cards draw into the lane's side padding, where the
            // enlarged focused card can spill over.
            scroll.setClipToPadding(false);
            LinearLayout carril = new LinearLayout(a);
            carril.setPadding(dp(a, 20), dp(a, 3), dp(a, 20), dp(a, 3));
            List<View> cards = new ArrayList<>();
            for (Item it : filas.get(f)) {
                cards.add(tarjeta(a, it, tarjetaH));
            }
            for (View c : cards) {
                carril.addView(c);
            }
            scroll.addView(carril);
            bloque.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, tarjetaH + dp(a, 6)));
            // Only the lowest row gets focus wiring: its cards point down to the Live TV button,
            // and its first card's id is kept for the buttons' up links. Card ids are generated in
            // tarjeta, so they exist before this read.
            if (f == filas.size() - 1 && !cards.isEmpty()) {
                primero = cards.get(0).getId();
                View live = vista(a, "ly_live");
                for (View c : cards) {
                    if (live != null) {
                        c.setNextFocusDownId(live.getId());
                    }
                }
            }
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        // Half of whatever the rows leave unused is added below the start, centring the block in
        // the gap. Example: hueco 472 and two rows of 200 leave 72, so the block starts 36 below
        // inicio.
        lp.topMargin = inicio + Math.max(0,
                (hueco - filas.size() * fila) / 2);
        root.addView(bloque, lp);
        if (primero != View.NO_ID) {
            // Subir desde los botones cae en la primera tarjeta de la fila más baja.
            for (String id : BOTONES) {
                View b = vista(a, id);
                if (b != null) {
                    b.setNextFocusUpId(primero);
                }
            }
        }
    }

    // ==== fuentes ====

    /** Películas con progreso guardado y series de Continuar, de la más reciente a la más vieja. */
    private static List<Item> seguirViendo(Context ctx) {
        List<Item> out = new ArrayList<>();
        // Category ids the user has hidden for movies and for series; entries in those categories
        // are dropped.
        Set<String> offM = ocultas(ctx, "getSharedPreferenceInvisibleVodCategories");
        Set<String> offS = ocultas(ctx, "getSharedPreferenceInvisibleSeriesCategories");
        try {
            Object c = realmController();
            List<?> lista = (List<?>) c.getClass()
                    .getMethod("getResumeMovies").invoke(c);
            for (Object m : lista) {
                // A missing or non-numeric percent reads as 0 and is skipped, and 95 or more
                // counts as finished. Example: 40 is kept, while 0 and 97 are not.
                int pct = num(get(m, "getPro"));
                if (pct <= 0 || pct >= 95
                        || offM.contains(get(m, "getCategory_id"))) {
                    continue;
                }
                Item it = new Item();
                it.nombre = get(m, "getName");
                it.poster = get(m, "getStream_icon");
                it.id = get(m, "getStream_id");
                it.progreso = pct;
                it.cuando = largo(m, "getRecent_mil");
                out.add(it);
            }
        } catch (Throwable t) {
            Log.w("PtyExt", "inicio pelis: " + t);
        }
        JSONArray registros = Continuar.registros(ctx);
        // Every series entry gets a non-null sub, which is what abrir uses to send these cards
        // back through Continuar.
        for (int i = 0; i < registros.length(); i++) {
            JSONObject e = registros.optJSONObject(i);
            if (e == null) {
                continue;
            }
            Item it = new Item();
            it.serie = true;
            it.nombre = e.optString("name");
            it.poster = e.optString("cover");
            it.serieId = e.optString("series_id");
            // Example: season 2 and episode_num 5 give "T2 · E5".
            it.sub = e.optBoolean("done") ? "Siguiente episodio"
                    : "T" + e.optString("season")
                            + " · E" + e.optString("episode_num");
            it.cuando = e.optLong("ts");
            // The local catalog record, looked up by name, supplies a missing cover or series id
            // and lets hidden categories filter the entry; serie returns null on any failure.
            Object sm = serie(it.nombre);
            if (sm != null) {
                if (offS.contains(get(sm, "getCategory_id"))) {
                    continue;
                }
                if (it.poster.isEmpty()) {
                    it.poster = get(sm, "getStream_icon");
                }
                // A stored id of "0" is treated like a missing one.
                if (it.serieId.isEmpty() || "0".equals(it.serieId)) {
                    it.serieId = get(sm, "getSeries_id");
                }
            } else if (Perfiles.currentKid(ctx)) {
                // En perfil Kids se deja fuera la serie que no está en el catálogo local.
                continue;
            }
            out.add(it);
        }
        // Largest timestamp first; items with an unknown time of 0 sink to the end.
        Collections.sort(out, new Comparator<Item>() {
            @Override
            public int compare(Item x, Item y) {
                return Long.compare(y.cuando, x.cuando);
            }
        });
        // Copies the first MAX items so the result is a standalone list rather than a view of out.
        return out.size() > MAX ? new ArrayList<>(out.subList(0, MAX)) : out;
    }

    /** Lo más nuevo del catálogo: salteando categorías ocultas y bloqueadas. */
    private static List<Item> novedades(Context ctx) {
        List<Item> out = new ArrayList<>();
        Set<String> offM = ocultas(ctx, "getSharedPreferenceInvisibleVodCategories");
        Set<String> offS = ocultas(ctx, "getSharedPreferenceInvisibleSeriesCategories");
        Object r = null;
        try {
            Class<?> realmC = Class.forName("io.realm.Realm");
            r = realmC.getMethod("getDefaultInstance").invoke(null);
            Class<?> sort = Class.forName("io.realm.Sort");
            Object desc = sort.getField("DESCENDING").get(null);
            // First pass movies, second pass series; an exception in either pass ends both,
            // keeping the items already collected.
            for (boolean esSerie : new boolean[]{false, true}) {
                Class<?> model = Class.forName(esSerie
                        ? "com.ibopro.ultra.models.SeriesModel"
                        : "com.ibopro.ultra.models.MovieModel");
                Object q = realmC.getMethod("where", Class.class).invoke(r, model);
                q = q.getClass().getMethod("sort",
                        String.class, desc.getClass())
                        .invoke(q, esSerie ? "last_modified" : "added", desc);
                q = q.getClass().getMethod("limit", long.class)
                        .invoke(q, 80L);
                List<?> lista = (List<?>) q.getClass().getMethod("findAll").invoke(q);
                for (Object x : lista) {
                    if ((esSerie ? offS : offM).contains(get(x, "getCategory_id"))) {
                        continue;
                    }
                    // Las películas bloqueadas se saltan.
                    if (!esSerie && "true".equals(get(x, "isIs_locked"))) {
                        continue;
                    }
                    Item it = new Item();
                    it.serie = esSerie;
                    it.nombre = get(x, "getName");
                    it.poster = get(x, "getStream_icon");
                    // An unparseable value becomes 0, and such items are dropped before
                    // deduplication.
                    it.cuando = num64(get(x, esSerie ? "getLast_modified" : "getAdded"));
                    if (esSerie) {
                        it.serieId = get(x, "getSeries_id");
                    } else {
                        it.id = get(x, "getStream_id");
                    }
                    out.add(it);
                }
            }
        } catch (Throwable t) {
            Log.w("PtyExt", "inicio novedades: " + t);
        } finally {
            if (r != null) {
                try {
                    r.getClass().getMethod("close").invoke(r);
                } catch (Throwable ignored) {
                }
            }
        }
        Collections.sort(out, new Comparator<Item>() {
            @Override
            public int compare(Item x, Item y) {
                return Long.compare(y.cuando, x.cuando);
            }
        });
        // Dos registros del catálogo pueden ser el mismo título ya subido dos veces.
        List<Item> uniq = new ArrayList<>();
        Set<String> vistos = new HashSet<>();
        for (Item it : out) {
            // Only named, dated items survive; because the list is newest first, the newest record
            // wins for each key.
            if (it.nombre.isEmpty() || it.cuando <= 0) {
                continue;
            }
            if (vistos.add(clave(it.nombre))) {
                uniq.add(it);
            }
            if (uniq.size() >= MAX) {
                break;
            }
        }
        return uniq;
    }

    /** Nombre canónico: sin acentos, paréntesis ni etiquetas de calidad o idioma. */
    static String clave(String n) {
        String s = Normalizer.normalize(n.toLowerCase(Locale.ROOT),
                Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        s = s.replaceAll("[\\[(][^\\])]*[\\])]", " ");
        s = s.replaceAll("\\b(4k|uhd|fhd|hd|sd|1080p?|720p?|latino"
                + "|castellano|subtitulad[ao]|dual)\\b", " ");
        s = s.replaceAll("[^a-z0-9]+", " ").trim();
        return s.isEmpty() ? n.toLowerCase(Locale.ROOT) : s;
    }

    // ==== tarjetas ====

    private static View tarjeta(final Activity a, final Item it, int h) {
        int w = h * 2 / 3;
        FrameLayout card = new FrameLayout(a);
        // The generated id is what armar uses as the focus target for the buttons and the down
        // links.
        card.setId(View.generateViewId());
        card.setFocusable(true);
        card.setClickable(true);
        final GradientDrawable borde = new GradientDrawable();
        borde.setCornerRadius(dp(a, 8));
        borde.setColor(Color.parseColor("#1C1C2B"));
        // The stroke stays transparent until focus, so the border can appear without changing the
        // card's size.
        borde.setStroke(dp(a, 2), Color.TRANSPARENT);
        card.setBackground(borde);
        final int pad = dp(a, 2);
        card.setPadding(pad, pad, pad, pad);
        final ImageView img = new ImageView(a);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        card.addView(img, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout pie = new LinearLayout(a);
        pie.setOrientation(LinearLayout.VERTICAL);
        pie.setBackgroundColor(Color.parseColor("#C0000000"));
        pie.setPadding(dp(a, 5), dp(a, 3), dp(a, 5), dp(a, 4));
        TextView nombre = texto(a, it.nombre, 11, true);
        nombre.setMaxLines(2);
        nombre.setEllipsize(TextUtils.TruncateAt.END);
        pie.addView(nombre);
        if (it.sub != null) {
            pie.addView(texto(a, it.sub, 10, false));
        }
        card.addView(pie, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        if (it.progreso > 0) {
            View barra = new View(a);
            barra.setBackgroundColor(Color.parseColor("#E53935"));
            // La barra mide el progreso sobre el ancho útil de la tarjeta.
            int utiles = w - pad * 2;
            // Example: w 114 and pad 2 leave 110 usable px, and progress 40 draws a bar 44 px
            // wide; the max keeps at least 4dp visible for small percentages.
            card.addView(barra, new FrameLayout.LayoutParams(
                    Math.max(dp(a, 4), utiles * it.progreso / 100),
                    dp(a, 3), Gravity.BOTTOM | Gravity.START));
        }
        // Loads the poster at the card's width and sets it in the callback; a null bitmap leaves
        // only the dark background.
        Img.load(it.poster, w, new Img.Callback() {
            @Override
            public void onBitmap(Bitmap bmp) {
                if (bmp != null) {
                    img.setImageBitmap(bmp);
                }
            }
        });
        // Focus shows a white border and scales the card to 107 percent over 120 ms; losing focus
        // reverses both.
        card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean f) {
                borde.setStroke(dp(a, 2), f ? Color.WHITE : Color.TRANSPARENT);
                v.animate().scaleX(f ? 1.07f : 1f).scaleY(f ? 1.07f : 1f)
                        .setDuration(120).start();
            }
        });
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abrir(a, it);
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        lp.setMargins(dp(a, 5), 0, dp(a, 5), 0);
        card.setLayoutParams(lp);
        return card;
    }

    /**
     * Series entries with a subtitle come from Continuar and go back through
     * Continuar.desdeInicio. Other items open the movie or series info screen, looked up by class
     * name, with the name, the matching id and an empty category name; failures are only logged.
     */
    private static void abrir(Activity a, Item it) {
        try {
            if (it.serie && it.sub != null) {
                // Entrada de progreso: se abre desde Continuar.
                Continuar.desdeInicio(a, it.nombre, it.serieId);
                return;
            }
            Class<?> c = Class.forName(it.serie
                    ? "com.ibopro.ultra.activities.SeriesInfoActivity"
                    : "com.ibopro.ultra.activities.MovieInfoActivity");
            Intent i = new Intent(a, c);
            i.putExtra("name", it.nombre);
            i.putExtra(it.serie ? "series_id" : "stream_id", it.serie ? it.serieId : it.id);
            i.putExtra("category_name", "");
            a.startActivity(i);
        } catch (Throwable t) {
            Log.w("PtyExt", "inicio abrir: " + t);
        }
    }

    // ==== helpers ====

    private static Object realmController() throws Exception {
        return Class.forName("com.ibopro.ultra.helper.RealmController")
                .getMethod("with").invoke(null);
    }

    /**
     * Returns null when the lookup throws, and whatever the controller returns otherwise.
     */
    private static Object serie(String nombre) {
        try {
            Object c = realmController();
            return c.getClass().getMethod("getSeriesByName", String.class)
                    .invoke(c, nombre);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Reads a list of category ids through the named preference getter and stringifies each; any
     * failure or a null list gives an empty set, so nothing is filtered.
     */
    private static Set<String> ocultas(Context ctx, String getter) {
        Set<String> out = new HashSet<>();
        try {
            Class<?> p = Class.forName("com.ibopro.ultra.helper.PreferenceHelper");
            Object h = p.getConstructor(Context.class).newInstance(ctx);
            List<?> l = (List<?>) p.getMethod(getter).invoke(h);
            if (l != null) {
                for (Object o : l) {
                    out.add(String.valueOf(o));
                }
            }
        } catch (Throwable t) {
            // si falla, no hay categorías ocultas
        }
        return out;
    }

    /**
     * Calls a no-argument getter by name and returns its value as text; a null value, a missing
     * method or any exception gives "", so callers compare and parse without null checks.
     */
    private static String get(Object o, String m) {
        try {
            Object v = o.getClass().getMethod(m).invoke(o);
            return v != null ? String.valueOf(v) : "";
        } catch (Throwable t) {
            return "";
        }
    }

    private static long largo(Object o, String m) {
        return num64(get(o, m));
    }

    /**
     * Trims before parsing; empty or non-numeric input yields 0.
     */
    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static long num64(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Looks up a view by resource id name in the activity's package; returns null when the name is
     * unknown or the view is not in the current layout.
     */
    private static View vista(Activity a, String nombre) {
        int id = a.getResources().getIdentifier(nombre, "id", a.getPackageName());
        return id == 0 ? null : a.findViewById(id);
    }

    private static TextView texto(Context ctx, String s, int sp, boolean bold) {
        TextView t = new TextView(ctx);
        t.setText(s);
        t.setTextColor(Color.WHITE);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        if (bold) {
            t.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return t;
    }

    /**
     * Converts dp to px with the activity's display metrics, truncating toward zero.
     */
    private static int dp(Context ctx, int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                v, ctx.getResources().getDisplayMetrics());
    }

    // Sin Context: usa la densidad del sistema.
    private static int dp(int v) {
        // Example: with a density of 2, dp(6) gives 12.
        return (int) (v * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Shared by both sources, by tarjeta and by abrir; id stays null for series and serieId for
     * movies.
     */
    private static final class Item {

        boolean serie;
        String nombre;
        String poster;
        String id;
        String serieId;
        String sub; // "T1 · E4" en progreso, "Siguiente episodio" si terminó, null en novedades
        /**
         * -1 means no progress; only resumable movies set a positive value, and only a positive
         * value draws the bar.
         */
        int progreso = -1;
        /**
         * Used only to order items newest first; its unit comes from the source field.
         */
        long cuando;
    }

    private Inicio() {
    }
}
