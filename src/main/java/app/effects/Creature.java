package app.effects;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import game.board.BoardScreen;

public class Creature {

    private long stateStart, delayEnd;
    private FrameAnimation effect;
    public int hitCount;
    public int spawnIndex;
    public int idleTicks;
    public int nextState;
    public int kind;//0 - normal, 1-horizontal, 2-vertical
    public int phase;
    public int timer;
    public int lockTicks;
    public int slot;
    public int chain;
    public int reserve;
    private Animator shadow;
    public int mode = 0;
    private boolean spawned = false;
    public boolean highlighted = false;
    public boolean fading = false;
    public boolean shadowed = false;
    public boolean special = false;
    public boolean dimmed = false;
    public float posX, posY;
    private int width, height;
    public int sizeX, sizeY;
    private float scale;
    public int animIndex;
    public int variant;
    public boolean persistent;
    private boolean idle;

    private Animator sprite;

    public Creature(int posX, int posY, int cellWidth, int cellHeight,
                    int sizeX, int sizeY, float scale, int state, int variant, boolean persistent) {
        this.posX = posX;
        this.posY = posY;
        this.width = cellWidth;
        this.height = cellHeight;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.scale = scale;
        this.animIndex = state;
        this.variant = variant;
        this.persistent = persistent;
        this.idle = true;
        this.sprite = new Animator(posX, posY, 0.5f, scale, 2);
        if (persistent) {
            this.idle = false;
            mode = 2;
            spawned = true;
        }
    }

    private void drawCentered(SpriteBatch batch, TextureRegion reg, int x, int y, float scale, int degree) {
        batch.draw(reg, x - reg.getRegionWidth() / 2, y - reg.getRegionHeight() / 2,
                reg.getRegionWidth() / 2, reg.getRegionHeight() / 2, reg.getRegionWidth(),
                reg.getRegionHeight(), scale, scale, degree);
    }

    public void restart(int variant) {
        this.variant = variant;
        stateStart = Assets.startTime + 200;
        mode = 0;
        idleTicks = 0;
        phase = 0;
        timer = 0;
        if (nextState == 5) {
            animIndex = 7;
        } else if (nextState == 8) {
            animIndex = 6;
        }

        kind = nextState;
        nextState = 0;
        effect = new FrameAnimation(Assets.starParticles, 0.5f, 0, false);
        sprite = new Animator((int) posX, (int) posY, 0.5f, scale, 2);

        if (chain > 0) {
            if (reserve > 0) {
                mode = 4;
                timer = 3;
                reserve--;
            } else {
                activate(chain * 200, slot, false);
                timer = 3;
            }
        } else {
            slot = 0;
        }
    }

    public void setPendingState(int variant, int nextState, long delay) {
        if (mode < 5) {
            this.variant = variant;
            this.nextState = nextState;
            mode = 3;
            this.delayEnd = Assets.startTime + delay;
        }
    }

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

    public boolean render(SpriteBatch batch, float delta, boolean hint) {
        if (kind == 1) {
            sprite.updateAndDraw(batch, Assets.digits[animIndex], delta);
            effect.advance(delta, 12, false);
            effect.drawScaled(batch, (int) posX - 10, (int) posY, 0.5f, 0);
            effect.drawScaled(batch, (int) posX + 10, (int) posY, 0.5f, 180);
        } else if (kind == 2) {
            sprite.updateAndDraw(batch, Assets.digits[animIndex], delta);

            effect.advance(delta, 12, false);
            effect.drawScaled(batch, (int) posX, (int) posY - 10, 0.5f, 90);
            effect.drawScaled(batch, (int) posX, (int) posY + 10, 0.5f, 270);
        } else if (kind == 4 || kind == 14) {
            batch.setBlendFunction(770, 1);
            if (reserve == 0) {
                drawCentered(batch, Assets.particles[0], (int) posX, (int) posY, 0.38f, -(int) (Assets.startTime % 2000 / 1999.0f * 360));
            } else {
                drawCentered(batch, Assets.particles[4], (int) posX, (int) posY, 0.38f, -(int) (Assets.startTime % 2000 / 1999.0f * 360));
            }
            batch.setBlendFunction(770, 771);
            sprite.updateAndDraw(batch, Assets.digits[animIndex], delta);
        } else if (animIndex == 6) {
            batch.setBlendFunction(770, 1);
            drawCentered(batch, Assets.particles[7], (int) posX, (int) posY, 1.05f, -(int) (Assets.startTime % 2000 / 1999.0f * 360));
            batch.setBlendFunction(770, 771);
            sprite.updateAndDraw(batch, Assets.digits[animIndex], delta);
        } else if (animIndex == 7) {
            batch.setBlendFunction(770, 1);
            drawCentered(batch, Assets.particles[7], (int) posX, (int) posY, 1.05f, -(int) (Assets.startTime % 2000 / 1999.0f * 360));
            batch.setBlendFunction(770, 771);
            sprite.updateAndDraw(batch, Assets.digits[animIndex], delta);
        } else {
            sprite.updateAndDraw(batch, Assets.digits[animIndex], delta);
        }
        if (shadowed) {
            if (special) {
                shadow.updateAndDraw(batch, Assets.bubbleGum, delta);
            } else {
                shadow.updateAndDraw(batch, Assets.jelly, delta);
            }
        }
        if (mode == 3 && delayEnd < Assets.startTime) { //changing type
            mode = 0;
            animIndex = nextState;
            nextState = 0;
            sprite = new Animator((int) posX, (int) posY, 0.5f, scale, 2);
        }
        if (mode == 2 && stateStart + 80 < Assets.startTime) {
            if (special) {
                BoardScreen.effects.add(new EffectEmitter((int) posX, (int) posY, 0, 0, 3, 17));
                SoundManager.playSound(11);
            } else {
                BoardScreen.effects.add(new EffectEmitter((int) posX, (int) posY, 0, 0, 6, 10));
                SoundManager.playSound(10);
            }
            mode = 0;
            shadowed = false;
            special = false;
        }
        if (mode == 5 && stateStart + 80 < Assets.startTime) {
            sprite.kind = 4;
            sprite.stage = 0;
            mode = 6;
        }
        if (hint && highlighted && mode < 5) {
            drawCentered(batch, Assets.hint, (int) posX, (int) posY, scale, -(int) (Assets.startTime % 1000 / 999.0f * 360));
        }
        if (mode == 6) {
            mode = 10;
            idleTicks = 0;
            phase = 0;
            return true;
        }
        return false;
    }

    public void addShadow(int index) {
        shadowed = true;
        shadow = new Animator((int) posX, (int) posY, 0.5f, 1f, 2);
        if (index == 1) {
            special = true;
        }
    }

    public boolean collect(int slot, boolean force) {
        if (force && stateStart > Assets.startTime || force && mode == 4) {
            return false;
        }
        if (shadowed && lockTicks == 0) {
            if (special) {
                BoardScreen.effects.add(new EffectEmitter((int) posX, (int) posY, 0, 0, 3, 17));
                SoundManager.playSound(11);
            } else {
                BoardScreen.effects.add(new EffectEmitter((int) posX, (int) posY, 0, 0, 6, 10));
                SoundManager.playSound(10);
            }
            shadowed = false;
            special = false;
            idleTicks = 0;
            return true;
        } else if (mode < 5 && lockTicks == 0 && animIndex < 8) {
            chain = 0;
            this.slot = slot;
            timer = 3;
            mode = 5;
            stateStart = Assets.startTime;
            highlighted = false;
            return true;
        }
        return false;
    }

    public boolean activate(long delay, int slot, boolean force) {
        if (force && stateStart > Assets.startTime || force && mode == 4) {
            return false;
        }
        if (shadowed && lockTicks == 0) {
            idleTicks = 0;
            mode = 2;
            stateStart = Assets.startTime + delay;
            return true;
        } else if (mode < 5 && lockTicks == 0 && animIndex < 8) {
            chain = 0;
            timer = 3;
            mode = 5;
            stateStart = Assets.startTime + delay;
            highlighted = false;
            this.slot = slot;
            return true;
        }
        return false;
    }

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

    public boolean reinitialize(int posX, int posY, int sizeX, int sizeY, int state, int variant, boolean persistent, boolean force) {
        if (force && stateStart + 200 > Assets.startTime) {
            return false;
        }
        this.posX = posX;
        this.posY = posY;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.animIndex = state;
        this.variant = variant;
        this.chain = 0;
        this.slot = 0;
        this.idleTicks = 0;
        this.kind = 0;
        this.nextState = 0;
        this.mode = 0;
        this.hitCount = 0;
        this.reserve = 0;
        this.shadow = null;
        this.spawnIndex = 0;
        this.stateStart = 0;
        this.timer = 0;
        this.phase = 0;
        this.shadowed = false;
        this.special = false;
        this.spawned = false;
        this.idle = true;
        this.highlighted = false;
        this.dimmed = false;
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
