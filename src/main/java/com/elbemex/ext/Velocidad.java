/*
 * Measures download throughput by running CONEXIONES worker threads that fetch the file at URL
 * repeatedly until a SEGUNDOS deadline. The workers add the bytes they read into one shared
 * AtomicLong. A coordinator thread joins them, converts the total over the measured elapsed time
 * into Mbps and posts the number to the Resultado callback through PtyExt.MAIN. mbps formats a
 * value for display, and veredicto maps it to a label and advice.
 */
package com.elbemex.ext;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Medidor de velocidad de descarga: lee un archivo estático con varias
 * conexiones a la vez durante unos segundos y mide bits/s.
 */
final class Velocidad {

    static final String URL = "https://cdn.example/media/velocidad.bin";
    private static final int SEGUNDOS = 6;
    private static final int CONEXIONES = 2;

    interface Resultado {
        /** Mbps medidos; -1 si la medición no dio un número confiable. */
        void listo(double mbps);
    }

    private Velocidad() {
    }

    static void medir(final Resultado resultado) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final AtomicLong bytes = new AtomicLong();
                // The shared deadline is computed once, so every worker stops at the same
                // wall-clock time.
                final long fin = System.currentTimeMillis() + SEGUNDOS * 1000L;
                final long inicio = System.currentTimeMillis();
                Thread[] hilos = new Thread[CONEXIONES];
                for (int i = 0; i < CONEXIONES; i++) {
                    hilos[i] = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            byte[] buf = new byte[65536];
                            // A file that finishes before the deadline is fetched again on a new
                            // connection, so short files still fill the window.
                            while (System.currentTimeMillis() < fin) {
                                HttpURLConnection con = null;
                                try {
                                    // The random query string, together with setUseCaches(false),
                                    // makes each request miss intermediate caches.
                                    con = (HttpURLConnection) new URL(Velocidad.URL + "?r="
                                            + Math.random()).openConnection();
                                    con.setConnectTimeout(5000);
                                    con.setReadTimeout(5000);
                                    con.setUseCaches(false);
                                    try (InputStream in = con.getInputStream()) {
                                        int n;
                                        // The deadline is checked before each read, but a blocked
                                        // read can last up to the 5 s read timeout, which is why
                                        // the elapsed time is measured rather than assumed.
                                        while (System.currentTimeMillis() < fin
                                                && (n = in.read(buf)) > 0) {
                                            bytes.addAndGet(n);
                                        }
                                    }
                                } catch (Throwable t) {
                                    Log.w("PtyExt", "velocidad: " + t);
                                    return;
                                } finally {
                                    if (con != null) {
                                        con.disconnect();
                                    }
                                }
                            }
                        }
                    });
                    hilos[i].start();
                }
                for (Thread h : hilos) {
                    try {
                        h.join();
                    } catch (InterruptedException ignored) {
                    }
                }
                // Floored at 0.5 s so a very quick failure cannot divide by a tiny duration.
                double seg = Math.max(0.5, (System.currentTimeMillis() - inicio) / 1000.0);
                // Example: 30,000,000 bytes in 6.0 s is 240,000,000 bits / 6 = 40 Mbps. Fewer than
                // 100,000 bytes reports -1.
                final double mbps = bytes.get() < 100_000L ? -1
                        : bytes.get() * 8L / seg / 1_000_000.0;
                PtyExt.MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        resultado.listo(mbps);
                    }
                });
            }
        }, "pty-velocidad").start();
    }

    /**
     * Values of 10 or more have no decimals, and smaller ones have one decimal; the decimal
     * separator becomes a comma. Example: 8.46 → "8,5 Mbps", and 40.0 → "40 Mbps".
     */
    static String mbps(double m) {
        return String.format(java.util.Locale.US, m >= 10 ? "%.0f Mbps" : "%.1f Mbps", m)
                .replace('.', ',');
    }

    /**
     * Veredicto + consejo: ≥25 excelente (alcanza para la multipantalla de 4
     * canales); ≥12 muy bien; ≥6 justo (el HD puede cortarse a ratos);
     * &lt;6 bajo (no alcanza para HD).
     *
     * @return {etiqueta, consejo}
     */
    static String[] veredicto(double m) {
        // The -1 from medir lands here. The remaining checks run top-down, so 12.0 gives "Muy
        // bien" and 11.9 gives "Justo".
        if (m < 0) {
            return new String[]{"No se pudo medir",
                    "Revisa que el aparato tenga internet y vuelve a intentarlo."};
        }
        if (m >= 25) {
            return new String[]{"Excelente",
                    "Alcanza para HD y para la multipantalla de 4 canales."};
        }
        if (m >= 12) {
            return new String[]{"Muy bien", "Alcanza para HD sin problema."};
        }
        if (m >= 6) {
            return new String[]{"Justo",
                    "El HD puede cortarse a ratos. Si te pasa, conecta el aparato "
                            + "por cable o al Wi-Fi de 5 GHz, o acércate al router."};
        }
        return new String[]{"Bajo",
                "No alcanza para HD: se va a cortar. Conecta el aparato por cable, "
                        + "usa el Wi-Fi de 5 GHz o revisa tu plan de internet."};
    }
}
