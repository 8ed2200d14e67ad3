package game.board;

import core.Drawable;
import core.Game;
import core.Renderable;
import app.effects.Assets;
import app.effects.Creature;
import app.effects.EffectEmitter;
import app.effects.FloatingLabel;
import app.effects.FrameAnimation;
import app.effects.PulseSprite;
import app.effects.SpriteEffect;
import app.effects.TimedButton;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Screen for one match-3 level. It holds the grid, its tiles, the moves or time counters, the hint
 * search and the result screen.
 */
public class BoardScreen implements Renderable, Drawable {

    /**
     * Static, so the list is shared by every instance and outlives any single level.
     */
    public static final List effects = new ArrayList();

    private boolean active = true;

    private boolean customShader = false;

    /**
     * Both shader sources are read through Game.files when the screen is constructed.
     */
    final String vertexShaderSource = Game.files.open("data/vertexShader.glsl").readString();
    final String pixelShaderSource = Game.files.open("data/pixelShader.glsl").readString();

    private int selectedIndex = -1;
    private boolean active2 = true;

    private SpriteEffect banner;
    private int comboCount2 = 0;
    private float fadeAlpha;
    private PulseSprite backdrop;
    private PulseSprite background;
    private PulseSprite flashSprite;
    private PulseSprite bottomLayer;
    private PulseSprite frame;
    private PulseSprite overlay;

    private int phase = 0;
    /**
     * Starts at 120000. startLevel ends a timed level once it is no longer above zero.
     */
    private long timeLeft = 120000L;
    private long elapsed = 0L;
    private long cascadeTimerMs = 0L;
    private long bonusDeadline = 0L;
    private int combo = 0;

    private long bonusUntilMs = 0L;
    private long animEnd = 0L;
    private long comboTimeMs = 0L;

    private boolean scoreSaved = false;
    private int currentScore;
    private float displayScore;
    private int comboCount;
    private int hintIndex;
    private int bonusCount2;
    private String title;
    private int dropTotal;
    private int[][] goals;
    private int[][] altColorRanges;
    private FrameAnimation cellAtlas;

    private float speed = 1.0f;

    /** Number of rows in match-3 grid */
    private int rowCount = 8;
    /** Number of columns in match-3 grid */
    private int columnCount = 8;

    /**
     * Indexed [row][col]. layer is an index into tiles, or -1 for an empty cell, and is checked
     * before any lookup where it may be empty.
     */
    private TimedButton[][] cells;

    private List tiles;
    /**
     * One entry per column, rebuilt by resetState.
     */
    private long[] cooldowns;

    private List fallingList;
    private List effects2;
    private List animations;

    private EffectEmitter[] obstacles;

    private int lastSelected;

    private int candyIndex;
    private boolean animating;
    private boolean hasMoves;

    private int cascades;
    private int movesLeft;
    private int bonusCount;

    private boolean animating2;
    private int levelType;

    /**
     * When true, the level is timed: running out of time ends it and the outOfTime banner is
     * shown.
     */
    private boolean doubleBonus;
    private SpriteBatch batch;

    /**
     * Runs once the board has settled: finishes a won level, and otherwise looks for a
     * possible move to hint at, reacting when none is left.
     */
    private void checkForMoves() {
        // hasMoves stays true only when the board is at rest. Every tile must be settled, none in
        // mode 5 or 3, none already highlighted, and no top-row cell empty and inactive. Every
        // later step is gated on it.
        this.hasMoves = true;
        ArrayList arrayList = new ArrayList();
        ArrayList arrayList2 = new ArrayList();
        // The loop stops at the first tile that fails, so the two lists are complete only when
        // hasMoves survives. That is the only case in which they are read.
        for (int i = 0; i < this.tiles.size(); i++) {
            if (!isSettled(i) || ((Creature) this.tiles.get(i)).mode == 5 || ((Creature) this.tiles.get(i)).mode == 3 || ((Creature) this.tiles.get(i)).highlighted) {
                this.hasMoves = false;
                break;
            }
            if (((Creature) this.tiles.get(i)).phase > 0) {
                arrayList2.add(Integer.valueOf(i));
            }
            if (((Creature) this.tiles.get(i)).mode == 4) {
                arrayList.add(Integer.valueOf(i));
            }
        }
        for (int i2 = 0; i2 < this.columnCount; i2++) {
            TimedButton timedButton = this.cells[0][i2];
            if (timedButton.layer == -1 && !timedButton.active) {
                this.hasMoves = false;
                break;
            }
        }
        // All mode 4 tiles are collected at once and counted as one cascade. hasMoves is cleared
        // so the end-of-level and hint steps wait for the board to settle again.
        if (arrayList.size() > 0 && this.hasMoves) {
            this.cascades++;
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                ((Creature) this.tiles.get(((Integer) it.next()).intValue())).collect(0, false);
            }
            this.hasMoves = false;
        }
        // In phase 3 a settled board finishes a won level. While processTurn(true) returns true,
        // phase stays 3 and the next call tries again. When it returns false, the score against
        // dropTotal decides whether records are saved or the win is withdrawn.
        if (this.phase == 3 && this.hasMoves) {
            if (this.scoreSaved) {
                if (!processTurn(true)) {
                    if (this.currentScore >= this.dropTotal) {
                        saveRecords();
                    } else {
                        this.scoreSaved = false;
                    }
                    this.phase = 4;
                }
            } else {
                this.phase = 4;
            }
        }
        if (this.hasMoves && this.phase == 0) {
            int bonus = this.bonusCount;
            // bonusCount rises by one per settled check, up to half of movesLeft. For example, 30
            // moves lets it reach 15.
            if (bonus < this.movesLeft / 2) {
                this.bonusCount++;
            }
            // The first two tiles with phase above zero are swapped here and swapped again with
            // the same arguments after the search. The hint search therefore runs with those two
            // exchanged.
            if (arrayList2.size() >= 2) {
                swapPieces(((Integer) arrayList2.get(0)).intValue(), ((Integer) arrayList2.get(1)).intValue(), false);
            }
            // Look for a swap that would make a match and highlight its tiles as a hint
            boolean moveFound = false;
            // Columns are scanned left to right and rows bottom up. Every success leaves through
            // break search, so only the first pattern found is highlighted.
            search:
            for (int col = 0; col < this.columnCount; col++) {
                for (int row = this.rowCount - 1; row >= 0; row--) {
                    int layer = this.cells[row][col].layer;
                    if (layer >= 0) {
                        // A kind 5 or 8 tile is a move with any movable orthogonal neighbour. The
                        // tile above also needs an animIndex below 8.
                        if (((Creature) this.tiles.get(layer)).kind == 5 || ((Creature) this.tiles.get(this.cells[row][col].layer)).kind == 8) {
                            int prevRow = row - 1;
                            if (prevRow >= 0 && isMovable(this.cells[prevRow][col].layer) && ((Creature) this.tiles.get(this.cells[prevRow][col].layer)).animIndex < 8) {
                                ((Creature) this.tiles.get(this.cells[row][col].layer)).highlighted = true;
                                ((Creature) this.tiles.get(this.cells[prevRow][col].layer)).highlighted = true;
                                moveFound = true;
                                break search;
                            }
                            int nextRow = row + 1;
                            if (nextRow < this.rowCount && isMovable(this.cells[nextRow][col].layer)) {
                                ((Creature) this.tiles.get(this.cells[row][col].layer)).highlighted = true;
                                ((Creature) this.tiles.get(this.cells[nextRow][col].layer)).highlighted = true;
                                moveFound = true;
                                break search;
                            }
                            int prevCol = col - 1;
                            if (prevCol >= 0 && isMovable(this.cells[row][prevCol].layer)) {
                                ((Creature) this.tiles.get(this.cells[row][col].layer)).highlighted = true;
                                ((Creature) this.tiles.get(this.cells[row][prevCol].layer)).highlighted = true;
                                moveFound = true;
                                break search;
                            }
                            int nextCol = col + 1;
                            if (nextCol < this.columnCount && isMovable(this.cells[row][nextCol].layer)) {
                                ((Creature) this.tiles.get(this.cells[row][col].layer)).highlighted = true;
                                ((Creature) this.tiles.get(this.cells[row][nextCol].layer)).highlighted = true;
                                moveFound = true;
                                break search;
                            }
                        }
                        // Two tiles of kind above zero side by side, to the right or below, count
                        // as a move. The neighbour's layer is checked for -1 before the lookup.
                        if (((Creature) this.tiles.get(this.cells[row][col].layer)).kind > 0) {
                            int nextCol = col + 1;
                            if (nextCol < this.columnCount) {
                                int neighbour = this.cells[row][nextCol].layer;
                                if (neighbour >= 0 && ((Creature) this.tiles.get(neighbour)).kind > 0) {
                                    ((Creature) this.tiles.get(this.cells[row][col].layer)).highlighted = true;
                                    ((Creature) this.tiles.get(this.cells[row][nextCol].layer)).highlighted = true;
                                    moveFound = true;
                                    break search;
                                }
                            }
                            int nextRow = row + 1;
                            if (nextRow < this.rowCount) {
                                int neighbour = this.cells[nextRow][col].layer;
                                if (neighbour >= 0 && ((Creature) this.tiles.get(neighbour)).kind > 0) {
                                    ((Creature) this.tiles.get(this.cells[row][col].layer)).highlighted = true;
                                    ((Creature) this.tiles.get(this.cells[nextRow][col].layer)).highlighted = true;
                                    moveFound = true;
                                    break search;
                                }
                            }
                        }
                        // Plain tiles are matched by animIndex through isKindAt. Each pattern is a
                        // same-type pair with a movable cell beyond it that a third matching tile
                        // could be swapped into. For example, with matches at col and col-1 and
                        // col-2 movable, a match at row±1 of col-2 or at col-3 completes the line.
                        int tileType = ((Creature) this.tiles.get(this.cells[row][col].layer)).animIndex;
                        int twoLeft = col - 2;
                        horizontal:
                        {
                            if (twoLeft >= 0 && isMovable(this.cells[row][twoLeft].layer)) {
                                int oneLeft = col - 1;
                                if (isKindAt(this.cells[row][oneLeft].layer, tileType, false)) {
                                    int nextRow = row + 1;
                                    if (nextRow < this.rowCount && isKindAt(this.cells[nextRow][twoLeft].layer, tileType, true)) {
                                        ((Creature) this.tiles.get(this.cells[nextRow][twoLeft].layer)).highlighted = true;
                                        moveFound = true;
                                    } else {
                                        int prevRow = row - 1;
                                        if (prevRow >= 0 && isKindAt(this.cells[prevRow][twoLeft].layer, tileType, true)) {
                                            ((Creature) this.tiles.get(this.cells[prevRow][twoLeft].layer)).highlighted = true;
                                            moveFound = true;
                                        } else {
                                            int threeLeft = col - 3;
                                            if (threeLeft >= 0 && isKindAt(this.cells[row][threeLeft].layer, tileType, true)) {
                                                ((Creature) this.tiles.get(this.cells[row][threeLeft].layer)).highlighted = true;
                                                moveFound = true;
                                            }
                                        }
                                    }
                                    // The pair is highlighted and the run is extended leftward
                                    // over further matches. It stops at the edge, at a mismatch,
                                    // or at a tile already highlighted, such as the one just
                                    // marked at col-3.
                                    if (moveFound) {
                                        ((Creature) this.tiles.get(this.cells[row][col].layer)).highlighted = true;
                                        ((Creature) this.tiles.get(this.cells[row][oneLeft].layer)).highlighted = true;
                                        for (int k = col - 3; k >= 0 && isKindAt(this.cells[row][k].layer, tileType, true)
                                                && !((Creature) this.tiles.get(this.cells[row][k].layer)).highlighted; k--) {
                                            ((Creature) this.tiles.get(this.cells[row][k].layer)).highlighted = true;
                                        }
                                        break search;
                                    }
                                    // A left pair that cannot be completed leaves the whole
                                    // horizontal block. The right-side and gap patterns are then
                                    // never tried for this cell, and the search goes straight to
                                    // the vertical checks.
                                    break horizontal;
                                }
                            }
                            int twoRight = col + 2;
                            if (twoRight < this.columnCount && isMovable(this.cells[row][twoRight].layer)) {
                                int oneRight = col + 1;
                                if (isKindAt(this.cells[row][oneRight].layer, tileType, false)) {
                                    int nextRow = row + 1;
                                    if (nextRow < this.rowCount && isKindAt(this.cells[nextRow][twoRight].layer, tileType, true)) {
                                        ((Creature) this.tiles.get(this.cells[nextRow][twoRight].layer)).highlighted = true;
                                        moveFound = true;
                                    } else {
                                        int prevRow = row - 1;
                                        if (prevRow >= 0 && isKindAt(this.cells[prevRow][twoRight].layer, tileType, true)) {
                                            ((Creature) this.tiles.get(this.cells[prevRow][twoRight].layer)).highlighted = true;
                                            moveFound = true;
                                        } else {
                                            int threeRight = col + 3;
                                            if (threeRight < this.columnCount && isKindAt(this.cells[row][threeRight].layer, tileType, true)) {
                                                ((Creature) this.tiles.get(this.cells[row][threeRight].layer)).highlighted = true;
                                                moveFound = true;
                                            }
                                        }
                                    }
                                    if (moveFound) {
                                        ((Creature) this.tiles.get(this.cells[row][col].layer)).highlighted = true;
                                        ((Creature) this.tiles.get(this.cells[row][oneRight].layer)).highlighted = true;
                                        for (int k = col + 3; k < this.columnCount && isKindAt(this.cells[row][k].layer, tileType, true)
                                                && !((Creature) this.tiles.get(this.cells[row][k].layer)).highlighted; k++) {
                                            ((Creature) this.tiles.get(this.cells[row][k].layer)).highlighted = true;
                                        }
                                        break search;
                                    }
                                    break horizontal;
                                }
                            }
                            // Gap pattern: a matching tile two to the right with a movable cell
                            // between. A match above or below that cell fills the gap.
                            if (twoRight < this.columnCount) {
                                int oneRight = col + 1;
                                if (isMovable(this.cells[row][oneRight].layer) && isKindAt(this.cells[row][twoRight].layer, tileType, false)) {
                                    int nextRow = row + 1;
                                    if (nextRow < this.rowCount && isKindAt(this.cells[nextRow][oneRight].layer, tileType, true)) {
                                        ((Creature) this.tiles.get(this.cells[nextRow][oneRight].layer)).highlighted = true;
                                        moveFound = true;
                                    } else {
                                        int prevRow = row - 1;
                                        if (prevRow >= 0 && isKindAt(this.cells[prevRow][oneRight].layer, tileType, true)) {
                                            ((Creature) this.tiles.get(this.cells[prevRow][oneRight].layer)).highlighted = true;
                                            moveFound = true;
                                        }
                                    }
                                    if (moveFound) {
                                        ((Creature) this.tiles.get(this.cells[row][col].layer)).highlighted = true;
                                        ((Creature) this.tiles.get(this.cells[row][twoRight].layer)).highlighted = true;
                                        for (int k = col + 3; k < this.columnCount && isKindAt(this.cells[row][k].layer, tileType, true)
                                                && !((Creature) this.tiles.get(this.cells[row][k].layer)).highlighted; k++) {
                                            ((Creature) this.tiles.get(this.cells[row][k].layer)).highlighted = true;
                                        }
                                        break search;
                                    }
                                }
                            }
                        }
                        int twoUp = row - 2;
                        if (twoUp >= 0 && isMovable(this.cells[twoUp][col].layer)) {
                            int oneUp = row - 1;
                            if (isKindAt(this.cells[oneUp][col].layer, tileType, false)) {
                                int nextCol = col + 1;
                                if (nextCol < this.columnCount && isKindAt(this.cells[twoUp][nextCol].layer, tileType, true)) {
                                    ((Creature) this.tiles.get(this.cells[twoUp][nextCol].layer)).highlighted = true;
                                    moveFound = true;
                                } else {
                                    int prevCol = col - 1;
                                    if (prevCol >= 0 && isKindAt(this.cells[twoUp][prevCol].layer, tileType, true)) {
                                        ((Creature) this.tiles.get(this.cells[twoUp][prevCol].layer)).highlighted = true;
                                        moveFound = true;
                                    } else {
                                        int threeUp = row - 3;
                                        if (threeUp >= 0 && isKindAt(this.cells[threeUp][col].layer, tileType, true)) {
                                            ((Creature) this.tiles.get(this.cells[threeUp][col].layer)).highlighted = true;
                                            moveFound = true;
                                        }
                                    }
                                }
                                if (moveFound) {
                                    ((Creature) this.tiles.get(this.cells[row][col].layer)).highlighted = true;
                                    ((Creature) this.tiles.get(this.cells[oneUp][col].layer)).highlighted = true;
                                    for (int k = row - 3; k >= 0 && isKindAt(this.cells[k][col].layer, tileType, true)
                                            && !((Creature) this.tiles.get(this.cells[k][col].layer)).highlighted; k--) {
                                        ((Creature) this.tiles.get(this.cells[k][col].layer)).highlighted = true;
                                    }
                                    break search;
                                }
                                // An upward pair that cannot be completed skips the downward and
                                // vertical gap checks for this cell and moves to the next row up.
                                continue;
                            }
                        }
                        int twoDown = row + 2;
                        if (twoDown < this.rowCount && isMovable(this.cells[twoDown][col].layer)) {
                            int oneDown = row + 1;
                            if (isKindAt(this.cells[oneDown][col].layer, tileType, false)) {
                                int nextCol = col + 1;
                                if (nextCol < this.columnCount && isKindAt(this.cells[twoDown][nextCol].layer, tileType, true)) {
                                    ((Creature) this.tiles.get(this.cells[twoDown][nextCol].layer)).highlighted = true;
                                    moveFound = true;
                                } else {
                                    int prevCol = col - 1;
                                    if (prevCol >= 0 && isKindAt(this.cells[twoDown][prevCol].layer, tileType, true)) {
                                        ((Creature) this.tiles.get(this.cells[twoDown][prevCol].layer)).highlighted = true;
                                        moveFound = true;
                                    } else {
                                        int threeDown = row + 3;
                                        if (threeDown < this.rowCount && isKindAt(this.cells[threeDown][col].layer, tileType, true)) {
                                            ((Creature) this.tiles.get(this.cells[threeDown][col].layer)).highlighted = true;
                                            moveFound = true;
                                        }
                                    }
                                }
                                if (moveFound) {
                                    ((Creature) this.tiles.get(this.cells[row][col].layer)).highlighted = true;
                                    ((Creature) this.tiles.get(this.cells[oneDown][col].layer)).highlighted = true;
                                    for (int k = row + 3; k < this.rowCount && isKindAt(this.cells[k][col].layer, tileType, true)
                                            && !((Creature) this.tiles.get(this.cells[k][col].layer)).highlighted; k++) {
                                        ((Creature) this.tiles.get(this.cells[k][col].layer)).highlighted = true;
                                    }
                                    break search;
                                }
                                // A downward pair that cannot be completed skips the vertical gap
                                // check for this cell.
                                continue;
                            }
                        }
                        // Vertical gap pattern: a matching tile two below with a movable cell
                        // between. A match left or right of that cell fills it.
                        if (twoDown < this.rowCount) {
                            int oneDown = row + 1;
                            if (isMovable(this.cells[oneDown][col].layer) && isKindAt(this.cells[twoDown][col].layer, tileType, false)) {
                                int nextCol = col + 1;
                                if (nextCol < this.columnCount && isKindAt(this.cells[oneDown][nextCol].layer, tileType, true)) {
                                    ((Creature) this.tiles.get(this.cells[oneDown][nextCol].layer)).highlighted = true;
                                    moveFound = true;
                                } else {
                                    int prevCol = col - 1;
                                    if (prevCol >= 0 && isKindAt(this.cells[oneDown][prevCol].layer, tileType, true)) {
                                        ((Creature) this.tiles.get(this.cells[oneDown][prevCol].layer)).highlighted = true;
                                        moveFound = true;
                                    }
                                }
                                if (moveFound) {
                                    ((Creature) this.tiles.get(this.cells[row][col].layer)).highlighted = true;
                                    ((Creature) this.tiles.get(this.cells[twoDown][col].layer)).highlighted = true;
                                    for (int k = row + 3; k < this.rowCount && isKindAt(this.cells[k][col].layer, tileType, true)
                                            && !((Creature) this.tiles.get(this.cells[k][col].layer)).highlighted; k++) {
                                        ((Creature) this.tiles.get(this.cells[k][col].layer)).highlighted = true;
                                    }
                                    break search;
                                }
                            }
                        }
                    }
                }
            }
            if (arrayList2.size() >= 2) {
                swapPieces(((Integer) arrayList2.get(0)).intValue(), ((Integer) arrayList2.get(1)).intValue(), false);
            }
            // This reacts only while cascadeTimerMs is zero. Once the notice sets it, later calls
            // without a move do nothing here.
            if (!moveFound && this.cascadeTimerMs == 0L) {
                // With a running clock and no combo, only the "No Move!" label is shown and
                // cascadeTimerMs is set to 1500 after Assets.startTime.
                if (Assets.startTime != 0L && this.combo <= 0) {
                    this.fallingList.add(new FloatingLabel(360, 640, 1.5f, "No Move!", 0, null));
                    this.cascadeTimerMs = Assets.startTime + 1500L;
                    return;
                }
                // combo chooses the reaction. Above 15 the level is ended, from 10 to 15
                // findMatches runs, and below 10 updateCells runs. This method never raises combo.
                int attempts = this.combo;
                if (attempts > 15) {
                    // The counter zeroed here is the one startLevel tests for this kind of level,
                    // so the level always ends there.
                    if (this.doubleBonus) {
                        this.timeLeft = 0L;
                    } else {
                        this.movesLeft = 0;
                    }
                    startLevel(false);
                    return;
                }
                if (attempts >= 10) {
                    findMatches();
                    return;
                }
                updateCells();
                return;
            }
            // A hint resets combo, and bonusUntilMs is set to 3000 after Assets.startTime.
            if (moveFound && this.phase == 0) {
                this.combo = 0;
                this.bonusUntilMs = Assets.startTime + 3000L;
            }
        }
    }

    /**
     * Ends the level once its goal is met with enough score, or once moves or time run out,
     * and sets up the result banner and buttons.
     */
    private void startLevel(boolean resetCounters) {
        // Goal rules by levelType. Type 2 always meets the goal. Type 0 meets it when goals[0][0]
        // equals goals[0][1]. Types 1 and 3 meet it when every goals[i][1] is zero or below. Any
        // other type never meets it.
        boolean goalMet = false;
        int type = this.levelType;
        if (type == 2) {
            goalMet = true;
        } else if (type == 0) {
            int[] goal = this.goals[0];
            if (goal[0] == goal[1]) {
                goalMet = true;
            }
        } else if (type == 1 || type == 3) {
            int index = 0;
            int reached = 0;
            while (index < this.goals.length) {
                if (this.goals[index][1] <= 0) {
                    reached++;
                }
                index++;
            }
            if (reached == this.goals.length) {
                goalMet = true;
            }
        }
        if (!goalMet || this.currentScore < this.dropTotal) {
            boolean timed = this.doubleBonus;
            // If the goal is not met, or the score is short, the level ends only on running out. A
            // moves level ends only when movesLeft is exactly zero. A timed level (doubleBonus)
            // ends once timeLeft is zero or below. In every other case nothing changes.
            if ((timed || this.movesLeft != 0) && (!timed || this.timeLeft > 0L)) {
                return;
            }
        }
        // scoreSaved records a win: goal met and currentScore at least dropTotal. checkForMoves
        // reads it again in phase 3.
        this.phase = 1;
        if (goalMet && this.currentScore >= this.dropTotal) {
            this.scoreSaved = true;
        } else {
            this.scoreSaved = false;
        }
        if (this.scoreSaved) {
            this.banner = new SpriteEffect(Assets.complete, 360, 600, 0.5f, 1.0f, 14);
            // Three emitters are placed at x 180, 360 and 540, with the middle one at y 270 and
            // the others at 300. Their last argument runs 11, 12, 13. obstacles needs at least
            // three slots.
            for (int i = 0; i < 3; i++) {
                if (i == 1) {
                    this.obstacles[i] = new EffectEmitter((i * 180) + 180, 270, 0, 0, 15, i + 11);
                } else {
                    this.obstacles[i] = new EffectEmitter((i * 180) + 180, 300, 0, 0, 15, i + 11);
                }
            }
        } else if (this.doubleBonus) {
            this.banner = new SpriteEffect(Assets.outOfTime, 360, 600, 0.5f, 1.0f, 14);
        } else {
            this.banner = new SpriteEffect(Assets.outOfMoves, 360, 600, 0.5f, 1.0f, 14);
        }
        // All five result buttons are built whatever the outcome.
        this.background = new PulseSprite(150, 960, Boolean.TRUE, Assets.replayButton, true);
        this.flashSprite = new PulseSprite(360, 1000, Boolean.TRUE, Assets.menuButton, true);
        this.bottomLayer = new PulseSprite(570, 960, Boolean.TRUE, Assets.nextButton, true);
        this.frame = new PulseSprite(260, 1050, Boolean.TRUE, Assets.yesButton, true);
        this.overlay = new PulseSprite(460, 1050, Boolean.TRUE, Assets.noButton, true);
        // The hint timer and all highlights are cleared so no hint stays visible over the result.
        this.bonusUntilMs = 0L;
        Iterator it = this.tiles.iterator();
        while (it.hasNext()) {
            ((Creature) it.next()).highlighted = false;
        }
    }

    /**
     * Reset all game state and entities
     */
    private void resetState() {
        // The default shader is restored and the flag cleared, so a custom shader from the last
        // level is not carried over.
        this.batch.setShader(SpriteBatch.createDefaultShader());
        this.customShader = false;
        this.selectedIndex = -1;
        // Assets.startTime is static and shared. While it is zero, checkForMoves skips the "No
        // Move!" label.
        Assets.startTime = 0L;
        this.active2 = true;
        this.elapsed = 0L;
        this.animEnd = 0L;
        this.cascadeTimerMs = 0L;
        this.bonusUntilMs = 0L;
        this.comboTimeMs = 0L;
        this.phase = 0;
        this.combo = 0;
        this.speed = 1.0f;
        this.candyIndex = 0;
        this.lastSelected = -1;
        this.animating = false;
        // Every level starts with 30 moves. This also sets the cap of 15 on bonusCount.
        this.movesLeft = 30;
        this.bonusCount = 0;
        this.scoreSaved = false;
        this.animating2 = false;
        this.cellAtlas = null;
        this.displayScore = 0.0f;
        this.currentScore = 0;
        this.comboCount = 0;
        this.hintIndex = 0;
        this.bonusCount2 = 0;
        this.cascades = 0;
        // A new array is built so there is one cooldown per column at the current columnCount.
        this.cooldowns = new long[this.columnCount];
        // effects is static, so clearing it empties the list for every BoardScreen.
        effects.clear();
        this.effects2.clear();
        this.fallingList.clear();
        this.animations.clear();
        this.tiles.clear();
        this.altColorRanges = null;
        this.banner = new SpriteEffect(360, 600, 0.5f, 1.0f, 2);
        int type = this.levelType;
        // Each goal is a pair. Type 1 gets three goals with ids 0, 1 and 2, each with 20 to go,
        // and startLevel treats a goal as reached when its count is zero or below. Type 0 gets one
        // pair. Other types keep the goals array they already had.
        if (type == 0) {
            this.goals = new int[1][2];
        } else if (type == 1) {
            this.goals = new int[3][2];
            int[] iArr = this.goals[0];
            iArr[0] = 0;
            iArr[1] = 20;
            int[] iArr2 = this.goals[1];
            iArr2[0] = 1;
            iArr2[1] = 20;
            int[] iArr3 = this.goals[2];
            iArr3[0] = 2;
            iArr3[1] = 20;
        }
        // loadLevel runs last so it starts from the cleared state above.
        loadLevel();
    }

}
