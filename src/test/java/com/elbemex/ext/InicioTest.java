/*
 * Tests the home screen's rows, "Seguir viendo" and "Novedades", and Inicio.clave, which turns
 * titles into matching keys. The first test seeds saved positions in Realm, a hidden VOD category
 * and a last-watched series in preferences, then checks which titles appear, in what order, and
 * which activity and extra each card opens.
 */
package com.elbemex.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.ibopro.ultra.activities.HomeActivity;
import com.ibopro.ultra.activities.MovieInfoActivity;
import com.ibopro.ultra.activities.SeasonActivity;
import com.ibopro.ultra.activities.SeriesInfoActivity;
import com.ibopro.ultra.helper.PreferenceHelper;
import com.ibopro.ultra.helper.RealmController;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InicioTest extends Prueba {

    /**
     * A card is the grandparent of its title TextView, and that grandparent is the view that takes
     * the click.
     */
    private static View tarjeta(View fila, String nombre) {
        return (View) conTexto(fila, nombre).getParent().getParent();
    }

    @Test
    public void elInicioMuestraSeguirViendoYNovedadesYAbreCadaTarjeta() throws Exception {
        // Saved positions for two movies, with arguments passed as name, id, flag, position in ms
        // and percent.
        RealmController.with().addPositionToMovies("El Oso", "78", true, 700_000, 40, () -> { });
        RealmController.with().addPositionToMovies("Acci\u00f3n (2020) [HD]", "77", true, 2_350_000, 97, () -> { });
        // Category "12" is hidden, which affects which titles can appear in the rows.
        new PreferenceHelper(ctx).setSharedPreferenceInvisibleVodCategories(Arrays.asList("12"));
        // The last-watched series record in JSON form, here season 2, episode 1, not done.
        pref().edit().putString("series_last_models7", "[{\"name\":\"La Casa\",\"season\":\"2\","
                + "\"episode_num\":1,\"done\":false,\"ts\":1}]").commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        esperar(() -> home.getWindow().getDecorView().findViewWithTag("pty_filas") != null);
        android.view.ViewGroup filas = home.getWindow().getDecorView().findViewWithTag("pty_filas");
        // The rows container alternates title and row, so children 1 and 3 are the two rows under
        // the titles at 0 and 2.
        View seguir = filas.getChildAt(1), nuevos = filas.getChildAt(3);
        assertEquals("Seguir viendo\nNovedades\n", textos(filas.getChildAt(0)) + textos(filas.getChildAt(2)));
        // Acción, saved at 97, is left out of "Seguir viendo", and the series card adds a "T2 ·
        // E1" line.
        assertEquals("El Oso\nLa Casa\nT2 \u00b7 E1\n", textos(seguir));
        String n = textos(nuevos);
        assertEquals(n, "La Casa\nAcci\u00f3n (2020) [HD]\nDibujitos\nEl Oso\nEstreno\n", n);

        // A series in "Seguir viendo" opens its seasons by name, while one in "Novedades" opens
        // its info screen by id.
        tarjeta(seguir, "La Casa").performClick();
        Intent i = shadowOf(home).getNextStartedActivity();
        assertEquals(SeasonActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("La Casa", i.getStringExtra("series_name"));
        tarjeta(nuevos, "Dibujitos").performClick();
        i = shadowOf(home).getNextStartedActivity();
        assertEquals(SeriesInfoActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("602", i.getStringExtra("series_id"));
        tarjeta(nuevos, "El Oso").performClick();
        i = shadowOf(home).getNextStartedActivity();
        assertEquals(MovieInfoActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("503", i.getStringExtra("stream_id"));
    }

    @Test
    public void laClaveQuitaEtiquetasYUnNombreSoloDeEtiquetasQuedaEnteroEnMinusculas() {
        // Accents, the (2020) and [HD] tags and the trailing Latino word are dropped, and the rest
        // is lowercased to "accion".
        assertEquals("accion", Inicio.clave("Acci\u00f3n (2020) [HD] Latino"));
        // When a name is nothing but a tag, it is kept whole and only lowercased.
        assertEquals("[hd]", Inicio.clave("[HD]"));
    }
}
