package com.elbemex.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.ibopro.ultra.activities.SeasonActivity;
import com.ibopro.ultra.activities.SeriesInfoActivity;
import com.ibopro.ultra.activities.SeriesPlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SeriesTest extends Prueba {

    private ActivityController<SeriesPlayerActivity> episodio(String temporada, int pos) {
        return Robolectric.buildActivity(SeriesPlayerActivity.class, new Intent(ctx, SeriesPlayerActivity.class)
                .putExtra("series_name", "La Casa").putExtra("season_name", temporada)
                .putExtra("episode_position", pos)).setup();
    }

    /** Presses play on the series' info screen; returns its label and the episode the season screen starts. */
    private Object[] play() throws Exception {
        SeriesInfoActivity info = Robolectric.buildActivity(SeriesInfoActivity.class,
                new Intent(ctx, SeriesInfoActivity.class).putExtra("name", "La Casa")).setup().get();
        TextView boton = (TextView) leer(info, "txt_play");
        String etiqueta = boton.getText().toString();
        boton.performClick();
        Intent temporadas = shadowOf(info).getNextStartedActivity();
        SeasonActivity s = Robolectric.buildActivity(SeasonActivity.class, temporadas).setup().get();
        avanzar(500);
        return new Object[]{etiqueta, shadowOf(s).getNextStartedActivity(), s};
    }

    @Test
    public void alSoltarElReproductorSeGuardaYLaFichaContinuaEseEpisodio() throws Exception {
        ActivityController<SeriesPlayerActivity> c = episodio("2", 0);
        esperar(() -> ((Player) EventosTest.leer2(c.get(), "player")).getPlaybackState() == Player.STATE_READY);
        ((Player) leer(c.get(), "player")).seekTo(100_000);
        c.pause().stop().destroy();
        JSONObject r = Continuar.registro(ctx, "La Casa");
        assertEquals("2", r.getString("season"));
        assertEquals(1, r.getInt("episode_num"));
        assertFalse(r.getBoolean("done"));
        assertEquals(601, r.getInt("series_id"));

        Object[] p = play();
        assertEquals("CONTINUAR T2 \u00b7 E1", p[0]);
        Intent ep = (Intent) p[1];
        assertEquals(SeriesPlayerActivity.class.getName(), ep.getComponent().getClassName());
        assertEquals("2", ep.getStringExtra("season_name"));
        assertEquals(0, ep.getIntExtra("episode_position", -1));
    }

    @Test
    public void unEpisodioVistoSigueConElProximoYElUltimoDeLaSerieSoloSeUbica() throws Exception {
        SeriesPlayerActivity a = episodio("1", 1).get();
        Continuar.guardar(a, 1_450_000, 1_500_000);
        Object[] p = play();
        assertEquals("SIGUIENTE EPISODIO", p[0]);
        Intent ep = (Intent) p[1];
        assertEquals("pasa a la temporada siguiente", "2", ep.getStringExtra("season_name"));
        assertEquals(0, ep.getIntExtra("episode_position", -1));

        Continuar.guardar(episodio("2", 1).get(), 1_450_000, 1_500_000);
        p = play();
        assertNull("serie terminada: no se reproduce", p[1]);
        assertEquals("2", leer(p[2], "season_name"));
    }
}
