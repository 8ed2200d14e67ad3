package game.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.ixdabex.lcm.AndroidLauncher;

import app.effects.Assets;
import app.effects.Background;
import app.effects.Creature;
import app.effects.GameProfile;
import app.effects.TimedButton;
import harness.GameHarness;

/**
 * The board's job, played from the launcher: the built-in level, swaps, hints, the level-10 floor
 * editor, the pause menu, running out of moves and the result screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {

	/** A board with no run; swapping (7,2) with (7,3) makes 0,0,0 in row 7, whose fall makes 1,1,1. */
	static final int[][] CASCADE = {
			{0, 2, 4, 0, 2, 4, 0, 2}, {1, 3, 5, 1, 3, 5, 1, 3}, {2, 4, 0, 2, 4, 0, 2, 4},
			{3, 5, 1, 3, 5, 1, 3, 5}, {4, 0, 2, 4, 0, 2, 4, 0}, {5, 1, 3, 5, 1, 3, 5, 1},
			{0, 1, 1, 0, 2, 4, 0, 2}, {0, 0, 1, 0, 3, 5, 1, 3}};

	GameHarness game;
	BoardScreen board;

	// ---- helper: private board state, set and read the way the board's own code does ----

	static Field field(String name) throws Exception {
		Field f = BoardScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(BoardScreen b, String name) throws Exception {
		return field(name).get(b);
	}

	static int num(BoardScreen b, String name) throws Exception {
		return ((Number) get(b, name)).intValue();
	}

	static void set(BoardScreen b, String name, Object value) throws Exception {
		field(name).set(b, value);
	}

	static Object call(BoardScreen b, String name, Object... args) throws Exception {
		for (Method m : BoardScreen.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(b, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@SuppressWarnings("unchecked")
	static List<Creature> tiles(BoardScreen b) throws Exception {
		return (List<Creature>) get(b, "tiles");
	}

	static TimedButton[][] cells(BoardScreen b) throws Exception {
		return (TimedButton[][]) get(b, "cells");
	}

	static Creature tile(BoardScreen b, int row, int col) throws Exception {
		int layer = cells(b)[row][col].tileIndex;
		return layer < 0 ? null : tiles(b).get(layer);
	}

	/** Gives every tile on the board the color in colors[row][col] (editor "cards" style). */
	static void paint(BoardScreen b, int[][] colors) throws Exception {
		for (int r = 0; r < colors.length; r++)
			for (int c = 0; c < colors[r].length; c++)
				tile(b, r, c).animIndex = colors[r][c];
	}

	static int[][] colors(BoardScreen b) throws Exception {
		int[][] out = new int[8][8];
		for (int r = 0; r < 8; r++)
			for (int c = 0; c < 8; c++)
				out[r][c] = tile(b, r, c) == null ? -1 : tile(b, r, c).animIndex;
		return out;
	}

	static int x(int col) {
		return 55 + col * 87;
	}

	static int y(int row) {
		return 336 + row * 87;
	}

	/** Starts the launcher and, once the menu is up, opens stage 1's board as GameScreen's Play does. */
	public static BoardScreen open(GameHarness g) throws Exception {
		g.runUntil(MenuScreen.class, 10000);
		Background bg = (Background) g.activity.getApplicationListener();
		bg.setScreen(new BoardScreen(bg, 0));
		return (BoardScreen) g.screen();
	}

	/** Runs the intro until the game clock starts and the board takes touches. */
	static void play(GameHarness g) throws Exception {
		until(g, 10000, () -> Assets.gameClock != 0);
		g.run(100);
	}

	/** Drags the tile at (row, col) by (dx, dy) and releases it above the board. */
	static void drag(GameHarness g, int row, int col, int dx, int dy) {
		g.touchDown(x(col), y(row));
		g.touchDragged(x(col) + dx, y(row) + dy);
		g.touchUp(360, 250);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/** Runs the game in 50 ms steps until the check holds, failing after ms. */
	static void until(GameHarness g, long ms, Check check) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!check.ok()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			g.run(50);
		}
	}

	/** Whether the board is at rest: every tile settled and no hint search blocked. */
	static boolean settled(BoardScreen b) throws Exception {
		return (Boolean) get(b, "boardSettled");
	}

	/** Whether a PulseSprite field of the board has been drawn, so that it takes touches. */
	static boolean shown(BoardScreen b, String sprite) throws Exception {
		return (int) GameHarness.field(get(b, sprite), "started") != 0;
	}

	@Before
	public void setUp() throws Exception {
		ShadowLog.clear();
		game = GameHarness.start();
		GameProfile.ensureLoaded();
		GameProfile.items = new int[] {1, 1, 1, 0};
		GameProfile.maxStage = 0;
	}

	@Test
	public void launcherOpensBuiltInLevel() throws Exception {
		game.runUntil(MenuScreen.class, 10000);
		game.run(300);
		game.tap(360, 670); // Play
		game.run(700);
		assertTrue(game.screen() instanceof GameScreen);
		for (int i = 0; i < 2 && !(game.screen() instanceof BoardScreen); i++) {
			game.tap(110, 250); // stage 1 (the first tap may only close the daily notice)
			game.run(1000);
			game.tap(360, 1000); // Play
			game.run(700);
		}
		board = (BoardScreen) game.screen();
		assertEquals(10, num(board, "levelType"));
		assertEquals(30, num(board, "movesLeft"));
		assertEquals(0, num(board, "level"));
		assertEquals(64, tiles(board).size());
	}

	@Test
	public void swapsClearAndCascadeOrGoBack() throws Exception {
		board = open(game);
		paint(board, CASCADE);
		play(game);
		Creature a = tile(board, 0, 0), b = tile(board, 1, 0);
		drag(game, 0, 0, 0, 40); // down: matches nothing
		assertEquals(a, tile(board, 1, 0));
		until(game, 1000, () -> tile(board, 0, 0) == a && settled(board));
		assertEquals(b, tile(board, 1, 0));
		assertEquals(30, num(board, "movesLeft"));

		Creature moved = tile(board, 7, 2);
		drag(game, 7, 2, 40, 0);
		assertEquals(moved, tile(board, 7, 3));
		// 3 tiles at 50, then the 3 of the cascade at 100
		until(game, 4000, () -> num(board, "currentScore") >= 450 && settled(board));
		assertEquals(29, num(board, "movesLeft"));
		assertTrue(num(board, "cascades") >= 2);
		for (int c = 0; c < 8; c++)
			for (int r = 0; r < 8; r++)
				assertTrue(tile(board, r, c) != null);
	}

	@Test
	public void idleBoardHintsAMove() throws Exception {
		board = open(game);
		paint(board, CASCADE);
		play(game);
		until(game, 4000, () -> Assets.gameClock > ((Number) get(board, "hintAtMs")).longValue());
		String hint = "";
		for (int r = 0; r < 8; r++)
			for (int c = 0; c < 8; c++)
				if (tile(board, r, c).highlighted) hint += r + "," + c + " ";
		assertEquals("7,0 7,1 7,3 ", hint);
	}

	@Test
	public void tapInLevel10EditsTheFloor() throws Exception {
		board = open(game);
		play(game);
		Creature before = tiles(board).get(0);
		game.tap(x(3), y(2));
		assertTrue(cells(board)[2][3].blocked);
		assertEquals(-1, cells(board)[2][3].tileIndex);
		assertNotSame(before, tiles(board).get(0));
		game.tap(x(3), y(2));
		String log = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.msg.startsWith("floor size:")) log += item.msg + "\n";
		assertEquals("floor size:1 data:{19, 1, 1};\nfloor size:1 data:{19, 2, 1};\n", log);
		// Card editing (types above 10): a tap on the empty cell changes nothing, one on a tile
		// steps its card.
		set(board, "levelType", 11);
		int[] range = ((int[][]) get(board, "cardLimits"))[4];
		int card = tile(board, 2, 4).animIndex;
		game.tap(x(3), y(2));
		game.tap(x(4), y(2));
		assertEquals(card < range[1] ? card + 1 : range[0], tile(board, 2, 4).animIndex);
	}

	@Test
	public void gumCellRefillsOnceItsGumPopsAndItsCandyClears() throws Exception {
		board = open(game);
		play(game);
		for (int i = 0; i < 6; i++)
			game.tap(x(3), y(2)); // floor types 1, 2 (three counts), 3, then 4: gum
		assertTrue(tile(board, 2, 3).shadowed);
		assertTrue(cells(board)[2][3].blocked);
		paint(board, CASCADE);
		tile(board, 1, 2).animIndex = 2;
		tile(board, 2, 4).animIndex = 2;
		drag(game, 1, 2, 0, 40); // makes 2, 2, 2 in row 2 across the gum, which pops
		until(game, 3000, () -> !tile(board, 2, 3).shadowed && settled(board));
		assertFalse(cells(board)[2][3].blocked);
		Creature candy = tile(board, 2, 3);
		call(board, "activate", cells(board)[2][0].tileIndex, 0, -1); // a row clear then takes its candy
		until(game, 3000, () -> tile(board, 2, 3) != null && tile(board, 2, 3) != candy && settled(board));
	}

	@Test
	public void pauseButtonOpensMenuWithResumeAndReplay() throws Exception {
		board = open(game);
		play(game);
		game.tap(655, 100); // pause
		assertTrue((Boolean) get(board, "pauseMenuShown"));
		game.tap(360, 600); // Resume
		assertFalse((Boolean) get(board, "pauseMenuShown"));
		set(board, "movesLeft", 12);
		set(board, "currentScore", 700);
		game.tap(655, 100);
		game.tap(150, 760); // Replay
		assertFalse((Boolean) get(board, "pauseMenuShown"));
		assertEquals(30, num(board, "movesLeft"));
		assertEquals(0, num(board, "currentScore"));
		assertTrue(num(board, "elapsed") < 2000);
		assertEquals(board, game.screen());
	}

	@Test
	public void backKeyAfterIntroPausesAndMenuLeavesForTheMap() throws Exception {
		board = open(game);
		game.run(500);
		game.pressBack();
		assertFalse((Boolean) get(board, "pauseMenuShown"));
		play(game);
		int shaders = ShaderProgram.getNumManagedShaderPrograms();
		set(board, "customShader", true); // a tutorial step's mask, drawn every frame
		game.run(300);
		assertEquals(shaders, ShaderProgram.getNumManagedShaderPrograms());
		game.pressBack();
		assertTrue((Boolean) get(board, "pauseMenuShown"));
		game.tap(570, 760); // Menu
		game.run(300);
		assertEquals(board, game.screen());
		game.run(500);
		assertTrue(game.screen() instanceof GameScreen);
		// The board's batch and mask shader are released; the map has its own batch.
		assertEquals(shaders - 1, ShaderProgram.getNumManagedShaderPrograms());
	}

	/** Plays the cascade swap with one move left; the out-of-moves banner offers item 3 if one is left. */
	void runOutOfMoves() throws Exception {
		set(board, "movesLeft", 1);
		paint(board, CASCADE);
		drag(game, 7, 2, 40, 0);
		until(game, 1000, () -> num(board, "phase") == 1);
		assertEquals(0, num(board, "movesLeft"));
		if (GameProfile.items[2] > 0) until(game, 5000, () -> shown(board, "yesButton"));
	}

	/** Waits for the result's buttons. */
	void result() throws Exception {
		until(game, 8000, () -> num(board, "phase") >= 10);
		game.run(100);
	}

	@Test
	public void outOfMovesOffersItem3ThenResultMenu() throws Exception {
		board = open(game);
		paint(board, CASCADE);
		play(game);
		runOutOfMoves();
		game.tap(260, 1050); // Yes
		assertEquals(0, num(board, "phase"));
		assertEquals(3, num(board, "movesLeft"));
		assertEquals(0, GameProfile.items[2]);

		until(game, 3000, () -> settled(board));
		runOutOfMoves(); // no item left: straight on to the result
		result();
		assertFalse(shown(board, "yesButton"));
		game.tap(570, 960); // Next: stage 2 is locked
		assertTrue(num(board, "phase") >= 10);
		game.tap(360, 1000); // Menu
		assertEquals(board, game.screen());
		game.run(700);
		assertTrue(game.screen() instanceof GameScreen);
	}

	@Test
	public void resultReplaysAndGoesOnToAnUnlockedStage() throws Exception {
		board = open(game);
		paint(board, CASCADE);
		play(game);
		runOutOfMoves();
		game.tap(460, 1050); // No
		result();
		assertEquals(1, GameProfile.items[2]);
		InterstitialAd ad = AndroidLauncher.interstitialAd;
		game.tap(150, 960); // Replay, which shows an interstitial
		assertEquals(0, num(board, "phase"));
		assertEquals(30, num(board, "movesLeft"));
		assertEquals(0, num(board, "currentScore"));
		assertTrue(ad.isShown());
		ad.dismiss();
		play(game);
		runOutOfMoves();
		game.tap(460, 1050);
		result();
		GameProfile.maxStage = 1;
		game.tap(570, 960); // Next
		assertEquals(1, num(board, "level"));
		assertEquals(0, num(board, "phase"));
		assertEquals(30, num(board, "movesLeft"));
	}
}
