package game.board;

import static harness.GameHarness.field;
import static harness.GameHarness.plainProfile;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import app.effects.Assets;
import app.effects.Background;
import app.effects.GameProfile;
import app.effects.ScrollPanel;
import harness.GameHarness;

/** The stage map (GameScreen) opened with Play on the menu; its daily free spins. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/** Texts drawn with Assets' two fonts since the last clear. */
	static final List<String> drawn = new ArrayList<>();
	static BitmapFont mainFont, secondaryFont;

	/** A font that notes each text it draws. */
	static class NotingFont extends BitmapFont {
		NotingFont(BitmapFont f) {
			super(f.getData(), f.getRegions(), f.usesIntegerPositions());
		}

		@Override
		public GlyphLayout draw(Batch batch, CharSequence str, float x, float y) {
			drawn.add(str.toString());
			return super.draw(batch, str, x, y);
		}
	}

	/** Starts the launcher and waits for the menu; the fonts then note what they draw. */
	static GameHarness toMenu() {
		GameHarness g = GameHarness.start();
		g.runUntil(MenuScreen.class, 10000);
		if (mainFont == null) {
			mainFont = Assets.mainFont;
			secondaryFont = Assets.secondaryFont;
		}
		Assets.mainFont = new NotingFont(mainFont);
		Assets.secondaryFont = new NotingFont(secondaryFont);
		return g;
	}

	/** Taps Play on the menu and waits for the map. */
	static GameScreen play(GameHarness g) {
		g.run(50);
		g.tap(360, 670);
		g.runUntil(GameScreen.class, 2000);
		drawn.clear();
		g.run(50);
		return (GameScreen) g.screen();
	}

	/** The menu, a profile shaped by setUp, then the map. */
	static GameScreen openMap(GameHarness g, Consumer<GameHarness> setUp) {
		setUp.accept(g);
		return play(g);
	}

	static Calendar daysAgo(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -days);
		return c;
	}

	@After
	public void restoreFonts() {
		if (mainFont != null) {
			Assets.mainFont = mainFont;
			Assets.secondaryFont = secondaryFont;
		}
	}

	@Test
	public void mapPagesLocksCountsAndBack() {
		GameHarness g = toMenu();
		GameScreen map = openMap(g, h -> {
			plainProfile(25);
			GameProfile.stars[0] = 3;
			GameProfile.stars[1] = 2;
			GameProfile.stars[30] = 1;
		});
		ScrollPanel grid = field(map, "grid");
		assertEquals(5, grid.items.size());
		assertEquals(-720f, grid.scrollY, 0); // maxStage 25 opens page 2 (stages 21-40)
		assertTrue(drawn.contains("6/300"));
		assertTrue(drawn.contains("25/100"));
		for (int n = 21; n <= 26; n++)
			assertTrue("stage " + n + " shows its number", drawn.contains("" + n));
		assertFalse("stage 27 is locked", drawn.contains("27"));
		assertFalse("page 1 is off screen", drawn.contains("20"));

		g.tap(450, 420); // stage 27, locked
		assertEquals(-1, (int) field(map, "selectedLevel"));

		g.touchDown(600, 600);
		g.touchDragged(400, 600);
		g.touchDragged(200, 600);
		g.touchUp(200, 600);
		g.run(1500);
		assertEquals(-1440f, grid.scrollY, 0);
		drawn.clear();
		g.run(50);
		assertFalse(drawn.contains("41"));
		assertEquals(-1, (int) field(map, "selectedLevel"));

		g.pressBack();
		g.run(700);
		assertTrue(g.screen() instanceof MenuScreen);
	}

	@Test
	public void levelDetailOpensClosesAndPlays() {
		GameHarness g = toMenu();
		GameScreen map = openMap(g, h -> {
			plainProfile(25);
			GameProfile.highscores[25] = 1234;
		});
		g.tap(280, 420); // stage 26
		assertEquals(25, (int) field(map, "selectedLevel"));
		drawn.clear();
		g.run(700);
		// The stage texts are hidden, so every stage reads as type 0 with target 0.
		for (String s : new String[] {"Level 26", "Clear all gummies!", "Target:", "0", "Best Score:", "1234"})
			assertTrue(s, drawn.contains(s));

		g.tap(620, 150); // close
		assertEquals(-1, (int) field(map, "selectedLevel"));
		g.tap(280, 420);
		assertEquals(25, (int) field(map, "selectedLevel"));
		g.pressBack();
		assertEquals(-1, (int) field(map, "selectedLevel"));
		assertTrue(g.screen() == map);

		g.tap(110, 250); // stage 21
		g.tap(360, 1000); // Play
		assertTrue(g.screen() == map);
		g.run(700);
		assertTrue(g.screen() instanceof BoardScreen);
		assertEquals(20, (int) field(g.screen(), "level"));
	}

	@Test
	public void dailyFreeSpinsOncePerDay() {
		GameHarness g = toMenu();
		GameScreen map = openMap(g, h -> {
			plainProfile(0);
			GameProfile.lastSpinTime = daysAgo(2);
		});
		assertEquals(3, GameProfile.freeSpins);
		assertTrue(drawn.contains("x3"));
		assertEquals(0, Gdx.app.getPreferences("lcm-preferences").getInteger("played", -1));
		g.run(300);
		assertTrue(field(map, "showingIntro"));
		g.tap(360, 640);
		assertFalse(field(map, "showingIntro"));

		g.pressBack();
		g.run(700);
		play(g); // same day: nothing more
		assertEquals(3, GameProfile.freeSpins);
		g.pressBack();
		g.run(700);
		GameProfile.lastSpinTime = daysAgo(1);
		play(g); // next day
		assertEquals(6, GameProfile.freeSpins);
		assertEquals(1, Gdx.app.getPreferences("lcm-preferences").getInteger("played", -1));
	}

	/** The daily grant's day logic, the first start's reset, and the start page. */
	@Test
	public void profileDayRulesAndStartPage() {
		GameHarness g = toMenu();
		Background game = (Background) g.activity.getApplicationListener();
		GameProfile.highscores = null;
		Gdx.app.getPreferences("lcm-preferences").putInteger("played", 7).flush();
		GameProfile.ensureLoaded(); // the save's name is hidden: a first start
		assertEquals(0, GameProfile.maxStage);
		assertArrayEquals(new int[] {1, 1, 1, 0}, GameProfile.items);
		assertTrue(GameProfile.loaded);
		assertEquals(7, GameProfile.playedCount);

		GameProfile.lastSpinTime = Calendar.getInstance();
		new GameScreen(game); // just loaded: granted once
		assertEquals(3, GameProfile.freeSpins);
		assertFalse(GameProfile.loaded);
		Calendar midnight = GameProfile.lastSpinTime;
		assertEquals(0, midnight.get(Calendar.HOUR_OF_DAY) + midnight.get(Calendar.MINUTE)
				+ midnight.get(Calendar.SECOND) + midnight.get(Calendar.MILLISECOND));
		new GameScreen(game); // granted today at midnight
		assertEquals(3, GameProfile.freeSpins);
		GameProfile.lastSpinTime = (Calendar) midnight.clone();
		GameProfile.lastSpinTime.add(Calendar.MILLISECOND, -1);
		new GameScreen(game); // last grant just before midnight
		assertEquals(6, GameProfile.freeSpins);

		int[][] pages = {{19, 0}, {20, -720}, {45, -1440}, {99, -2880}, {100, -2880}};
		for (int[] p : pages) {
			GameProfile.maxStage = p[0];
			ScrollPanel grid = field(new GameScreen(game), "grid");
			assertEquals("maxStage " + p[0], p[1], grid.scrollY, 0);
		}
	}

	static int drag(ScrollPanel p, int dx) {
		p.touchDown(360, 600);
		p.touchDragged(360 + dx, 600);
		return p.touchUp(360 + dx, 600);
	}

	/** Paging of the map's panel: 5 pages of 720, snapped to the nearest, held within the ends. */
	@Test
	public void scrollPanelPagingBounds() throws InterruptedException {
		if (Assets.scrollbar == null)
			Assets.scrollbar = new TextureRegion();
		ScrollPanel p = new ScrollPanel(0, 150, 720, 880, 720, 0, false);
		for (int i = 0; i < 5; i++)
			p.addItem(i + 1, "", "", null, null);

		assertEquals(-2, drag(p, 300)); // before the first page
		assertEquals(0f, field(p, "targetY"), 0);
		p.scrollToIndex(1);
		drag(p, -100); // under half a page springs back
		assertEquals(-720f, field(p, "targetY"), 0);
		drag(p, -400); // over half a page turns it
		assertEquals(-1440f, field(p, "targetY"), 0);
		p.scrollToIndex(4);
		drag(p, -500); // past the last page
		assertEquals(-2880f, field(p, "targetY"), 0);

		p.scrollToIndex(1);
		p.touchDown(300, 600);
		assertEquals(-1, p.touchUp(300, 600)); // a tap
		p.touchDown(300, 100); // above the panel: no drag
		p.touchDragged(0, 100);
		assertEquals(-1, p.touchUp(0, 100));
		assertEquals(-720f, p.scrollY, 0);

		p.scrollToIndex(0);
		p.touchDown(600, 600);
		p.touchDragged(300, 600);
		Thread.sleep(130); // a quick swipe (under 0.5 s) carries on to the next page
		p.touchUp(300, 600);
		assertEquals(-720f, field(p, "targetY"), 0);
	}
}
