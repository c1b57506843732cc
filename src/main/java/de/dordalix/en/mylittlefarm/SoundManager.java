package de.dordalix.en.mylittlefarm;

import android.media.MediaPlayer;

/**
 * Plays up to three loaded sounds through SoundEffect objects. loadSound stores an effect in a
 * slot, and playSound creates its MediaPlayer on first use and moves state from 2, 5 or 7 to 3,
 * playing. pauseAll takes playing sounds to 7 and resumeAll continues those. stopAll pauses
 * playing or paused ones and marks them 5 so the next play restarts. Muting blocks playSound,
 * pauseAll and resumeAll.
 */
public final class SoundManager {
    boolean muted;
    private SoundEffect[] sounds = new SoundEffect[3];

    public SoundManager(int capacity) {
    }

    final void stopAll() {
        for (int i = 0; i < sounds.length; i++) {
            SoundEffect s = sounds[i];
            if (s != null && (s.state == 3 || s.state == 7)) {
                s.state = 5;
                s.player.pause();
            }
        }
    }

    final void loadSound(int idx, String path, int loop) {
        SoundEffect s = new SoundEffect(path, loop);
        // Slots are fixed at three; an index outside 0 to 2 throws.
        sounds[idx] = s;
    }

    final void playSound(int idx, boolean continuous) {
        if (muted) return;

        SoundEffect s = sounds[idx];
        if (s == null) return;
        // A sound already playing is not restarted.
        if (isPlaying(idx)) return;

        if (s.player == null && s.player == null) {
            // MediaPlayer.create returns null when it fails; the state then stays unchanged and
            // the next call tries again.
            s.player = MediaPlayer.create(GameView.activity, s.resId);
            if (s.player != null) {
                // Only a negative loop count changes anything: it loops forever, and other counts
                // play once.
                if (s.loop < 0) s.player.setLooping(true);
                s.state = 2;
                s.player.setOnCompletionListener(s);
                s.player.setOnErrorListener(s);
            }
        }

        if (s.player != null) {
            // A start that throws is ignored and leaves the state as it was.
            try {
                // State 2 starts a fresh player. 5 and 7 seek to the start first, so a paused
                // sound played here restarts rather than continuing; resumeAll is the call that
                // continues it.
                if (s.state == 2) {
                    s.player.start();
                    s.state = 3;
                } else if (s.state == 5 || s.state == 7) {
                    s.player.seekTo(0);
                    s.player.start();
                    s.state = 3;
                }
            } catch (Exception ignored) {
            }
        }
    }

    final boolean isPlaying(int idx) {
        SoundEffect s = sounds[idx];
        return s != null ? s.state == 3 : false;
    }

    final void pauseAll() {
        if (muted) return;
        for (int i = 0; i < sounds.length; i++) {
            SoundEffect s = sounds[i];
            if (s != null && s.player != null && s.state == 3) {
                s.state = 7;
                s.player.pause();
            }
        }
    }

    final void resumeAll() {
        if (muted) return;
        for (int i = 0; i < sounds.length; i++) {
            SoundEffect s = sounds[i];
            if (s != null && s.player != null) {
                try {
                    if (s.state == 7) {
                        s.player.start();
                        s.state = 3;
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    final void releaseAll() {
        for (int i = 0; i < sounds.length; i++) {
            SoundEffect s = sounds[i];
            if (s != null) s.release();
        }
    }
}
