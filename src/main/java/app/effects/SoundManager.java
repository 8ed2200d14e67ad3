/*
 * Static audio front end. load reads the sound and music switches from libGDX Preferences. The
 * toggles store the flipped value and refresh the cached flags, and playSound plays Assets sounds
 * by number when sound is on. load must run before either toggle, since both write through the
 * stored Preferences.
 */
package app.effects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.TimeUtils;

public abstract class SoundManager {
    private static Preferences preferences;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    private static long nextSoundTime;
    /**
     * Instance id of the last roll sound started by playSound(8); setSoundVolume uses it.
     */
    private static long soundId;

    public static void load() {
        preferences = Gdx.app.getPreferences("lcm-preferences");
        // First run: stores both switches as on so the reads below find values.
        if (!preferences.contains("sound")) {
            preferences.putBoolean("sound", true);
            preferences.putBoolean("music", true);
            preferences.flush();
        }

        soundEnabled = preferences.getBoolean("sound");
        musicEnabled = preferences.getBoolean("music");
    }

    public static void toggleMusic() {
        // Writes the flipped value and reads it back, so the flag matches what was saved.
        preferences.putBoolean("music", !musicEnabled);
        preferences.flush();
        musicEnabled = preferences.getBoolean("music");
        if (!musicEnabled) {
            Assets.backgroundMusic.stop();
        } else {
            Assets.backgroundMusic.play();
            Assets.backgroundMusic.setVolume(0.5F);
            Assets.backgroundMusic.setLooping(true);
        }

    }

    public static void startMusic(int title) {
        if (musicEnabled) {
            Assets.backgroundMusic.play();
            Assets.backgroundMusic.setVolume(0.5F);
            Assets.backgroundMusic.setLooping(true);
        }

    }

    public static void toggleSound() {
        preferences.putBoolean("sound", !soundEnabled);
        preferences.flush();
        soundEnabled = preferences.getBoolean("sound");
    }

    public static void playSound(int nr) {
        if (soundEnabled) {
            if (nr == 0) {
                Assets.dropSound.play(0.7F);
            } else if (nr == 1) {
                Assets.matchSound.play(0.7F);
            } else if (nr == 2) {
                Assets.buttonSound.play(0.7F);
            } else if (nr == 3) {
                Assets.linearMatchSound.play(0.7F);
            } else if (nr == 4) {
                Assets.explodeSound.play(0.7F);
            } else if (nr == 5) {
                Assets.gummiSound.play(0.7F);
            } else if (nr == 6) {
                Assets.crackSound.play(0.7F);
            } else if (nr == 7) {
                Assets.starSound.play(0.7F);
            } else if (nr == 8) {
                soundId = Assets.rollSound.play();
            } else if (nr == 9) {
                Assets.winSound.play(0.7F);
            } else if (nr == 10 && nextSoundTime < TimeUtils.millis()) {
                Assets.jellySound.play(0.7F);
                nextSoundTime = TimeUtils.millis() + 200L;
            } else if (nr == 11 && nextSoundTime < TimeUtils.millis()) {
                Assets.gumSound.play(0.7F);
                nextSoundTime = TimeUtils.millis() + 200L;
            }
        }

    }

    public static void setSoundVolume(int nr, float volume) {
        if (soundEnabled) {
            // Applies to the roll instance from the latest playSound(8), whatever nr is.
            Assets.rollSound.setVolume(soundId, volume);
        }

    }

    public static void stopSound(int nr) {
        if (nr == 8) {
            // libGDX Sound.stop stops every playing instance of the roll sound.
            Assets.rollSound.stop();
        }

    }

}
