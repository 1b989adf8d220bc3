package com.ibopro.ultra.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.elbemex.ext.Reproduccion;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.ibopro.ultra.helper.PreferenceHelper;
import com.ibopro.ultra.utils.DemoUtil;

/**
 * Stand-in of what the host's player screens share: the ExoPlayer built through DemoUtil, its
 * builder handed to Reproduccion.reserva, and a listener that asks Reproduccion first.
 */
public abstract class ReproductorActivity extends Activity {

    protected ExoPlayer player;
    protected StyledPlayerView vista;
    protected PreferenceHelper prefs;
    private String ultima;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = new PreferenceHelper(this);
        vista = new StyledPlayerView(this);
    }

    protected String url(String tipo, String id, String ext) {
        return prefs.getSharedPreferenceServerUrl() + "/" + tipo + "/"
                + prefs.getSharedPreferenceUsername() + "/" + prefs.getSharedPreferencePassword()
                + "/" + id + "." + ext;
    }

    protected void reproducir(String url, long desde) {
        soltar();
        ultima = url;
        ExoPlayer.Builder b = new ExoPlayer.Builder(this, DemoUtil.buildRenderersFactory(this, true))
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(
                        DemoUtil.getDataSourceFactory(this, prefs.getSharedPreferenceIsProtocol())));
        Reproduccion.reserva(b);
        player = b.build();
        player.addListener(new Oyente());
        vista.setPlayer(player);
        player.setMediaItem(MediaItem.fromUri(url), desde);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    protected void soltar() {
        if (player == null) return;
        vista.setPlayer(null);
        player.release();
        player = null;
    }

    class Oyente implements Player.Listener {
        @Override
        public void onPlaybackStateChanged(int estado) {
            Reproduccion.estado(this, estado);
        }

        @Override
        public void onPlayerError(PlaybackException e) {
            if (Reproduccion.error(this, e)) return;
            // The host reconnects on its own a second later.
            Toast.makeText(ReproductorActivity.this, "Reconectando\u2026", Toast.LENGTH_SHORT).show();
            vista.postDelayed(() -> {
                if (!isFinishing() && !isDestroyed()) reproducir(ultima, 0);
            }, 1000);
        }
    }
}
