/*
 * Runs an over-the-air self-update driven by the "update" object of a config JSON. maybeUpdate
 * proceeds only when the offered versionCode is higher than the installed one and the URL starts
 * with "http". The APK then downloads on a "pty-update" thread that posts progress to a
 * non-cancelable dialog through PtyExt.MAIN. The file is kept only if its package name and signer
 * set equal the installed app's, and then the system installer is launched. On Android O and later
 * without install permission, install opens the unknown-sources settings instead, and onResume
 * resumes from the downloaded file. busy and pendingApk guard against overlapping runs, and
 * waitingPermission links the settings detour to onResume.
 */
package com.elbemex.ext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Actualización OTA: compara el versionCode instalado contra el de config.json;
 * si el servidor trae uno mayor con url válida, descarga el APK en background
 * mostrando "Actualizando Chero TV a la versión X" y lanza el instalador del
 * sistema.
 */
final class Updater {

    /**
     * Used only to read ext.resumed, so the installer opens on whichever activity is resumed when
     * the download finishes.
     */
    private final PtyExt ext;
    /**
     * True from the moment a download starts until its success or failure callback runs; a true
     * value makes maybeUpdate return.
     */
    private boolean busy;
    private AlertDialog dialog;
    private ProgressBar bar;
    private TextView status;
    /**
     * Assigned only after a verified download; once set, maybeUpdate returns early for the rest of
     * this object's life.
     */
    private File pendingApk;
    /**
     * Set only when install leaves for the permission screen, and cleared in onResume before
     * retrying.
     */
    private boolean waitingPermission;

    Updater(PtyExt ext) {
        this.ext = ext;
    }

    void maybeUpdate(final Activity a, JSONObject cfg) {
        if (busy || pendingApk != null) {
            return;
        }
        JSONObject u = cfg.optJSONObject("update");
        if (u == null) {
            return;
        }
        long code = u.optLong("versionCode", 0);
        String url = u.optString("url", "");
        if (code <= currentVersion(a) || !url.startsWith("http")) {
            return;
        }
        // Set before the thread starts, so a second config delivery during the download is
        // ignored.
        busy = true;
        download(a, url, u.optString("versionName", String.valueOf(code)),
                u.optString("notes", ""), code);
    }

    /** vuelta de "permitir instalar apps desconocidas" → instalar el APK
     *  ya bajado sin volver a descargar. */
    void onResume(Activity a) {
        if (pendingApk != null && waitingPermission) {
            waitingPermission = false;
            install(a, pendingApk);
        }
    }

    private static long currentVersion(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // From P on, the long version code includes the major part; older releases only expose
            // the int versionCode.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception ex) {
            return Long.MAX_VALUE; // no podemos leer versión → no autoactualizar
        }
    }

    private void download(final Activity a, final String url,
                          final String versionName, final String notes, final long code) {
        showDialog(a, "Actualizando Chero TV a la versión " + versionName
                + (notes.isEmpty() ? "" : "\n\n" + notes));
        // The worker thread uses the application context for file directories, the signature check
        // and the failure toast.
        final Context app = a.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = app.getExternalFilesDir(null);
                // getExternalFilesDir returns null when shared storage is unavailable, so internal
                // storage is used.
                if (dir == null) {
                    dir = app.getFilesDir();
                }
                // Named by version code, e.g. "update-42.apk"; FileOutputStream truncates any
                // leftover file of the same name.
                final File out = new File(dir, "update-" + code + ".apk");
                try {
                    HttpURLConnection c = (HttpURLConnection)
                            new URL(url).openConnection();
                    c.setConnectTimeout(15000);
                    c.setReadTimeout(30000);
                    // Any non-200 status is thrown so the catch below deletes the file and resets
                    // busy.
                    if (c.getResponseCode() != 200) {
                        c.disconnect();
                        throw new IllegalStateException("HTTP " + c.getResponseCode());
                    }
                    // -1 when the server sends no length; every pct then stays -1, and the bar
                    // remains indeterminate.
                    long total = c.getContentLength();
                    try (InputStream in = c.getInputStream();
                         FileOutputStream fos = new FileOutputStream(out)) {
                        byte[] buf = new byte[65536];
                        long done = 0;
                        int n;
                        int lastPct = -1;
                        while ((n = in.read(buf)) > 0) {
                            fos.write(buf, 0, n);
                            done += n;
                            // Example: total 20,000,000 and done 5,000,000 give 25. Posting only
                            // on change limits updates to about 101 per download.
                            final int pct = total > 0 ? (int) (done * 100 / total) : -1;
                            if (pct != lastPct) {
                                lastPct = pct;
                                PtyExt.MAIN.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress(pct);
                                    }
                                });
                            }
                        }
                    } finally {
                        c.disconnect();
                    }
                    // Runs after the streams are closed, so the archive is parsed from a complete
                    // file.
                    if (!mismaFirma(app, out)) {
                        throw new IllegalStateException("APK con otro paquete o firma");
                    }
                    PtyExt.MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                            pendingApk = out;
                            busy = false;
                            // Falls back to the activity that started the download when no resumed
                            // activity is recorded.
                            Activity cur = ext.resumed != null ? ext.resumed : a;
                            install(cur, out);
                        }
                    });
                } catch (Throwable t) {
                    Log.e("PtyExt", "update", t);
                    out.delete();
                    PtyExt.MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                            busy = false;
                            Toast.makeText(app, "No se pudo descargar la actualización. "
                                    + "Se intentará de nuevo.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }, "pty-update").start();
    }

    /** el APK bajado es del mismo paquete y está firmado igual que la app instalada. */
    private static boolean mismaFirma(Context c, File apk) throws Exception {
        PackageManager pm = c.getPackageManager();
        // getPackageArchiveInfo returns null for a file it cannot parse, which counts as a
        // mismatch.
        PackageInfo nuevo = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        PackageInfo actual = pm.getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
        if (nuevo == null || nuevo.signatures == null || nuevo.signatures.length == 0
                || actual.signatures == null || !c.getPackageName().equals(nuevo.packageName)) {
            return false;
        }
        // Compared as sets, so signer order does not matter but the counts and contents must match
        // exactly.
        return new HashSet<>(Arrays.asList(nuevo.signatures))
                .equals(new HashSet<>(Arrays.asList(actual.signatures)));
    }

    private void install(Activity a, File apk) {
        try {
            // Without the permission the installer cannot proceed, so the user is sent to this
            // package's settings page and the APK stays in pendingApk.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !a.getPackageManager().canRequestPackageInstalls()) {
                waitingPermission = true;
                Toast.makeText(a, "Permite \"Instalar apps desconocidas\" para Chero TV"
                        + " y regresa", Toast.LENGTH_LONG).show();
                a.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + a.getPackageName())));
                return;
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = (Uri) Class.forName("androidx.core.content.FileProvider")
                        .getMethod("getUriForFile", Context.class, String.class, File.class)
                        .invoke(null, a, a.getPackageName() + ".provider", apk);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(apk);
            }
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            a.startActivity(i);
        } catch (Throwable t) {
            Log.e("PtyExt", "install", t);
            Toast.makeText(a, "No se pudo abrir el instalador", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sizes are in dp scaled by density. At density 2.0 the padding is 48 px, the bar is 24 px
     * tall and its top margin is 32 px.
     */
    private void showDialog(Activity a, String msg) {
        try {
            float d = a.getResources().getDisplayMetrics().density;
            LinearLayout ll = new LinearLayout(a);
            ll.setOrientation(LinearLayout.VERTICAL);
            int p = (int) (24 * d);
            ll.setPadding(p, p, p, p);
            ll.setBackgroundColor(Color.parseColor("#141420"));
            TextView tv = new TextView(a);
            tv.setText(msg);
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(18);
            ll.addView(tv);
            bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(100);
            // Indeterminate until the first known percentage arrives through progress.
            bar.setIndeterminate(true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) (12 * d));
            lp.topMargin = (int) (16 * d);
            ll.addView(bar, lp);
            status = new TextView(a);
            status.setTextColor(Color.LTGRAY);
            status.setGravity(Gravity.END);
            status.setText("Descargando…");
            ll.addView(status);
            dialog = new AlertDialog.Builder(a).setView(ll).setCancelable(false).create();
            dialog.show();
        } catch (Throwable t) {
            Log.w("PtyExt", "dialog: " + t);
        }
    }

    private void progress(int pct) {
        // Negative pct means an unknown length, so the indeterminate bar is left as is.
        if (bar == null || status == null || pct < 0) {
            return;
        }
        bar.setIndeterminate(false);
        bar.setProgress(pct);
        status.setText("Descargando… " + pct + "%");
    }

    /**
     * Nulls the references so any progress post that arrives after dismissal does nothing.
     */
    private void dismiss() {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Throwable ignored) {
        }
        dialog = null;
        bar = null;
        status = null;
    }
}
