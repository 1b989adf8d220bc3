/*
 * Tests how the extension hooks into the host app: the home screen gets its extra views and the
 * remote config loads, a kid profile closes locked screens, and a server error exposes its reply
 * body. The config is fetched asynchronously, so the test waits for it before reading it.
 */
package com.elbemex.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;

import com.ibopro.ultra.activities.HomeActivity;
import com.ibopro.ultra.activities.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PtyExtTest extends Prueba {

    @Test
    public void elInicioQuedaUnidoALaExtension() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // PtyExt.config() stays null until the asynchronous config request has answered.
        esperar(() -> PtyExt.config() != null);
        assertNotNull(PtyExt.config().optJSONObject("update"));
        assertTrue(PtyExt.isResumed(home));
        View eventos = home.getWindow().getDecorView().findViewWithTag("pty_eventos");
        // The events button carries Boolean.TRUE under tag key 0x7f7f0001.
        assertEquals(Boolean.TRUE, eventos.getTag(0x7f7f0001));
        esperar(() -> home.getWindow().getDecorView().findViewWithTag("pty_filas") != null);
        assertNotNull(home.getWindow().getDecorView().findViewWithTag("pty_perfil"));
    }

    @Test
    public void unaPantallaBloqueadaSeCierraEnElPerfilInfantil() {
        perfil(3, true);
        assertTrue(Robolectric.buildActivity(SettingActivity.class).setup().get().isFinishing());
        // With an adult profile, the same settings screen stays open.
        perfil(1, false);
        assertTrue(!Robolectric.buildActivity(SettingActivity.class).setup().get().isFinishing());
    }

    @Test
    public void unErrorDelServidorTraeSuCuerpo() throws Exception {
        try {
            // Posting an empty object with no account makes the server answer with an error, which
            // http raises as HttpError with the reply kept in body.
            PtyExt.http(Perfiles.URL, "{}");
            fail();
        } catch (PtyExt.HttpError e) {
            assertTrue(e.body, e.body.contains("Falta la cuenta"));
        }
    }
}
