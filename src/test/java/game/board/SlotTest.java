package game.board;

import static game.board.MapTest.*;
import static harness.GameHarness.field;
import static harness.GameHarness.plainProfile;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.RandomXS128;

import app.effects.Assets;
import app.effects.GameProfile;
import app.effects.Settings;
import app.effects.SlotWheel;
import harness.GameHarness;

/** The slot machine on the stage map, and its reels. */
@RunWith(RobolectricTestRunner.class)
public class SlotTest {

	@After
	public void restore() {
		MathUtils.random = new RandomXS128();
		new MapTest().restoreFonts();
	}

	/**
	 * Seeds libGDX's shared random so that the next spin is the matched kind (its first draw,
	 * random(0, 5), gives 2) with the given draw for the symbol (random(0, 3)).
	 */
	static void seedMatch(int draw) {
		for (long seed = 1;; seed++) {
			RandomXS128 r = new RandomXS128(seed);
			if (r.nextInt(6) == 2 && r.nextInt(4) == draw) {
				MathUtils.random = new RandomXS128(seed);
				return;
			}
		}
	}

	static int saves() {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Profile"))
			if (item.msg.equals("game saving"))
				n++;
		return n;
	}

	/** Spins (the button at 380, 980) and runs until the reels stop: at most 10 s. */
	static void spinAndWait(GameHarness g, GameScreen map) {
		g.tap(380, 980);
		assertEquals(1, (int) field(map, "spinState"));
		for (int i = 0; i < 100 && (int) field(map, "spinState") == 1; i++)
			g.run(100);
		assertEquals("the reels stopped", 0, (int) field(map, "spinState"));
	}

	static int reelIndex(GameScreen map, int reel) {
		return ((SlotWheel[]) field(map, "reels"))[reel].currentIndex();
	}

	@Test
	public void slotMachineWinsSpinsAndAsksRating() {
		GameHarness g = toMenu();
		GameScreen map = openMap(g, h -> {
			plainProfile(0);
			GameProfile.freeSpins = 1;
			GameProfile.playedCount = 6;
			Settings.ratePromptThreshold = 0;
			h.activity.getSharedPreferences("lcm-preferences", Context.MODE_PRIVATE).edit().putInt("played", 3).commit();
		});
		g.tap(120, 1220); // the slot machine's button
		assertTrue(field(map, "inBonus"));

		seedMatch(1);
		int saved = saves();
		spinAndWait(g, map);
		int won = reelIndex(map, 0);
		assertEquals(won, reelIndex(map, 1));
		assertEquals(won, reelIndex(map, 2));
		assertEquals("the fourth symbol", 3, won);
		assertEquals(3, GameProfile.freeSpins); // one spent, three won
		assertArrayEquals(new int[] {1, 1, 1, 0}, GameProfile.items);
		assertEquals(saved + 1, saves());
		assertTrue("the win panel", field(map, "bonusDone"));
		assertEquals(3, (int) field(map, "winningItem"));
		drawn.clear();
		g.run(50);
		assertTrue(drawn.contains("x 3"));

		g.tap(360, 640); // closes the win panel
		assertFalse(field(map, "bonusDone"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		g.tap(620, 150); // close
		assertFalse(field(map, "inBonus"));
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("the rating prompt", rate);
		assertEquals("Rate Now", rate.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	/** An item win; a win panel closed with back must not come back; no spin without free spins. */
	@Test
	public void itemWinBackKeyAndNoSpins() {
		GameHarness g = toMenu();
		GameScreen map = openMap(g, h -> {
			plainProfile(0);
			GameProfile.freeSpins = 2;
		});
		g.tap(120, 1220);
		seedMatch(0);
		spinAndWait(g, map);
		int won = reelIndex(map, 0);
		assertTrue(won < 3);
		assertEquals(2, GameProfile.items[won]);
		assertEquals(1, GameProfile.freeSpins);
		assertTrue(field(map, "bonusDone"));

		g.pressBack(); // closes the win panel
		assertFalse(field(map, "bonusDone"));
		g.pressBack(); // leaves the slot machine
		assertFalse(field(map, "inBonus"));
		g.tap(120, 1220);
		assertTrue(field(map, "inBonus"));
		assertFalse("no old win on a new visit", field(map, "bonusDone"));

		GameProfile.freeSpins = 0;
		g.tap(380, 980); // no spins left: the reels stay
		assertEquals(0, (int) field(map, "spinState"));
		assertEquals(0, GameProfile.freeSpins);
	}

	/** A batch that notes each region drawn and where its middle lies. */
	static class NotingBatch extends SpriteBatch {
		final List<TextureRegion> regions = new ArrayList<>();
		final List<Float> middles = new ArrayList<>();

		@Override
		public void draw(TextureRegion r, float x, float y, float ox, float oy, float w, float h, float sx, float sy,
				float rot) {
			regions.add(r);
			middles.add(y + h / 2);
			super.draw(r, x, y, ox, oy, w, h, sx, sy, rot);
		}

		/** The region drawn with its middle at y since the last clear. */
		TextureRegion at(float y) {
			TextureRegion found = null;
			for (int i = 0; i < regions.size(); i++)
				if (middles.get(i) == y)
					found = regions.get(i);
			return found;
		}
	}

	static int land(SlotWheel w, NotingBatch batch) {
		int frames = 0;
		while (!w.update(batch, 0.05f))
			assertTrue(++frames < 2000);
		return frames;
	}

	/** A reel lands on the symbol its spin named, shown on the middle line, and a stopped reel waits. */
	@Test
	public void slotWheelLandsOnItsResult() {
		toMenu();
		NotingBatch batch = new NotingBatch();
		batch.begin();
		SlotWheel w = new SlotWheel(370, 630);
		assertTrue("a new reel is at rest", w.update(batch, 0.05f));
		int last = w.currentIndex();
		for (int steps : new int[] {5, 11, 30}) {
			int r = w.spin(steps);
			assertEquals((last + steps) % 4, r);
			assertEquals(r, w.currentIndex());
			assertTrue("it turns", land(w, batch) > 10);
			batch.regions.clear();
			batch.middles.clear();
			assertTrue("it stays landed", w.update(batch, 0.05f));
			assertSame(Assets.items[r], batch.at(630));
			w.stop();
			assertFalse("stopped, it no longer reports landing", w.update(batch, 0.05f));
			last = r;
		}
		batch.end();
	}
}
