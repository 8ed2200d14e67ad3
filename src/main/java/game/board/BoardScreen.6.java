package game.board;

import core.Game;
import core.Drawable;
import core.Renderable;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import app.effects.Assets;
import app.effects.Background;
import app.effects.Creature;
import app.effects.ProfileStorage;
import app.effects.PulseSprite;
import app.effects.SoundManager;
import app.effects.TimedButton;
import util.RandomUtil;

import java.util.ArrayList;
import java.util.List;

public class BoardScreen implements Renderable, Drawable {
    // Layout/constants
    private static final int TILE_W = 12;
    private static final int TILE_H = 293;
    private static final int BOARD_PIX_W = 696;
    private static final int BOARD_PIX_H = 696;
    private static final int TIMER_DRAIN = 5000;

    private int currentScore;
    private int dropTotal;
    private int[][] goals;
    private int[][] cardLimits;
    private int[][] altColorRanges;
    private float progress;
    private boolean active = true;
    private float speed2 = 1.0F;

    final String vertexShaderSource =
            Game.files.get("data/vertexShader.glsl").readText();
    private int selectedIndex = -1;

    private boolean active2 = true;
    private int comboCount2 = 0;

    private int phase = 0;

    private long timeLeft = 120 * 1000L;

    private int combo = 0;
    private ArrayList messages = new ArrayList();

    private int rowCount = 8;
    private int columnCount = 8;
    // indexed [row][col]
    private TimedButton[][] cells;
    private List tiles;
    private long[] cooldowns;
    private int candyIndex;
    private int cascades;
    private int movesLeft;
    private int bonusState;
    private int levelType;
    private boolean doubleBonus;
    private int colorCount2;
    Background screenManager;
    private int level;
    private SpriteBatch batch;
    private PulseSprite backdrop;
    private PulseSprite frame;

    private PulseSprite overlay;

    // true if a match is still pending or a bonus step was played out
    private boolean processTurn(boolean apply) {
        cascades = 1;
        boolean match = false;
        for (int col = 0; col < columnCount; col++) {
            for (int row = 0; row < rowCount; row++) {
                // Every tile whose kind is above zero counts as a pending match; with cascades
                // reset to 1 each call, each one collects 50 points.
                if (cells[row][col].layer >= 0 && ((Creature) tiles.get(cells[row][col].layer)).kind > 0) {
                    match = true;
                    if (apply) {
                        int points = 50 * cascades;
                        ((Creature) tiles.get(cells[row][col].layer)).collect(points, false);
                    }
                }
            }
        }
        // Bonus pieces are only handed out once no tile is left pending.
        if (match) return true;
        // leftover time or moves are turned into bonus pieces, at most 10 per call
        boolean needFill = false;
        for (int i = 0; ; i++) {
            if (doubleBonus) {
                if (timeLeft <= 0) break;
            } else {
                if (movesLeft <= 0) break;
            }
            // With apply false this only probes whether any time or moves remain to convert, and
            // changes nothing.
            if (!apply) return true;
            if (doubleBonus) {
                // Each bonus piece costs 5000 ms in timed levels: 12000 ms left gives pieces at
                // 7000, 2000 and then -3000, clamped to 0, so three pieces.
                timeLeft -= TIMER_DRAIN;
            } else {
                movesLeft--;
            }
            spawnPiece(i);
            if (i == 0) {
                // The sound plays once per call, not once per piece.
                SoundManager.play(3);
            }
            needFill = true;
            if (doubleBonus) {
                if (timeLeft <= 0) {
                    timeLeft = 0;
                    break;
                }
            } else {
                if (movesLeft <= 0) {
                    movesLeft = 0;
                    break;
                }
            }
            // Caps one call at 10 pieces; callers that loop on the result keep converting what
            // remains.
            if (i + 1 >= 10) break;
        }
        return needFill;
    }

    /**
     * When ignoreShadow is true a shadowed tile never matches; when false the shadow flag is not
     * checked. A negative index, as for an empty cell, never matches.
     */
    private boolean isKindAt(int index, int kind, boolean ignoreShadow) {
        if (index >= 0 && ignoreShadow && !((Creature) tiles.get(index)).shadowed && ((Creature) tiles.get(index)).animIndex == kind) {
            return true;
        }
        return index >= 0 && !ignoreShadow && ((Creature) tiles.get(index)).animIndex == kind;
    }

    private void fillEmptyCells() {
        List newlyCreatedList = new ArrayList();
        for (int col = 0; col < columnCount; col++) {
            for (int row = 0; row >= 0; row--) {
                // The column is still cooling down from its last spawn, so nothing new enters it
                // yet.
                if (cooldowns[col] > Assets.startTime) break;
                if (cells[row][col].active) break;
                if (cells[row][col].layer == -1) {
                    boolean shouldCreate = true;
                    for (int k = row - 1; k >= 0; k--) {
                        // A pressed cell above this one blocks the refill.
                        if (cells[k][col].pressed) shouldCreate = false;
                    }
                    if (!shouldCreate) continue;
                    for (int t = 0; t < tiles.size(); t++) {
                        // Tiles in mode 10 are out of play and serve as the pool that new pieces
                        // are drawn from; if reinitialize refuses one, the next is tried.
                        if (((Creature) tiles.get(t)).mode == 10) {
                            Creature c = ((Creature) tiles.get(t));
                            int centerX = cells[row][col].centerX;
                            int centerY = 200;
                            int colorKind = RandomUtil.range(cardLimits[col][0], cardLimits[col][1]);
                            if (c.reinitialize(centerX, centerY, row, col, colorKind, candyIndex,
                                    false, true)) {
                                if (levelType == 3) {
                                    for (int m = 0; m < goals.length; m++) {
                                        // A goal piece drops only after the score passes a share
                                        // of dropTotal proportional to the goals already placed;
                                        // with dropTotal 3000, goals[m][2] 3 and goals[m][3] 1 the
                                        // bar is 1000, using integer division.
                                        if (goals[m][3] < goals[m][2] && goals[m][3] == goals[m][2] - goals[m][1] &&
                                                currentScore > dropTotal * goals[m][3] / goals[m][2]) {
                                            goals[m][3] += 1;
                                            ((Creature) tiles.get(t)).animIndex = goals[m][0];
                                            break;
                                        }
                                    }
                                }
                                // Holds this column for 100 past Assets.startTime before it may
                                // spawn again.
                                cooldowns[col] = Assets.startTime + 100;
                                candyIndex++;
                                cells[row][col].layer = t;
                                newlyCreatedList.add(t);
                                break;
                            }
                        }
                    }
                }
            }
        }
        // With at least 8 new tiles, two of them become the extra kind colorCount2 + 1; removing
        // each pick keeps the two distinct, and resetting bonusState makes this happen once.
        if (bonusState == 10 && !newlyCreatedList.isEmpty() && newlyCreatedList.size() >= 8) {
            for (int j = 0; j < 2; j++) {
                int i = RandomUtil.range(0, newlyCreatedList.size() - 1);
                ((Creature) tiles.get((int) newlyCreatedList.get(i))).animIndex =
                        colorCount2 + 1;
                newlyCreatedList.remove(i);
            }
            bonusState = 0;
        }
    }

    private void loadLevel() {
        tiles.clear();
        // 696 / 8 gives 87 per cell, so column 0 is centered at x 87/2 + 12 = 55 and row 0 at y 43
        // + 293 = 336.
        int cellW = BOARD_PIX_W / columnCount;
        int cellH = BOARD_PIX_H / rowCount;
        Creature c = null;
        int[][] initialConfig = new int[][]{{2, 1, 1}, {5, 1, 1},
                {10, 1, 1}, {13, 1, 1}, {18, 1, 1}, {21, 1, 1},
                {25, 1, 1}, {27, 1, 1}, {28, 1, 1}, {30, 1, 1}, {32, 1, 1}, {39, 1, 1}};
        String levelString = ProfileStorage.loadStageText(level);
        String initConfigString = ProfileStorage.loadTutorialText(level);
        // Without stage text every column draws from all colorCount2 colors; this table has
        // exactly 8 columns, so columnCount must stay 8.
        if (levelString == null) {
            levelType = 10;
            cardLimits =
                    new int[][]{{0, colorCount2 - 1}, {0, colorCount2 - 1}, {0,
                            colorCount2 - 1}, {0, colorCount2 - 1},
                            {0, colorCount2 - 1}, {0, colorCount2 - 1}, {0, colorCount2 - 1}
                            , {0, colorCount2 - 1}};
        }
        String[] initConfigArray = null;
        // Tutorial text is a comma list of kinds read at candyIndex, which advances once per cell;
        // a negative entry falls back to a random color.
        if (level < 5 && initConfigString != null) {
            selectedIndex = level;
            initConfigArray = initConfigString.split(",");
        }
        if (levelType < 10) {
            // sections: header; goals; column color ranges; then one line per preset cell
            String[] levelArray = levelString.split(";");
            String[] s2 = levelArray[0].split(",");
            // Header fields: level type, 1 for timed or else move-limited, seconds or moves,
            // dropTotal, goal count, preset cell count.
            levelType = Integer.parseInt(s2[0]);
            if (Integer.parseInt(s2[1]) == 1) {
                doubleBonus = true;
                // Seconds become milliseconds: 90 gives 90000.
                timeLeft = Integer.parseInt(s2[2]) * 1000;
            } else {
                doubleBonus = false;
                movesLeft = Integer.parseInt(s2[2]);
            }
            dropTotal = Integer.parseInt(s2[3]);
            if (levelType == 0) {
                goals = new int[1][2];
            } else if (levelType == 1 || levelType == 3) {
                goals = new int[Integer.parseInt(s2[4])][4];
                String[] s3 = levelArray[1].split(",");
                for (int i = 0; i < goals.length; i++) {
                    // Goals are read as pairs of kind and count.
                    goals[i][0] = Integer.parseInt(s3[i * 2]);
                    goals[i][1] = Integer.parseInt(s3[i * 2 + 1]);
                    goals[i][2] = Integer.parseInt(s3[i * 2 + 1]);
                }
            }
            cardLimits = new int[columnCount][2];
            String[] s4 = levelArray[2].split(",");
            if (s4.length > 1) {
                for (int i = 0; i < cardLimits.length; i++) {
                    cardLimits[i][0] = Integer.parseInt(s4[i * 2]);
                    cardLimits[i][1] = Integer.parseInt(s4[i * 2 + 1]);
                }
                // After the 16 values of 8 column min/max pairs come triples of min, max and start
                // row; 40 values give (40 - 16) / 3 = 8 triples, and the board reads one per
                // column.
                if (s4.length > 16) {
                    altColorRanges = new int[(s4.length - 16) / 3][3];
                    for (int i = 0; i < altColorRanges.length; i++) {
                        altColorRanges[i][0] = Integer.parseInt(s4[16 + i * 3]);
                        altColorRanges[i][1] = Integer.parseInt(s4[17 + i * 3]);
                        altColorRanges[i][2] = Integer.parseInt(s4[18 + i * 3]);
                    }
                }
            } else {
                cardLimits = new int[][]{{0, colorCount2 - 1}, {0, colorCount2 - 1},
                        {0, colorCount2 - 1}, {0, colorCount2 - 1}, {0,
                        colorCount2 - 1}, {0, colorCount2 - 1}, {0, colorCount2 - 1}, {0,
                        colorCount2 - 1}};
            }
            if (Integer.parseInt(s2[5]) > 0) {
                initialConfig = new int[Integer.parseInt(s2[5])][3];
                for (int i = 0; i < initialConfig.length; i++) {
                    // Preset cells follow the three fixed sections, one line each: cell, type,
                    // value.
                    String[] s5 = levelArray[i + 3].split(",");
                    initialConfig[i][0] = Integer.parseInt(s5[0]);
                    initialConfig[i][1] = Integer.parseInt(s5[1]);
                    initialConfig[i][2] = Integer.parseInt(s5[2]);
                }
            } else {
                initialConfig = null;
            }
        }
        int index = 0;
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < columnCount; col++) {
                if (initConfigArray != null && Integer.parseInt(initConfigArray[candyIndex]) >= 0) {
                    c = new Creature(col * cellW + (cellW / 2 + TILE_W), row * cellH + (cellH / 2 + TILE_H),
                            cellW, cellH, row, col,
                            0.95f, Integer.parseInt(initConfigArray[candyIndex]),
                            candyIndex, false);
                } else {
                    // From the triple's start row down, a column draws from its alternate color
                    // range instead.
                    if (altColorRanges != null && row >= altColorRanges[col][2]) {
                        c = new Creature(cellW / 2 + TILE_W + col * cellW,
                                cellH / 2 + TILE_H + row * cellH,
                                cellW, cellH, row, col, 0.95f,
                                RandomUtil.range(altColorRanges[col][0], altColorRanges[col][1])
                                , candyIndex, false);
                    } else {
                        c = new Creature(cellW / 2 + TILE_W + col * cellW,
                                cellH / 2 + TILE_H + row * cellH,
                                cellW, cellH, row, col, 0.95f,
                                RandomUtil.range(cardLimits[col][0], cardLimits[col][1]), candyIndex,
                                false);
                    }
                }
                candyIndex++;
                tiles.add(c);
                cells[row][col] = new TimedButton(cellW / 2 + TILE_W + col * cellW,
                        cellH / 2 + TILE_H + row * cellH, tiles.size() - 1);
                if (levelType == 10) {
                    // Entries are int[]{cell, type, value} with cell = rowCount * row + col; index
                    // only advances on a hit, so entries must be in ascending cell order or later
                    // ones are never reached.
                    if (index < messages.size() && ((int[]) messages.get(index))[0] == rowCount * row + col) {
                        if (((int[]) messages.get(index))[1] == 1) {
                            cells[row][col].pressed = true;
                            ((Creature) tiles.get(cells[row][col].layer)).mode = 10;
                            // Cleared only after the tile was set to mode 10, since that lookup
                            // goes through layer.
                            cells[row][col].layer = -1;
                            cells[row][col].active = true;
                        }
                        if (((int[]) messages.get(index))[1] == 2) {
                            ((Creature) tiles.get(cells[row][col].layer)).mode = 10;
                            // The tile was already moved to mode 10 through layer above; layer is
                            // cleared after that.
                            cells[row][col].pressed = true;
                            cells[row][col].active = true;
                            cells[row][col].layer = -1;
                            // Type 2 is an empty, blocked cell that also carries a count.
                            cells[row][col].pendingCount = ((int[]) messages.get(index))[2];
                        }
                        if (((int[]) messages.get(index))[1] == 3 || ((int[]) messages.get(index))[1] == 6) {
                            ((Creature) tiles.get(cells[row][col].layer)).addShadow(0);
                        }
                        if (((int[]) messages.get(index))[1] == 4 || ((int[]) messages.get(index))[1] == 7) {
                            ((Creature) tiles.get(cells[row][col].layer)).addShadow(1);
                            // Shadow 1 also presses the cell, which blocks refills of cells below
                            // it.
                            cells[row][col].pressed = true;
                        }
                        if (((int[]) messages.get(index))[1] == 5 || ((int[]) messages.get(index))[1] == 6
                                || ((int[]) messages.get(index))[1] == 7) {
                            cells[row][col].delay = ((int[]) messages.get(index))[2];
                            if (levelType == 0) {
                                // In type 0 levels each delay value is added to the single goal
                                // total.
                                goals[0][0] += ((int[]) messages.get(index))[2];
                            }
                        }
                        index++;
                    }
                }
                else if (initialConfig != null && index < initialConfig.length) {
                    // Same cell codes as above; index only advances on a hit, so presets must be
                    // sorted by cell.
                    if (initialConfig[index][0] == rowCount * row + col) {
                        if (initialConfig[index][1] == 1) {
                            cells[row][col].pressed = true;
                            ((Creature) tiles.get(cells[row][col].layer)).mode = 10;
                            cells[row][col].layer = -1;
                            cells[row][col].active = true;
                        }
                        if (initialConfig[index][1] == 2) {
                            ((Creature) tiles.get(cells[row][col].layer)).mode = 10;
                            cells[row][col].pressed = true;
                            cells[row][col].active = true;
                            cells[row][col].layer = -1;
                            cells[row][col].pendingCount = initialConfig[index][2];
                        }
                        if (initialConfig[index][1] == 3 || initialConfig[index][1] == 6) {
                            ((Creature) tiles.get(cells[row][col].layer)).addShadow(0);
                        }
                        if (initialConfig[index][1] == 4 || initialConfig[index][1] == 7) {
                            ((Creature) tiles.get(cells[row][col].layer)).addShadow(1);
                            cells[row][col].pressed = true;
                        }
                        if (initialConfig[index][1] == 5 || initialConfig[index][1] == 6 || initialConfig[index][1] == 7) {
                            cells[row][col].delay = initialConfig[index][2];
                            if (levelType == 0) {
                                goals[0][0] += initialConfig[index][2];
                            }
                        }
                        // Type 9 presets a goal piece and counts it as already placed for its
                        // goal.
                        if (initialConfig[index][1] == 9) {
                            ((Creature) tiles.get(cells[row][col].layer)).animIndex = initialConfig[index][2];
                            for (int i = 0; i < goals.length; i++) {
                                if (goals[i][0] == initialConfig[index][2]) {
                                    goals[i][3] += 1;
                                    break;
                                }
                            }
                        }
                        index++;
                    }
                }
            }
        }
        while (true) {
            boolean needFill = resolveMatches(true);
            if (!needFill) break;
        }
    }

    private void updateCells() {
        for (int col = 0; col < columnCount; col++) {
            for (int row = 0; row < rowCount; row++) {
                // Only movable tiles with kind at or below zero and animIndex below 8 are
                // re-rolled; higher animIndex pieces keep their kind, and variant is carried over.
                if (isMovable(cells[row][col].layer)) {
                    if (((Creature) tiles.get(cells[row][col].layer)).kind <= 0
                            && ((Creature) tiles.get(cells[row][col].layer)).animIndex < 8) {
                        if (altColorRanges != null && row >= altColorRanges[col][2]) {
                            ((Creature) tiles.get(cells[row][col].layer)).reinitialize(cells[row][col].centerX,
                                    cells[row][col].centerY, row, col, RandomUtil.range(altColorRanges[col][0],
                                            altColorRanges[col][1]),
                                    ((Creature) tiles.get(cells[row][col].layer)).variant, false, false);
                        } else {
                            ((Creature) tiles.get(cells[row][col].layer)).reinitialize(cells[row][col].centerX,
                                    cells[row][col].centerY, row, col, RandomUtil.range(cardLimits[col][0],
                                            cardLimits[col][1]),
                                    ((Creature) tiles.get(cells[row][col].layer)).variant, false, false);
                        }
                    }
                }
            }
        }
        // combo is bumped once per call, before matches are resolved.
        combo++;
        boolean needFill2;
        do {
            needFill2 = resolveMatches(true);
        } while (needFill2);
        resolveBoard();
    }

    @Override
    public void handleEvent(int state, int tag) {

    }
}
