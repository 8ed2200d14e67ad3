/*
 * Keeps the player's progress in static fields that the whole game shares. ensureLoaded fills them
 * lazily through ProfileStorage.loadProfile the first time any of the three arrays is null, and
 * saveGame writes them back through ProfileStorage.saveProfile. Checked load and save errors are
 * only printed, and defaults from resetProfile cover a missing or partial save.
 */
package app.effects;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import javax.crypto.NoSuchPaddingException;

import com.badlogic.gdx.Gdx;

public abstract class GameProfile {

    public static String deviceId = "";

    public static int maxStage;
    public static int[] highscores;
    public static int[] stars;
    public static int[] items;
    public static Calendar lastSpinTime = Calendar.getInstance();
    public static boolean pendingUpload = false;
    public static boolean interstitialShowing = false;
    public static boolean loaded = false;
    public static int freeSpins;
    public static int uploadedStars;
    public static int uploadedStage;
    public static int playedCount;

    public static boolean dirty;

    /**
     * Provides default progress: 100 stage slots for highscores and stars, and four item counts
     * with the first three set to 1. deviceId, lastSpinTime and the uploaded counters are left
     * unchanged.
     */
    public static void resetProfile() {
        GameProfile.maxStage = 0;
        GameProfile.highscores = new int[100];
        GameProfile.stars = new int[100];
        GameProfile.items = new int[4];
        GameProfile.items[0] = 1;
        GameProfile.items[1] = 1;
        GameProfile.items[2] = 1;
        GameProfile.freeSpins = 0;
        GameProfile.pendingUpload = false;
        GameProfile.loaded = true;
    }

    /**
     * Does nothing once all three arrays exist. Checked exceptions are printed and loading
     * continues to the fallback. Unchecked ones, such as a NumberFormatException from loadProfile,
     * are not caught here. The libGDX Preferences getInteger call returns 0 when "played" is
     * absent.
     */
    public static void ensureLoaded() {
        if (GameProfile.highscores == null || GameProfile.stars == null || GameProfile.items == null) {
            try {
                Gdx.app.log("Profile", "loading game save");
                ProfileStorage.loadProfile();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A save that could not be read, or not wholly, starts a new profile.
            if (GameProfile.highscores == null || GameProfile.stars == null || GameProfile.items == null) {
                GameProfile.resetProfile();
            }
            GameProfile.playedCount = Gdx.app.getPreferences("lcm-preferences").getInteger("played");
        }
    }

    /**
     * A failed save is only printed, and the caller gets no signal.
     */
    public static void saveGame() {
        try {
            Gdx.app.log("Profile", "game saving");
            ProfileStorage.saveProfile();
            Gdx.app.log("Profile", "game saved");
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
