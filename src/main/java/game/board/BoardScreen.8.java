package game.board;

import engine.Drawable;
import engine.Game;
import engine.Renderable;

import geometry.TouchVector;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.P_2;
import app.effects.Assets;
import app.effects.Background;
import app.effects.Creature;
import app.effects.FloatingLabel;
import app.effects.GameProfile;
import app.effects.PlatformActions;
import app.effects.PulseSprite;
import app.effects.SoundManager;
import app.effects.SpriteEffect;
import app.effects.TimedButton;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Board input handling: taps select tiles or arm items, drags swap tiles or aim items, and
 * releases use items, drive the pause and result menus, and, with levelType 10 or above, edit the
 * level.
 */
public class BoardScreen implements Renderable, Drawable {

    private boolean paused = false;
    private boolean hintShown = false;
    private int lastSelected;
    private int dragOffsetY, colorCount, dragDistance;
    private long elapsed = 0;
    private int boardX, boardY;
    private int selectedIndex = -1;
    private long lastTime = 0;

    private long bonusDeadline = 0;
    private long hintTimer = 0;
    private long resumedAt = 0;

    /**
     * Board width in pixels. With 8 columns, each cell is 696 / 8 = 87 wide.
     */
    private static final int BOARD_SIZE = 696;

    private List tiles;

    private TimedButton[][] cells;
    private int rowCount = 8;
    private int columnCount = 8;
    private boolean active = true;
    private boolean firstClick = true;
    private boolean doubleBonus;

    private int[] cursor;
    private ArrayList messages = new ArrayList();

    private int[][] cardLimits;

    private String levelName;
    private int movesLeft;
    private float fadeAlpha;
    private boolean animating;
    private int comboCount2 = 0;
    private int cascades;
    private int phase = 0;
    private long timeLeft = 120000; // 2 minutes
    private boolean hasMoves;
    private int activeItem;

    private boolean animating2;
    private int levelType;
    private List fallingList;
    private List effects2;
    Background screenManager;
    private int level;

    private SpriteBatch batch;
    private ShaderProgram shader;
    private PulseSprite overlay;
    private PulseSprite bottomLayer;
    private PulseSprite frame;
    private PulseSprite background;
    private PulseSprite backdrop;
    private PulseSprite flashSprite;
    private PulseSprite backButton;
    private PulseSprite[] levelButtons;
    private boolean customShader = false;

    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        // 4 is the back key
        if (keycode == 4 && phase == 0 && elapsed >= 2000) {
            if (!hintShown) {
                pause();
            } else {
                resume();
            }
        }
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    @Override
    public boolean touchDown(final int x, final int y, int pointer,
                             int button) {
        TouchVector touch = new TouchVector();
        touch.set(x, y, 0);
        Assets.camera.unproject(touch, Assets.offset.x, Assets.offset.y,
                Assets.position.x, Assets.position.y);
        // The touch is unprojected into world space and shifted left by Assets.scale, the same
        // conversion used in all three touch handlers.
        int x2 = (int) touch.x - (int) Assets.scale;
        int y2 = (int) touch.y;
        boardX = x2;
        // The touch-down point is the origin for the 25-pixel swipe test in touchDragged.
        boardY = y2;
        int i;
        if (Assets.startTime != 0 && !hintShown && phase == 0) {
            if (hasMoves) {
                for (i = 0; i < levelButtons.length; i++) {
                    if (levelButtons[i].handleTouch(x2, y2)) {
                        // An item with a count of zero is not armed, but the tap is still
                        // consumed, so no tile is selected under the button.
                        if (GameProfile.items[i] > 0) {
                            // activeItem is one-based, so 0 means no item is armed.
                            activeItem = i + 1;
                            dragDistance = 0;
                            // Drag coordinates are stored shifted by 35 and 190, the same shift
                            // touchUp applies before hit-testing cells.
                            colorCount = x2 - 35;
                            dragOffsetY = y2 - 190;
                            bonusDeadline = P_2.a() + 2000;
                        }
                        return false;
                    }
                }
            }
            if (!tiles.isEmpty()) {
                // Selection starts empty on every touch, and the first tile whose handleTap
                // accepts the point is taken.
                lastSelected = -1;
                for (i = 0; i < tiles.size(); i++) {
                    if (!((Creature) tiles.get(i)).handleTap(x2, y2)) {
                        continue;
                    }
            /* Check neighbor */
                    if (lastSelected != i && lastSelected != -1) {
                        // Adjacent means sizeX differs by one with equal sizeY, or sizeY differs
                        // by one with equal sizeX. Any other tile simply becomes the new
                        // selection.
                        if (!(((Creature) tiles.get(i)).sizeX == ((Creature) tiles
                                .get(lastSelected)).sizeX + 1
                                || ((Creature) tiles.get(i)).sizeX == ((Creature) tiles
                                .get(lastSelected)).sizeX - 1)
                                || ((Creature) tiles.get(i)).sizeY != ((Creature) tiles
                                .get(lastSelected)).sizeY) {
                            if (!(((Creature) tiles.get(i)).sizeY == ((Creature) tiles
                                    .get(lastSelected)).sizeY + 1
                                    || ((Creature) tiles.get(i)).sizeY == ((Creature) tiles
                                    .get(lastSelected)).sizeY - 1)
                                    || ((Creature) tiles.get(i)).sizeX != ((Creature) tiles
                                    .get(lastSelected)).sizeX) {
                                lastSelected = i;
                                return false;
                            }
                        }

                        /* AUTO SWAP LOGIC */
                        int oldX = ((Creature) tiles.get(lastSelected)).sizeX;
                        int oldY = ((Creature) tiles.get(lastSelected)).sizeY;

                        // Swap positions
                        ((Creature) tiles.get(lastSelected)).sizeX = ((Creature) tiles.get(i)).sizeX;
                        ((Creature) tiles.get(lastSelected)).sizeY = ((Creature) tiles.get(i)).sizeY;
                        // This writes lastSelected into the cell at tile i's coordinates, so it
                        // must run before tile i's coordinates are overwritten below.
                        cells[((Creature) tiles.get(i)).sizeX][((Creature) tiles.get(i)).sizeY].layer = lastSelected;

                        ((Creature) tiles.get(i)).sizeX = oldX;
                        ((Creature) tiles.get(i)).sizeY = oldY;
                        cells[oldX][oldY].layer = i;
                        lastSelected = -1;
                        return false;
                    } else {
                        lastSelected = i;
                        return false;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean touchDragged(int x, int y, int pointer) {
        TouchVector touch = new TouchVector();
        touch.set(x, y, 0);
        Assets.camera.unproject(touch, Assets.offset.x, Assets.offset.y,
                Assets.position.x, Assets.position.y);
        int x2 = (int) touch.x - (int) Assets.scale;
        int y2 = (int) touch.y;
        if (activeItem > 0) {
            // Manhattan drag distance is only accumulated until it passes 50; after that only the
            // threshold matters.
            if (dragDistance <= 50) {
                dragDistance = dragDistance
                        + Math.abs(colorCount - (x2 - 35))
                        + Math.abs(dragOffsetY - (y2 - 190));
            }
            colorCount = x2 - 35;
            dragOffsetY = y2 - 190;
            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < columnCount; col++) {
                    if (cells[row][col].contains(colorCount, dragOffsetY,
                            BOARD_SIZE / columnCount, BOARD_SIZE / columnCount)) {
                        if (cells[row][col].layer >= 0) {
                            // A cell is enabled only once the drag has passed 50, so a short touch
                            // on the item button cannot target the cell beneath it.
                            if (dragDistance > 50) {
                                cells[row][col].enabled = true;
                            }
                        }
                    } else {
                        // Cells not under the finger are switched off as it moves.
                        cells[row][col].enabled = false;
                    }
                }
            }
        }
        if (activeItem == 0 && phase == 0) {
            if (lastSelected >= 0 && hasMoves && !animating && !((Creature) tiles.get(lastSelected)).shadowed) {
                // Dragging a selected tile drops the custom shader and clears selectedIndex.
                if (customShader) {
                    customShader = false;
                    batch.setShader(SpriteBatch.createDefaultShader());
                    selectedIndex = -1;
                }
                // Konvertera dragen till riktning
                if (x2 - boardX > 25) { // Drar åt HÖGER
                    if (((Creature) tiles.get(lastSelected)).sizeY < columnCount - 1) {
                        int neighbor = cells[((Creature) tiles.get(lastSelected)).sizeX][((Creature) tiles.get(lastSelected)).sizeY + 1].layer;
                        if (neighbor >= 0 && !((Creature) tiles.get(neighbor)).shadowed) {
                            // The swap is tried only with a present, unshadowed neighbour, and
                            // cursor keeps the swapped pair.
                            if (swapPieces(lastSelected, neighbor, true)) {
                                ((Creature) tiles.get(lastSelected)).phase = 1;
                                ((Creature) tiles.get(neighbor)).phase = 2;
                                cursor[0] = lastSelected;
                                cursor[1] = neighbor;
                                // Clearing the selection stops later drag events in the same
                                // gesture from swapping again.
                                lastSelected = -1;
                                animating = true;
                                cascades = 0;
                            }
                        }
                    }
                } else if (x2 - boardX < -25) { // Drar åt VÄNSTER
                    if (((Creature) tiles.get(lastSelected)).sizeY > 0) {
                        int neighbor = cells[((Creature) tiles.get(lastSelected)).sizeX][((Creature) tiles.get(lastSelected)).sizeY - 1].layer;
                        if (neighbor >= 0 && !((Creature) tiles.get(neighbor)).shadowed) {
                            if (swapPieces(lastSelected, neighbor, true)) {

                                ((Creature) tiles.get(lastSelected)).phase = 1;
                                ((Creature) tiles.get(neighbor)).phase = 2;

                                cursor[0] = lastSelected;
                                cursor[1] = neighbor;
                                lastSelected = -1;
                                animating = true;
                                cascades = 0;

                            }
                        }
                    }
                } else if (y2 - boardY > 25) { // Drar UPPÅT
                    if (((Creature) tiles.get(lastSelected)).sizeX < rowCount - 1) {
                        int neighbor = cells[((Creature) tiles.get(lastSelected)).sizeX + 1][((Creature) tiles.get(lastSelected)).sizeY].layer;
                        if (neighbor >= 0 && !((Creature) tiles.get(neighbor)).shadowed) {
                            if (swapPieces(lastSelected, neighbor, true)) {
                                ((Creature) tiles.get(lastSelected)).phase = 1;
                                ((Creature) tiles.get(neighbor)).phase = 2;
                                cursor[0] = lastSelected;
                                cursor[1] = neighbor;
                                lastSelected = -1;
                                animating = true;
                                cascades = 0;

                            }
                        }
                    }
                } else if (y2 - boardY < -25) { // Drar NED
                    if (((Creature) tiles.get(lastSelected)).sizeX > 0) {
                        int neighbor = cells[((Creature) tiles.get(lastSelected)).sizeX - 1][((Creature) tiles.get(lastSelected)).sizeY].layer;
                        if (neighbor >= 0 && !((Creature) tiles.get(neighbor)).shadowed) {
                            if (swapPieces(lastSelected, neighbor, true)) {
                                ((Creature) tiles.get(lastSelected)).phase = 1;
                                ((Creature) tiles.get(neighbor)).phase = 2;
                                cursor[0] = lastSelected;
                                cursor[1] = neighbor;
                                lastSelected = -1;
                                animating = true;
                                cascades = 0;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean touchUp(final int x, final int y, int pointer,
                           int button) {
        TouchVector touch = new TouchVector();
        touch.set(x, y, 0);
        Assets.camera.unproject(touch, Assets.offset.x, Assets.offset.y,
                Assets.position.x, Assets.position.y);
        int x2 = (int) touch.x - (int) Assets.scale;
        int y2 = (int) touch.y;
        if (Assets.startTime == 0) {
            return false;
        }
        if (phase == 0) {
            int i;
            String tempString;
            if (levelType >= 10) {
                // level editing: 10 edits floor layers, other values cycle tile cards
                for (i = 0; i < rowCount; i++) {
                    boolean got = false;
                    for (int j = 0; j < columnCount; j++) {
                        // Row-major cell id used as the floor key. On the 8x8 board, row 2, column
                        // 3 gives 8*2+3 = 19.
                        int cellValue = (rowCount * i) + j;
                        if (cells[i][j].contains(x2, y2, BOARD_SIZE / columnCount, BOARD_SIZE / columnCount)) {
                            if (levelType == 10) {
                                if (!messages.isEmpty()) {
                                    for (int h = 0; h < messages.size(); h++) {
                                        if (cellValue == ((int[]) messages.get(h))[0]) {
                                            // Entries are {cell, type, count}, kept sorted by
                                            // cell. Types 2, 5, 6 and 7 count up to 3 before a tap
                                            // moves to the next type; other types advance at once,
                                            // with count reset to 1.
                                            if ((((int[]) messages.get(h))[1] == 2 && ((int[]) messages.get(h))[2] < 3)
                                                    || (((int[]) messages.get(h))[1] == 5 && ((int[]) messages.get(h))[2] < 3)
                                                    || (((int[]) messages.get(h))[1] == 6 && ((int[]) messages.get(h))[2] < 3)
                                                    || (((int[]) messages.get(h))[1] == 7 && ((int[]) messages.get(h))[2] < 3)) {
                                                ((int[]) messages.get(h))[2]++;
                                            } else {
                                                ((int[]) messages.get(h))[1]++;
                                                ((int[]) messages.get(h))[2] = 1;
                                                // Stepping past type 7 deletes the entry, so the
                                                // cell goes back to having no floor entry.
                                                if (((int[]) messages.get(h))[1] >= 8) {
                                                    messages.remove(h);
                                                }
                                            }
                                            got = true;
                                            break;
                                        }
                                        // Inserting before the first larger cell id keeps the list
                                        // sorted.
                                        if (cellValue < ((int[]) messages.get(h))[0]) {
                                            messages.add(h, new int[]{cellValue, 1, 1});
                                            got = true;
                                            break;
                                        }
                                        // No match and no larger id was found, so the new entry
                                        // goes at the end.
                                        if (h == messages.size() - 1) {
                                            messages.add(new int[]{cellValue, 1, 1});
                                            got = true;
                                            break;
                                        }
                                    }
                                } else {
                                    messages.add(new int[]{cellValue, 1, 1});
                                    got = true;
                                }
                                // The board is rebuilt from the edited list before the list is
                                // logged.
                                loadLevel();
                                tempString = "";
                                for (int h = 0; h < messages.size(); h++) {
                                    tempString += Arrays.toString((int[]) messages.get(h)).replaceAll("\\[", "{").replaceAll("\\]", "}") + ";";
                                }
                                Game.logger.log(null, "floor size:" + messages.size() + " data:" + tempString);
                            } else {
                                ((Creature) tiles.get(cells[i][j].layer)).animIndex++;
                                // Card values cycle per column between cardLimits[j][0] and
                                // cardLimits[j][1], wrapping back to the low end.
                                if (((Creature) tiles.get(cells[i][j].layer)).animIndex > cardLimits[j][1]) {
                                    ((Creature) tiles.get(cells[i][j].layer)).animIndex = cardLimits[j][0];
                                }
                                tempString = "{";
                                // Logs the whole board row by row, with -1 for empty cells.
                                for (int k = 0; k < rowCount; k++) {
                                    for (int l = 0; l < columnCount; l++) {
                                        if (cells[k][l].layer < 0) {
                                            tempString += "-1,";
                                        } else {
                                            tempString += ((Creature) tiles.get(cells[k][l].layer)).animIndex + ",";
                                        }
                                    }
                                }
                                tempString += "}";
                                Game.logger.log(null, "cards:" + tempString);
                                got = true;
                            }
                        }
                        if (got) {
                            break;
                        }
                    }
                }
            } else if (hasMoves && activeItem > 0) {
                // Same 35/190 shift as touchDragged, so the cell hit here is the one enabled
                // during the drag.
                x2 -= 35;
                for (int row = 0; row < rowCount; row++) {
                    for (int col = 0; col < columnCount; col++) {
                        if (cells[row][col].contains(x2, y2 - 190, BOARD_SIZE / columnCount, BOARD_SIZE / columnCount)) {
                            // Only a settled tile in a cell enabled by a long enough drag takes
                            // the item.
                            if (isSettled(cells[row][col].layer) && cells[row][col].enabled) {
                                if (activeItem == 1) {
                                    cascades = 1;
                                    updateCells();
                                    GameProfile.items[activeItem - 1]--;
                                    GameProfile.saveGame();
                                    break;
                                } else if (activeItem == 2) {
                                    // The hammer applies only to animIndex below 8 and scores
                                    // cascades * 50 = 50.
                                    if (((Creature) tiles.get(cells[row][col].layer)).animIndex < 8) {
                                        cascades = 1;
                                        hintTimer = 0;
                                        ((Creature) tiles.get(cells[row][col].layer)).collect(cascades * 50, false);
                                        for (i = 0; i < tiles.size(); i++) {
                                            ((Creature) tiles.get(i)).highlighted = false;
                                        }
                                        effects2.add(new SpriteEffect(Assets.hammers[1], cells[row][col].centerX + 55, cells[row][col].centerY - 60, 1.0f, 2.0f, 19));
                                        GameProfile.items[activeItem - 1]--;
                                        GameProfile.saveGame();
                                    }
                                    break;
                                } else if (activeItem == 3) {
                                    cascades = 1;
                                    if (doubleBonus) {
                                        // 15000 adds 15 seconds to timeLeft, matching the "+15"
                                        // label.
                                        timeLeft += 15000;
                                        levelName = "+15";
                                    } else {
                                        movesLeft += 3;
                                        levelName = "+3";
                                    }
                                    fallingList.add(new FloatingLabel(120, 120, 1.3f, levelName, 1, Assets.items[2]));
                                    GameProfile.items[activeItem - 1]--;

                                    GameProfile.saveGame();
                                    break;
                                }
                            }
                        }
                    }
                }
                // Releasing always disarms the item and disables every cell, whether or not the
                // item was used.
                for (int row = 0; row < rowCount; row++) {
                    for (int col = 0; col < columnCount; col++) {
                        cells[row][col].enabled = false;
                    }
                }
                activeItem = 0;
                return false;
            }
            if (hintShown) {
                if (backdrop.handleTouch(x2, y2)) {
                    SoundManager.playSound(2);
                    resume();
                    return false;
                }
                // Replay clears tutorialSeen, restores state only while active, then resets and
                // resumes.
                if (background.handleTouch(x2, y2)) {
                    GameProfile.tutorialSeen = false;
                    if (active) {

                        restoreState();

                    }
                    SoundManager.playSound(2);
                    resetState();
                    resume();
                    return false;
                }
                if (flashSprite.handleTouch(x2, y2)) {

                    SoundManager.playSound(2);

                    // Menu sets lastTime 600 past P_2.a() and comboCount2 to 5 with paused,
                    // instead of acting here.
                    lastTime = P_2.a() + 600;
                    comboCount2 = 5;
                    paused = true;
                    return false;
                }
            } else {
                if (backButton.handleTouch(x2, y2)) {
                    SoundManager.playSound(2);
                    pause();
                    return false;
                }
                // Any other release clears the selection, so a selection lasts for one gesture
                // only.
                lastSelected = -1;
            }
        } else if (phase == 1) {
            // Spends item 3 (index 2) for extra time or moves, then returns to play.
            if (frame.handleTouch(x2, y2)) {
                animating2 = false;
                cascades = 1;
                if (doubleBonus) {
                    timeLeft += 15000;
                    levelName = "+15";
                } else {
                    movesLeft += 3;
                    levelName = "+3";
                }

                fallingList.add(new FloatingLabel(120, 120, 1.3f, levelName, 1, Assets.items[2]));
                GameProfile.items[2]--;
                GameProfile.saveGame();
                phase = 0;
                return false;
            } else if (overlay.handleTouch(x2, y2)) {
                animating2 = true;
                return false;
            }
        } else if (phase > 5) {
            if (background.handleTouch(x2, y2)) {

                restoreState();
                SoundManager.playSound(2);
                resetState();
                resume();
                return false;
            } else if (flashSprite.handleTouch(x2, y2)) {

                restoreState();
                SoundManager.playSound(2);
                lastTime = P_2.a() + 600;
                comboCount2 = 5;
                paused = true;
                return false;
            } else if (bottomLayer.handleTouch(x2, y2)) {
                // The next level must be unlocked in maxStage, and level never goes past 99.
                if (GameProfile.maxStage >= level + 1 && level < 99) {

                    restoreState();
                    SoundManager.playSound(2);
                    level++;
                    resetState();
                    resume();
                }
            }
        }
        return false;
    }

    @Override
    public boolean mouseMoved(int x, int y) {
        return false;
    }

    @Override
    public boolean scrolled(int amount) {
        return false;
    }

    @Override
    public void pause() {
        Game.logger.log("LCM", "game paused");
        // Pausing again, or outside phase 0, does nothing. The banner is shown only while
        // tutorialSeen is false.
        if (!hintShown && phase == 0) {
            PlatformActions platform = screenManager.platformActions;
            if (platform != null && !GameProfile.tutorialSeen) {
                platform.setBannerVisible(true);
            }
            if (customShader) {
                batch.setShader(SpriteBatch.createDefaultShader());
            }
            backdrop.setState(0);
            // Replay and menu buttons are recreated at their menu positions; resume recreates them
            // at the in-game positions.
            background = new PulseSprite(150, 760, true, Assets.replayButton, true);
            flashSprite = new PulseSprite(570, 760, true, Assets.menuButton, true);
            hintShown = true;
        }
    }

    @Override
    public void resume() {
        Game.logger.log("LCM", "game resumed");
        if (hintShown) {
            PlatformActions platform = screenManager.platformActions;
            if (platform != null) {
                platform.setBannerVisible(false);
            }
            if (customShader) {
                batch.setShader(shader);
            }
            hintShown = false;
            background = new PulseSprite(150, 960, true, Assets.replayButton, true);
            flashSprite = new PulseSprite(360, 990, true, Assets.menuButton, true);
            if (!GameProfile.tutorialSeen) {
                // resumedAt is recorded only while tutorialSeen is false.
                resumedAt = P_2.a();
            }
        }
    }


    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
    }
}
