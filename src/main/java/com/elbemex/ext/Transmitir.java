/*
 * Hands the stream the current activity is playing to VLC, so that VLC's own cast button can take
 * it to a TV. abrir first reads the playing URL, the title and, unless the activity counts as
 * live, the playback position. It then shows one of three dialogs: a "wait until the video starts"
 * notice when no URL is found, an install offer when the VLC package is missing, or instructions
 * with an "Abrir en VLC" button. Both launch paths, enVlc and otraApp, report a failed start
 * through lanzar's error dialog. When the content is on-demand, they close the activity after a
 * successful handoff.
 */
package com.elbemex.ext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.Player;

/**
 * "Transmitir al TV": entrega el stream que se está viendo a VLC, que tiene
 * botón de cast propio para llevarlo a la TV.
 *
 * <p>Identificada por el package: VLC no instalada ⇒ oferta instalar; intent
 * muerto ⇒ chooser. Un on-demand se abre en VLC en el mismo punto vía
 * {@code position}.
 */
final class Transmitir {

    /**
     * Package id of VLC, used for the install check, as the explicit intent target and in both
     * store links.
     */
    static final String VLC = "org.videolan.vlc";

    private Transmitir() {
    }

    /**
     * Called from a user action; every branch ends in a dialog, and nothing launches until the
     * user picks a button.
     */
    static void abrir(final Activity a) {
        final String url = url(a);
        // An empty URL means url() found neither a current media item nor a filled fallback field,
        // which in practice means playback has not started.
        if (url.isEmpty()) {
            new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("Transmitir al TV")
                    .setMessage("Espera a que el video empiece y vuelve a tocar «Transmitir».")
                    .setPositiveButton("Cerrar", null).show();
            return;
        }
        // Element 1 of Fallas.contenido is used as the title; an empty string suppresses the title
        // extra and the «…» part of the message.
        final String nombre = Fallas.contenido(a)[1];
        // Live detection relies only on the class name: "com.x.LiveActivity" matches and forces
        // position 0, while an activity whose name lacks ".Live" is treated as on-demand.
        final boolean vivo = a.getClass().getName().contains(".Live");
        final long desde = vivo ? 0L : posicion(a);
        // Checked before any launch, so an activity lookup is only attempted when the package is
        // present.
        if (!instalada(a, VLC)) {
            new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("Transmitir al TV")
                    .setMessage("Para ver esto en tu TV (Chromecast, Android TV o Smart TV) "
                            + "se usa la app gratis VLC.\n\n"
                            + "Instálala y vuelve a tocar «Transmitir».")
                    .setPositiveButton("Instalar VLC", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int w) {
                            instalarVlc(a);
                        }
                    })
                    .setNeutralButton("Otra app", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int w) {
                            otraApp(a, url, nombre, vivo);
                        }
                    })
                    .setNegativeButton("Cancelar", null)
                    .show();
            return;
        }
        new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Transmitir al TV")
                .setMessage("Se abre VLC" + (nombre.isEmpty() ? "" : " con «" + nombre + "»") + ".\n\n"
                        + "1. En VLC toca el ícono de transmitir (arriba a la derecha).\n"
                        + "2. Elige tu TV o Chromecast.\n\n"
                        + "El celular y el TV tienen que estar en el mismo WiFi.")
                .setPositiveButton("Abrir en VLC", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        enVlc(a, url, nombre, desde, vivo);
                    }
                })
                .setNeutralButton("Otra app", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        otraApp(a, url, nombre, vivo);
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Positions come from ExoPlayer's getCurrentPosition in milliseconds. For example, desde =
     * 754000 sends position 754000 with from_start false, and desde = 0 sends only from_start
     * true.
     */
    private static void enVlc(Activity a, String url, String nombre, long desde, boolean vivo) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setPackage(VLC);
        // The Normalize variant lower-cases the URI scheme and MIME type before the player
        // activity matches the intent.
        i.setDataAndTypeAndNormalize(Uri.parse(url), "video/*");
        // activity exacta del reproductor de VLC
        i.setClassName(VLC, "org.videolan.vlc.gui.video.VideoPlayerActivity");
        if (!nombre.isEmpty()) {
            i.putExtra("title", nombre);
        }
        if (desde > 0L) {
            i.putExtra("position", desde);
        }
        i.putExtra("from_start", desde <= 0L);
        // A direct start is tried first, so a missing player activity does not immediately produce
        // the error dialog.
        try {
            a.startActivity(i);
        } catch (Throwable t) {
            // sin la activity exacta: caer al VIEW genérico de VLC
            i.setComponent(null);
            if (!lanzar(a, i)) {
                return;
            }
        }
        // A live activity stays open behind VLC; on-demand closes only when one of the two starts
        // succeeded, because a failed lanzar returns above.
        if (!vivo) {
            a.finish();
        }
    }

    private static void otraApp(Activity a, String url, String nombre, boolean vivo) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), "video/*");
        if (!nombre.isEmpty()) {
            i.putExtra("title", nombre);
        }
        if (lanzar(a, Intent.createChooser(i, "Transmitir con…")) && !vivo) {
            // un on-demand se cierra al soltar la app
            a.finish();
        }
    }

    private static void instalarVlc(Activity a) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + VLC));
        if (!lanzar(a, i)) {
            lanzar(a, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + VLC)));
        }
    }

    /**
     * Catches every Throwable, including ActivityNotFoundException, so callers only see true or
     * false and the user gets the dialog.
     */
    private static boolean lanzar(Activity a, Intent i) {
        try {
            a.startActivity(i);
            return true;
        } catch (Throwable t) {
            Log.w("PtyExt", "transmitir: " + t);
            new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("Transmitir al TV")
                    .setMessage("No se pudo abrir la app. Instala VLC desde Play Store y vuelve a intentar.")
                    .setPositiveButton("Cerrar", null).show();
            return false;
        }
    }

    /**
     * Flag 0 asks for no extra package details; only whether the lookup throws
     * NameNotFoundException matters.
     */
    private static boolean instalada(Activity a, String pkg) {
        try {
            a.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** la URL que el player está tocando ahora mismo (getCurrentMediaItem). */
    private static String url(Activity a) {
        // Walks player → getCurrentMediaItem() → localConfiguration → uri by reflection. A null at
        // any step falls through to the activity fields instead of throwing.
        try {
            Object player = Fallas.campo(a, "player");
            Object item = player == null ? null
                    : Player.class.getMethod("getCurrentMediaItem").invoke(player);
            Object conf = item == null ? null : Fallas.campo(item, "localConfiguration");
            Object uri = conf == null ? null : Fallas.campo(conf, "uri");
            if (uri != null && !String.valueOf(uri).isEmpty()) {
                return String.valueOf(uri);
            }
        } catch (Throwable t) {
            Log.w("PtyExt", "transmitir url: " + t);
        }
        // respaldo: campos de URL de la activity
        String[] campos = {"content_url", "cont_url", "contentUrl"};
        for (String k : campos) {
            String v = Fallas.str(Fallas.campo(a, k));
            if (!v.isEmpty() && !"null".equals(v)) {
                return v;
            }
        }
        return "";
    }

    /**
     * Any failure, including a missing player, yields 0, which makes enVlc start from the
     * beginning.
     */
    private static long posicion(Activity a) {
        try {
            Object player = Fallas.campo(a, "player");
            return player == null ? 0L
                    : (Long) Player.class.getMethod("getCurrentPosition").invoke(player);
        } catch (Throwable t) {
            return 0L;
        }
    }
}
