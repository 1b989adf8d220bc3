/*
 * Collects a problem report from the viewer and passes it on. mostrar either takes a known reason
 * or asks for one. enviar then shows a wait dialog while Velocidad.medir runs, and the measurement
 * callback builds and sends a JSON row through Fallas. After that, alVendedor offers to open
 * WhatsApp with a message written by mensajeVendedor. enganchar wraps a player screen's
 * Window.Callback in a dynamic proxy whose Teclas handler turns key presses into calls to mostrar
 * and shows a floating button row on touch. The reason index is shared by MOTIVOS and CLAVES, so
 * both arrays must keep the same order and length.
 */
package com.elbemex.ext;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

// Reporte de problemas desde el reproductor: el espectador elige el motivo,
// se envía el reporte con el contexto (qué se estaba viendo, equipo y la
// velocidad medida) y luego se ofrece abrir WhatsApp con el mensaje ya escrito.
// Se abre con la tecla MENÚ, con OK mantenido o con el botón en pantalla.
final class Reporte {

    /**
     * Index 0 in both MOTIVOS and CLAVES; callers pass it to mostrar to skip the reason picker.
     */
    static final int NO_CARGA = 0; // valor para "No carga / pantalla negra"

    /**
     * Texts shown in the picker and in the chat message; each position is a reason index and
     * matches the CLAVES entry at the same position.
     */
    private static final String[] MOTIVOS = {
            "No carga / pantalla negra",
            "Se corta o se congela",
            "Sin sonido o el sonido va desfasado",
            "Otro problema"};
    // Lo que va al servidor.
    private static final String[] CLAVES = {
            "no_carga", "se_corta", "sin_sonido", "otro"};

    // Pantallas de reproductor: solo en ellas se enganchan la tecla y el botón,
    // y solo en ellas se lee qué se estaba viendo.
    static final Set<String> REPRODUCTORES = new HashSet<>(Arrays.asList(
            "com.ibopro.ultra.activities.LiveActivity",
            "com.ibopro.ultra.activities.LiveChannelActivity",
            "com.ibopro.ultra.activities.mobile.LiveChannelMobileActivity",
            "com.ibopro.ultra.activities.mobile.LiveMobileActivity",
            "com.ibopro.ultra.activities.MoviePlayerActivity",
            "com.ibopro.ultra.activities.mobile.MovieMobilePlayer",
            "com.ibopro.ultra.activities.SeriesPlayerActivity",
            "com.ibopro.ultra.activities.mobile.SeriesMobilePlayer"));

    /**
     * Only static members, so no instances are made.
     */
    private Reporte() {
    }

    /**
     * A motivo of 0 or more is used directly as the reason index without a picker. A negative
     * value, such as the -1 from Teclas.abrir, shows the list instead. alTerminar runs when the
     * final dialog closes and may be null.
     */
    static void mostrar(Activity activity, int motivo, Runnable alTerminar) {
        if (motivo >= 0) {
            enviar(activity, motivo, alTerminar);
            return;
        }
        new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Reportar un problema")
                .setItems(MOTIVOS, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // which is the tapped row, so it lines up with MOTIVOS and CLAVES.
                        enviar(activity, which, alTerminar);
                    }
                })
                .show();
    }

    private static void enviar(final Activity activity, final int motivo,
                               final Runnable alTerminar) {
        // Not cancelable, so the viewer waits until the measurement callback dismisses it.
        final ProgressDialog espera = new ProgressDialog(activity,
                android.R.style.Theme_DeviceDefault_Dialog_Alert);
        espera.setMessage("Enviando el reporte y midiendo tu internet…");
        espera.setCancelable(false);
        espera.show();
        // Qué se estaba viendo, solo si es una pantalla de reproductor.
        final String[] contenido = REPRODUCTORES.contains(activity.getClass().getName())
                ? Fallas.contenido(activity) : new String[] {"", "", ""};
        // Everything after this runs in the measurement callback. mbps is negative when the speed
        // could not be measured, and that decides whether the speed field is sent and how the
        // speed is worded below.
        Velocidad.medir(new Velocidad.Resultado() {
            public void listo(double mbps) {
                try {
                    // Dismissing can throw if the dialog's window is already gone; the error is
                    // ignored so the report still goes out.
                    espera.dismiss();
                } catch (Throwable ignored) {
                }
                // Declared outside the try so that a failure while building or sending still
                // leaves the partial row, or null, for the chat message.
                JSONObject fila = null;
                try {
                    fila = Fallas.base(activity, "reporte");
                    fila.put("motivo", CLAVES[motivo]);
                    fila.put("contenido_tipo", contenido[0]);
                    fila.put("contenido", contenido[1]);
                    fila.put("contenido_id", contenido[2]);
                    if (mbps >= 0)
                        fila.put("velocidad_mbps", Math.round(mbps * 10d) / 10d);
                    Fallas.enviar(fila);
                } catch (Throwable t) {
                    Log.w("PtyExt", "reporte: " + t);
                }
                // The dialog needs a live window; if the screen closed during the measurement,
                // nothing more is shown and alTerminar is not called.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    alVendedor(activity,
                            mensajeVendedor(motivo, contenido, fila, mbps), mbps,
                            alTerminar);
                }
            }
        });
    }

    private static void alVendedor(final Activity activity, final String texto,
                                   double mbps, final Runnable alTerminar) {
        // veredicto returns a headline in [0] and an explanation in [1]; the formatted speed goes
        // before the headline only when a speed was measured.
        String[] veredicto = Velocidad.veredicto(mbps);
        StringBuilder msg = new StringBuilder()
                .append("Toca «Enviar por WhatsApp»: se abre el chat de Canal Demo (+51 900 000 000)"
                        + " con tu reporte ya escrito. Solo dale Enviar.\n\nTu internet: ");
        if (mbps >= 0)
            msg.append(Velocidad.mbps(mbps)).append(" — ").append(veredicto[0]);
        else
            msg.append(veredicto[0]);
        msg.append("\n").append(veredicto[1]);

        new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Reportar a Canal Demo")
                .setMessage(msg)
                .setPositiveButton("Enviar por WhatsApp", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        whatsapp(activity, texto);
                    }
                })
                .setNegativeButton("Cerrar", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface d) {
                        if (alTerminar != null) alTerminar.run();
                    }
                })
                .show();
    }

    /**
     * Builds the chat text line by line. The reason and internet lines are always present. The
     * user, watched title and device lines are left out when their data is empty or the row is
     * null.
     */
    private static String mensajeVendedor(int motivo, String[] contenido,
                                          JSONObject fila, double mbps) {
        StringBuilder sb = new StringBuilder("Hola, tengo un problema con Canal Demo");
        String usuario = fila == null ? "" : fila.optString("usuario");
        if (!usuario.isEmpty()) sb.append("\nUsuario: ").append(usuario);
        sb.append("\nProblema: ").append(MOTIVOS[motivo]);
        if (!contenido[1].isEmpty()) {
            // Turns the content type code into a label; an unknown type adds nothing after the
            // title.
            String tipo = "vivo".equals(contenido[0]) ? " (TV en vivo)"
                    : "pelicula".equals(contenido[0]) ? " (película)"
                    : "serie".equals(contenido[0]) ? " (serie)" : "";
            sb.append("\nViendo: ").append(contenido[1]).append(tipo);
        }
        sb.append("\nMi internet: ").append(mbps >= 0 ? Velocidad.mbps(mbps)
                : "no se pudo medir");
        if (fila != null) {
            sb.append("\nEquipo: ").append(fila.optString("equipo"))
                    .append(", ").append(fila.optString("sistema"))
                    .append(", app ").append(fila.optString("version"));
        }
        return sb.toString();
    }

    static void whatsapp(Activity activity, String texto) {
        try {
            // URLEncoder encodes spaces as '+' in form style; swapping those for %20 keeps real
            // spaces in the prefilled text. Literal plus signs were already encoded as %2B, so the
            // swap leaves them alone.
            String url = "https://wa.me/51900000000"
                    + "?text=" + URLEncoder.encode(texto, "UTF-8").replace("+", "%20");
            // If no app can handle the link, startActivity throws, and the catch below explains
            // the problem to the viewer.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable t) {
            // Sin WhatsApp no hay adónde mandar el mensaje.
            Log.w("PtyExt", "whatsapp: " + t);
            new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("No se pudo abrir WhatsApp")
                    .setMessage("En este aparato no hay WhatsApp. Escríbele a Canal Demo"
                            + " al +51 900 000 000 desde tu celular.")
                    .setPositiveButton("Cerrar", null)
                    .show();
        }
    }

    // Envuelve el Window.Callback de una pantalla de reproductor para
    // interceptar teclas y toques.
    static void enganchar(Activity activity) {
        // Only the listed player screens get the hook; any other activity is left untouched.
        if (!REPRODUCTORES.contains(activity.getClass().getName())) return;
        Window w = activity.getWindow();
        Window.Callback original = w.getCallback();
        // A proxy whose handler is already a Teclas means this screen was hooked before, so
        // calling again never wraps the wrapper.
        if (original == null
                || (Proxy.isProxyClass(original.getClass())
                && Proxy.getInvocationHandler(original) instanceof Teclas))
            return; // sin callback, o ya está enganchado
        // The proxy implements only Window.Callback. Every call goes to Teclas.invoke, which
        // forwards it to the saved original.
        w.setCallback((Window.Callback) Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(),
                new Class<?>[] {Window.Callback.class},
                new Teclas(activity, original)));
    }

    // Intercepta el teclado (la tecla MENÚ abre el reporte al soltarla; OK
    // mantenido también) y muestra el botón un rato al tocar la pantalla.
    // Todo lo demás pasa intacto al callback original.
    private static final class Teclas implements InvocationHandler {
        /**
         * Weak so the hook does not keep a closed screen alive; every use checks for null.
         */
        private final WeakReference<Activity> ref;
        private final Window.Callback original;
        /**
         * True once a held OK has opened the report, and stays true until the matching key release
         * is swallowed.
         */
        private boolean largo;
        /**
         * Button row added to the decor view on the first touch and reused after that.
         */
        private View boton;
        /**
         * Posted with a delay by mostrarBoton; posting it again restarts the countdown.
         */
        private final Runnable esconder = new Runnable() {
            public void run() {
                if (boton != null) boton.setVisibility(View.GONE);
            }
        };

        Teclas(Activity activity, Window.Callback original) {
            this.ref = new WeakReference<>(activity);
            this.original = original;
        }

        /**
         * Key and touch handling run first, and any error there is only logged, so it never blocks
         * the original callback. A non-null result from tecla consumes the key, and the original
         * never sees it. Touches are always forwarded after the buttons are shown.
         */
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String nombre = method.getName();
            try {
                if ("dispatchKeyEvent".equals(nombre) && args != null && args[0] instanceof KeyEvent) {
                    Boolean el = tecla((KeyEvent) args[0]);
                    if (el != null) return el;
                } else if ("dispatchTouchEvent".equals(nombre) && args != null
                        && args[0] instanceof MotionEvent
                        && ((MotionEvent) args[0]).getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mostrarBoton();
                }
            } catch (Throwable t) {
                Log.w("PtyExt", "reporte teclas: " + t);
            }
            try {
                return method.invoke(original, args);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so the caller gets the exception the original
                // callback threw.
                throw e.getCause();
            }
        }

        /**
         * Returns true to consume the event, or null to let it through to the original callback.
         */
        private Boolean tecla(KeyEvent e) {
            int code = e.getKeyCode();
            if (code == KeyEvent.KEYCODE_MENU) {
                // Se abre al soltar la tecla MENÚ, no al apretarla.
                if (e.getAction() == KeyEvent.ACTION_UP) abrir();
                // Both the down and up events of MENU are consumed, so the screen never reacts to
                // that key.
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
                // OK mantenido abre el reporte; un toque corto sigue su curso normal.
                if (e.getAction() == KeyEvent.ACTION_DOWN) {
                    // The first down of a press passes through, so a short press works as a normal
                    // OK.
                    if (e.getRepeatCount() == 0) {
                        largo = false;
                        return null;
                    }
                    // Repeats arrive while the key is held, and each one is consumed. At the tenth
                    // repeat the report opens once; later repeats of the same press do not open it
                    // again.
                    if (!largo && e.getRepeatCount() >= 10) {
                        largo = true;
                        abrir();
                    }
                    return true;
                }
                // The release after a long press is swallowed so the screen does not also act on
                // OK. After a short press, largo is false and the release falls through to null.
                if (e.getAction() == KeyEvent.ACTION_UP && largo) {
                    largo = false;
                    return true;
                }
            }
            return null; // resto de teclas: las maneja la pantalla normalmente
        }

        /**
         * Passes -1 so the reason picker is shown, with no callback after it closes.
         */
        private void abrir() {
            Activity activity = ref.get();
            if (activity != null && !activity.isFinishing())
                Reporte.mostrar(activity, -1, null);
        }

        private void mostrarBoton() {
            Activity activity = ref.get();
            // En TV no se muestra el botón; ahí se usa la tecla MENÚ.
            if (activity == null || Eventos.isTv(activity)) return;
            // Built once as a horizontal row holding the report and cast buttons, centred at the
            // top 14 dp down. d converts dp to pixels, so at density 2.0 the gap between the
            // buttons is 20 px.
            if (boton == null) {
                ViewGroup raiz = (ViewGroup) activity.getWindow().getDecorView();
                float d = activity.getResources().getDisplayMetrics().density;
                LinearLayout fila = new LinearLayout(activity);
                fila.setOrientation(LinearLayout.HORIZONTAL);
                fila.addView(pastilla(activity, d, "⚠ Reportar", new View.OnClickListener() {
                    public void onClick(View v) {
                        abrir();
                    }
                }));
                TextView tv = pastilla(activity, d, "📺 Transmitir", new View.OnClickListener() {
                    public void onClick(View v) {
                        Activity a = ref.get();
                        if (a != null && !a.isFinishing()) Transmitir.abrir(a);
                    }
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.leftMargin = (int) (10 * d);
                fila.addView(tv, lp);
                FrameLayout.LayoutParams posicion = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                posicion.topMargin = (int) (14 * d);
                raiz.addView(fila, posicion);
                boton = fila;
            }
            boton.setVisibility(View.VISIBLE);
            boton.bringToFront(); // por encima del reproductor
            // Each touch shows the row again and restarts the 4-second hide timer; removing the
            // pending hide first stops an earlier touch from hiding it early.
            boton.removeCallbacks(esconder);
            boton.postDelayed(esconder, 4000);
        }

        /**
         * Pill-shaped label with white bold 14 sp text on a translucent black rounded background;
         * the padding and corner radius are scaled by density d.
         */
        private static TextView pastilla(Activity activity, float d, String texto,
                                         View.OnClickListener alClic) {
            TextView b = new TextView(activity);
            b.setText(texto);
            b.setTextColor(0xFFFFFFFF);
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            b.setTypeface(Typeface.DEFAULT_BOLD);
            b.setPadding((int) (12 * d), (int) (6 * d),
                    (int) (12 * d), (int) (6 * d));
            GradientDrawable fondo = new GradientDrawable();
            fondo.setCornerRadius(20 * d);
            fondo.setColor(0xAA000000);
            b.setBackground(fondo);
            b.setOnClickListener(alClic);
            return b;
        }
    }
}
