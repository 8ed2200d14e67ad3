package game.board;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.effects.Assets;
import harness.GameHarness;

/** Start: the loading screen, what it loads, the back key there, and the letterboxed view. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** What mainFont drew since the last clear; wrapped draws (How to Play captions) also in wrapped. */
	static final List<String> texts = new ArrayList<>(), wrapped = new ArrayList<>();

	/** Replaces mainFont by one that records what it draws. */
	static void recordText() {
		texts.clear();
		wrapped.clear();
		Assets.mainFont = new BitmapFont(Assets.mainFont.getData(), Assets.mainFont.getRegions(), true) {
			@Override
			public GlyphLayout draw(Batch batch, CharSequence str, float x, float y) {
				texts.add(str.toString());
				return super.draw(batch, str, x, y);
			}

			@Override
			public GlyphLayout draw(Batch batch, CharSequence str, float x, float y, float width, int align,
					boolean wrap) {
				texts.add(str.toString());
				wrapped.add(str.toString());
				return super.draw(batch, str, x, y, width, align, wrap);
			}
		};
	}


	/** Starts the game and runs it until the menu shows, recording its text. */
	static GameHarness menu() {
		GameHarness game = GameHarness.start();
		game.runUntil(MenuScreen.class, 5000);
		recordText();
		game.run(50); // buttons take touches once drawn
		return game;
	}

	@Test
	public void loadingShowsThenMenuOpensWithAllLoaded() {
		Assets.mainPack = Assets.gamePack = Assets.sharePack = null;
		Assets.titleFont = null;
		Assets.buttonSound = null;
		Assets.backgroundMusic = null;
		GameHarness game = GameHarness.start();
		game.runUntil(LoadingScreen.class, 5000);
		recordText();
		game.runUntil(MenuScreen.class, 5000);
		assertTrue(texts.toString(), texts.get(0).startsWith("LOADING"));
		assertNotNull(Assets.titleFont);
		assertNotNull(Assets.secondaryFont);
		assertNotNull(Assets.mainPack);
		assertNotNull(Assets.gamePack);
		assertNotNull(Assets.sharePack);
		assertEquals(7, Assets.howToPlay.length);
		assertNotNull(Assets.buttonSound);
		assertTrue("menu music plays", Assets.backgroundMusic.isPlaying());
	}

	@Test
	public void backKeyOnLoadingScreenExits() {
		GameHarness game = GameHarness.start();
		game.runUntil(LoadingScreen.class, 5000);
		game.pressBack();
		game.run(50);
		assertTrue(game.finished());
	}

	/** Touches the view at pixel (x, y) and lets a frame run. */
	static void tapPixel(GameHarness game, float x, float y) {
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
			game.view().dispatchTouchEvent(e);
			e.recycle();
		}
		game.run(50);
	}

	/** Where game point (gx, gy) should be on a w x h view: 720x1280 scaled to fit, centred. */
	static float[] pixel(View v, float gx, float gy) {
		float s = Math.min(v.getWidth() / 720f, v.getHeight() / 1280f);
		return new float[] {(v.getWidth() - 720 * s) / 2 + gx * s, (v.getHeight() - 1280 * s) / 2 + gy * s};
	}

	@Test
	@Config(qualifiers = "w360dp-h800dp-mdpi")
	public void letterboxedViewMapsTouchesOnTallAndWideScreens() {
		GameHarness game = menu();
		View v = game.view();
		float[] p = pixel(v, 560, 900); // Options
		tapPixel(game, p[0], p[1]);
		game.run(800);
		assertTrue(texts.toString(), texts.contains("Options"));
		// Now the view turns wide: the game is pillarboxed and Close is found where it is drawn.
		v.layout(0, 0, 800, 450);
		game.run(50);
		assertEquals(800, (int) Assets.screenSize.x);
		p = pixel(v, 620, 180); // Close
		tapPixel(game, p[0], p[1]);
		texts.clear();
		game.run(50);
		assertFalse(texts.toString(), texts.contains("Options"));
	}
}
