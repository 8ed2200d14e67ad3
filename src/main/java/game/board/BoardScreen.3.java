package game.board;

import engine.GameAssets;
import engine.Drawable;
import engine.Renderable;
import app.effects.Assets;
import app.effects.PulseSprite;
import app.effects.Creature;
import app.effects.TimedButton;
import app.effects.SoundManager;
import effects.ScorePopup;
import effects.Animator;
import java.util.ArrayList;
import java.util.List;

/**
 * Board screen that keeps a grid of cells over a list of tiles, marks a suggested match and spawns
 * goal and score effects; cells is indexed [row][column].
 */
public class BoardScreen implements Renderable, Drawable {

    /**
     * Static, so every BoardScreen instance shares this one list; clearNeighbors appends a
     * ScorePopup to it for each neighbour it releases.
     */
    public static final List effects;

    static {
        effects = new ArrayList();
    }

    private String levelName;
    private int[][] goals;
    private int[][] cardLimits;
    /**
     * Read from the file each time a BoardScreen is constructed, as part of field initialisation.
     */
    final String vertexShaderSource = GameAssets.files.open("data/vertexShader.glsl").readString();
    private long cascadeTimerMs = 0L;
    private int combo = 0;
    /**
     * rowCount bounds the first index of cells and columnCount the second; both start at 8.
     */
    private int rowCount = 8;
    private int columnCount = 8;
    private TimedButton[][] cells;
    private List tiles;
    private int[] cursor;
    private int levelType;
    private List animations;
    private PulseSprite background;
    private PulseSprite frame;
    private PulseSprite overlay;
    private PulseSprite[] levelButtons;

    private void spawnEffects() {
        if (levelType == 1) {
            // horizontal distance between goal slots depends on how many goals there are
            int spacing = 0;
            if (goals.length == 2) {
                spacing = 130;
            } else if (goals.length == 3) {
                spacing = 100;
            } else {
                spacing = 200;
            }
            for (int i = 0; i < goals.length; i++) {
                // A tile feeds goal i only when that goal's id is above 10, equals the tile kind
                // plus 10, and its remaining count is still positive.
                if (goals[i][0] > 10 && (((Creature) tiles.get(cursor[0])).kind + 10) == goals[i][0] && goals[i][1] > 0) {
                    // The animation flies from the tile's position to x = 600 - spacing * (i + 1),
                    // y = 100; with three goals that gives x = 500, 400 and 300.
                    Animator anim = new Animator((int) ((Creature) tiles.get(cursor[0])).posX, (int) ((Creature) tiles.get(cursor[0])).posY, -(spacing * (i + 1)) + 600, 100, 0.8f, 15, 500);
                    // Set to kind + 11, which is one more than the matching goal id.
                    anim.subType = ((Creature) tiles.get(cursor[0])).kind + 11;
                    anim.setTexture(Assets.digits[((Creature) tiles.get(cursor[0])).animIndex]);
                    animations.add(anim);
                }
                // The second cursor tile is tested on its own, so both swapped tiles can each
                // start an animation toward the same goal in one pass.
                if (goals[i][0] > 10 && (((Creature) tiles.get(cursor[1])).kind + 10) == goals[i][0] && goals[i][1] > 0) {
                    Animator anim2 = new Animator((int) ((Creature) tiles.get(cursor[1])).posX, (int) ((Creature) tiles.get(cursor[1])).posY, -(spacing * (i + 1)) + 600, 100, 0.8f, 15, 500);
                    anim2.subType = ((Creature) tiles.get(cursor[1])).kind + 11;
                    anim2.setTexture(Assets.digits[((Creature) tiles.get(cursor[1])).animIndex]);
                    animations.add(anim2);
                }
            }
        }
    }

    private void clearNeighbors(int x, int y) {
        // x is checked against rowCount and y against columnCount, so x is the row index; only the
        // four orthogonal neighbours are touched, never the cell itself.
        if (x - 1 >= 0 && this.cells[x - 1][y].pendingCount > 0) {
            this.cells[x - 1][y].release();
            effects.add(new ScorePopup(this.cells[x - 1][y].centerX, this.cells[x - 1][y].centerY, 0, 0, 10, 8));
            // The sound plays once per released neighbour, so up to four times per call.
            SoundManager.playSound(6);
        }
        if (x + 1 < rowCount && this.cells[x + 1][y].pendingCount > 0) {
            this.cells[x + 1][y].release();
            effects.add(new ScorePopup(this.cells[x + 1][y].centerX, this.cells[x + 1][y].centerY, 0, 0, 10, 8));
            SoundManager.playSound(6);
        }
        if (y - 1 >= 0 && this.cells[x][y - 1].pendingCount > 0) {
            this.cells[x][y - 1].release();
            effects.add(new ScorePopup(this.cells[x][y - 1].centerX, this.cells[x][y - 1].centerY, 0, 0, 10, 8));
            SoundManager.playSound(6);
        }
        if (y + 1 < columnCount && this.cells[x][y + 1].pendingCount > 0) {
            this.cells[x][y + 1].release();
            effects.add(new ScorePopup(this.cells[x][y + 1].centerX, this.cells[x][y + 1].centerY, 0, 0, 10, 8));
            SoundManager.playSound(6);
        }
    }

    // Marks the tiles around the first qualifying run of three that is found, then resolves the board.
    private void findMatches() {
        // Columns go left to right and rows bottom to top; the label lets every branch leave both
        // loops, so at most one run is marked per call.
        scan:
        for (int col = 0; col < this.columnCount; col++) {
            for (int row = this.rowCount - 1; row >= 0; row--) {
                // col < columnCount - 2 keeps col + 2 in range, and at least one of the three
                // cells must be selectable.
                if (col < this.columnCount - 2 && this.isCellFilled(row, col) && this.isCellFilled(row, col + 1) && this.isCellFilled(row, col + 2) && (this.isSelectable(this.cells[row][col].layer) || this.isSelectable(this.cells[row][col + 1].layer) || this.isSelectable(this.cells[row][col + 2].layer))) {
                    // Extending right needs col + 3 in range and that cell inactive, with col + 2
                    // and col + 3 unshadowed; otherwise the run is extended one cell to the left,
                    // then a vertical pair is tried below and then above the run. The cell beside
                    // the joining point gets cardLimits[col][1], the rest get cardLimits[col][0].
                    if (col < this.columnCount - 3 && !this.cells[row][col + 3].active && !((Creature) this.tiles.get(this.cells[row][col + 2].layer)).shadowed && !((Creature) this.tiles.get(this.cells[row][col + 3].layer)).shadowed) {
                        ((Creature) this.tiles.get(this.cells[row][col].layer)).animIndex = this.cardLimits[col][0];
                        ((Creature) this.tiles.get(this.cells[row][col].layer)).dimmed = true;
                        ((Creature) this.tiles.get(this.cells[row][col + 1].layer)).animIndex = this.cardLimits[col][0];
                        ((Creature) this.tiles.get(this.cells[row][col + 1].layer)).dimmed = true;
                        ((Creature) this.tiles.get(this.cells[row][col + 2].layer)).animIndex = this.cardLimits[col][1];
                        ((Creature) this.tiles.get(this.cells[row][col + 2].layer)).dimmed = true;
                        ((Creature) this.tiles.get(this.cells[row][col + 3].layer)).animIndex = this.cardLimits[col][0];
                        ((Creature) this.tiles.get(this.cells[row][col + 3].layer)).dimmed = true;
                        break scan;
                    } else if (col > 0 && !this.cells[row][col - 1].active && !((Creature) this.tiles.get(this.cells[row][col - 1].layer)).shadowed && !((Creature) this.tiles.get(this.cells[row][col].layer)).shadowed) {
                        ((Creature) this.tiles.get(this.cells[row][col - 1].layer)).animIndex = this.cardLimits[col][0];
                        ((Creature) this.tiles.get(this.cells[row][col - 1].layer)).dimmed = true;
                        ((Creature) this.tiles.get(this.cells[row][col].layer)).animIndex = this.cardLimits[col][1];
                        ((Creature) this.tiles.get(this.cells[row][col].layer)).dimmed = true;
                        ((Creature) this.tiles.get(this.cells[row][col + 1].layer)).animIndex = this.cardLimits[col][0];
                        ((Creature) this.tiles.get(this.cells[row][col + 1].layer)).dimmed = true;
                        ((Creature) this.tiles.get(this.cells[row][col + 2].layer)).animIndex = this.cardLimits[col][0];
                        ((Creature) this.tiles.get(this.cells[row][col + 2].layer)).dimmed = true;
                        break scan;
                    } else if (col < this.columnCount - 2 && row < this.rowCount - 1 && (this.isSelectable(this.cells[row + 1][col].layer) && this.isSelectable(this.cells[row][col].layer) || this.isSelectable(this.cells[row + 1][col + 1].layer) && this.isSelectable(this.cells[row][col + 1].layer) || this.isSelectable(this.cells[row + 1][col + 2].layer) && this.isSelectable(this.cells[row][col + 2].layer))) {
                        // done lets only the first column whose lower neighbour is inactive and
                        // whose two tiles are unshadowed get the pair marking; every other run
                        // cell gets the plain value.
                        for (int i = 0, done = 0; i < 3; i++) {
                            if (done != 1 && !this.cells[row + 1][col + i].active && !((Creature) this.tiles.get(this.cells[row + 1][col + i].layer)).shadowed && !((Creature) this.tiles.get(this.cells[row][col + i].layer)).shadowed) {
                                ((Creature) this.tiles.get(this.cells[row + 1][col + i].layer)).animIndex = this.cardLimits[col][0];
                                ((Creature) this.tiles.get(this.cells[row + 1][col + i].layer)).dimmed = true;
                                ((Creature) this.tiles.get(this.cells[row][col + i].layer)).animIndex = this.cardLimits[col][1];
                                ((Creature) this.tiles.get(this.cells[row][col + i].layer)).dimmed = true;
                                done = 1;
                            } else {
                                ((Creature) this.tiles.get(this.cells[row][col + i].layer)).animIndex = this.cardLimits[col][0];
                                ((Creature) this.tiles.get(this.cells[row][col + i].layer)).dimmed = true;
                            }
                        }
                        break scan;
                    } else if (col >= 0 && row > 0 && (this.isSelectable(this.cells[row - 1][col].layer) && this.isSelectable(this.cells[row][col].layer) || this.isSelectable(this.cells[row - 1][col + 1].layer) && this.isSelectable(this.cells[row][col + 1].layer) || this.isSelectable(this.cells[row - 1][col + 2].layer) && this.isSelectable(this.cells[row][col + 2].layer))) {
                        for (int i = 0, done = 0; i < 3; i++) {
                            if (done != 1 && !this.cells[row - 1][col + i].active && !((Creature) this.tiles.get(this.cells[row - 1][col + i].layer)).shadowed && !((Creature) this.tiles.get(this.cells[row][col + i].layer)).shadowed) {
                                ((Creature) this.tiles.get(this.cells[row - 1][col + i].layer)).animIndex = this.cardLimits[col][0];
                                ((Creature) this.tiles.get(this.cells[row - 1][col + i].layer)).dimmed = true;
                                ((Creature) this.tiles.get(this.cells[row][col + i].layer)).animIndex = this.cardLimits[col][1];
                                ((Creature) this.tiles.get(this.cells[row][col + i].layer)).dimmed = true;
                                done = 1;
                            } else {
                                ((Creature) this.tiles.get(this.cells[row][col + i].layer)).animIndex = this.cardLimits[col][0];
                                ((Creature) this.tiles.get(this.cells[row][col + i].layer)).dimmed = true;
                            }
                        }
                        break scan;
                    }
                }
                // Vertical run going upward from row; row >= 2 keeps row - 2 in range. It is tried
                // after the horizontal test in the same cell, so a horizontal hint wins.
                if (row >= 2 && this.isCellFilled(row, col) && this.isCellFilled(row - 1, col) && this.isCellFilled(row - 2, col) && (this.isSelectable(this.cells[row][col].layer) || this.isSelectable(this.cells[row - 1][col].layer) || this.isSelectable(this.cells[row - 2][col].layer))) {
                    // row > 2 keeps row - 3 in range; failing that, the run is extended one row
                    // downward.
                    if (row > 2 && !this.cells[row - 3][col].active && !((Creature) this.tiles.get(this.cells[row - 2][col].layer)).shadowed && !((Creature) this.tiles.get(this.cells[row - 3][col].layer)).shadowed) {
                        ((Creature) this.tiles.get(this.cells[row][col].layer)).animIndex = this.cardLimits[col][0];
                        ((Creature) this.tiles.get(this.cells[row][col].layer)).dimmed = true;
                        ((Creature) this.tiles.get(this.cells[row - 1][col].layer)).animIndex = this.cardLimits[col][0];
                        ((Creature) this.tiles.get(this.cells[row - 1][col].layer)).dimmed = true;
                        ((Creature) this.tiles.get(this.cells[row - 2][col].layer)).animIndex = this.cardLimits[col][1];
                        ((Creature) this.tiles.get(this.cells[row - 2][col].layer)).dimmed = true;
                        ((Creature) this.tiles.get(this.cells[row - 3][col].layer)).animIndex = this.cardLimits[col][0];
                        ((Creature) this.tiles.get(this.cells[row - 3][col].layer)).dimmed = true;
                        break scan;
                    } else if (row < this.rowCount - 1 && !this.cells[row + 1][col].active && !((Creature) this.tiles.get(this.cells[row + 1][col].layer)).shadowed && !((Creature) this.tiles.get(this.cells[row][col].layer)).shadowed) {
                        ((Creature) this.tiles.get(this.cells[row + 1][col].layer)).animIndex = this.cardLimits[col][0];
                        ((Creature) this.tiles.get(this.cells[row + 1][col].layer)).dimmed = true;
                        ((Creature) this.tiles.get(this.cells[row][col].layer)).animIndex = this.cardLimits[col][1];
                        ((Creature) this.tiles.get(this.cells[row][col].layer)).dimmed = true;
                        ((Creature) this.tiles.get(this.cells[row - 1][col].layer)).animIndex = this.cardLimits[col][0];
                        ((Creature) this.tiles.get(this.cells[row - 1][col].layer)).dimmed = true;
                        ((Creature) this.tiles.get(this.cells[row - 2][col].layer)).animIndex = this.cardLimits[col][0];
                        ((Creature) this.tiles.get(this.cells[row - 2][col].layer)).dimmed = true;
                        break scan;
                    } else if (row >= 2 && col < this.columnCount - 1 && (this.isSelectable(this.cells[row][col + 1].layer) && this.isSelectable(this.cells[row][col].layer) || this.isSelectable(this.cells[row - 1][col + 1].layer) && this.isSelectable(this.cells[row - 1][col].layer) || this.isSelectable(this.cells[row - 2][col + 1].layer) && this.isSelectable(this.cells[row - 2][col].layer))) {
                        for (int i = 0, done = 0; i < 3; i++) {
                            if (done != 1 && !this.cells[row - i][col + 1].active && !((Creature) this.tiles.get(this.cells[row - i][col + 1].layer)).shadowed && !((Creature) this.tiles.get(this.cells[row - i][col].layer)).shadowed) {
                                ((Creature) this.tiles.get(this.cells[row - i][col + 1].layer)).animIndex = this.cardLimits[col][0];
                                ((Creature) this.tiles.get(this.cells[row - i][col + 1].layer)).dimmed = true;
                                ((Creature) this.tiles.get(this.cells[row - i][col].layer)).animIndex = this.cardLimits[col][1];
                                ((Creature) this.tiles.get(this.cells[row - i][col].layer)).dimmed = true;
                                done = 1;
                            } else {
                                ((Creature) this.tiles.get(this.cells[row - i][col].layer)).animIndex = this.cardLimits[col][0];
                                ((Creature) this.tiles.get(this.cells[row - i][col].layer)).dimmed = true;
                            }
                        }
                        break scan;
                    } else if (row >= 2 && col > 0 && (this.isSelectable(this.cells[row][col - 1].layer) && this.isSelectable(this.cells[row][col].layer) || this.isSelectable(this.cells[row - 1][col - 1].layer) && this.isSelectable(this.cells[row - 1][col].layer) || this.isSelectable(this.cells[row - 2][col - 1].layer) && this.isSelectable(this.cells[row - 2][col].layer))) {
                        for (int i = 0, done = 0; i < 3; i++) {
                            if (done != 1 && !this.cells[row - i][col - 1].active && !((Creature) this.tiles.get(this.cells[row - i][col - 1].layer)).shadowed && !((Creature) this.tiles.get(this.cells[row - i][col].layer)).shadowed) {
                                ((Creature) this.tiles.get(this.cells[row - i][col - 1].layer)).animIndex = this.cardLimits[col][0];
                                ((Creature) this.tiles.get(this.cells[row - i][col - 1].layer)).dimmed = true;
                                ((Creature) this.tiles.get(this.cells[row - i][col].layer)).animIndex = this.cardLimits[col][1];
                                ((Creature) this.tiles.get(this.cells[row - i][col].layer)).dimmed = true;
                                done = 1;
                            } else {
                                ((Creature) this.tiles.get(this.cells[row - i][col].layer)).animIndex = this.cardLimits[col][0];
                                ((Creature) this.tiles.get(this.cells[row - i][col].layer)).dimmed = true;
                            }
                        }
                        break scan;
                    }
                }
            }
        }
        // Incremented whether or not any run was marked above.
        this.combo++;
        // The empty body is intended: resolveMatches(true) repeats until it reports false, and
        // only then is resolveBoard called.
        while (this.resolveMatches(true)) {
        }
        this.resolveBoard();
    }

}
