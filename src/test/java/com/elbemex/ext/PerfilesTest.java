/*
 * Tests user profiles: choosing one, switching with server-side save and restore of favorites and
 * progress, the kid profile's filters and screen locks with its PIN exit, and Perfiles.api error
 * messages. elegir drives the chooser dialog and waits until the profile is current, and guardado
 * reads what the server keeps for a profile id. Each test starts from the clean session state that
 * Prueba resets.
 */
package com.elbemex.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.ibopro.ultra.activities.HomeActivity;
import com.ibopro.ultra.activities.LiveActivity;
import com.ibopro.ultra.activities.SettingActivity;
import com.ibopro.ultra.helper.PreferenceHelper;
import com.ibopro.ultra.models.CategoryModel;
import com.ibopro.ultra.models.MovieModel;
import com.ibopro.ultra.models.SeriesModel;

import io.realm.Realm;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PerfilesTest extends Prueba {

    /**
     * Finds the Realm row whose toString equals nombre among those from Realm.tabla, and fails the
     * test with that name if none matches.
     */
    private static <T> T fila(String tabla, String nombre) {
        for (Object o : Realm.tabla(tabla)) if (o.toString().equals(nombre)) return (T) o;
        throw new AssertionError(nombre);
    }

    /** Picks a profile in the chooser on screen and waits until it is the active one. */
    private void elegir(String nombre, long id) throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        esperar(() -> conTexto(d.getWindow().getDecorView(), nombre) != null);
        ((View) conTexto(d.getWindow().getDecorView(), nombre).getParent()).performClick();
        // Waits for the switch to finish, meaning the new id is current and the chooser has
        // closed.
        esperar(() -> Perfiles.currentId(ctx) == id && !d.isShowing());
        idle();
    }

    /**
     * Reads back the data the profile server has stored for that id.
     */
    private JSONObject guardado(long id) throws Exception {
        return Perfiles.api(ctx, "get", new JSONObject().put("id", id)).getJSONObject("data");
    }

    @Test
    public void elegirUnPerfilGuardaElAnteriorYTraeSuProgresoYFavoritos() throws Exception {
        // Series favorites written locally before Ana is chosen.
        pref().edit().putString("series_fav_names7", "[\"La Casa\"]").commit();
        Robolectric.buildActivity(HomeActivity.class).setup();
        elegir("Ana", 1);
        assertTrue(Perfiles.chosenThisSession);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.getWindow().getDecorView().findViewWithTag("pty_perfil").performClick();
        elegir("Beto", 2);
        // Switching to Beto uploads Ana's favorites to her profile on the server.
        assertEquals("[\"La Casa\"]", guardado(1).getString("series_fav_names"));
        // Beto's favorites and progress come from his saved profile: his own movie favorite, no
        // series favorite and El Oso at 600000 ms with 33.
        assertEquals("[\"Acci\u00f3n (2020) [HD]\"]", pref().getString("vod_fav_names7", ""));
        // The previous profile's local key is removed, not left behind for Beto.
        assertFalse(pref().contains("series_fav_names7"));
        MovieModel oso = fila("MovieModel", "El Oso");
        assertEquals(33, oso.pro);
        assertEquals(600000, oso.last_position);
        assertTrue(((MovieModel) fila("MovieModel", "Acci\u00f3n (2020) [HD]")).is_favorite);
        assertFalse(((SeriesModel) fila("SeriesModel", "La Casa")).is_favorite);
        assertEquals("Beto", Perfiles.currentName(ctx));
    }

    @Test
    public void elPerfilInfantilFiltraYBloqueaYSalirDevuelveLaListaDelAdulto() throws Exception {
        // Records the adult hidden live categories, so the test can check they come back after the
        // kid profile is left.
        Robolectric.buildActivity(LiveActivity.class).setup().destroy();
        List<String> adulto = new PreferenceHelper(ctx).getSharedPreferenceInvisibleLiveCategories();
        Robolectric.buildActivity(HomeActivity.class).setup();
        elegir("Peques", 3);
        assertTrue(Perfiles.currentKid(ctx));
        List<CategoryModel> vistas = (List<CategoryModel>) leer(
                Robolectric.buildActivity(LiveActivity.class).setup().get(), "categoryModels");
        // The kid profile sees only the Infantil live category.
        assertEquals("[Infantil]", vistas.toString());
        List<String> ocultas = new PreferenceHelper(ctx).getSharedPreferenceInvisibleLiveCategories();
        // Events mode adds no EVENTO categories for a kid, and closing it leaves the hidden list
        // exactly as it was.
        ActivityController<LiveActivity> modoEventos = Robolectric.buildActivity(LiveActivity.class,
                new Intent(ctx, LiveActivity.class).putExtra(Eventos.EXTRA_MODE, true)).setup();
        assertEquals("sin categor\u00edas EVENTO", "[Infantil]", leer(modoEventos.get(), "categoryModels").toString());
        modoEventos.pause().stop().destroy();
        assertEquals(ocultas, new PreferenceHelper(ctx).getSharedPreferenceInvisibleLiveCategories());
        // Under the kid profile, VOD categories "10" and "12" are hidden.
        assertEquals(Arrays.asList("10", "12"), new PreferenceHelper(ctx).getSharedPreferenceInvisibleVodCategories());
        // Locked screens such as settings and events finish right away under the kid profile.
        assertTrue(Robolectric.buildActivity(SettingActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(EventosActivity.class).setup().get().isFinishing());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.getWindow().getDecorView().findViewWithTag("pty_perfil").performClick();
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) pin.findViewById(android.R.id.custom).getRootView().findFocus()).setText("9876");
        // The PIN 9876 is accepted, and the profile chooser follows.
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        elegir("Ana", 1);
        // Choosing Ana restores the adult hidden list and unlocks settings again.
        assertEquals(adulto, new PreferenceHelper(ctx).getSharedPreferenceInvisibleLiveCategories());
        assertFalse(Robolectric.buildActivity(SettingActivity.class).setup().get().isFinishing());
    }

    @Test
    public void unPinEquivocadoDejaElPerfilInfantil() throws Exception {
        perfil(3, true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With a kid profile already active, the profile chooser is not shown at startup.
        assertFalse("no se ofrece el selector", ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        home.getWindow().getDecorView().findViewWithTag("pty_perfil").performClick();
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(pin);
        ((EditText) pin.findViewById(android.R.id.custom).getRootView().findFocus()).setText("1234");
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("PIN incorrecto", ShadowToast.getTextOfLatestToast());
        assertTrue(Perfiles.currentKid(ctx));
        // After a wrong PIN, the same dialog stays the latest one, no chooser opens and the kid
        // profile stays active.
        assertEquals(pin, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void laApiDaElMensajeDelServidorOSinCuentaNoLlama() throws Exception {
        // For an unknown id, the exception message is the text the server sent back.
        Exception e = assertThrows(Exception.class, () -> Perfiles.api(ctx, "get", new JSONObject().put("id", 99)));
        assertEquals("Perfil no encontrado", e.getMessage());
        // With no stored user name, api throws IllegalStateException "sin cuenta".
        pref().edit().remove("user_name").commit();
        assertEquals("sin cuenta", assertThrows(IllegalStateException.class,
                () -> Perfiles.api(ctx, "list", null)).getMessage());
    }
}
