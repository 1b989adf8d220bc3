/*
 * Tracks playback failures for each player screen and decides when to stop retrying. estado and
 * error receive a player listener, find its owning activity through the outer-instance field, and
 * read position and duration from the screen's player field by reflection. Failures near the start
 * go through fallo, which counts them in an Estado kept per activity in a weak map. The fourth
 * failure within three minutes releases the player and posts a dialog to retry, report or leave.
 * Once stopped, both entry points return true until reintentar clears the state; reserva
 * separately installs a larger-buffer load control.
 */
package com.elbemex.ext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

// Vigila los errores y los finales prematuros del reproductor: cada fallo se
// informa con Fallas y, tras varios fallos seguidos al arrancar, se libera el
// reproductor y se le ofrece al espectador reintentar, reportar o salir.
public final class Reproduccion {

    // Fallos seguidos (dentro de VENTANA_MS) antes de mostrar el aviso.
    static final int MAX_FALLOS = 4;
    /**
     * 3 * 60 * 1000 = 180000 ms; the window starts at the first counted failure and does not
     * slide.
     */
    static final long VENTANA_MS = 3 * 60 * 1000;
    // Pasado este tiempo de reproducción, un error ya no cuenta como fallo al arrancar.
    static final long VISTO_MS = 60 * 1000;

    /**
     * fallos counts failures in the current window, and primero is when that window began.
     * detenido stays true from the notice until reintentar.
     */
    private static final class Estado {
        int fallos;
        long primero;
        boolean detenido;
    }

    /**
     * Keyed weakly by activity so a finished screen's entry can be collected along with it; a new
     * screen starts from zero.
     */
    private static final WeakHashMap<Activity, Estado> pantallas = new WeakHashMap<>();

    private Reproduccion() {
    }

    // Cambio de estado del reproductor; STATE_ENDED es el fin de la reproducción.
    // true = ya se manejó acá y el original no debe seguir.
    public static boolean estado(Object watcher, int estado) {
        try {
            Activity activity = actividad(watcher);
            if (activity == null) return false;
            Estado e = estado(activity);
            // After the notice, every state change returns true, so the original handler does not
            // continue.
            if (e.detenido) return true; // ya se mostró el aviso
            if (estado != Player.STATE_ENDED) return false;
            long pos = posicion(activity);
            long dur = duracion(activity);
            // An end counts as a failure only if it came in the first minute and more than a
            // minute before the known end. For example, 20 s with unknown duration counts, but 30
            // s of a 70 s clip does not, since 30 is not below 70 − 60.
            if (pos < VISTO_MS && (dur <= 0 || pos < dur - VISTO_MS)) {
                // Terminó en el primer minuto y lejos del final: cuenta como fallo.
                return fallo(activity, e, "TERMINO_AL_ARRANCAR",
                        "La transmisión terminó a los " + pos / 1000 + " s"
                                + (dur > 0 ? " de " + dur / 1000 + " s" : ""));
            }
            // A normal end resets the streak.
            e.fallos = 0;
            return false;
        } catch (Throwable t) {
            Log.w("PtyExt", "reproduccion estado: " + t);
            return false;
        }
    }

    // Error del reproductor.
    public static boolean error(Object watcher, Object exc) {
        try {
            Activity activity = actividad(watcher);
            if (activity == null) return false;
            String codigo = codigo(exc);
            String detalle = detalle(exc);
            // En vivo solo se informa.
            if (activity.getClass().getName().contains(".Live")) {
                Fallas.falla(activity, codigo, detalle);
                return false;
            }
            Estado e = estado(activity);
            if (e.detenido) return true;
            if (posicion(activity) >= VISTO_MS) {
                // Ya había reproducido un rato: se informa como evento suelto,
                // sin contar para el aviso.
                Fallas.falla(activity, codigo, detalle);
                e.fallos = 0;
                return false;
            }
            return fallo(activity, e, codigo, detalle);
        } catch (Throwable t) {
            Log.w("PtyExt", "reproduccion error: " + t);
            return false;
        }
    }

    // Informa el fallo y, si se juntan MAX_FALLOS dentro de VENTANA_MS, detiene
    // el reproductor y muestra el aviso.
    private static boolean fallo(Activity activity, Estado e, String codigo, String detalle) {
        Fallas.falla(activity, codigo, detalle);
        long ahora = System.currentTimeMillis();
        // The window resets when more than VENTANA_MS has passed since primero. primero starts at
        // 0, so the first failure always opens a fresh window.
        if (ahora - e.primero > VENTANA_MS) { e.fallos = 0; e.primero = ahora; }
        // Failures one to three return false so the original error handling still runs; the fourth
        // returns true.
        if (++e.fallos < MAX_FALLOS) return false;
        e.detenido = true;
        // The player is released first. The notice is posted rather than shown inline, so it
        // appears after the current callback returns.
        soltar(activity);
        PtyExt.MAIN.post(new Runnable() {
            public void run() {
                aviso(activity);
            }
        });
        return true;
    }

    private static void aviso(final Activity activity) {
        // The posted task can run after the screen has closed; in that case no dialog is shown.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Nombre de lo que se estaba viendo, si se conoce.
        String nombre = Fallas.contenido(activity)[1];
        new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("No se pudo reproducir")
                .setMessage((nombre.isEmpty() ? "Este contenido" : "«" + nombre + "»")
                        + " no está cargando.\n\nPuede ser tu internet o una falla"
                        + " momentánea del servidor. Ya nos llegó el aviso.")
                .setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        reintentar(activity);
                    }
                })
                .setNeutralButton("Reportar problema", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // Reuses the report flow with the "does not load" reason preselected, and
                        // closes the screen once that flow's last dialog is dismissed.
                        Reporte.mostrar(activity, Reporte.NO_CARGA, new Runnable() {
                            public void run() {
                                activity.finish();
                            }
                        });
                    }
                })
                .setNegativeButton("Salir", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        activity.finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface d) {
                        activity.finish();
                    }
                })
                .show();
    }

    // Vuelve a llamar al playEpisode/playVideo de la pantalla.
    private static void reintentar(Activity activity) {
        // Clears the stop and opens a fresh window at the current time before reloading, so errors
        // from the new attempt count from one.
        Estado e = estado(activity);
        e.detenido = false;
        e.fallos = 0;
        e.primero = System.currentTimeMillis();
        try {
            // Series screens reload the current episode by its index; other screens replay the
            // content URL from position 0.
            if (Progreso.SERIES_PLAYERS.contains(activity.getClass().getName())) {
                Method m = activity.getClass().getDeclaredMethod("playEpisode", int.class);
                m.setAccessible(true);
                m.invoke(activity, Fallas.campo(activity, "episode_position"));
            } else {
                Method m = activity.getClass().getDeclaredMethod("playVideo", String.class, long.class);
                m.setAccessible(true);
                m.invoke(activity, Fallas.str(Fallas.campo(activity, "cont_url")), 0L);
            }
        } catch (Throwable t) {
            Log.w("PtyExt", "reproduccion reintentar: " + t);
            activity.finish(); // no se pudo recargar: se cierra la pantalla
        }
    }

    // Libera el reproductor con el método que tenga la pantalla.
    private static void soltar(Activity activity) {
        // Tries each release method name in order. A missing one moves on to the next, while any
        // other failure ends the loop. If neither exists, nothing is released.
        for (String nombre : new String[] {"releaseMediaPlayer", "releasePlayer"}) {
            try {
                Method m = activity.getClass().getDeclaredMethod(nombre);
                m.setAccessible(true);
                m.invoke(activity);
                return;
            } catch (NoSuchMethodException ignored) {
            } catch (Throwable t) {
                Log.w("PtyExt", "reproduccion soltar: " + t);
                return;
            }
        }
    }

    // Cambia el LoadControl de ExoPlayer por uno con más buffer.
    public static void reserva(Object reproductor) {
        try {
            Class<?> c = Class.forName("com.google.android.exoplayer2.DefaultLoadControl$Builder");
            Object b = c.getConstructor().newInstance();
            // The arguments are a 60 s minimum buffer, a 120 s maximum, 2.5 s buffered before
            // playback starts and 5 s before it resumes after rebuffering, in the order
            // Builder.setBufferDurationsMs takes them.
            c.getMethod("setBufferDurationsMs", int.class, int.class, int.class, int.class)
                    .invoke(b, 60000, 120000, 2500, 5000);
            Object control = c.getMethod("build").invoke(b);
            Class<?> loadControlClass = Class.forName("com.google.android.exoplayer2.LoadControl");
            // setLoadControl is looked up as a public method on the runtime class of the object
            // passed in.
            reproductor.getClass().getMethod("setLoadControl", loadControlClass)
                    .invoke(reproductor, control);
        } catch (Throwable t) {
            // El reproductor queda con su buffer de siempre.
            Log.w("PtyExt", "reserva: " + t);
        }
    }

    /**
     * Creates the entry on first use, so callers always get a non-null Estado.
     */
    private static Estado estado(Activity activity) {
        Estado e = pantallas.get(activity);
        if (e == null) {
            e = new Estado();
            pantallas.put(activity, e);
        }
        return e;
    }

    private static Activity actividad(Object watcher) {
        try {
            Field f = watcher.getClass().getDeclaredField("this$0"); // pantalla que contiene al oyente
            f.setAccessible(true);
            Object o = f.get(watcher);
            // Null when the outer instance is not an activity or the field is missing; either way
            // the public entry points return false.
            return o instanceof Activity ? (Activity) o : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Object player(Activity activity) {
        // campo "player" de la pantalla, leído por reflexión
        return Fallas.campo(activity, "player");
    }

    private static long posicion(Activity activity) {
        try {
            Object p = player(activity);
            // 0 when there is no player or the call fails, which is treated as the start of
            // playback.
            return p == null ? 0 : (Long) Player.class.getMethod("getCurrentPosition").invoke(p);
        } catch (Throwable t) {
            return 0;
        }
    }

    private static long duracion(Activity activity) {
        try {
            Object p = player(activity);
            // Negative durations, such as ExoPlayer's unknown value, and any failure become -1,
            // which estado treats as no known duration.
            long d = p == null ? -1 : (Long) Player.class.getMethod("getDuration").invoke(p);
            return d < 0 ? -1 : d;
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Reads the public errorCode field by reflection and maps known PlaybackException codes to
     * their names; an unknown code gives ERROR_ followed by the number. If the field cannot be
     * read, the result is the class's simple name, or ERROR for null.
     */
    private static String codigo(Object exc) {
        try {
            int c = exc.getClass().getField("errorCode").getInt(exc);
            switch (c) {
                case PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW: return "BEHIND_LIVE_WINDOW";
                case PlaybackException.ERROR_CODE_TIMEOUT: return "TIMEOUT";
                case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED: return "IO_NETWORK_CONNECTION_FAILED";
                case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT: return "IO_NETWORK_CONNECTION_TIMEOUT";
                case PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE: return "IO_INVALID_HTTP_CONTENT_TYPE";
                case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS: return "IO_BAD_HTTP_STATUS";
                case PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND: return "IO_FILE_NOT_FOUND";
                case PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE: return "IO_READ_POSITION_OUT_OF_RANGE";
                case PlaybackException.ERROR_CODE_IO_UNSPECIFIED: return "IO_UNSPECIFIED";
                case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED: return "PARSING_CONTAINER_MALFORMED";
                case PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED: return "PARSING_MANIFEST_MALFORMED";
                case PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED: return "PARSING_CONTAINER_UNSUPPORTED";
                case PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED: return "PARSING_MANIFEST_UNSUPPORTED";
                case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED: return "DECODER_INIT_FAILED";
                case PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED: return "DECODER_QUERY_FAILED";
                case PlaybackException.ERROR_CODE_DECODING_FAILED: return "DECODING_FAILED";
                case PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES: return "DECODING_FORMAT_EXCEEDS_CAPABILITIES";
                case PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED: return "DECODING_FORMAT_UNSUPPORTED";
                case PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED: return "AUDIO_TRACK_INIT_FAILED";
                case PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED: return "AUDIO_TRACK_WRITE_FAILED";
                default: return "ERROR_" + c;
            }
        } catch (Throwable t) {
            return exc == null ? "ERROR" : exc.getClass().getSimpleName();
        }
    }

    /**
     * Starts with the exception's message, then adds each cause's type and message joined by
     * arrows. Causes stop being added once the text reaches 280 characters, so the last one added
     * can push it past that. Anything that is not a Throwable gives an empty string.
     */
    private static String detalle(Object exc) {
        if (!(exc instanceof Throwable)) return "";
        StringBuilder s = new StringBuilder(String.valueOf(((Throwable) exc).getMessage()));
        for (Throwable t = ((Throwable) exc).getCause(); t != null && s.length() < 280;
             t = t.getCause())
            s.append(" ← ").append(t.getClass().getSimpleName()).append(": ").append(t.getMessage());
        return s.toString();
    }
}
