package com.elbemex.ext;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Servidores;

/** Base of the tests: the servers stand-in up, the extension's session state fresh. */
@RunWith(RobolectricTestRunner.class)
public abstract class Prueba {

    protected Context ctx;

    /** Before Robolectric creates the Application, so its config request finds the servers. */
    @BeforeClass
    public static void servidores() throws Exception {
        Servidores.iniciar();
    }

    @Before
    public void base() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Lo que en el aparato dura lo que dura el proceso.
        poner(Vencimiento.class, "lastCheck", 0L);
        poner(Vencimiento.class, "expMillis", null);
        poner(Vencimiento.class, "inactive", false);
        poner(Vencimiento.class, "showing", null);
        poner(Perfiles.class, "lastPull", 0L);
        poner(Continuar.class, "pendiente", null);
        poner(Progreso.class, "current", null);
        ((java.util.Map<?, ?>) leer(Fallas.class, "ultimos")).clear();
    }

    static void poner(Class<?> c, String campo, Object v) throws Exception {
        Field f = c.getDeclaredField(campo);
        f.setAccessible(true);
        f.set(null, v);
    }

    static Object leer(Object o, String campo) throws Exception {
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(campo);
                f.setAccessible(true);
                return f.get(o instanceof Class ? null : o);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(campo);
    }

    /** Runs the main looper, with real time for the background threads, until cond holds. */
    static void esperar(BooleanSupplier cond) throws Exception {
        long fin = System.nanoTime() + 20_000_000_000L;
        while (!cond.getAsBoolean()) {
            assertTrue("tiempo agotado", System.nanoTime() < fin);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(15);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the clock forward in small steps, so the player's thread keeps up. */
    static void avanzar(long ms) throws Exception {
        for (long t = 0; t < ms; t += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(5);
        }
    }

    /** Logs in as one of the accounts of stubs/data/cuentas.json. */
    void cuenta(String usuario) {
        ctx.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit().putString("user_name", usuario)
                .putString("password", usuario).commit();
    }

    /** Makes a profile of the current account the active one, as Perfiles.select leaves it. */
    void perfil(long id, boolean kid) {
        ctx.getSharedPreferences("pty_perfil", Context.MODE_PRIVATE).edit()
                .putString("account", Perfiles.account(ctx)).putLong("id", id).putBoolean("kid", kid)
                .putString("name", "P" + id).commit();
    }

    SharedPreferences pref() {
        return ctx.getSharedPreferences("PREF", Context.MODE_PRIVATE);
    }

    /** The reports the failures server has kept. */
    static org.json.JSONArray fallas() throws Exception {
        return new JSONObject(new String(PtyExt.httpGet(Fallas.URL), "UTF-8")).getJSONArray("fallas");
    }

    /** Every text shown under v, one per line. */
    static String textos(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(textos(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** The first view under v whose text contains s, or null. */
    static TextView conTexto(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = conTexto(((ViewGroup) v).getChildAt(i), s);
                if (t != null) return t;
            }
        return null;
    }

    static String textos(Activity a) {
        return textos(a.getWindow().getDecorView());
    }
}
