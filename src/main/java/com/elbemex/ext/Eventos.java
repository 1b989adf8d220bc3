/*
 * Handles the live-TV event categories of the app, entirely through reflection. It hides or
 * reveals every live category whose name contains EVENTO in the stored invisible list. It also
 * wires the home-screen EVENTOS button to open EventosActivity. When a live screen starts with a
 * category extra, it selects that category and then an optional channel. Selection runs as delayed
 * retries on PtyExt.MAIN because the screen's lists are filled later, and the channel search
 * starts only after the category step succeeds. Missing classes, fields or methods end in a log
 * line or are ignored, never thrown.
 */
package com.elbemex.ext;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** "Eventos": cualquier categoria de live TV cuyo nombre contenga "EVENTO(S)".
 *  Esta clase selecciona en la pantalla de live la categoria y el canal
 *  pedidos por extras. */
final class Eventos {

    /**
     * Category name to select. onLiveResumed reads it and then removes it, so a later resume of
     * the same screen does not repeat the selection.
     */
    static final String EXTRA = "pty_category";
    /**
     * Channel name, compared exactly and case-sensitively with each channel's getName in
     * selectChannel.
     */
    static final String EXTRA_CHANNEL = "pty_channel";
    // true cuando la pantalla se abrio en modo eventos.
    static final String EXTRA_MODE = "pty_eventos_mode";
    /**
     * Matched as a substring after upper-casing, so "Eventos Deportivos" and "EVENTO" both
     * qualify.
     */
    static final String MATCH = "EVENTO";

    static final String HOME = "com.ibopro.ultra.activities.HomeActivity";
    // Pantallas de categorias de live TV.
    static final Set<String> CATEGORY_SCREENS = new HashSet<>(Arrays.asList(
            "com.ibopro.ultra.activities.LiveActivity",
            "com.ibopro.ultra.activities.mobile.LiveMobileActivity",
            "com.ibopro.ultra.activities.CategoryActivity",
            "com.ibopro.ultra.activities.LiveChannelActivity",
            "com.ibopro.ultra.activities.mobile.LiveChannelMobileActivity"));

    private Eventos() {}

    /**
     * True only when there is a starting intent and it carries EXTRA_MODE set to true; a missing
     * extra counts as false.
     */
    static boolean fromEventos(Activity a) {
        return a.getIntent() != null && a.getIntent().getBooleanExtra(EXTRA_MODE, false);
    }

    static boolean isEventoName(String name) {
        // A null name never matches; Locale.ROOT keeps upper-casing independent of the device
        // language.
        return name != null && name.toUpperCase(java.util.Locale.ROOT).contains(MATCH);
    }

    /** Oculta las categorias EVENTO en vivo de la lista nativa. */
    static void ensureHidden(Context ctx) {
        // Always hides; ocultar(ctx, false) is the way to reveal them again.
        ocultar(ctx, true);
    }

    /** Con false las vuelve a mostrar (pantalla de live abierta en modo eventos). */
    static void ocultar(Context ctx, boolean ocultar) {
        // Every step is a reflective call on PreferenceHelper, so a missing class, a missing
        // method or a failed cast ends in the catch below before the setter runs.
        try {
            Class<?> ph = Class.forName("com.ibopro.ultra.helper.PreferenceHelper");
            Object p = ph.getConstructor(Context.class).newInstance(ctx);
            java.util.List<?> liveCats = (java.util.List<?>) ph
                    .getMethod("getSharedLiveCategoryModels").invoke(p);
            // With no live categories loaded yet there is nothing to match, so the stored list is
            // left as it is.
            if (liveCats == null || liveCats.isEmpty()) return;
            // The stored list is copied into a new ArrayList so it can be edited before it is
            // written back through the setter.
            java.util.List<String> hidden = new java.util.ArrayList<>(
                    (java.util.List<String>) ph.getMethod(
                            "getSharedPreferenceInvisibleLiveCategories").invoke(p));
            boolean changed = false;
            for (Object m : liveCats) {
                String name = String.valueOf(m.getClass().getMethod("getName").invoke(m));
                String id = String.valueOf(m.getClass().getMethod("getId").invoke(m));
                // Ids already hidden are not added twice, nor shown ones removed. The setter runs
                // only when at least one id changed.
                if (isEventoName(name) && hidden.contains(id) != ocultar) {
                    // Example: when hiding, an EVENTO category with id 12 that is not in the list
                    // gives contains false, which differs from true, so 12 is added; on the next
                    // call contains is true and nothing changes.
                    if (ocultar) hidden.add(id); else hidden.remove(id);
                    changed = true;
                }
            }
            if (changed) ph.getMethod("setSharedPreferenceInvisibleLiveCategories",
                    java.util.List.class).invoke(p, hidden);
        } catch (Throwable t) {
            android.util.Log.w("PtyExt", "ocultar eventos: " + t);
        }
    }

    // ---- home: boton EVENTOS -------------------------------------------------

    static void onHomeResumed(final Activity home) {
        // El boton EVENTOS es la vista con tag "pty_eventos"; el tag extra
        // marca que ya tiene el listener puesto.
        android.view.View old = home.getWindow().getDecorView().findViewWithTag("pty_eventos");
        // This runs on every home resume, so the check against the tag under key 0x7f7f0001 limits
        // each button view to a single listener setup; a layout without the button is skipped.
        if (old == null || old.getTag(0x7f7f0001) != null) return;
        old.setTag(0x7f7f0001, Boolean.TRUE);
        old.setOnClickListener(new android.view.View.OnClickListener() {
            // Clicks go through open, which may refuse while channels are still loading.
            @Override public void onClick(android.view.View v) { open(home); }
        });
    }

    private static void open(final Activity home) {
        // La carga de canales del home necesita unos segundos; si no termino,
        // avisamos en vez de abrir una lista vacia.
        Object bar = field(home, "progressBar");
        // progressBar is read by field name; if it is missing or not a View, the check is skipped
        // and the screen opens.
        if (bar instanceof android.view.View
                && ((android.view.View) bar).getVisibility() == android.view.View.VISIBLE) {
            Toast.makeText(home, "Cargando canales, espera un momento\u2026", Toast.LENGTH_SHORT).show();
            return;
        }
        home.startActivity(new Intent(home, EventosActivity.class));
    }

    /**
     * The app's own helper is tried first. If its class or method is unreachable, or it returns
     * null so the unboxing throws, the device's leanback feature decides instead.
     */
    static boolean isTv(Context ctx) {
        try {
            return (Boolean) Class.forName("com.ibopro.ultra.helper.GetSharedInfo")
                    .getMethod("isTVDevice", Context.class).invoke(null, ctx);
        } catch (Throwable t) {
            return ctx.getPackageManager().hasSystemFeature("android.software.leanback");
        }
    }

    // ---- live: seleccionar categoria + canal pedidos por extras -------------

    /** Si la pantalla de live trae una categoria por extras, la selecciona
     *  (y despues el canal, si viene). */
    static void onLiveResumed(Activity live) {
        Intent it = live.getIntent();
        final String cat = it.getStringExtra(EXTRA);
        // Without a category extra the screen was opened normally and nothing is selected.
        if (cat == null) return;
        final String chan = it.getStringExtra(EXTRA_CHANNEL);
        // Both extras are cleared before the delayed selection starts, so only the first resume
        // acts on them.
        it.removeExtra(EXTRA);
        it.removeExtra(EXTRA_CHANNEL);
        selectCategory(live, cat, chan, 0);
    }

    /**
     * Polls on the main handler until categoryModels is a non-empty list. The first try is after
     * 400 ms, then up to 20 retries 500 ms apart, about 10.4 s in total, after which it gives up
     * without a message.
     */
    private static void selectCategory(final Activity live, final String cat,
                                       final String chan, final int attempt) {
        PtyExt.MAIN.postDelayed(new Runnable() { @Override public void run() {
            // A finishing activity stops the chain, and no further retry is scheduled.
            if (live.isFinishing()) return;
            try {
                Object models = field(live, "categoryModels");
                if (!(models instanceof java.util.List) || ((java.util.List) models).isEmpty()) {
                    if (attempt < 20) selectCategory(live, cat, chan, attempt + 1);
                    return;
                }
                java.util.List<?> list = (java.util.List<?>) models;
                int idx = -1;
                Object target = null;
                // Coincidencia exacta por nombre; si no la hay, cualquier
                // categoria EVENTO.
                for (int pass = 0; pass < 2 && idx < 0; pass++) {
                    for (int i = 0; i < list.size(); i++) {
                        String n = String.valueOf(list.get(i).getClass().getMethod("getName")
                                .invoke(list.get(i)));
                        boolean ok = (pass == 0) ? n.equalsIgnoreCase(cat) : isEventoName(n);
                        if (ok) { idx = i; target = list.get(i); break; }
                    }
                }
                if (idx < 0) {
                    Toast.makeText(live, "No hay categor\u00edas de EVENTOS en este momento",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // A static method of the screen taking (activity, model, Integer, Boolean) is
                // invoked the way a click would invoke it. The adapter and the recycler are then
                // given the same index so the highlight matches. Each step is skipped when its
                // target is missing.
                Method sel = findLambda(live.getClass(), target.getClass(), 4);
                if (sel != null) sel.invoke(null, live, target, idx, Boolean.TRUE);
                call(field(live, "categoryAdapter"), "setCategoryPosition", idx);
                call(field(live, "recycler_category"), "setSelectedPosition", idx);
                // The channel search starts only after the category was applied.
                if (chan != null) selectChannel(live, chan, 0, false);
            } catch (Throwable t) {
                android.util.Log.e("PtyExt", "eventos categoria", t);
            }
        } }, attempt == 0 ? 400 : 500);
    }

    /**
     * Polls for a non-empty epgChannels list, 300 ms apart for up to 10 retries, about 3.3 s. Once
     * the channel is found and its handler has run, the search restarts with replay true after 900
     * ms so the click happens twice; a replay run schedules no third one.
     */
    private static void selectChannel(final Activity live, final String shortName,
                                      final int attempt, final boolean replay) {
        PtyExt.MAIN.postDelayed(new Runnable() { @Override public void run() {
            if (live.isFinishing()) return;
            try {
                Object chans = field(live, "epgChannels");
                if (!(chans instanceof java.util.List) || ((java.util.List) chans).isEmpty()) {
                    if (attempt < 10) selectChannel(live, shortName, attempt + 1, replay);
                    return;
                }
                java.util.List<?> list = (java.util.List<?>) chans;
                for (int i = 0; i < list.size(); i++) {
                    Object c = list.get(i);
                    String name = String.valueOf(c.getClass().getMethod("getName").invoke(c));
                    // The match is exact and case-sensitive, unlike the category match.
                    if (shortName.equals(name)) {
                        call(field(live, "recycler_channel"), "setSelectedPosition", i);
                        // Se invoca el lambda del click del adapter.
                        Method sel = findLambda(live.getClass(), c.getClass(), 5);
                        // If no method takes the channel's own class, its direct superclass is
                        // tried, which covers a method declared for a parent model type.
                        if (sel == null) sel = findLambda(live.getClass(),
                                c.getClass().getSuperclass(), 5);
                        if (sel != null) {
                            sel.invoke(null, live, c, i, Boolean.TRUE, Boolean.FALSE);
                            // El click se repite una segunda vez.
                            if (!replay) selectChannel(live, shortName, 0, true);
                        }
                        // Returns after the first matching name, whether or not a method was found
                        // to invoke.
                        return;
                    }
                }
                // Canal no encontrado: la categoria ya quedo seleccionada.
            } catch (Throwable t) {
                android.util.Log.e("PtyExt", "eventos canal", t);
            }
        } }, replay ? 900 : 300);
    }

    /** Metodo sintetico estatico (actividad, modelo, Integer, Boolean...)
     *  con paramCount parametros en total. */
    private static Method findLambda(Class<?> owner, Class<?> valueType, int paramCount) {
        if (valueType == null) return null;
        for (Method m : owner.getDeclaredMethods()) {
            if (!Modifier.isStatic(m.getModifiers())) continue;
            Class<?>[] p = m.getParameterTypes();
            if (p.length != paramCount) continue;
            if (p[0] != owner) continue;
            // Object is excluded so that a method accepting any value is not mistaken for the
            // model handler.
            if (!p[1].isAssignableFrom(valueType) || p[1] == Object.class) continue;
            if (p[2] != Integer.class) continue;
            boolean allBool = true;
            for (int i = 3; i < p.length; i++) allBool &= (p[i] == Boolean.class);
            if (!allBool) continue;
            m.setAccessible(true);
            return m;
        }
        return null;
    }

    /**
     * Calls a public method taking one int by name; a null target, a missing method or an
     * exception inside the call is ignored.
     */
    private static void call(Object obj, String name, int i) {
        if (obj == null) return;
        try {
            obj.getClass().getMethod(name, int.class).invoke(obj, i);
        } catch (Throwable ignored) {}
    }

    /**
     * Walks from the runtime class up through its superclasses until a field with that name is
     * declared, so private fields of parent classes are reached. Returns null if no class has the
     * field or if reading it fails.
     */
    static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException ignored) {
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }
}
