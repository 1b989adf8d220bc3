package com.elbemex.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;

import com.ibopro.ultra.activities.HomeActivity;
import com.renvavo.niceibo.mURL;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

public class CuentaTest extends Prueba {

    private static String aviso() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? textos(d.getWindow().getDecorView()) : "";
    }

    /** The first home visit, while the start's config request is under way: the panel's phone. */
    @Test
    public void unaCuentaPorVencerSeAvisaUnaVezAlDiaYAbreWhatsApp() throws Exception {
        cuenta("vence");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        esperar(() -> aviso().contains("Su cuenta vence en 3 d\u00edas"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        conTexto(d.getWindow().getDecorView(), "WhatsApp +507 6123-4567").performClick();
        Intent wa = shadowOf(home).getNextStartedActivity();
        assertTrue(wa.getDataString(), wa.getDataString().startsWith("https://wa.me/50761234567?text=Hola"));
        conTexto(d.getWindow().getDecorView(), "Cerrar").performClick();
        Robolectric.buildActivity(HomeActivity.class).setup();
        avanzar(1000);
        assertEquals(d, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unaCuentaVencidaBloqueaEnCadaVisita() throws Exception {
        cuenta("vencida");
        Robolectric.buildActivity(HomeActivity.class).setup();
        esperar(() -> aviso().contains("Su cuenta venci\u00f3"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(d).isCancelable());
        conTexto(d.getWindow().getDecorView(), "Cerrar").performClick();
        Robolectric.buildActivity(HomeActivity.class).setup();
        esperar(() -> aviso().contains("Su cuenta venci\u00f3"));
        assertTrue(d != ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sinConfigElInicioUsaLoDeFabricaYLoPideOtraVezEnLaVisitaSiguiente() throws Exception {
        esperar(() -> PtyExt.config() != null);
        Object ext = leer(PtyExt.class, "instance");
        String panel = mURL.mPanelURL;
        poner(PtyExt.class, "config", null);
        mURL.mPanelURL = "https://nohay.example/";
        try {
            cuenta("vence");
            Robolectric.buildActivity(HomeActivity.class).setup();
            esperar(() -> aviso().contains("WhatsApp +51900000000"));
            assertFalse((Boolean) leer(ext, "pidiendo"));
            assertNull(PtyExt.config());
        } finally {
            mURL.mPanelURL = panel;
        }
        Robolectric.buildActivity(HomeActivity.class).setup();
        esperar(() -> PtyExt.config() != null);
    }

    private File apk() {
        return new File(ctx.getExternalFilesDir(null), "update-3.apk");
    }

    /** The installed build is version 2, signed with "cafe"; the device reads the download as signed by firma. */
    private void instalada(String firma) {
        ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
        PackageInfo yo = pm.getInternalMutablePackageInfo(ctx.getPackageName());
        yo.setLongVersionCode(2);
        yo.signatures = new Signature[]{new Signature("cafe")};
        PackageInfo bajado = new PackageInfo();
        bajado.packageName = ctx.getPackageName();
        bajado.signatures = new Signature[]{new Signature(firma)};
        pm.setPackageArchiveInfo(apk().getPath(), bajado);
    }

    @Test
    public void unaVersionNuevaSeDescargaYPasaAlInstaladorTrasElPermiso() throws Exception {
        instalada("cafe");
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        esperar(() -> ShadowDialog.getShownDialogs().stream().anyMatch(
                d -> textos(d.getWindow().getDecorView()).contains("Actualizando Chero TV a la versi\u00f3n 3.0")));
        esperar(() -> {
            Intent i = shadowOf(c.get()).peekNextStartedActivity();
            return i != null && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(i.getAction());
        });
        shadowOf(c.get()).getNextStartedActivity();
        assertTrue(apk().length() == 300_000);
        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(true);
        c.pause().resume();
        Intent i = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals("content", i.getData().getScheme());
        assertEquals("com.cherotv.app.provider", i.getData().getAuthority());
    }

    @Test
    public void unApkConOtraFirmaSeDescarta() throws Exception {
        instalada("beef");
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        esperar(() -> "No se pudo descargar la actualizaci\u00f3n. Se intentar\u00e1 de nuevo."
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(apk().exists());
        assertNotNull(c.get());
    }
}
