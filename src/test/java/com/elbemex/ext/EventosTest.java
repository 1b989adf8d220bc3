/*
 * Robolectric tests for the events screen, the detail screen, match reminders and the live
 * screen's events mode, all fed by the servers that Prueba starts. eventos() and evento() are the
 * shared entry points: the first opens the list and waits until its cards are drawn, the second
 * fetches the same event JSON the screen shows, so reminder keys and intent extras can be
 * compared. Several tests read private fields through leer and leer2 instead of public accessors.
 * The no-server test swaps the JVM-wide SSL socket factory and must put it back in finally.
 */
package com.elbemex.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.ibopro.ultra.activities.HomeActivity;
import com.ibopro.ultra.activities.LiveActivity;
import com.ibopro.ultra.activities.mobile.LiveMobileActivity;
import com.ibopro.ultra.helper.PreferenceHelper;

import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class EventosTest extends Prueba {

    /**
     * Waits for either a match name from the server or the bare channel card "EVENTO 1", so the
     * same helper serves both the normal case and the test where the server can't be reached.
     */
    private EventosActivity eventos() throws Exception {
        EventosActivity a = Robolectric.buildActivity(EventosActivity.class).setup().get();
        esperar(() -> conTexto(a.getWindow().getDecorView(), "Alianza") != null
                || conTexto(a.getWindow().getDecorView(), "EVENTO 1") != null);
        return a;
    }

    /**
     * Posts {"names":[canal]} to the events endpoint and keeps only the first event of the reply,
     * so callers get the object the card was built from.
     */
    private static JSONObject evento(String canal) throws Exception {
        JSONArray evs = new JSONObject(new String(PtyExt.http(EventosActivity.EVENTOS_URL,
                "{\"names\":[\"" + canal + "\"]}"), "UTF-8")).getJSONArray("events");
        return evs.getJSONObject(0);
    }

    @Test
    public void elBotonEventosAbreLaPantallaSoloConLosCanalesCargados() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View boton = home.getWindow().getDecorView().findViewWithTag("pty_eventos");
        boton.performClick();
        // Before the channel list has loaded, the button only shows this toast and starts no
        // activity.
        assertEquals("Cargando canales, espera un momento\u2026", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        // Seven steps of 250 ms, which is 1750 ms of main-looper time, give the channels time to
        // load before the second click opens the screen.
        avanzar(1600);
        boton.performClick();
        assertEquals(EventosActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laPantallaMuestraLosPartidosDeLosCanalesDeEventosYFiltra() throws Exception {
        EventosActivity a = eventos();
        String t = textos(a);
        assertTrue(t, t.contains("Alianza") && t.contains("Cristal") && t.contains("P\u00e9rez"));
        // Melgar's channel sits outside the EVENTO categories, so its match must not be listed.
        assertFalse("canal fuera de las categor\u00edas EVENTO", t.contains("Melgar"));
        // The header clock must end in a two-digit HH:MM time after some leading text.
        assertTrue(((android.widget.TextView) leer(a, "clock")).getText().toString().matches(".+ \\d{2}:\\d{2}"));
        for (String chip : new String[]{"TODOS", "EN VIVO", "EVENTOS F\u00fatbol", "Eventos PPV", "Liga 1", "Boxeo"})
            assertNotNull(chip, conTexto(a.getWindow().getDecorView(), chip));
        // The EN VIVO chip keeps only matches under way, which here is Alianza's.
        conTexto(a.getWindow().getDecorView(), "EN VIVO").performClick();
        t = textos((View) leer(a, "list"));
        assertTrue(t, t.contains("Alianza") && !t.contains("Cristal") && !t.contains("P\u00e9rez"));
        conTexto(a.getWindow().getDecorView(), "TODOS").performClick();
        ((android.widget.EditText) leer(a, "search")).setText("copa  BOCA");
        t = textos((View) leer(a, "list"));
        assertTrue(t, t.contains("Cristal") && !t.contains("Alianza"));
        ((android.widget.EditText) leer(a, "search")).setText("river");
        // With no match, the list shows a message that quotes the query.
        assertTrue(textos(a).contains("Ning\u00fan partido coincide con \"river\""));
    }

    @Test
    public void alGirarLaPantallaElRelojDeLaAnteriorSeDetiene() throws Exception {
        ActivityController<EventosActivity> c = Robolectric.buildActivity(EventosActivity.class).setup();
        // The clock view of the first instance is kept so it can be checked after the recreate
        // replaces it.
        android.widget.TextView anterior = (android.widget.TextView) leer(c.get(), "clock");
        c.recreate();
        // Blanking the old clock and advancing 21 s (84 steps of 250 ms) proves no timer left
        // behind by the old instance writes to it again.
        anterior.setText("");
        avanzar(21_000);
        assertEquals("", anterior.getText().toString());
        assertFalse(((android.widget.TextView) leer(c.get(), "clock")).getText().toString().isEmpty());
    }

    @Test
    public void sinServidorQuedaUnaTarjetaPorCanal() throws Exception {
        // The original factory is saved because setDefaultSSLSocketFactory changes every later
        // HTTPS connection in the JVM, so the finally block must restore it.
        SSLSocketFactory antes = HttpsURLConnection.getDefaultSSLSocketFactory();
        // An empty PKCS12 store loaded with null stream and password trusts no certificate, so
        // every TLS handshake fails and the events request cannot reach the server.
        KeyStore vacio = KeyStore.getInstance("PKCS12");
        vacio.load(null, null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(vacio);
        SSLContext nadie = SSLContext.getInstance("TLS");
        nadie.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(nadie.getSocketFactory());
        try {
            String t = textos(eventos());
            // Without server data, each events channel still gets one card under its own name.
            assertTrue(t, t.contains("EVENTO 1") && t.contains("EVENTO 2") && t.contains("PPV 1"));
            assertFalse(t.contains("Alianza"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(antes);
        }
    }

    @Test
    public void laCampanitaGuardaElRecordatorioYAlLlegarLaHoraAbreElCanal() throws Exception {
        EventosActivity a = eventos();
        // Cards carry their channel name as a tag, which is how the test finds a single card
        // inside the list.
        View card = ((View) leer(a, "list")).findViewWithTag("EVENTO 2");
        // EVENTO 1 has no bell, and the assertion message says bells appear only before the match
        // starts.
        assertNull("s\u00f3lo antes del partido", conTexto(((View) leer(a, "list")).findViewWithTag("EVENTO 1"), "\uD83D\uDD14"));
        View bell = conTexto(card, "\uD83D\uDD14");
        JSONObject ev = evento("EVENTO 2");
        // Each click flips the reminder, so two clicks leave it unset.
        bell.performClick();
        assertTrue(Recordatorios.isSet(a, ev));
        bell.performClick();
        assertFalse(Recordatorios.isSet(a, ev));

        // Un partido que empieza en un segundo: al volver a una pantalla de la app, el aviso.
        JSONObject pronto = new JSONObject(ev.toString()).put("start", System.currentTimeMillis() / 1000 + 1);
        Recordatorios.toggle(a, pronto, "EVENTOS F\u00fatbol");
        // Real sleep, not looper time, because the due check compares against the wall clock; 2.1
        // s puts the start safely in the past.
        Thread.sleep(2100);
        // Opening any app screen shows the due reminder as a dialog.
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(textos(d.getWindow().getDecorView()), textos(d.getWindow().getDecorView()).contains("Cristal vs Boca"));
        // The positive button opens the live screen with the category and channel extras taken
        // from the reminder.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent i = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(LiveMobileActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("EVENTOS F\u00fatbol", i.getStringExtra(Eventos.EXTRA));
        assertEquals("EVENTO 2", i.getStringExtra(Eventos.EXTRA_CHANNEL));
        // A reminder that has fired is removed, so it appears only once.
        assertFalse("se muestra una vez", Recordatorios.isSet(a, pronto));
    }

    @Test
    public void elDetalleReproduceElCanalYLlevaALaPantallaDeLive() throws Exception {
        // The detail screen takes the event as a JSON string and its category as a plain string
        // extra.
        Intent it = new Intent(ctx, EventoDetalleActivity.class)
                .putExtra("pty_event", evento("EVENTO 1").toString())
                .putExtra("pty_event_category", "EVENTOS F\u00fatbol");
        EventoDetalleActivity a = Robolectric.buildActivity(EventoDetalleActivity.class, it).setup().get();
        // The activity's player field holds a wrapper whose own player field is the ExoPlayer
        // Player.
        Object player = leer(a, "player");
        esperar(() -> {
            try {
                Player p = (Player) leer(player, "player");
                return p.getPlaybackState() == Player.STATE_READY;
            } catch (Exception e) {
                // BooleanSupplier can't throw checked exceptions, so reflection errors are
                // rethrown as AssertionError.
                throw new AssertionError(e);
            }
        });
        esperar(() -> ((View) leer2(a, "spinner")).getVisibility() == View.GONE);
        assertTrue(textos(a).contains("Alianza"));
        // The watch button is labelled with the channel name and opens the live screen with
        // EXTRA_MODE set to true.
        conTexto(a.getWindow().getDecorView(), "VER EN EVENTO 1").performClick();
        Intent live = shadowOf(a).getNextStartedActivity();
        assertEquals(LiveMobileActivity.class.getName(), live.getComponent().getClassName());
        assertTrue(live.getBooleanExtra(Eventos.EXTRA_MODE, false));
    }

    @Test
    public void elDetalleAvisaDeUnCanalSinTransmisionODesconocido() throws Exception {
        Intent it = new Intent(ctx, EventoDetalleActivity.class)
                .putExtra("pty_event", evento("PPV 1").toString()).putExtra("pty_event_category", "Eventos PPV");
        EventoDetalleActivity a = Robolectric.buildActivity(EventoDetalleActivity.class, it).setup().get();
        // The PPV 1 stream doesn't start, and the screen shows its error box instead of the
        // player.
        esperar(() -> ((View) leer2(a, "errorBox")).getVisibility() == View.VISIBLE);
        assertTrue(textos(a).contains("No se pudo reproducir el evento"));

        // The same intent is reused with an event for a channel that isn't in the user's list, and
        // that message shows as soon as setup ends, with no wait.
        it.putExtra("pty_event", "{\"channel\":\"Otro Canal\",\"home\":{\"name\":\"Melgar\"}}");
        EventoDetalleActivity b = Robolectric.buildActivity(EventoDetalleActivity.class, it).setup().get();
        assertTrue(textos(b).contains("no est\u00e1 en tu lista"));
    }

    @Test
    public void laPantallaDeLiveEnModoEventosEligeCategoriaYCanal() throws Exception {
        // Opening and closing the live screen once leaves categories "2" and "3" in the hidden
        // list.
        Robolectric.buildActivity(LiveActivity.class).setup().destroy();
        List<String> ocultas = new PreferenceHelper(ctx).getSharedPreferenceInvisibleLiveCategories();
        assertTrue(ocultas.toString(), ocultas.contains("2") && ocultas.contains("3"));

        Intent it = new Intent(ctx, LiveActivity.class).putExtra(Eventos.EXTRA, "EVENTOS F\u00fatbol")
                .putExtra(Eventos.EXTRA_CHANNEL, "EVENTO 2").putExtra(Eventos.EXTRA_MODE, true);
        ActivityController<LiveActivity> c = Robolectric.buildActivity(LiveActivity.class, it).setup();
        // In events mode the screen opens the channel named in EXTRA_CHANNEL on its own, and the
        // test waits until its channel_name field matches.
        esperar(() -> "EVENTO 2".equals(leer2(c.get(), "channel_name")));
        assertNotNull(leer(c.get(), "player"));
        // After the screen is destroyed, "2" is hidden again, so events mode changes the hidden
        // list only while it is open.
        c.pause().stop().destroy();
        assertTrue(new PreferenceHelper(ctx).getSharedPreferenceInvisibleLiveCategories().contains("2"));
    }

    /**
     * Same as leer, but failures become AssertionError so lambdas passed to esperar can call it.
     */
    static Object leer2(Object o, String campo) {
        try {
            return leer(o, campo);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
