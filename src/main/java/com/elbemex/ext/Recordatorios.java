package com.elbemex.ext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.Map;

import org.json.JSONObject;

/** Recordatorios de partidos: la campanita de la tarjeta guarda el partido y,
 *  cuando llega la hora, se ofrece abrir su canal en la pantalla de live. */
final class Recordatorios {

    private static final String PREFS = "pty_recordatorios";

    private Recordatorios() {}

    /** Sólo un partido que no empezó y con hora de inicio futura conocida. */
    static boolean canRemind(JSONObject ev) {
        return "pre".equals(ev.optString("state", "pre"))
                && ev.optLong("start", 0) * 1000L > System.currentTimeMillis();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Un partido por canal y hora de inicio. */
    private static String key(JSONObject ev) {
        return ev.optString("channel") + "|" + ev.optLong("start", 0);
    }

    static boolean isSet(Context c, JSONObject ev) {
        return prefs(c).contains(key(ev));
    }

    static void toggle(Context c, JSONObject ev, String category) {
        if (isSet(c, ev)) {
            prefs(c).edit().remove(key(ev)).apply();
            Toast.makeText(c, "Recordatorio quitado", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!canRemind(ev)) return;
        try {
            JSONObject r = new JSONObject(ev.toString()).put("pty_category", category);
            prefs(c).edit().putString(key(ev), r.toString()).apply();
            Toast.makeText(c, "Te avisamos cuando empiece", Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) { }
    }

    /** Con una pantalla de la app a la vista: avisa del primer recordatorio que ya llegó. */
    static void onResumed(final Activity a) {
        SharedPreferences sp = prefs(a);
        for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
            final JSONObject ev;
            try { ev = new JSONObject(String.valueOf(e.getValue())); } catch (Exception x) { continue; }
            if (ev.optLong("start", 0) * 1000L > System.currentTimeMillis()) continue;
            // Se muestra una sola vez.
            sp.edit().remove(e.getKey()).apply();
            JSONObject home = ev.optJSONObject("home"), away = ev.optJSONObject("away");
            String match = (home != null ? home.optString("name") : "")
                    + (away != null && !away.optString("name").isEmpty()
                    ? " vs " + away.optString("name") : "");
            new AlertDialog.Builder(a)
                    .setTitle("\u00a1Ya empieza!")
                    .setMessage(match + " por " + ev.optString("channel"))
                    .setPositiveButton("Ver canal", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            EventoDetalleActivity.abrirEnVivo(a, ev.optString("pty_category"),
                                    ev.optString("channel"));
                        }
                    })
                    .setNegativeButton("Cerrar", null)
                    .show();
            return;
        }
    }
}
