package com.elbemex.ext;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** Selector de perfiles de la cuenta y la pastilla del perfil activo en el inicio. */
final class ElegirPerfil {

    private static final String TAG = "pty_perfil";

    private ElegirPerfil() {}

    /** primera: primer ingreso al inicio en esta sesión. */
    static void onHomeResumed(Activity home, boolean primera) {
        pastilla(home);
        // Se ofrece una vez por sesión, con cuenta, sin perfil elegido y fuera del infantil.
        if (primera && Perfiles.account(home) != null && !Perfiles.chosenThisSession
                && !Perfiles.currentKid(home)) {
            mostrar(home);
        }
    }

    static void mostrar(final Activity a) {
        final LinearLayout lista = new LinearLayout(a);
        lista.setOrientation(LinearLayout.VERTICAL);
        int p = dp(a, 16);
        lista.setPadding(p, p, p, p);
        final TextView estado = texto(a, "Cargando perfiles\u2026", 15, false);
        lista.addView(estado);
        ScrollView scroll = new ScrollView(a);
        scroll.addView(lista);
        final AlertDialog dlg = new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("\u00bfQui\u00e9n est\u00e1 viendo?")
                .setView(scroll)
                .setNegativeButton("Cerrar", null)
                .show();
        new Thread(() -> {
            try {
                final JSONArray perfiles = Perfiles.api(a, "list", null).optJSONArray("profiles");
                PtyExt.MAIN.post(() -> {
                    Perfiles.refreshCurrentKid(a, perfiles);
                    pastilla(a);
                    lista.removeAllViews();
                    for (int i = 0; perfiles != null && i < perfiles.length(); i++) {
                        JSONObject perfil = perfiles.optJSONObject(i);
                        if (perfil != null) lista.addView(fila(a, dlg, perfil));
                    }
                    if (lista.getChildCount() > 0) lista.getChildAt(0).requestFocus();
                });
            } catch (final Exception e) {
                PtyExt.MAIN.post(() -> estado.setText(e.getMessage()));
            }
        }, "pty-perfiles").start();
    }

    private static View fila(final Activity a, final AlertDialog dlg, final JSONObject perfil) {
        LinearLayout fila = new LinearLayout(a);
        fila.setGravity(Gravity.CENTER_VERTICAL);
        fila.setPadding(dp(a, 8), dp(a, 8), dp(a, 8), dp(a, 8));
        fila.setFocusable(true);
        fila.setClickable(true);
        final GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(a, 10));
        bg.setColor(0);
        fila.setBackground(bg);
        fila.setOnFocusChangeListener((v, f) -> bg.setColor(f ? 0x33FFFFFF : 0));
        fila.addView(avatar(a, perfil.optString("name"), perfil.optString("color"),
                perfil.optString("avatar"), 48));
        TextView nombre = texto(a, perfil.optString("name"), 18, true);
        nombre.setPadding(dp(a, 12), 0, dp(a, 12), 0);
        fila.addView(nombre);
        if (perfil.optBoolean("kid")) {
            TextView kid = texto(a, "INFANTIL", 11, true);
            kid.setTextColor(Color.BLACK);
            kid.setBackgroundColor(0xFFFFC107);
            kid.setPadding(dp(a, 6), dp(a, 2), dp(a, 6), dp(a, 2));
            fila.addView(kid);
        }
        fila.setOnClickListener(v -> new Thread(() -> {
            try {
                Perfiles.select(a, perfil);
                PtyExt.MAIN.post(() -> {
                    dlg.dismiss();
                    pastilla(a);
                    Inicio.attach(a);
                });
            } catch (final Exception e) {
                Log.w("PtyExt", "elegir perfil: " + e);
                PtyExt.MAIN.post(() -> Toast.makeText(a, e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }, "pty-perfil-elegir").start());
        return fila;
    }

    /** Pastilla arriba a la derecha del inicio con el perfil activo; abre el selector. */
    private static void pastilla(final Activity home) {
        View raiz = home.findViewById(android.R.id.content);
        if (!(raiz instanceof FrameLayout) || Perfiles.account(home) == null) return;
        FrameLayout root = (FrameLayout) raiz;
        View vieja = root.findViewWithTag(TAG);
        if (vieja != null) root.removeView(vieja);
        String nombre = Perfiles.currentId(home) > 0 ? Perfiles.currentName(home) : "";
        LinearLayout chip = new LinearLayout(home);
        chip.setTag(TAG);
        chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setPadding(dp(home, 4), dp(home, 4), dp(home, 12), dp(home, 4));
        chip.setFocusable(true);
        chip.setClickable(true);
        final GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(home, 20));
        bg.setColor(0xAA000000);
        bg.setStroke(dp(home, 2), 0);
        chip.setBackground(bg);
        chip.setOnFocusChangeListener((v, f) -> bg.setStroke(dp(home, 2), f ? Color.WHITE : 0));
        chip.addView(avatar(home, nombre.isEmpty() ? "?" : nombre, Perfiles.currentColor(home),
                Perfiles.currentId(home) > 0 ? Perfiles.currentAvatar(home) : "", 28));
        TextView t = texto(home, nombre.isEmpty() ? "Perfiles" : nombre, 13, true);
        t.setPadding(dp(home, 8), 0, 0, 0);
        chip.addView(t);
        chip.setOnClickListener(v -> {
            // Para salir del perfil infantil se pide el PIN.
            if (Perfiles.currentKid(home)) Infantil.askPin(home, () -> mostrar(home));
            else mostrar(home);
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        lp.setMargins(0, dp(home, 12), dp(home, 12), 0);
        root.addView(chip, lp);
    }

    /** Avatar del perfil, o su color con la inicial. */
    private static View avatar(Activity a, String nombre, String color, String avatar, int sizeDp) {
        int size = dp(a, sizeDp);
        FrameLayout f = new FrameLayout(a);
        TextView inicial = texto(a, nombre.isEmpty() ? "?" : nombre.substring(0, 1).toUpperCase(),
                sizeDp / 2, true);
        inicial.setGravity(Gravity.CENTER);
        GradientDrawable circulo = new GradientDrawable();
        circulo.setShape(GradientDrawable.OVAL);
        try {
            circulo.setColor(Color.parseColor(color));
        } catch (Exception e) {
            circulo.setColor(0xFFE53935);
        }
        inicial.setBackground(circulo);
        f.addView(inicial, new FrameLayout.LayoutParams(size, size));
        final ImageView img = new ImageView(a);
        f.addView(img, new FrameLayout.LayoutParams(size, size));
        String url = Perfiles.avatarUrl(avatar);
        if (url != null) {
            Img.load(url, size, new Img.Callback() {
                @Override public void onBitmap(Bitmap b) { if (b != null) img.setImageBitmap(b); }
            });
        }
        f.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        return f;
    }

    private static TextView texto(Activity a, String s, int sp, boolean bold) {
        TextView t = new TextView(a);
        t.setText(s);
        t.setTextColor(Color.WHITE);
        t.setTextSize(sp);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    private static int dp(Activity a, int v) {
        return (int) (v * a.getResources().getDisplayMetrics().density);
    }
}
