/*
 * Wraps an ExoPlayer in a StyledPlayerView to play a live channel and tells a listener whether it
 * is loading, playing or failed. streamUrl turns a channel name into a URL through the app's
 * helpers. play releases any previous player, builds a new one from the app's renderers and data
 * source factories, and starts a monitor that polls the player every 1.5 s on the main handler.
 * report passes on only changes of state. release stops both the monitor and the player, and retry
 * replays the last URL.
 */
package com.elbemex.ext;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;

/**
 * Player embebido para eventos.
 *
 * El stream del canal se obtiene por reflexión con los helpers de la app
 * (GetSharedInfo.getLiveChannelUrl) y se reproduce con un ExoPlayer armado con
 * los factories de DemoUtil.
 */
final class EventoPlayer {

    /**
     * State codes passed to Listener.onState; the monitor maps a player error or the ended state
     * to ERROR, the ready state to PLAYING, and anything else to LOADING.
     */
    static final int LOADING = 0;
    static final int PLAYING = 1;
    static final int ERROR = 2;

    interface Listener {
        void onState(int state, String message);
    }

    final StyledPlayerView view;
    private final Context ctx;
    private final Listener listener;
    private Player player;
    private String url;
    /**
     * -1 matches no state code, so the first report after construction or after play always
     * reaches the listener.
     */
    private int lastState = -1;

    EventoPlayer(Context ctx, Listener listener) {
        this.ctx = ctx;
        this.listener = listener;
        view = new StyledPlayerView(ctx);
        view.setShowBuffering(StyledPlayerView.SHOW_BUFFERING_ALWAYS);
        view.setControllerAutoShow(false);
        // Keeps the last frame on screen while release detaches one player and play attaches the
        // next.
        view.setKeepContentOnPlayerReset(true);
        view.setKeepScreenOn(true);
        view.setBackgroundColor(0xFF000000);
        view.setFocusable(true);
    }

    /**
     * URL del canal por nombre, reconstruida por reflexión sobre los helpers
     * de la app.
     */
    static String streamUrl(Context ctx, String channelName) throws Exception {
        Class<?> ctrl = Class.forName("com.ibopro.ultra.helper.RealmController");
        Object realm = ctrl.getMethod("with").invoke(null);
        Object canal = realm.getClass().getMethod("getEpgChannelByName", String.class).invoke(realm, channelName);
        // An unknown channel name surfaces as an exception to the caller instead of a null URL.
        if (canal == null) {
            throw new IllegalStateException("canal no encontrado");
        }
        Class<?> pref = Class.forName("com.ibopro.ultra.helper.PreferenceHelper");
        Object prefs = pref.getConstructor(Context.class).newInstance(ctx);
        // The Boolean result is unboxed, so a null from the helper throws here.
        boolean isM3u = (Boolean) pref.getMethod("getSharedPreferenceISM3U").invoke(prefs);
        if (isM3u) {
            return String.valueOf(canal.getClass().getMethod("getUrl").invoke(canal));
        }
        return (String) Class.forName("com.ibopro.ultra.helper.GetSharedInfo")
                .getMethod("getLiveChannelUrl", String.class, String.class, String.class, String.class, String.class)
                .invoke(null,
                        pref.getMethod("getSharedPreferenceServerUrl").invoke(prefs),
                        pref.getMethod("getSharedPreferenceUsername").invoke(prefs),
                        pref.getMethod("getSharedPreferencePassword").invoke(prefs),
                        canal.getClass().getMethod("getStream_id").invoke(canal),
                        pref.getMethod("getSharedPreferenceLiveStreamFormat").invoke(prefs));
    }

    void play(String streamUrl) throws Exception {
        // Releasing first drops the previous player and its pending monitor, so repeated calls
        // never leave two players or two monitor chains running.
        release();
        url = streamUrl;
        Class<?> demo = Class.forName("com.ibopro.ultra.utils.DemoUtil");
        Class<?> pref = Class.forName("com.ibopro.ultra.helper.PreferenceHelper");
        Object prefs = pref.getConstructor(Context.class).newInstance(ctx);
        boolean isProtocol = (Boolean) pref.getMethod("getSharedPreferenceIsProtocol").invoke(prefs);
        RenderersFactory renderers = (RenderersFactory) demo
                .getMethod("buildRenderersFactory", Context.class, boolean.class).invoke(null, ctx, true);
        DataSource.Factory dsf = (DataSource.Factory) demo
                .getMethod("getDataSourceFactory", Context.class, boolean.class).invoke(null, ctx, isProtocol);
        Player exo = new ExoPlayer.Builder(ctx, renderers)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(ctx).setDataSourceFactory(dsf))
                .build();
        Uri uri = Uri.parse(streamUrl);
        // The type is inferred from the URI alone; a MIME type is set only for adaptive formats
        // such as HLS or DASH, otherwise the media source factory detects the format.
        String mime = Util.getAdaptiveMimeTypeForContentType(Util.inferContentType(uri, ""));
        MediaItem.Builder mb = new MediaItem.Builder().setUri(uri);
        if (mime != null) {
            mb.setMimeType(mime);
        }
        view.setPlayer(exo);
        exo.setMediaItem(mb.build());
        exo.prepare();
        exo.setPlayWhenReady(true);
        player = exo;
        // Resetting lastState makes the following LOADING report reach the listener even if the
        // previous player had already reported LOADING.
        lastState = -1;
        report(LOADING, null);
        // Removing before posting keeps a single polling chain alive.
        PtyExt.MAIN.removeCallbacks(monitor);
        PtyExt.MAIN.postDelayed(monitor, 1500);
    }

    void retry() {
        // Nothing to retry until play has stored a URL; release keeps url, so retry still works
        // after a release.
        if (url == null) {
            return;
        }
        try {
            play(url);
        } catch (Exception e) {
            // play may already have released the old player before failing, so the listener is
            // told ERROR rather than left with a stale state.
            report(ERROR, "No se pudo reproducir el evento.");
        }
    }

    void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    boolean isActive() {
        return player != null;
    }

    void resume() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    void release() {
        PtyExt.MAIN.removeCallbacks(monitor);
        if (player != null) {
            try {
                view.setPlayer(null);
                player.release();
            } catch (Throwable t) {
                Log.w("PtyExt", "release: " + t);
            }
            player = null;
        }
    }

    private final Runnable monitor = new Runnable() {
        public void run() {
            // A released player ends the chain here, because this run does not repost itself.
            if (player == null) {
                return;
            }
            try {
                PlaybackException err = player.getPlayerError();
                int st = player.getPlaybackState();
                // The error is checked before the state because a failed player is in STATE_IDLE,
                // which would otherwise be reported as LOADING.
                if (err != null) {
                    report(ERROR, "No se pudo reproducir el evento. Puede que la transmisión todavía no haya empezado.");
                } else if (st == Player.STATE_ENDED) {
                    report(ERROR, "La transmisión terminó.");
                } else if (st == Player.STATE_READY) {
                    report(PLAYING, null);
                } else {
                    report(LOADING, null);
                }
            } catch (Throwable t) {
                Log.w("PtyExt", "monitor: " + t);
            }
            PtyExt.MAIN.postDelayed(this, 1500);
        }
    };

    private void report(int state, String msg) {
        // The monitor reports every 1.5 s, so while the player stays ready the listener hears
        // PLAYING once, not on every tick.
        if (state == lastState) {
            return;
        }
        lastState = state;
        listener.onState(state, msg);
    }
}
