package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ibopro.ultra.activities.HomeActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README), not a test: the stand-in host's Application (so PtyExt.init) and its home
 * under Robolectric with the servers stand-in up. Runs the main looper for a few seconds, prints
 * the texts on screen and writes target/arranque.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

    /** Robolectric creates the Application after this, so PtyExt.init finds the servers up. */
    @BeforeClass
    public static void servidores() throws Exception {
        Servidores.iniciar();
    }

    @Test
    public void arrancar() throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        View raiz = home.getWindow().getDecorView();
        System.out.println("== " + home.getClass().getName() + " ==\n" + textos(raiz));
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
            System.out.println("== di\u00e1logo ==\n" + textos(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        Bitmap b = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/arranque.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("captura: target/arranque.png");
    }

    private static String textos(View v) {
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            return v.isShown() && t.length() > 0 ? t + "\n" : "";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(textos(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
