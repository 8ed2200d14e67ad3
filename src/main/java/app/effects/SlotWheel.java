/*
 * Animates one slot-machine reel of the symbols in Assets.items, starting from a random symbol.
 * spin sets a landing offset a given number of symbols ahead and returns the symbol that will
 * land. update, called each frame, draws the reel and advances position, speeding up and then
 * slowing toward the offset. It returns true once the reel rests there. stop halts the reel
 * without landing.
 */
package app.effects;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import com.badlogic.gdx.math.MathUtils;

public class SlotWheel {
    private int originX;
    private int originY;
    private float position;
    private int symbolCount;
    private int symbolHeight;
    private int spinOffset;
    private int startIndex;
    private float speed;
    private boolean spinning;
    private boolean stopping;

    private void drawSymbol(SpriteBatch batch, TextureRegion region, int x, int y, float scale, int rotation) {
        batch.draw(region, x - region.getRegionWidth() / 2, y - region.getRegionHeight() / 2, region.getRegionWidth() / 2, region.getRegionHeight() / 2, region.getRegionWidth(), region.getRegionHeight(), scale, scale, rotation);
    }

    public SlotWheel(int x, int y) {
        this.originX = x;
        this.originY = y;
        this.symbolCount = Assets.items.length;
        this.symbolHeight = 200;
        this.startIndex = MathUtils.random(0, this.symbolCount - 1);
    }

    public boolean update(SpriteBatch batch, float delta) {
        for (int i = 0; i < this.symbolCount; ++i) {
            int drawY = this.originY + (int) this.position + i * -this.symbolHeight;
            // Java's % keeps the sign, so offsets below the origin stay negative. With six 200 px
            // symbols, originY 500 and position 0: i 4 gives -300, then -100, above the -180
            // cutoff, so it is drawn. i 5 gives -300 and is hidden.
            int symbolY = drawY % (this.symbolCount * this.symbolHeight) + this.symbolHeight;
            if (symbolY > (float) this.originY + this.symbolHeight * 0.6F - (this.symbolCount - 2) * this.symbolHeight) {
                this.drawSymbol(batch, Assets.items[(this.startIndex + i) % this.symbolCount], this.originX, symbolY, 0.6F, 0);
            }
        }

        if (this.spinning) {
            this.position += this.speed * delta;
            // More than 8 symbols (1600 px) away, the reel accelerates at 900 px/s² up to 1500.
            // Closer in, it brakes at 750 down to a floor of 100 and lowers the roll volume from
            // 1.0 toward 0.8.
            if (this.spinOffset - this.position > this.symbolHeight * 8 && this.speed < 1500.0F) {
                this.speed += delta * 900.0F;
                if (this.speed > 1500.0F) {
                    this.speed = 1500.0F;
                }
            } else if (this.spinOffset - this.position < this.symbolHeight * 8 && this.speed > 100.0F) {
                SoundManager.setSoundVolume(8, 0.8F + 0.2F * ((this.spinOffset - this.position) / (this.symbolHeight * 8)));
                this.speed -= delta * 750.0F;
                if (this.speed < 100.0F) {
                    this.speed = 100.0F;
                }
            }

            if (this.position >= this.spinOffset) {
                // Snaps exactly to the offset so the reel rests on a symbol boundary.
                this.position = this.spinOffset;
                SoundManager.playSound(7);
                this.spinning = false;
                return true;
            }
        } else if (!this.stopping && this.position >= this.spinOffset) {
            return true;
        }

        return false;
    }

    public int currentIndex() {
        return (this.startIndex + 1 + this.spinOffset / this.symbolHeight) % this.symbolCount;
    }

    public int spin(int steps) {
        // Keeps position within one turn of the reel. Example: 6 symbols of 200 px, a previous
        // offset of 1400 and 10 steps give position 200 and offset 2200. With startIndex 2 the
        // result is (10 + 2 + 1 + 1) % 6 = 2, which matches currentIndex.
        this.position = (float) this.spinOffset % (this.symbolHeight * this.symbolCount);
        this.spinOffset = steps * this.symbolHeight + (int) this.position;
        this.spinning = true;
        this.stopping = false;
        this.speed = 100.0F;
        return (steps + this.startIndex + 1 + (int) this.position / this.symbolHeight) % this.symbolCount;
    }

    public void stop() {
        this.spinning = false;
        this.stopping = true;
    }
}
