/*
 * Models one board piece: its screen position, its color frame (animIndex), its special kind, and
 * a mode state machine that render advances against Assets.gameClock. Callers start removal
 * through collect (at once) or activate (after a delay), schedule a type change with
 * setPendingState, slide the piece with moveToward, and reuse the object with restart or
 * reinitialize. render both draws the piece and applies timed transitions. It returns true on
 * exactly one call, when a removal finishes. An optional jelly or bubble-gum layer (shadowed) must
 * be popped before the piece itself can be removed.
 */
package app.effects;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import game.board.BoardScreen;

public class Creature {

    /**
     * stateStart is the clock time when the current timed state begins, and forced calls refuse
     * while it is still ahead. delayEnd is the clock time after which a pending type change from
     * setPendingState is applied.
     */
    private long stateStart, delayEnd;
    private FrameAnimation effect;
    public int hitCount;
    public int spawnIndex;
    public int groupId;
    public int nextState;
    public int kind;//0 - normal, 1-horizontal, 2-vertical
    public int swapMark;
    public int matchState;
    public int lockTicks;
    public int points;
    public int chain;
    public int reserve;
    private Animator shadow;
    /**
     * Mode values used here: 0 resting; 2 shadow burst due 80 clock units after stateStart; 3
     * waiting for delayEnd; 4 held, set by restart while reserve remains; 5 removal started; 6
     * removal animation triggered; 10 removal reported by render.
     */
    public int mode = 0;
    private boolean spawned = false;
    public boolean highlighted = false;
    public boolean fading = false;
    public boolean shadowed = false;
    public boolean bubbleGum = false;
    public boolean colorLocked = false;
    public float posX, posY;
    private int width, height;
    public int row, column;
    private float scale;
    public int animIndex;
    public int order;
    public boolean persistent;
    private boolean idle;

    private Animator sprite;

    /**
     * Persistent pieces start in mode 2 with stateStart 0, so the first render after the clock
     * passes 80 plays a burst and a sound and drops them to mode 0.
     */
    public Creature(int posX, int posY, int cellWidth, int cellHeight,
                    int row, int column, float scale, int color, int order, boolean persistent) {
        this.posX = posX;
        this.posY = posY;
        this.width = cellWidth;
        this.height = cellHeight;
        this.row = row;
        this.column = column;
        this.scale = scale;
        this.animIndex = color;
        this.order = order;
        this.persistent = persistent;
        this.idle = true;
        this.sprite = new Animator(posX, posY, 0.5f, scale, 2);
        if (persistent) {
            this.idle = false;
            mode = 2;
            spawned = true;
        }
    }

    /**
     * Draws the region centred on (x, y) with its origin at the region centre, so scale and
     * rotation (in degrees) pivot around that point. Integer halving means a 65-pixel-wide region
     * is offset by 32.
     */
    private void drawCentered(SpriteBatch batch, TextureRegion reg, int x, int y, float scale, int degree) {
        batch.draw(reg, x - reg.getRegionWidth() / 2, y - reg.getRegionHeight() / 2,
                reg.getRegionWidth() / 2, reg.getRegionHeight() / 2, reg.getRegionWidth(),
                reg.getRegionHeight(), scale, scale, degree);
    }

    /**
     * Reuses the piece in place after a match. stateStart is pushed 200 clock units ahead so
     * forced collect and activate refuse meanwhile. A stored nextState of 5 or 8 also swaps the
     * color frame (to 7 or 6), and nextState then becomes the kind. This differs from render's
     * mode 3 path, which copies nextState into animIndex.
     */
    public void restart(int order) {
        this.order = order;
        stateStart = Assets.gameClock + 200;
        mode = 0;
        groupId = 0;
        swapMark = 0;
        matchState = 0;
        if (nextState == 5) {
            animIndex = 7;
        } else if (nextState == 8) {
            animIndex = 6;
        }

        kind = nextState;
        nextState = 0;
        // Fresh effect and sprite animators replace the old ones for the new kind.
        effect = new FrameAnimation(Assets.starParticles, 0.5f, 0, false);
        sprite = new Animator((int) posX, (int) posY, 0.5f, scale, 2);

        // With a chain pending, one reserve charge parks the piece in mode 4. Otherwise it is
        // re-activated after chain*200 units, for example 600 for chain 3. That activate overrides
        // the 200-unit stateStart above and resets chain to 0.
        if (chain > 0) {
            if (reserve > 0) {
                mode = 4;
                matchState = 3;
                reserve--;
            } else {
                activate(chain * 200, points, false);
                matchState = 3;
            }
        } else {
            points = 0;
        }
    }

    /**
     * Ignored once removal has begun (mode 5 or above). Otherwise it enters mode 3, and render
     * copies nextState into animIndex on the first call where delayEnd < clock. For example, delay
     * 300 at clock 1000 applies after clock 1300.
     */
    public void setPendingState(int order, int nextState, long delay) {
        if (mode < 5) {
            this.order = order;
            this.nextState = nextState;
            mode = 3;
            this.delayEnd = Assets.gameClock + delay;
        }
    }

    /**
     * Hit test against a cell-sized box centred on the piece, with strict bounds. For posX 100 and
     * width 80, x must lie in (60, 140). Non-persistent pieces in mode 3 or above ignore taps.
     */
    public boolean handleTap(int x, int y) {
        if (mode > 2 && !persistent) {
            return false;
        }
        if (x > posX - width / 2 && x < posX + width / 2 && y > posY - height / 2 && y < posY + height / 2) {
            idle = false;
            sprite.stage = 0;
            return true;
        }
        return false;
    }

    /**
     * Draws first, then applies timed transitions, then returns. Once a removal's stateStart+80
     * has passed, a single call moves mode 5 to 6 and then 6 to 10 and returns true. Later calls
     * in mode 10 return false.
     */
    public boolean render(SpriteBatch batch, float delta, boolean hint) {
        // Kind 1 adds two star effects 10 px left and right, the right one turned 180 degrees.
        // Kind 2 places them above and below at 90 and 270 degrees.
        if (kind == 1) {
            sprite.updateAndDraw(batch, Assets.candies[animIndex], delta);
            effect.advance(delta, 12, false);
            effect.drawScaled(batch, (int) posX - 10, (int) posY, 0.5f, 0);
            effect.drawScaled(batch, (int) posX + 10, (int) posY, 0.5f, 180);
        } else if (kind == 2) {
            sprite.updateAndDraw(batch, Assets.candies[animIndex], delta);

            effect.advance(delta, 12, false);
            effect.drawScaled(batch, (int) posX, (int) posY - 10, 0.5f, 90);
            effect.drawScaled(batch, (int) posX, (int) posY + 10, 0.5f, 270);
        } else if (kind == 4 || kind == 14) {
            // The glow uses additive blending. Its angle, -(clock % 2000 / 1999 * 360), completes
            // one turn every 2000 clock units; at clock 500 it is about -90. Normal blending is
            // restored before the candy is drawn, because the batch keeps the last blend function
            // for later draws.
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
            if (reserve == 0) {
                drawCentered(batch, Assets.particles[0], (int) posX, (int) posY, 0.38f, -(int) (Assets.gameClock % 2000 / 1999.0f * 360));
            } else {
                drawCentered(batch, Assets.particles[4], (int) posX, (int) posY, 0.38f, -(int) (Assets.gameClock % 2000 / 1999.0f * 360));
            }
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            sprite.updateAndDraw(batch, Assets.candies[animIndex], delta);
        } else if (animIndex == 6) {
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
            drawCentered(batch, Assets.particles[7], (int) posX, (int) posY, 1.05f, -(int) (Assets.gameClock % 2000 / 1999.0f * 360));
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            sprite.updateAndDraw(batch, Assets.candies[animIndex], delta);
        } else if (animIndex == 7) {
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
            drawCentered(batch, Assets.particles[7], (int) posX, (int) posY, 1.05f, -(int) (Assets.gameClock % 2000 / 1999.0f * 360));
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            sprite.updateAndDraw(batch, Assets.candies[animIndex], delta);
        } else {
            sprite.updateAndDraw(batch, Assets.candies[animIndex], delta);
        }
        // The layer is drawn after the piece so it covers it. shadow is set only by addShadow;
        // reinitialize clears both shadow and shadowed.
        if (shadowed) {
            if (bubbleGum) {
                shadow.updateAndDraw(batch, Assets.bubbleGum, delta);
            } else {
                shadow.updateAndDraw(batch, Assets.jelly, delta);
            }
        }
        if (mode == 3 && delayEnd < Assets.gameClock) { //changing type
            mode = 0;
            animIndex = nextState;
            nextState = 0;
            sprite = new Animator((int) posX, (int) posY, 0.5f, scale, 2);
        }
        // When the shadow pop is due, bubble gum uses emitter (3, 17) with sound 11 and jelly uses
        // (6, 10) with sound 10. Both clear the layer flags and return the piece to mode 0.
        if (mode == 2 && stateStart + 80 < Assets.gameClock) {
            if (bubbleGum) {
                BoardScreen.effects.add(new EffectEmitter((int) posX, (int) posY, 0, 0, 3, 17));
                SoundManager.playSound(11);
            } else {
                BoardScreen.effects.add(new EffectEmitter((int) posX, (int) posY, 0, 0, 6, 10));
                SoundManager.playSound(10);
            }
            mode = 0;
            shadowed = false;
            bubbleGum = false;
        }
        if (mode == 5 && stateStart + 80 < Assets.gameClock) {
            sprite.kind = 4;
            sprite.stage = 0;
            mode = 6;
        }
        // The hint ring spins once per 1000 clock units and is hidden after removal starts.
        if (hint && highlighted && mode < 5) {
            drawCentered(batch, Assets.hint, (int) posX, (int) posY, scale, -(int) (Assets.gameClock % 1000 / 999.0f * 360));
        }
        // Clears the grouping marks and reports completion once; mode 10 never re-enters this
        // branch.
        if (mode == 6) {
            mode = 10;
            groupId = 0;
            swapMark = 0;
            return true;
        }
        return false;
    }

    /**
     * Index 1 gives a bubble-gum layer and any other index gives jelly. The layer animator uses
     * scale 1, while the piece uses its own scale.
     */
    public void addShadow(int index) {
        shadowed = true;
        shadow = new Animator((int) posX, (int) posY, 0.5f, 1f, 2);
        if (index == 1) {
            bubbleGum = true;
        }
    }

    /**
     * With force, refuses while stateStart is still ahead (for example, restart's 200-unit window)
     * or in mode 4; && binds tighter than ||. A shadowed piece only loses its layer, immediately,
     * and the piece stays, so a second call removes it. A nonzero lockTicks blocks both paths, and
     * color frames 8 and above are never removed.
     */
    public boolean collect(int points, boolean force) {
        if (force && stateStart > Assets.gameClock || force && mode == 4) {
            return false;
        }
        if (shadowed && lockTicks == 0) {
            if (bubbleGum) {
                BoardScreen.effects.add(new EffectEmitter((int) posX, (int) posY, 0, 0, 3, 17));
                SoundManager.playSound(11);
            } else {
                BoardScreen.effects.add(new EffectEmitter((int) posX, (int) posY, 0, 0, 6, 10));
                SoundManager.playSound(10);
            }
            shadowed = false;
            bubbleGum = false;
            groupId = 0;
            return true;
        } else if (mode < 5 && lockTicks == 0 && animIndex < 8) {
            chain = 0;
            this.points = points;
            matchState = 3;
            mode = 5;
            stateStart = Assets.gameClock;
            highlighted = false;
            return true;
        }
        return false;
    }

    /**
     * Same checks as collect, but delayed. A shadow pop moves to mode 2 and bursts 80 units after
     * clock+delay, and removal sets mode 5 from clock+delay. For example, delay 400 at clock 1000
     * gives stateStart 1400, and render finishes after 1480.
     */
    public boolean activate(long delay, int points, boolean force) {
        if (force && stateStart > Assets.gameClock || force && mode == 4) {
            return false;
        }
        if (shadowed && lockTicks == 0) {
            groupId = 0;
            mode = 2;
            stateStart = Assets.gameClock + delay;
            return true;
        } else if (mode < 5 && lockTicks == 0 && animIndex < 8) {
            chain = 0;
            matchState = 3;
            mode = 5;
            stateStart = Assets.gameClock + delay;
            highlighted = false;
            this.points = points;
            return true;
        }
        return false;
    }

    /**
     * Moves 750 units per unit of delta on each axis, clamped at the target, and the sprite and
     * layer follow. Only reaching the target row (y) returns true and restarts the sprite stage.
     * For example, from y 100 toward 120 at delta 0.016, the piece steps to 112, then clamps at
     * 120 and returns true.
     */
    public boolean moveToward(int x, int y, float delta) {
        boolean finished = false;
        if (posX != x) {
            if (posX < x) {
                posX += delta * 750.0f;
                if (posX > x) {
                    posX = x;
                }
                sprite.x = posX;
                if (shadowed) {
                    shadow.x = posX;
                }
            } else if (posX > x) {
                posX -= delta * 750.0f;
                if (posX < x) {
                    posX = x;
                }
                sprite.x = posX;
                if (shadowed) {
                    shadow.x = posX;
                }
            }
        }
        if (posY != y) {
            if (posY < y) {
                posY += delta * 750.0f;
                if (posY >= y) {
                    posY = y;
                    sprite.stage = 0;
                    finished = true;
                }
                sprite.y = posY;
                if (shadowed) {
                    shadow.y = posY;
                }
            } else if (posY > y) {
                posY -= delta * 750.0f;
                if (posY <= y) {
                    posY = y;
                    sprite.stage = 0;
                    finished = true;
                }
                sprite.y = posY;
                if (shadowed) {
                    shadow.y = posY;
                }
            }
        }
        return finished;
    }

    /**
     * Recycles the piece for another cell. With force, it refuses within 200 clock units after
     * stateStart. Nearly all state is reset, but scale, width, height, effect, lockTicks and
     * fading keep their values. Persistent pieces re-enter mode 2 as in the constructor.
     */
    public boolean reinitialize(int posX, int posY, int row, int column, int color, int order, boolean persistent, boolean force) {
        if (force && stateStart + 200 > Assets.gameClock) {
            return false;
        }
        this.posX = posX;
        this.posY = posY;
        this.row = row;
        this.column = column;
        this.animIndex = color;
        this.order = order;
        this.chain = 0;
        this.points = 0;
        this.groupId = 0;
        this.kind = 0;
        this.nextState = 0;
        this.mode = 0;
        this.hitCount = 0;
        this.reserve = 0;
        this.shadow = null;
        this.spawnIndex = 0;
        this.stateStart = 0;
        this.matchState = 0;
        this.swapMark = 0;
        this.shadowed = false;
        this.bubbleGum = false;
        this.spawned = false;
        this.idle = true;
        this.highlighted = false;
        this.colorLocked = false;
        this.persistent = persistent;
        this.sprite = new Animator(posX, posY, 0.5f, scale, 2);
        if (persistent) {
            this.idle = false;
            mode = 2;
            spawned = true;
        }
        return true;
    }
}
