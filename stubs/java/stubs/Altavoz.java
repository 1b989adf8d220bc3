package stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in of the device's speaker (robolectric.properties names it). Robolectric's AudioTrack
 * counts every frame it is given as played at once, while ExoPlayer tells its position from the
 * real clock: the position then falls far behind the audio already handed on, the buffer counts
 * as full and loading stops, and a player can stay buffering for good. This one plays what it is
 * given at the pace of the real clock while playing, as a speaker does.
 */
@Implements(AudioTrack.class)
public class Altavoz extends ShadowAudioTrack {

    @RealObject private AudioTrack pista;
    /** Frames played before the last play(). */
    private long tocados;
    /** System.nanoTime() at the last play(), or -1 while paused. */
    private long desde = -1;

    private long tocados() {
        return tocados + (desde < 0 ? 0 : (System.nanoTime() - desde) * pista.getSampleRate() / 1_000_000_000L);
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        if (desde < 0) desde = System.nanoTime();
    }

    @Implementation
    protected void pause() {
        tocados = Math.min(tocados(), super.getPlaybackHeadPosition());
        desde = -1;
        Shadow.directlyOn(pista, AudioTrack.class, "pause");
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        tocados = 0;
        if (desde >= 0) desde = System.nanoTime();
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return (int) Math.min(super.getPlaybackHeadPosition(), tocados());
    }
}
