/*
 * Checks the menu through Robolectric, starting each test with StartTest's menu(), which runs the
 * game to the menu and swaps in a font that records drawn text into texts and wrapped. Taps are
 * given in game coordinates, and the results are read from three places: reflected screen fields,
 * the game's "lcm-preferences" file and the recorded text. Opening Options needs a tap and then
 * about 800 ms of frames before its contents are drawn.
 */
package game.board;

import static game.board.StartTest.*;
import static harness.GameHarness.field;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.effects.Assets;
import app.effects.PulseSprite;
import app.effects.SoundManager;
import backend.GameSound;
import harness.GameHarness;

/** The menu: Play, the Options panel with its switches, and How to Play. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/**
	 * Opens the same preferences file the game writes its switches to, so the tests can check what
	 * was saved.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("lcm-preferences", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the named button's "region" field, the texture it shows now, so that it can be
	 * compared by identity with Assets' on and off regions.
	 */
	private static Object shown(GameHarness game, String button) {
		return field(field(game.screen(), button), "region");
	}

	/**
	 * Reads the button sound's voice count, and comparing it before and after a tap shows whether
	 * that click made a sound.
	 */
	private static int buttonSounds() {
		return ((GameSound) Assets.buttonSound).voices.size;
	}

	@Test
	public void playFadesOutAndOpensStageMap() {
		GameHarness game = menu();
		Object menu = game.screen();
		while ((Boolean) field(menu, "fading")) game.run(50); // the opening fade-in ends first
		game.tap(360, 670);
		// The last alpha read before the screen changes must be above 0.9, so the menu fades
		// almost fully out before the map replaces it.
		float alpha = 0;
		while (game.screen() == menu) {
			alpha = field(menu, "alpha");
			game.run(20);
		}
		assertTrue("faded to " + alpha, alpha > 0.9f);
		assertTrue(game.screen() instanceof GameScreen);
	}

	@Test
	public void optionsToggleSoundAndMusicAndClose() {
		GameHarness game = menu();
		game.tap(560, 900);
		game.run(800);
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Options", "Sound", "Music", "ver. 1.0")));

		int played = buttonSounds();
		game.tap(500, 480); // Sound off: its own click stays silent
		assertFalse(SoundManager.soundEnabled);
		assertFalse(prefs().getBoolean("sound", true));
		assertSame(Assets.soundOffButton, shown(game, "soundButton"));
		assertEquals(played, buttonSounds());
		game.tap(500, 480); // and on again: the click sounds
		assertTrue(prefs().getBoolean("sound", false));
		assertSame(Assets.soundOnButton, shown(game, "soundButton"));
		assertEquals(played + 1, buttonSounds());

		game.tap(500, 660); // Music off
		assertFalse(prefs().getBoolean("music", true));
		assertFalse(Assets.backgroundMusic.isPlaying());
		assertSame(Assets.musicOffButton, shown(game, "musicButton"));
		game.tap(500, 660);
		assertTrue(prefs().getBoolean("music", false));
		assertTrue(Assets.backgroundMusic.isPlaying());
		assertSame(Assets.musicOnButton, shown(game, "musicButton"));

		game.tap(620, 180); // Close
		// Clearing first and then running one frame means only the text drawn after Close is
		// checked.
		texts.clear();
		game.run(50);
		assertFalse(texts.toString(), texts.contains("Options"));
	}

	@Test
	public void storedSwitchesHoldAtNextStart() {
		// The switches are stored before the game starts, so the menu must read them while
		// loading.
		prefs().edit().putBoolean("sound", false).putBoolean("music", false).commit();
		GameHarness game = menu();
		assertFalse(SoundManager.soundEnabled);
		assertFalse(Assets.backgroundMusic.isPlaying());
		assertSame(Assets.soundOffButton, shown(game, "soundButton"));
		assertSame(Assets.musicOffButton, shown(game, "musicButton"));
		game.tap(560, 900);
		// With sound stored as off, the Options click adds no voice, so the count stays 0.
		assertEquals(0, buttonSounds());
	}

	@Test
	public void howToPlayTurnsSevenPagesAndBackReturnsToOptions() {
		GameHarness game = menu();
		game.tap(560, 900);
		game.run(800);
		game.tap(500, 830); // How to Play
		assertTrue(texts.toString(), texts.contains("How to Play"));
		java.util.LinkedHashSet<String> captions = new java.util.LinkedHashSet<>();
		for (int page = 1; page <= 8; page++) { // the 8th tap stays on the last page
			assertTrue(texts.toString(), texts.contains(Math.min(page, 7) + "/7"));
			// The newest wrapped draw is the page's caption, and the set keeps first-seen order
			// while dropping repeats, so 7 entries show that the 8th tap drew page 7 again.
			captions.add(wrapped.get(wrapped.size() - 1));
			texts.clear();
			game.tap(360, 640);
		}
		assertEquals(captions.toString(), 7, captions.size());
		assertEquals("Swipe to match 3 of the same candies.", captions.iterator().next());
		game.tap(620, 180); // Back
		texts.clear();
		game.run(50);
		assertTrue(texts.toString(), texts.contains("Options"));
		assertFalse(texts.toString(), texts.contains("How to Play"));
	}
}
