package game.board;

import static game.board.BoardTest.call;
import static game.board.BoardTest.cells;
import static game.board.BoardTest.num;
import static game.board.BoardTest.tile;
import static game.board.BoardTest.tiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.effects.Assets;
import app.effects.Creature;
import app.effects.FloatingLabel;
import app.effects.TimedButton;
import harness.GameHarness;

/**
 * The rules the board rests on, as resolveMatches and activate implement them and the How to Play
 * pages tell them: runs across and down, the specials that 4, 5 and crossing runs make and what
 * they do, a swap undone, and a board that starts without matches.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardRulesTest {

	BoardScreen b;

	@Before
	public void setUp() throws Exception {
		b = BoardTest.open(GameHarness.start());
	}

	/** A fresh level painted 2..5 with no run, then the given row, col, color triples. */
	void board(int... rowColColor) throws Exception {
		call(b, "resetState");
		for (int r = 0; r < 8; r++)
			for (int c = 0; c < 8; c++)
				tile(b, r, c).animIndex = 2 + (r + 2 * c) % 4;
		for (int i = 0; i < rowColColor.length; i += 3)
			tile(b, rowColColor[i], rowColColor[i + 1]).animIndex = rowColColor[i + 2];
	}

	/** Swaps the dragged tile with a neighbour as touchDragged does, and lands both on their cells. */
	Creature swap(int row, int col, int row2, int col2) throws Exception {
		int i = cells(b)[row][col].tileIndex, j = cells(b)[row2][col2].tileIndex;
		assertTrue((Boolean) call(b, "swapPieces", i, j, true));
		tiles(b).get(i).swapMark = 1;
		tiles(b).get(j).swapMark = 2;
		BoardTest.set(b, "swappedPair", new int[] {i, j});
		BoardTest.set(b, "cascades", 0);
		for (TimedButton[] cellRow : cells(b))
			for (TimedButton cell : cellRow)
				if (cell.tileIndex >= 0) {
					tiles(b).get(cell.tileIndex).posX = cell.centerX;
					tiles(b).get(cell.tileIndex).posY = cell.centerY;
				}
		return tiles(b).get(i);
	}

	boolean resolve(boolean recolorRuns) throws Exception {
		return (Boolean) call(b, "resolveMatches", recolorRuns);
	}

	/** The cells whose tile is in the given mode, as "row,col" pairs in board order. */
	String inMode(int mode) throws Exception {
		StringBuilder s = new StringBuilder();
		for (int r = 0; r < 8; r++)
			for (int c = 0; c < 8; c++)
				if (tile(b, r, c).mode == mode) s.append(r).append(',').append(c).append(' ');
		return s.toString().trim();
	}

	boolean hasRun() throws Exception {
		int[][] g = BoardTest.colors(b);
		for (int r = 0; r < 8; r++)
			for (int c = 0; c < 8; c++)
				if (c < 6 && g[r][c] == g[r][c + 1] && g[r][c] == g[r][c + 2]
						|| r < 6 && g[r][c] == g[r + 1][c] && g[r][c] == g[r + 2][c])
					return true;
		return false;
	}

	@Test
	public void swappedRunsAcrossAndDownClearAndCostAMove() throws Exception {
		board(7, 0, 0, 7, 1, 0, 7, 3, 0);
		Creature other = tile(b, 7, 3);
		swap(7, 2, 7, 3);
		resolve(false);
		assertEquals("7,0 7,1 7,2", inMode(5));
		assertEquals(29, num(b, "movesLeft"));
		assertEquals(0, other.swapMark);
		assertEquals(-1, ((int[]) BoardTest.get(b, "swappedPair"))[0]);

		board(5, 0, 0, 6, 0, 0, 7, 1, 0);
		swap(7, 0, 7, 1);
		resolve(false);
		assertEquals("5,0 6,0 7,0", inMode(5));
		assertEquals(29, num(b, "movesLeft"));
	}

	@Test
	public void swapThatMatchesNothingIsUndoneForFree() throws Exception {
		board();
		Creature left = tile(b, 0, 0), right = tile(b, 0, 1);
		swap(0, 0, 0, 1);
		assertFalse(resolve(false));
		assertEquals(left, tile(b, 0, 0));
		assertEquals(right, tile(b, 0, 1));
		assertEquals(0, left.column);
		assertEquals(0, left.swapMark + right.swapMark);
		assertEquals("", inMode(5));
		assertEquals(30, num(b, "movesLeft"));
	}

	@Test
	public void fourFiveCrossingAndDoubleRunsMakeSpecials() throws Exception {
		board(7, 0, 0, 7, 1, 0, 7, 3, 0, 6, 2, 0); // 4 across: clears a column
		Creature t = swap(6, 2, 7, 2);
		resolve(false);
		assertEquals("7,0 7,1 7,2 7,3", inMode(5));
		assertEquals(2, t.nextState);

		board(4, 0, 0, 5, 0, 0, 7, 0, 0, 6, 1, 0); // 4 down: clears a row
		t = swap(6, 1, 6, 0);
		resolve(false);
		assertEquals(1, t.nextState);

		board(7, 0, 0, 7, 1, 0, 7, 3, 0, 7, 4, 0, 6, 2, 0); // 5: lollipop
		t = swap(6, 2, 7, 2);
		resolve(false);
		assertEquals(5, t.nextState);

		board(7, 0, 0, 7, 1, 0, 5, 2, 0, 6, 2, 0, 7, 3, 0); // crossing runs: explosion candy
		t = swap(7, 3, 7, 2);
		resolve(false);
		assertEquals("5,2 6,2 7,0 7,1 7,2", inMode(5));
		assertEquals(4, t.nextState);
		assertEquals(1, t.reserve);
		assertEquals(29, num(b, "movesLeft"));

		board(7, 0, 0, 7, 1, 0, 6, 2, 0, 6, 3, 1, 6, 4, 1, 7, 2, 1); // two runs of 3: rainbow
		t = swap(6, 2, 7, 2);
		resolve(false);
		assertEquals("6,2 6,3 6,4 7,0 7,1 7,2", inMode(5));
		assertEquals(8, t.nextState);
		t.restart(0);
		assertEquals(8, t.kind);
		assertEquals(6, t.animIndex);
	}

	@Test
	public void specialsClearLinesNeighboursAndColors() throws Exception {
		board();
		call(b, "activate", cells(b)[4][3].tileIndex, 1, -1); // kind 2: its column
		assertEquals("0,3 1,3 2,3 3,3 5,3 6,3 7,3", inMode(5));

		board();
		call(b, "activate", cells(b)[4][3].tileIndex, 0, -1); // kind 1: its row
		assertEquals("4,0 4,1 4,2 4,4 4,5 4,6 4,7", inMode(5));

		board();
		call(b, "activate", cells(b)[4][3].tileIndex, 3, -1); // kind 4: the eight around it
		assertEquals("3,2 3,3 3,4 4,2 4,4 5,2 5,3 5,4", inMode(5));

		board(); // a lollipop swapped with a color clears that color
		Creature lolly = tile(b, 4, 3);
		lolly.nextState = 5;
		lolly.restart(0);
		swap(4, 3, 4, 4);
		resolve(false);
		for (Creature t : tiles(b))
			assertEquals(t.animIndex == 2 || t == lolly, t.mode == 5);
		assertEquals(29, num(b, "movesLeft"));

		board(); // a rainbow swapped with a color changes that color
		Creature rainbow = tile(b, 4, 3);
		rainbow.nextState = 8;
		rainbow.restart(0);
		swap(4, 3, 4, 4);
		resolve(false);
		int changed = 0;
		for (Creature t : tiles(b))
			if (t.mode == 3) {
				assertEquals(2, t.animIndex);
				assertNotEquals(2, t.nextState);
				changed++;
			}
		assertEquals(15, changed);

		board(); // a color bomb with no color given converts a color from its own column's range
		int[][] limits = (int[][]) BoardTest.get(b, "cardLimits");
		limits[3] = new int[] {2, 2};
		limits[4] = new int[] {3, 3};
		call(b, "activate", cells(b)[4][3].tileIndex, 5, -1);
		int converted = 0;
		for (Creature t : tiles(b))
			if (t.chain > 0) {
				assertEquals(2, t.animIndex);
				converted++;
			}
		assertEquals(16, converted);

		board(); // a color clear with no plain tile left stops once every color is tried
		for (Creature t : tiles(b))
			t.mode = 5;
		int bomb = cells(b)[4][3].tileIndex;
		Thread clear = new Thread(() -> {
			try {
				call(b, "activate", bomb, 4, -1);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		clear.setDaemon(true);
		clear.start();
		clear.join(5000);
		assertFalse("color clear still searching", clear.isAlive());
	}

	@Test
	public void floatingLabelsLeaveTheFontAndBatchOpaque() throws Exception {
		SpriteBatch batch = (SpriteBatch) BoardTest.get(b, "batch");
		batch.begin();
		FloatingLabel points = new FloatingLabel(360, 640, 1, "60", 0, null);
		while (!points.renderAndCheckDone(batch, 0.1f)) {
		}
		assertEquals(1, Assets.mainFont.getColor().a, 0);
		FloatingLabel name = new FloatingLabel(120, 120, 1.3f, "1", 1, Assets.items[2]);
		while (!name.renderAndCheckDone(batch, 0.1f)) {
		}
		assertEquals(1, batch.getColor().a, 0);
		assertEquals(1, Assets.mainFont.getColor().a, 0);
		batch.end();
	}

	@Test
	public void boardsStartAndRefillWithoutMatches() throws Exception {
		for (int i = 0; i < 5; i++) {
			call(b, "resetState");
			assertFalse(hasRun());
		}
		board();
		for (int r = 0; r < 8; r++)
			for (int c = 0; c < 8; c++)
				tile(b, r, c).animIndex = r % 6;
		assertTrue(hasRun());
		while (resolve(true)) {
		}
		assertFalse(hasRun());
		assertEquals("", inMode(5));
		call(b, "updateCells");
		assertFalse(hasRun());
		assertEquals("", inMode(5));
	}
}
