package game.board;

import display.Drawable;
import display.Renderable;
import app.effects.Assets;
import app.effects.Creature;
import app.effects.EffectEmitter;
import app.effects.PulseSprite;
import app.effects.SoundManager;
import app.effects.SpriteEffect;
import app.effects.TimedButton;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import java.util.ArrayList;
import java.util.List;
import util.RandomUtil;

public class BoardScreen implements Renderable, Drawable {

        /**
         * fade clears active once a fade-out reaches 0.
         */
        private boolean active = true, auto_placement_complete = false;

        /**
         * Overlay alpha for fade, kept between 0 and 1.
         */
        private float speed2 = 1f;

        // Per board column: lowest and highest color index
        private int[][] cardLimits;

        // Per board column: lowest and highest color index, and the row from which they apply
        private int[][] altColorRanges;

        /**
         * Static, so every BoardScreen shares this one list of emitters.
         */
        public static final List effects = new ArrayList<>();

        /**
         * Indexed [row][column].
         */
        private TimedButton[][] cells;
        private List tiles;

        private int candyIndex, cascades;
        private int colorCount2;
        private List effects2;

        private float speed = 1f;

        private int rowCount = 8, columnCount = 8;

        private SpriteBatch batch;
        private FrameBuffer frameBuffer;
        private ShaderProgram shader;

        private PulseSprite flashSprite, bottomLayer, overlay;

        private GlyphLayout layout;

        private void activate(int tileIndex, int behaviorType, int randomColor) {
                // Set on every activation, whatever the type.
                speed = 0.7f;
                Creature tile = (Creature) tiles.get(tileIndex);

                // -------- LINE CLEAR (HORIZONTAL) --------
                if (behaviorType == 0 || behaviorType == 2 || behaviorType == 10) {

                        // Type 2 runs both the horizontal and the vertical block, so this sound
                        // plays twice for it.
                        SoundManager.playSound(3);

                        // sizeX is the tile's row and sizeY its column, as cells[row][column] is
                        // indexed.
                        int column = tile.sizeY;
                        // Handed to every collect here, rising 50 per cascade: cascades 3 gives
                        // 150.
                        int priority = cascades * 50;
                        int firstRow;

                        // Type 10 also hits the cells above and below and sweeps three rows
                        if (behaviorType == 10) {
                                int row = tile.sizeX;
                                firstRow = row - 1;

                                // Cell above
                                if (firstRow >= 0) {
                                        TimedButton cell = cells[firstRow][column];

                                        // A live tile next to the line is collected at once rather
                                        // than killed with a delay. An empty cell with pending
                                        // hits is released with its own emitter and sound 6.
                                        if (cell.layer >= 0 && !cell.pressed) {
                                                Creature creature = (Creature) tiles.get(cell.layer);
                                                creature.collect(priority, true);
                                        } else if (cell.pendingCount > 0) {
                                                cell.release();
                                                effects.add(new EffectEmitter(cells[firstRow][column].centerX,
                                                                cells[firstRow][column].centerY,
                                                                0, 0, 10, 8));
                                                SoundManager.playSound(6);
                                        }
                                }

                                // Cell below
                                if (row - -1 < rowCount) {

                                        TimedButton cell = cells[row - -1][column];
                                        if (cell.layer >= 0 && !cell.pressed) {
                                                Creature creature = (Creature) tiles.get(cell.layer);
                                                creature.collect(priority, true);
                                        } else if (cell.pendingCount > 0) {
                                                cell.release();
                                                effects.add(new EffectEmitter(cells[row - -1][column].centerX,
                                                                cells[row - -1][column].centerY, 0, 0, 10, 8));
                                                SoundManager.playSound(6);
                                        }
                                }
                        } else {
                                firstRow = tile.sizeX;
                        }

                        // Horizontal effect animation
                        for (int row2 = firstRow; row2 < rowCount && row2 < firstRow + 3; row2 = row2 + 1) {
                                if (row2 >= 0) {

                                        // Left sweep effect
                                        SpriteEffect effect = new SpriteEffect(
                                                        cells[row2][column].centerX,
                                                        cells[row2][column].centerY,
                                                        -150,
                                                        cells[row2][column].centerY,
                                                        8, 800);
                                        effects2.add(effect);

                                        if (column > 0) {
                                                int column2 = column - 1;
                                                int moveIndex = 0;

                                                // At most seven cells to one side are struck, with
                                                // delay moveIndex * 100: 0 for the nearest, 600 for
                                                // the seventh. On the default 8-column board seven
                                                // always reaches the edge. The tile's own column is
                                                // left to the cells above and below.
                                                while (column2 >= 0 && moveIndex < 7) {

                                                        int stage = cascades * 50;

                                                        // A cell whose layer is -1 or which is pressed holds
                                                        // no live tile, and it is hit only when pendingCount
                                                        // > 0. Otherwise layer is the tile's index in tiles.
                                                        if (cells[row2][column2].layer == -1 ||
                                                                        cells[row2][column2].pressed) {
                                                                if (cells[row2][column2].pendingCount > 0)
                                                                        cells[row2][column2].hit(moveIndex * 100);
                                                        } else {
                                                                ((Creature) tiles.get(cells[row2][column2].layer))
                                                                                .kill(moveIndex * 100, stage, true);
                                                        }

                                                        column2 += -1;
                                                        moveIndex++;
                                                }
                                        }

                                        // Right sweep effect
                                        SpriteEffect effect2 = new SpriteEffect(
                                                        cells[row2][column].centerX,
                                                        cells[row2][column].centerY,
                                                        870,
                                                        cells[row2][column].centerY,
                                                        8, 800);
                                        effects2.add(effect2);

                                        if (column < columnCount - 1) {
                                                int column3 = column + 1;
                                                int moveIndex2 = 0;

                                                while (column3 < columnCount && moveIndex2 < 7) {

                                                        int stage2 = cascades * 50;

                                                        if (cells[row2][column3].layer == -1 ||
                                                                        cells[row2][column3].pressed) {
                                                                if (cells[row2][column3].pendingCount > 0)
                                                                        cells[row2][column3]
                                                                                        .hit(moveIndex2 * 100);
                                                        } else {
                                                                ((Creature) tiles.get(cells[row2][column3].layer))
                                                                                .kill(moveIndex2 * 100, stage2,
                                                                                                true);
                                                        }

                                                        column3 = column3 + 1;
                                                        moveIndex2++;
                                                }
                                        }

                                        // Only type 10 sweeps more than one row
                                        if (behaviorType != 10) {
                                                break;
                                        }
                                }
                        }
                }

                // -------- LINE CLEAR (VERTICAL) --------
                if (behaviorType == 1 || behaviorType == 2 || behaviorType == 11) {

                        SoundManager.playSound(3);

                        int row = tile.sizeX;
                        int priority = cascades * 50;
                        int firstColumn;

                        // Type 11 also hits the cells left and right and sweeps three columns
                        if (behaviorType == 11) {
                                int column = tile.sizeY;
                                firstColumn = column - 1;

                                // Cell to the left
                                if (firstColumn >= 0) {
                                        TimedButton cell = cells[row][firstColumn];

                                        if (cell.layer >= 0 && !cell.pressed) {
                                                Creature creature = (Creature) tiles.get(cell.layer);
                                                creature.collect(priority, true);
                                        } else if (cell.pendingCount > 0) {
                                                cell.release();
                                                effects.add(new EffectEmitter(cells[row][firstColumn].centerX,
                                                                cells[row][firstColumn].centerY,
                                                                0, 0, 10, 8));
                                                SoundManager.playSound(6);
                                        }
                                }

                                // Cell to the right
                                if (column - -1 < columnCount) {
                                        TimedButton cell = cells[row][column - -1];

                                        if (cell.layer >= 0 && !cell.pressed) {
                                                Creature creature = (Creature) tiles.get(cell.layer);
                                                creature.collect(priority, true);
                                        } else if (cell.pendingCount > 0) {
                                                cell.release();
                                                effects.add(new EffectEmitter(cells[row][column - -1].centerX,
                                                                cells[row][column - -1].centerY,
                                                                0, 0, 10, 8));
                                                SoundManager.playSound(6);
                                        }
                                }
                        } else {
                                firstColumn = tile.sizeY;
                        }

                        // Vertical effect animation
                        for (int column2 = firstColumn; column2 < columnCount && column2 < firstColumn + 3;
                                        column2 = column2 + 1) {
                                if (column2 >= 0) {

                                        // Top sweep effect
                                        SpriteEffect effect = new SpriteEffect(
                                                        cells[row][column2].centerX,
                                                        cells[row][column2].centerY,
                                                        cells[row][column2].centerX,
                                                        -50,
                                                        8, 800);
                                        effects2.add(effect);

                                        if (row > 0) {
                                                int row2 = row - 1;
                                                int moveIndex = 0;

                                                // Up to seven cells above, with delays 0 to 600 in
                                                // steps of 100. With the default eight rows seven
                                                // always reaches the edge.
                                                while (row2 >= 0 && moveIndex < 7) {

                                                        int stage = cascades * 50;

                                                        if (cells[row2][column2].layer == -1 ||
                                                                        cells[row2][column2].pressed) {
                                                                if (cells[row2][column2].pendingCount > 0)
                                                                        cells[row2][column2].hit(moveIndex * 100);
                                                        } else {
                                                                ((Creature) tiles.get(cells[row2][column2].layer))
                                                                                .kill(moveIndex * 100, stage, true);
                                                        }

                                                        row2 += -1;
                                                        moveIndex++;
                                                }
                                        }

                                        // Bottom sweep effect
                                        SpriteEffect effect2 = new SpriteEffect(
                                                        cells[row][column2].centerX,
                                                        cells[row][column2].centerY,
                                                        cells[row][column2].centerX,
                                                        1330,
                                                        8, 800);
                                        effects2.add(effect2);

                                        if (row < rowCount - 1) {
                                                int row3 = row + 1;
                                                int moveIndex2 = 0;

                                                while (row3 < rowCount && moveIndex2 < 7) {

                                                        int stage2 = cascades * 50;

                                                        if (cells[row3][column2].layer == -1 ||
                                                                        cells[row3][column2].pressed) {
                                                                if (cells[row3][column2].pendingCount > 0)
                                                                        cells[row3][column2]
                                                                                        .hit(moveIndex2 * 100);
                                                        } else {
                                                                ((Creature) tiles.get(cells[row3][column2].layer))
                                                                                .kill(moveIndex2 * 100, stage2,
                                                                                                true);
                                                        }

                                                        row3 = row3 + 1;
                                                        moveIndex2++;
                                                }
                                        }

                                        // Only type 11 sweeps more than one column
                                        if (behaviorType != 11) {
                                                break;
                                        }
                                }
                        }
                }

                // Every type except 3 and 13 ends inside this block and returns before the bomb
                // code. The line types 0, 1, 2, 10 and 11 match none of its branches, so they
                // leave here without sound 4.
                if (behaviorType != 3 && behaviorType != 13) {

                        // -------- COLOR CLEAR (random color moves on until one matches) --------
                        if (behaviorType == 4) {

                                int retry;

                                if (randomColor == -1) {
                                        // Colors run from 0 to candyIndex - 1. retry 1 means the
                                        // search may move on to further colors.
                                        randomColor = RandomUtil.randomInt(0, candyIndex - 1);
                                        retry = 1;
                                } else {
                                        retry = 0;
                                }

                                effects2.add(new SpriteEffect(Assets.digits[7],
                                                (int) tile.posX,
                                                (int) tile.posY,
                                                1.0f, 2.0f, 18));

                                // A randomly drawn color keeps stepping to the next color,
                                // wrapping to 0 after candyIndex - 1, until some mode-0 tile
                                // matches. A color passed in starts with retry 0, so one pass
                                // returns even when nothing matched. Example: candyIndex 5, draw 4
                                // with no match, and the next pass tries 0.
                                while (true) {
                                        for (int i = 0; i < tiles.size(); i++) {

                                                if (((Creature) tiles.get(i)).mode == 0 &&
                                                                ((Creature) tiles.get(i)).animIndex == randomColor) {

                                                        effects.add(new EffectEmitter(
                                                                        (int) tile.posX,
                                                                        (int) tile.posY,
                                                                        (int) ((Creature) tiles.get(i)).posX,
                                                                        (int) ((Creature) tiles.get(i)).posY,
                                                                        5, 5));

                                                        ((Creature) tiles.get(i)).kill(700L, cascades * 50, true);
                                                        // A match ends the search after this pass, but the
                                                        // pass still kills every mode-0 tile of the color.
                                                        retry = 0;
                                                }
                                        }

                                        if (retry == 0)
                                                return;

                                        randomColor++;

                                        if (randomColor >= candyIndex)
                                                randomColor = 0;
                                }
                        }

                        if (behaviorType == 5 || behaviorType == 6 || behaviorType == 8) {

                                // -------- CONVERT (one color becomes special tiles) --------
                                int chainCount;

                                if (randomColor == -1) {
                                        // The color range is looked up in cardLimits by the tile's
                                        // sizeX.
                                        int[] range = cardLimits[tile.sizeX];
                                        chainCount = 0;
                                        randomColor = RandomUtil.randomInt(range[0], cardLimits[tile.sizeX][1]);
                                } else {
                                        chainCount = 0;
                                }

                                effects2.add(new SpriteEffect(
                                                Assets.digits[7],
                                                (int) tile.posX,
                                                (int) tile.posY,
                                                1.0f, 2.0f, 18));

                                // Only mode-0, kind-0, unshadowed tiles of the chosen color
                                // convert. There is no retry, so a color with no such tile
                                // converts nothing.
                                for (int i = 0; i < tiles.size(); i++) {

                                        if (((Creature) tiles.get(i)).mode == 0 &&
                                                        !((Creature) tiles.get(i)).shadowed &&
                                                        ((Creature) tiles.get(i)).kind == 0 &&
                                                        ((Creature) tiles.get(i)).mode == 0 &&
                                                        ((Creature) tiles.get(i)).animIndex == randomColor) {

                                                effects.add(new EffectEmitter(
                                                                (int) tile.posX,
                                                                (int) tile.posY,
                                                                (int) ((Creature) tiles.get(i)).posX,
                                                                (int) ((Creature) tiles.get(i)).posY,
                                                                5, 5));

                                                ((Creature) tiles.get(i)).kill(700L, cascades * 50, true);

                                                ((Creature) tiles.get(i)).nextState = behaviorType - 4;
                                                // nextState is behaviorType - 4, so types 5, 6 and 8
                                                // give 1, 2 and 4. chain numbers the converted tiles
                                                // 1, 2, 3 and so on in list order.
                                                chainCount++;
                                                ((Creature) tiles.get(i)).chain = chainCount;
                                        }
                                }
                        } else if (behaviorType == 7 || behaviorType == 17) {

                                // -------- RECOLOR (one color gets another color) --------
                                if (randomColor == -1) {
                                        randomColor = RandomUtil.randomInt(
                                                        cardLimits[tile.sizeY][0],
                                                        cardLimits[tile.sizeY][1]);
                                }

                                for (int i = 0; i < tiles.size(); i++) {

                                        if (((Creature) tiles.get(i)).mode == 0
                                                        && ((Creature) tiles.get(i)).animIndex == randomColor) {

                                                effects.add(new EffectEmitter(
                                                                (int) tile.posX,
                                                                (int) tile.posY,
                                                                (int) ((Creature) tiles.get(i)).posX,
                                                                (int) ((Creature) tiles.get(i)).posY,
                                                                5, 5));

                                                // With range 2..5, type 17 turns 3 into 4 and 5 into
                                                // 2, using the range of each matching tile's own
                                                // column. Type 7 draws a fresh color instead.
                                                if (behaviorType == 17) {

                                                        // Next color in the column's range, wrapping around
                                                        if (randomColor == cardLimits[((Creature) tiles.get(i)).sizeY][1])
                                                                ((Creature) tiles.get(i)).changeColor(colorCount2,
                                                                                cardLimits[((Creature) tiles.get(i)).sizeY][0], 700L);
                                                        else
                                                                ((Creature) tiles.get(i)).changeColor(colorCount2,
                                                                                randomColor + 1, 700L);
                                                } else {

                                                        // Random color in the column's range, never the old one
                                                        int newColor = RandomUtil.randomInt(
                                                                        cardLimits[((Creature) tiles.get(i)).sizeY][0],
                                                                        cardLimits[((Creature) tiles.get(i)).sizeY][1]);

                                                        // altColorRanges may be null, and then only
                                                        // cardLimits apply. Otherwise a tile whose sizeX
                                                        // reaches the threshold in index 2 draws from the
                                                        // alternate range.
                                                        if (altColorRanges != null &&
                                                                        ((Creature) tiles.get(i)).sizeX >= altColorRanges[((Creature) tiles.get(i)).sizeY][2]) {
                                                                newColor = RandomUtil.randomInt(
                                                                                altColorRanges[((Creature) tiles.get(i)).sizeY][0],
                                                                                altColorRanges[((Creature) tiles.get(i)).sizeY][1]);
                                                        }

                                                        // A draw equal to the old color moves up by one,
                                                        // wrapping within whichever range was used. So the
                                                        // tile always changes when that range holds two or
                                                        // more colors. Example: range 1..3, old color 3
                                                        // drawn again becomes 1.
                                                        if (newColor == randomColor) {

                                                                if (altColorRanges != null &&
                                                                                ((Creature) tiles.get(i)).sizeX >= altColorRanges[((Creature) tiles.get(i)).sizeY][2]) {

                                                                        if (newColor == altColorRanges[((Creature) tiles.get(i)).sizeY][1])
                                                                                newColor = altColorRanges[((Creature) tiles.get(i)).sizeY][0];
                                                                        else
                                                                                newColor += 1;

                                                                } else if (newColor == cardLimits[((Creature) tiles.get(i)).sizeY][1]) {
                                                                        newColor = cardLimits[((Creature) tiles.get(i)).sizeY][0];
                                                                } else {
                                                                        newColor += 1;
                                                                }
                                                        }

                                                        ((Creature) tiles.get(i)).changeColor(colorCount2, newColor, 700L);
                                                }

                                                // Raised once per recolored tile and handed to
                                                // changeColor. This method only ever increases it.
                                                colorCount2 = colorCount2 + 1;
                                        }
                                }
                        } else if (behaviorType == 18) {

                                // -------- RECOLOR (two neighbouring colors) --------
                                int color = RandomUtil.randomInt(0, candyIndex - 1);
                                // The pair is the drawn color and the one after it, wrapping: with
                                // candyIndex 6, drawing 5 pairs it with 0.
                                int nextColor = color + 1;

                                if (color == candyIndex - 1)
                                        nextColor = 0;

                                for (int j = 0; j < tiles.size(); j++) {

                                        if (((Creature) tiles.get(j)).mode == 0
                                                        && (((Creature) tiles.get(j)).animIndex == color ||
                                                                        ((Creature) tiles.get(j)).animIndex == nextColor)) {

                                                effects.add(new EffectEmitter(
                                                                (int) tile.posX,
                                                                (int) tile.posY,
                                                                (int) ((Creature) tiles.get(j)).posX,
                                                                (int) ((Creature) tiles.get(j)).posY,
                                                                5, 5));

                                                // Both colors of the pair become the color after
                                                // nextColor, wrapping to 0. With candyIndex 6, pair
                                                // 4,5 becomes 0 and pair 5,0 becomes 1. With three
                                                // or more colors neither picked color remains.
                                                if (nextColor == candyIndex - 1)
                                                        ((Creature) tiles.get(j)).changeColor(colorCount2, 0, 700L);
                                                else
                                                        ((Creature) tiles.get(j)).changeColor(colorCount2, nextColor + 1, 700L);

                                                colorCount2 = colorCount2 + 1;
                                        }
                                }
                        } else if (behaviorType == 9) {

                                // -------- MASSIVE --------
                                effects2.add(new SpriteEffect(Assets.digits[7],
                                                (int) tile.posX,
                                                (int) tile.posY,
                                                1.0f, 2.0f, 18));

                                for (int i = 0; i < tiles.size(); i++) {

                                        // All matching tiles get the same delay of 700, so they go
                                        // together.
                                        if (isSettled(i) && ((Creature) tiles.get(i)).mode == 0) {

                                                effects.add(new EffectEmitter(
                                                                (int) tile.posX,
                                                                (int) tile.posY,
                                                                (int) ((Creature) tiles.get(i)).posX,
                                                                (int) ((Creature) tiles.get(i)).posY,
                                                                5, 5));

                                                ((Creature) tiles.get(i)).kill(700L, cascades * 50, true);
                                        }
                                }
                        }
                        return;
                }

                // -------- BOMB (3×3, type 13 also the ring around it) --------
                if (tile.reserve == 1) {
                        effects.add(new EffectEmitter((int) tile.posX,
                                        (int) tile.posY,
                                        0, 0,
                                        10, 7));
                } else {
                        effects.add(new EffectEmitter((int) tile.posX,
                                        (int) tile.posY,
                                        0, 0,
                                        10, 16));
                }

                int i = tile.sizeX;
                int j = tile.sizeY;

                // Column and row of the eight neighbours
                int[] deltas = new int[] {
                                j - 1, i - 1,
                                j, i - 1,
                                j - -1, i - 1,
                                j + 1, i,
                                j - -1, i - -1,
                                j, i - -1,
                                j - 1, i - -1,
                                j - 1, i
                };

                // Pairs that fall off the board are skipped, so a bomb in a corner reaches only
                // three neighbours. A live neighbour tile is killed with delay 50. A cell without
                // one is hit only when it has pending hits.
                for (int k = 0; k < deltas.length; k += 2) {

                        if (deltas[k] >= 0 && deltas[k] < columnCount &&
                                        deltas[k + 1] >= 0 && deltas[k + 1] < rowCount) {

                                if (cells[deltas[k + 1]][deltas[k]].layer >= 0 &&
                                                !cells[deltas[k + 1]][deltas[k]].pressed) {

                                        ((Creature) tiles.get(cells[deltas[k + 1]][deltas[k]].layer))
                                                        .kill(50L, cascades * 50, true);

                                } else if (cells[deltas[k + 1]][deltas[k]].pendingCount > 0) {
                                        cells[deltas[k + 1]][deltas[k]].hit(50L);
                                }
                        }
                }

                if (behaviorType == 13) {

                        // Column and row of the ring two cells away
                        int[] deltas2 = new int[] {
                                        j - 2, i - 2,
                                        j - 1, i - 2,
                                        j, i - 2,
                                        j + 1, i - 2,
                                        j + 2, i - 2,
                                        j + 2, i - 1,
                                        j + 2, i,
                                        j + 2, i + 1,
                                        j + 2, i + 2,
                                        j + 1, i + 2,
                                        j, i + 2,
                                        j - 1, i + 2,
                                        j - 2, i + 2,
                                        j - 2, i + 1,
                                        j - 2, i,
                                        j - 2, i - 1
                        };

                        for (int l = 0; l < deltas2.length; l += 2) {

                                if (deltas2[l] >= 0 && deltas2[l] < columnCount &&
                                                deltas2[l + 1] >= 0 && deltas2[l + 1] < rowCount) {

                                        if (cells[deltas2[l + 1]][deltas2[l]].layer >= 0 &&
                                                        !cells[deltas2[l + 1]][deltas2[l]].pressed) {

                                                ((Creature) tiles.get(cells[deltas2[l + 1]][deltas2[l]].layer))
                                                                .kill(100L, cascades * 50, true);

                                        } else if (cells[deltas2[l + 1]][deltas2[l]].pendingCount > 0) {
                                                cells[deltas2[l + 1]][deltas2[l]].hit(100L);
                                        }
                                }
                        }
                }

                // Reached only by types 3 and 13.
                SoundManager.playSound(4);
        }

        /**
         * Integer halving puts odd sizes half a pixel off centre: a 65-wide texture starts 32 left
         * of x.
         */
        private void drawCentered(Texture texture, int x, int y) {
                batch.draw(
                                texture,
                                x - texture.getWidth() / 2,
                                y - texture.getHeight() / 2);
        }

        /**
         * The origin is the region's centre, so scale and rotation pivot about (x, y). SpriteBatch
         * takes the angle in degrees, counter-clockwise. Odd sizes are halved by integer division,
         * as in drawCentered.
         */
        private void drawRegionCentered(TextureRegion region, int x, int y, float scale, int angle) {
                batch.draw(
                                region,
                                x - region.getRegionWidth() / 2,
                                y - region.getRegionHeight() / 2,
                                region.getRegionWidth() / 2,
                                region.getRegionHeight() / 2,
                                region.getRegionWidth(),
                                region.getRegionHeight(),
                                scale, scale, angle);
        }

        /**
         * Fading out lowers the alpha by 1 per second and fading in raises it by 2 per second. At
         * 60 frames per second a full fade-out takes about 60 frames, a fade-in about 30.
         */
        private void fade(float deltaTime, boolean fadeOut) {
                // This frame draws with the alpha left by the previous call, and the change below
                // shows on the next draw.
                batch.setColor(1f, 1f, 1f, speed2);
                drawCentered(Assets.blankTexture, 360, 640);

                if (fadeOut) {
                        // The alpha never goes below 0: the step that would reach it sets 0 and
                        // ends the fade.
                        if (speed2 - 1f * deltaTime > 0f) {
                                speed2 = speed2 - 1f * deltaTime;
                        } else {
                                active = false;
                                speed2 = 0f;
                        }
                } else {
                        // The alpha never goes above 1: the step that would reach it clamps to 1.
                        if (speed2 + 2f * deltaTime < 1f) {
                                speed2 = speed2 + 2f * deltaTime;
                        } else {
                                speed2 = 1f;
                        }
                }

                // The batch keeps its colour between draws, so it goes back to opaque white and
                // later draws are not tinted.
                batch.setColor(1f, 1f, 1f, 1f);
        }

}
