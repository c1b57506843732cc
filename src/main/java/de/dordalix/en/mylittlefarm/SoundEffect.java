/*
 * Holds one sound's raw resource id, its loop setting, a lazily created MediaPlayer and a state
 * code that SoundManager reads and writes; state 0 means no player.
 */
package de.dordalix.en.mylittlefarm;

import android.media.MediaPlayer;

public final class SoundEffect implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    MediaPlayer player;
    byte state;
    int resId;
    short loop;

    public SoundEffect(String path, int loopCount) {
        state = 0;

        // Drops a leading slash and the extension: /music.mid gives the resource name music.
        String fileName = path.startsWith("/") ? path.substring(1) : path;
        String resourceName = fileName.substring(0, fileName.lastIndexOf("."));

        this.resId = GameView.resources.getIdentifier(resourceName, "raw", "de.dordalix.en.mylittlefarm");
        this.loop = (short) loopCount;
    }

    final void release() {
        if (player != null) {
            player.release();
            player = null;
            state = 0;
        }
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        // State 5 makes the next playSound seek to the start before playing again.
        state = 5;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so the completion listener is not called
        // afterwards.
        release();
        return true;
    }
}
