/*
 * Tests the player screens: failure reports and how repeats are merged, the dialog after a failed
 * start, the bigger buffer, the manual report with a speed test and chat link, the gestures that
 * open it, sending the stream to an outside player, and saving progress per profile. Reports are
 * checked through the failures server: reportes counts them and ultimo returns the newest, both
 * matched by content title. Private players and listeners are reached by reflection, and dialogo
 * waits until the right dialog is showing.
 */
package com.elbemex.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.ibopro.ultra.activities.LiveActivity;
import com.ibopro.ultra.activities.MoviePlayerActivity;
import com.ibopro.ultra.activities.SeriesPlayerActivity;
import com.ibopro.ultra.helper.RealmController;
import com.ibopro.ultra.models.MovieModel;

import io.realm.Realm;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ReproductoresTest extends Prueba {

    /**
     * The title of movie 501, used to match its reports and saved positions.
     */
    private static final String PELI = "Acci\u00f3n (2020) [HD]";

    /**
     * Sets the target class on the given intent, so callers only fill in extras.
     */
    private static <T extends Activity> T abrir(Class<T> c, Intent it) {
        return Robolectric.buildActivity(c, it.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
    }

    private MoviePlayerActivity pelicula(String id) {
        return abrir(MoviePlayerActivity.class, new Intent().putExtra("stream_id", id));
    }

    /**
     * Waits until the activity has a player and that player reaches STATE_READY.
     */
    private static void listo(Activity a) throws Exception {
        esperar(() -> {
            Object p = EventosTest.leer2(a, "player");
            return p != null && ((Player) p).getPlaybackState() == Player.STATE_READY;
        });
    }

    private static int reportes(String contenido) throws Exception {
        JSONArray f = fallas();
        int n = 0;
        for (int i = 0; i < f.length(); i++)
            if (contenido.equals(f.getJSONObject(i).optString("contenido"))) n++;
        return n;
    }

    /**
     * Scans from the end, so this returns the newest matching report, or null.
     */
    private static JSONObject ultimo(String contenido) throws Exception {
        JSONArray f = fallas();
        for (int i = f.length() - 1; i >= 0; i--)
            if (contenido.equals(f.getJSONObject(i).optString("contenido"))) return f.getJSONObject(i);
        return null;
    }

    private static AlertDialog dialogo(String texto) throws Exception {
        esperar(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && textos(d.getWindow().getDecorView()).contains(texto);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void unaFallaSeInformaYLasRepeticionesSeJuntan() throws Exception {
        // A profile is set so the report carries the profile name P1.
        perfil(1, false);
        int antes = reportes("Sin Se\u00f1al");
        LiveActivity live = abrir(LiveActivity.class, new Intent());
        conTexto(live.getWindow().getDecorView(), "Sin Se\u00f1al").performClick();
        // Waits for both the stream URL and the first new report.
        esperar(() -> EventosTest.leer2(live, "cont_url") != null && reportesSinFallar("Sin Se\u00f1al") == antes + 1);
        JSONObject r = ultimo("Sin Se\u00f1al");
        assertEquals("falla", r.getString("tipo"));
        assertEquals("vivo", r.getString("contenido_tipo"));
        assertEquals("IO_BAD_HTTP_STATUS", r.getString("error"));
        assertEquals("P1", r.getString("perfil"));
        assertEquals("demo", r.getString("usuario"));
        java.util.Map<?, ?> ultimos = (java.util.Map<?, ?>) leer(Fallas.class, "ultimos");
        // The first value in ultimos holds a long[] whose second slot counts repeats not yet sent.
        esperar(() -> ((long[]) ultimos.values().iterator().next())[1] >= 1);
        // A second identical failure within two minutes is only counted, not sent.
        assertEquals("misma falla en 2 min: s\u00f3lo se cuenta", antes + 1, reportes("Sin Se\u00f1al"));
        ((long[]) ultimos.values().iterator().next())[0] -= 121_000;
        esperar(() -> reportesSinFallar("Sin Se\u00f1al") == antes + 2);
        assertTrue(ultimo("Sin Se\u00f1al").getLong("repeticiones") >= 1);
    }

    /**
     * Returns an empty object when there is no report, so optString gives "" inside a wait.
     */
    private static JSONObject ultimoSinFallar(String c) {
        try {
            JSONObject r = ultimo(c);
            return r == null ? new JSONObject() : r;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Non-throwing wrapper so reportes can be used inside esperar lambdas.
     */
    private static int reportesSinFallar(String c) {
        try {
            return reportes(c);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void cuatroFallosAlArrancarSueltanElReproductorYOfrecenReintentarOReportar() throws Exception {
        int antes = reportes("Estreno");
        // Movie 506 never starts, so the failure dialog names it and the player is released
        // (null).
        MoviePlayerActivity a = pelicula("506");
        AlertDialog d = dialogo("No se pudo reproducir");
        assertTrue(textos(d.getWindow().getDecorView()).contains("\u00abEstreno\u00bb no est\u00e1 cargando"));
        assertNull("reproductor suelto", leer(a, "player"));
        assertEquals(antes + 1, reportes("Estreno"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Reintentar builds a new player, which fails again and shows a new dialog, not the old
        // one.
        assertNotNull("Reintentar vuelve a reproducir", leer(a, "player"));
        AlertDialog otra = dialogo("No se pudo reproducir");
        assertTrue(otra != d);
        // The neutral button opens the report, which runs the speed check dialog and sends motivo
        // no_carga.
        otra.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        AlertDialog vendedor = dialogo("Tu internet:");
        esperar(() -> "no_carga".equals(ultimoSinFallar("Estreno").optString("motivo")));
        assertFalse(a.isFinishing());
        // Closing the report dialog with the negative button finishes the player screen.
        vendedor.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue("al cerrar el reporte se sale", a.isFinishing());
    }

    @Test
    public void trasUnMinutoDeReproduccionUnErrorSoloSeInformaYReservaAgrandaElBuffer() throws Exception {
        int antes = reportes(PELI);
        // 300000 ms and 12 match the rule checked below: 100 × 300000 / 2400000 = 12.
        RealmController.with().addPositionToMovies(PELI, "77", true, 300_000, 12, () -> { });
        MoviePlayerActivity a = pelicula("501");
        listo(a);
        // Oyente is an inner class, so its constructor takes the enclosing ReproductorActivity and
        // a is passed as that instance.
        java.lang.reflect.Constructor<?> nuevo = Class.forName("com.ibopro.ultra.activities.ReproductorActivity$Oyente")
                .getDeclaredConstructor(Class.forName("com.ibopro.ultra.activities.ReproductorActivity"));
        nuevo.setAccessible(true);
        Object oyente = nuevo.newInstance(a);
        PlaybackException e = new PlaybackException("corte", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        // After playback has run, each network error returns false and keeps the player, and the
        // five errors produce one report.
        for (int i = 0; i < 5; i++) assertFalse(Reproduccion.error(oyente, e));
        assertNotNull(leer(a, "player"));
        esperar(() -> reportesSinFallar(PELI) == antes + 1);
        assertEquals("IO_NETWORK_CONNECTION_FAILED", ultimo(PELI).getString("error"));

        ExoPlayer.Builder b = new ExoPlayer.Builder(a);
        Reproduccion.reserva(b);
        // Reads the load control that Reproduccion.reserva placed in the builder's private
        // supplier.
        DefaultLoadControl lc = (DefaultLoadControl) ((com.google.common.base.Supplier<?>) leer(b, "loadControlSupplier")).get();
        // 120000000 µs is a 120 s maximum buffer.
        assertEquals(120_000_000L, (long) (Long) leer(lc, "maxBufferUs"));
    }

    @Test
    public void elReporteMideLaVelocidadLoEnviaYAbreWhatsApp() throws Exception {
        int antes = reportes(PELI);
        MoviePlayerActivity a = pelicula("501");
        Window.Callback cb = a.getWindow().getCallback();
        // MENU key-down is consumed but shows nothing; the report menu opens on key-up.
        assertTrue(cb.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        cb.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        AlertDialog motivos = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the "se corta" reason, which the sent report records as se_corta.
        shadowOf(motivos).clickOnItem(1);
        AlertDialog d = dialogo("Tu internet:");
        assertTrue(textos(d.getWindow().getDecorView()).contains(" Mbps"));
        esperar(() -> reportesSinFallar(PELI) == antes + 1);
        JSONObject r = ultimo(PELI);
        assertEquals("reporte", r.getString("tipo"));
        assertEquals("se_corta", r.getString("motivo"));
        // The report includes the measured speed, which must be positive.
        assertTrue(r.getDouble("velocidad_mbps") > 0);

        // The positive button opens the chat link with the reason in URL-encoded text.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent wa = shadowOf(a).getNextStartedActivity();
        assertTrue(wa.getDataString(), wa.getDataString().startsWith("https://wa.me/51900000000?text=Hola%2C%20tengo"));
        assertTrue(wa.getDataString().contains("Se%20corta%20o%20se%20congela"));

        // With checkActivities on, startActivity throws when no app handles the intent, so the
        // "couldn't open" dialog path runs.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Reporte.whatsapp(a, "hola");
        assertNotNull(dialogo("No se pudo abrir WhatsApp"));
    }

    @Test
    public void okMantenidoYElToqueAbrenElReporte() throws Exception {
        MoviePlayerActivity a = pelicula("501");
        Window.Callback cb = a.getWindow().getCallback();
        long t = SystemClock.uptimeMillis();
        // A key-down with repeat count 0 is a short press and is not consumed for the report.
        cb.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        assertNull("un toque corto sigue su curso", ShadowAlertDialog.getLatestAlertDialog());
        // A repeat count of 10 means OK is held down, and that opens the report dialog; the key-up
        // after it is consumed.
        assertTrue(cb.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 10)));
        assertNotNull(dialogo("Reportar un problema"));
        assertTrue(cb.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0)));

        // A touch shows the Reportar button, and after 4.5 s (18 steps of 250 ms) it is hidden
        // again.
        cb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(conTexto(a.getWindow().getDecorView(), "\u26a0 Reportar").isShown());
        avanzar(4500);
        assertFalse(conTexto(a.getWindow().getDecorView(), "\u26a0 Reportar").isShown());
    }

    @Test
    public void transmitirLlevaElStreamAVlcOAOtraApp() throws Exception {
        MoviePlayerActivity a = pelicula("501");
        listo(a);
        // A touch brings up the controls so the Transmitir button can be clicked.
        a.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        conTexto(a.getWindow().getDecorView(), "Transmitir").performClick();
        AlertDialog d = dialogo("se usa la app gratis VLC");
        // Without the outside player installed, the neutral button sends the stream URL through a
        // chooser and closes the screen.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent dentro = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://iptv.example/movie/demo/demo/501.wav", dentro.getDataString());
        assertTrue(a.isFinishing());

        // Installing the package named Transmitir.VLC changes the flow to a direct launch of that
        // player.
        PackageInfo vlc = new PackageInfo();
        vlc.packageName = Transmitir.VLC;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(vlc);
        // The saved position of 120000 ms is passed on in the position extra, with from_start
        // false.
        RealmController.with().addPositionToMovies(PELI, "77", true, 120_000, 5, () -> { });
        MoviePlayerActivity b = pelicula("501");
        listo(b);
        Transmitir.abrir(b);
        dialogo("Se abre VLC con \u00ab" + PELI + "\u00bb").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent i = shadowOf(b).getNextStartedActivity();
        assertEquals("org.videolan.vlc.gui.video.VideoPlayerActivity", i.getComponent().getClassName());
        assertEquals("https://iptv.example/movie/demo/demo/501.wav", i.getDataString());
        assertTrue(i.getLongExtra("position", 0) >= 120_000);
        assertFalse(i.getBooleanExtra("from_start", true));
    }

    @Test
    public void conPerfilCadaMinutoSeGuardaElAvanceYSeSube() throws Exception {
        perfil(1, false);
        MoviePlayerActivity a = pelicula("501");
        listo(a);
        ((Player) leer(a, "player")).seekTo(300_000);
        // 61 s of looper time (244 steps) crosses the one-minute save point.
        avanzar(61_000);
        MovieModel m = (MovieModel) Realm.tabla("MovieModel").get(0);
        assertTrue(m.last_position >= 300_000);
        // Percent is 100 × position / 2400000 in integer math, so 300000 ms gives 12.
        assertEquals(100 * m.last_position / 2_400_000, m.pro);
        // The position is written to local preferences and then uploaded to profile 1 on the
        // server.
        esperar(() -> pref().getString("vod_resume_model7", "").contains(PELI));
        esperar(() -> {
            try {
                return Perfiles.api(ctx, "get", new JSONObject().put("id", 1))
                        .getJSONObject("data").optString("vod_resume_model").contains(PELI);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        a.finish();

        SeriesPlayerActivity s = abrir(SeriesPlayerActivity.class, new Intent().putExtra("series_name", "La Casa")
                .putExtra("season_name", "1").putExtra("episode_position", 1));
        listo(s);
        ((Player) leer(s, "player")).seekTo(200_000);
        avanzar(61_000);
        // For episodes the resume list stores the episode under name "6012", and Continuar keeps
        // its title.
        JSONObject ep = new JSONArray(pref().getString("episode_resume_model7", "[]")).getJSONObject(0);
        assertEquals("6012", ep.getString("name"));
        assertTrue(ep.getLong("last_position") >= 200_000);
        assertEquals("La llave", Continuar.registro(s, "La Casa").getString("title"));
    }

    @Test
    public void sinPerfilNoSeGuardaElAvance() throws Exception {
        MoviePlayerActivity a = pelicula("501");
        listo(a);
        ((Player) leer(a, "player")).seekTo(300_000);
        avanzar(61_000);
        // With no active profile, a minute of playback leaves the saved percent at 0.
        assertEquals(0, ((MovieModel) Realm.tabla("MovieModel").get(0)).pro);
    }
}
