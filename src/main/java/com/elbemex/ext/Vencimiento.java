/*
 * Decides, each time the home screen resumes, whether to show an account-expiry dialog.
 * onHomeResumed limits server checks to one per 30 minutes. A background thread calls fetch, which
 * reads stored login preferences, queries player_api.php and updates the static expMillis and
 * inactive fields, then posts maybeShow back to the main thread. maybeShow reads the optional
 * "vencimiento" config object (telefono, dias, activo) and chooses between a non-dismissable
 * expired dialog and a once-per-day warning. It hands off to show, which builds the dialog in code
 * with a WhatsApp button and a close button.
 */
package com.elbemex.ext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Avisos de vencimiento de cuenta al volver a la pantalla principal.
 * Lee la fecha de vencimiento desde el servidor (player_api) y muestra un aviso
 * en los dias previos al vencimiento y otro cuando ya vencio (sin cerrar con BACK).
 *
 * El aviso previo sale una sola vez por dia (persistido); el de "cuenta vencida"
 * reaparece en cada ingreso hasta que renueve. El telefono de WhatsApp es
 * configurable (clave "vencimiento" del config remoto).
 */
final class Vencimiento {

    /**
     * Thirty minutes in milliseconds; within this window after a successful fetch, onHomeResumed
     * reuses the cached expMillis and inactive values instead of contacting the server.
     */
    private static final long CHECK_EVERY_MS = 30 * 60 * 1000L;
    /**
     * Gives Spanish weekday, month and AM/PM text in the warning message.
     */
    private static final Locale ES = new Locale("es");
    /**
     * Used when the config has no vencimiento object or a telefono with no digits left after
     * stripping.
     */
    private static final String DEFAULT_PHONE = "51900000000";
    /**
     * Warning window in calendar days when the config lacks "dias".
     */
    private static final int DEFAULT_DAYS = 5;

    /**
     * These fields are written by the worker thread in onHomeResumed and fetch and read on the
     * main thread in maybeShow.
     */
    private static long lastCheck = 0;
    private static boolean checking = false;
    private static Long expMillis = null;   // vencimiento (null = ilimitada)
    /**
     * True when the server status is non-empty and not "Active" ignoring case; this alone forces
     * the expired dialog, even with no expiry date.
     */
    private static boolean inactive = false;
    /**
     * Last dialog that actually appeared; maybeShow checks it so a second dialog is never stacked
     * on a visible one.
     */
    private static AlertDialog showing = null;

    private Vencimiento() {}

    static void onHomeResumed(final Activity home, final JSONObject config) {
        // Inside the window only cached values are used. Because lastCheck starts at 0, the first
        // call always goes to the server.
        if (System.currentTimeMillis() - lastCheck < CHECK_EVERY_MS) {
            maybeShow(home, config);
            return;
        }
        // A fetch is already running, so this call shows nothing; that thread calls maybeShow
        // itself when it finishes.
        if (checking) return;
        checking = true;
        final Context app = home.getApplicationContext();
        new Thread(new Runnable() { public void run() {
            try {
                fetch(app);
                // lastCheck only advances on success, so a failed request is retried on the next
                // resume instead of after 30 minutes.
                lastCheck = System.currentTimeMillis();
            } catch (Throwable t) {
                Log.w("PtyExt", "vencimiento: " + t);
            } finally {
                // Cleared in finally so an exception never blocks later checks.
                checking = false;
            }
            // Back on the main thread, the dialog is only shown if the activity is still resumed
            // and not finishing, since the user may have left during the network call.
            PtyExt.MAIN.post(new Runnable() { public void run() {
                if (!home.isFinishing() && PtyExt.isResumed(home)) maybeShow(home, config);
            }});
        }}, "pty-vencimiento").start();
    }

    // ---- lectura (player_api) ----
    private static void fetch(Context ctx) throws Exception {
        // Without a user name or server URL nothing is fetched, and the previous expMillis and
        // inactive values remain.
        SharedPreferences p = ctx.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        String user = p.getString("user_name", "").trim();
        String pass = p.getString("password", "");
        String server = p.getString("server_url", "").trim();
        if (user.isEmpty() || server.isEmpty()) return;
        Uri u = Uri.parse(server.contains("://") ? server : "http://" + server);
        String base = u.getScheme() + "://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "");
        String json = new String(PtyExt.httpGet(base + "/player_api.php?username="
                + Uri.encode(user) + "&password=" + Uri.encode(pass)), "UTF-8");
        JSONObject ui = new JSONObject(json).optJSONObject("user_info");
        // A response without user_info leaves the cached values unchanged.
        if (ui == null) return;
        String exp = ui.optString("exp_date", "");
        // exp_date is read as Unix seconds when it has six or more digits, e.g. "1700000000"
        // becomes 1700000000000 ms; any other value means unlimited.
        expMillis = exp.matches("\\d{6,}") ? (Long) (Long.parseLong(exp) * 1000L) : null;
        String status = ui.optString("status", "Active");
        // A missing status defaults to Active, and an empty one is not treated as inactive either.
        inactive = !status.isEmpty() && !"Active".equalsIgnoreCase(status);
    }

    // ---- decision ----
    private static void maybeShow(Activity home, JSONObject config) {
        // Si ya hay un aviso en pantalla, no apilar otro.
        if (showing != null && showing.isShowing()) return;

        JSONObject v = (config != null) ? config.optJSONObject("vencimiento") : null;
        // The phone is reduced to digits only, so spaces, dashes and "+" in the config are
        // dropped.
        String phone = (v != null) ? v.optString("telefono", DEFAULT_PHONE).replaceAll("\\D", "") : DEFAULT_PHONE;
        if (phone.isEmpty()) phone = DEFAULT_PHONE;
        int thresholdDays = (v != null) ? v.optInt("dias", DEFAULT_DAYS) : DEFAULT_DAYS;
        if (v != null && !v.optBoolean("activo", true)) return;   // desactivado remoto

        long now = System.currentTimeMillis();
        // Checked before the unlimited case, so an inactive account with no date still gets the
        // expired dialog.
        boolean vencido = inactive || (expMillis != null && expMillis <= now);

        if (vencido) {
            // Cuenta vencida o inactiva: se muestra en cada ingreso, sin cerrar con BACK.
            show(home, true, "Su cuenta venci\u00f3",
                    "Su cuenta venci\u00f3. Para seguir disfrutando de Chero TV contacte al "
                            + pretty(phone) + ".", phone);
            return;
        }
        if (expMillis == null) return;                 // ilimitada: nunca se muestra
        // With the default of 5, the warning shows from five calendar days before expiry through
        // the expiry day itself.
        int days = daysBetween(now, expMillis);        // dias calendario a la fecha de vencimiento
        if (days > thresholdDays) return;

        // Antispam del aviso previo: como mucho una vez por dia (persistido).
        SharedPreferences p = home.getSharedPreferences("pty_vencimiento", Context.MODE_PRIVATE);
        // Today's date as yyyyMMdd; once stored under "shown", later resumes that day return here.
        // The expired dialog never reaches this check, so it reappears on every resume.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
        if (today.equals(p.getString("shown", ""))) return;
        // Recorded before showing, so if show fails the warning still counts for the day.
        p.edit().putString("shown", today).apply();

        String fecha = new SimpleDateFormat("EEEE d 'de' MMMM", ES).format(new Date(expMillis));
        String hora = new SimpleDateFormat("h:mm a", ES).format(new Date(expMillis));
        String titulo, msg;
        // days is 0 here when expiry falls later today, since a past instant was already handled
        // as expired.
        if (days <= 0) {
            titulo = "Su cuenta vence hoy";
            msg = "Su cuenta vence hoy a las " + hora + ". Renueve para no perder el servicio contactando al " + pretty(phone) + ".";
        } else {
            titulo = (days == 1) ? "Su cuenta vence ma\u00f1ana" : "Su cuenta vence en " + days + " d\u00edas";
            msg = "Su cuenta vence el " + fecha + ". Renueve a tiempo contactando al " + pretty(phone) + ".";
        }
        show(home, false, titulo, msg, phone);
    }

    /**
     * Counts midnight-to-midnight distance in the default time zone, rounding so a 23- or 25-hour
     * day across a clock change still counts as one; e.g. from 23:00 to 01:00 the next day gives
     * 1, not 0.
     */
    private static int daysBetween(long fromMs, long toMs) {
        Calendar a = Calendar.getInstance(), b = Calendar.getInstance();
        a.setTimeInMillis(fromMs); b.setTimeInMillis(toMs);
        for (Calendar c : new Calendar[]{a, b}) { c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0); }
        return (int) Math.round((b.getTimeInMillis() - a.getTimeInMillis()) / 86400000d);
    }

    /** Numeros de Panama (507 + 8 digitos) como "+507 XXXX-XXXX"; el resto como "+codigo". */
    private static String pretty(String p) {
        // e.g. "50761234567" (11 digits) gives "+507 6123-4567", while "12025550100" gives
        // "+12025550100".
        if (p.startsWith("507") && p.length() == 11) return "+507 " + p.substring(3, 7) + "-" + p.substring(7);
        return "+" + p;
    }

    // ---- UI ----
    private static void show(final Activity home, boolean bloqueado, String titulo, String mensaje, final String phone) {
        // Density converts dp sizes to pixels, e.g. 26 dp is 78 px at density 3.
        final float d = home.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(home);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (26 * d);
        root.setPadding(pad, (int) (24 * d), pad, (int) (20 * d));
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                Color.parseColor(bloqueado ? "#5A0F1A" : "#3A2A08"), Color.parseColor("#14141F")});
        g.setCornerRadius(16 * d);
        root.setBackground(g);

        TextView icon = new TextView(home);
        icon.setText(bloqueado ? "\u26d4" : "\u23f0");
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        root.addView(icon);

        TextView t = new TextView(home);
        t.setText(titulo);
        t.setTextColor(Color.parseColor(bloqueado ? "#FF5252" : "#FFC107"));
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, (int) (8 * d), 0, (int) (8 * d));
        root.addView(t);

        TextView m = new TextView(home);
        m.setText(mensaje);
        m.setTextColor(Color.WHITE);
        m.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        m.setGravity(Gravity.CENTER);
        root.addView(m);

        LinearLayout row = new LinearLayout(home);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, (int) (20 * d), 0, 0);
        final TextView wa = button(home, "WhatsApp " + pretty(phone), Color.parseColor("#25D366"));
        final TextView cerrar = button(home, "Cerrar", Color.parseColor("#44445A"));
        row.addView(wa);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = (int) (12 * d);
        row.addView(cerrar, lp);
        root.addView(row);

        // When bloqueado is true, BACK and outside taps cannot close the dialog; the Cerrar button
        // still dismisses it in both cases.
        final AlertDialog dlg = new AlertDialog.Builder(home)
                .setView(root).setCancelable(!bloqueado).create();
        wa.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            openWhatsApp(home, phone);
        }});
        cerrar.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            dlg.dismiss();
        }});

        // If showing fails, the error is swallowed and showing is left unchanged, so maybeShow is
        // not blocked later.
        try { dlg.show();
            // A transparent window background lets the rounded gradient corners show instead of
            // the default dialog frame.
            if (dlg.getWindow() != null) dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // Focus starts on the WhatsApp button so keyboard or remote navigation can select it
            // directly.
            wa.requestFocus();
            showing = dlg;   // solo si realmente se mostro
        } catch (Throwable e) { }
    }

    /**
     * The 2 dp stroke is always present but transparent, turning white only while focused, so
     * focus shows without the button changing size.
     */
    private static TextView button(Context ctx, String text, int color) {
        final float d = ctx.getResources().getDisplayMetrics().density;
        TextView b = new TextView(ctx);
        b.setText(text);
        b.setTextColor(Color.WHITE);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        int p = (int) (18 * d);
        int pv = (int) (10 * d);
        b.setPadding(p, pv, p, pv);
        b.setFocusable(true);
        b.setClickable(true);
        final GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(24 * d);
        final int stroke = (int) (2 * d);
        bg.setStroke(stroke, Color.TRANSPARENT);
        b.setBackground(bg);
        b.setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View v, boolean hasFocus) {
            bg.setStroke(stroke, hasFocus ? Color.WHITE : Color.TRANSPARENT);
        }});
        return b;
    }

    /**
     * Opens a WhatsApp chat link for the digit-only phone with a prefilled message; if no activity
     * can handle it, a long toast shows the number instead.
     */
    private static void openWhatsApp(Activity home, String phone) {
        try {
            home.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/" + phone + "?text="
                            + Uri.encode("Hola, quiero renovar mi cuenta de Chero TV"))));
        } catch (Throwable e) {
            Toast.makeText(home, "Escr\u00edbenos por WhatsApp al " + pretty(phone),
                    Toast.LENGTH_LONG).show();
        }
    }
}
