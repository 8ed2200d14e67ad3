/*
 * Draws a short-lived label over the scene and reports when it has finished. Mode 0 grows centred
 * text from 30% of its scale to full size and then fades it out. Mode 1 draws an icon left of the
 * text, drifts both downward, and fades them after the same growth delay. The caller calls
 * renderAndCheckDone each frame and drops the label once it returns true. After drawing, the
 * shared Assets.mainFont colour is put back to opaque white.
 */
package app.effects;

import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class FloatingLabel {
    private float x;
    private float y;
    private float currentScale;
    private float targetScale;
    private float alpha;
    private String text;
    private int mode;
    private TextureRegion icon;
    private GlyphLayout layout;

    /**
     * Centres region on the label position plus the offset, and scales and rotates it about its
     * own centre. The halves use integer division, so an odd width lands half a pixel off.
     */
    private void drawRegion(SpriteBatch batch, TextureRegion region, float offsetX, float offsetY, float scale, float rotation) {
        batch.draw(region, this.x - region.getRegionWidth() / 2 + offsetX, this.y - region.getRegionHeight() / 2 + offsetY, region.getRegionWidth() / 2, region.getRegionHeight() / 2, region.getRegionWidth(), region.getRegionHeight(), scale, scale, rotation);
    }

    public FloatingLabel(int x, int y, float scale, String text, int mode, TextureRegion icon) {
        this.x = x;
        this.y = y;
        // Starting at 30% sets the grow time. With scale 1, currentScale climbs from 0.3 to 1 at 2
        // per second, which takes 0.35 s. The alpha drop from 1 to below 0.1 then takes another
        // 0.9 s.
        this.currentScale = 0.3F * scale;
        this.targetScale = scale;
        this.alpha = 1.0F;
        this.text = text;
        this.mode = mode;
        this.icon = icon;
    }

    public boolean renderAndCheckDone(SpriteBatch batch, float delta) {
        if (this.mode == 0) {
            Assets.mainFont.getData().setScale(this.currentScale);
            Assets.mainFont.setColor(1.0F, 1.0F, 1.0F, this.alpha);
            this.layout = new GlyphLayout(Assets.mainFont, this.text);
            Assets.mainFont.draw(batch, this.text, this.x - this.layout.width / 2.0F, this.y - this.layout.height);
            if (this.currentScale < this.targetScale) {
                this.currentScale += 2.0F * delta;
                if (this.currentScale > this.targetScale) {
                    this.currentScale = this.targetScale;
                }
            } else if (this.alpha > 0.0F) {
                this.alpha -= 1.0F * delta;
                // Resets the shared font colour here because the normal reset further down is
                // skipped by this return.
                if (this.alpha < 0.1F) {
                    Assets.mainFont.setColor(1.0F, 1.0F, 1.0F, 1.0F);
                    return true;
                }
            }

            Assets.mainFont.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        } else if (this.mode == 1) {
            batch.setColor(1.0F, 1.0F, 1.0F, this.alpha);
            this.drawRegion(batch, this.icon, -50.0F, 0.0F, 0.3F, 0.0F);
            Assets.mainFont.getData().setScale(this.targetScale);
            Assets.mainFont.setColor(1.0F, 1.0F, 1.0F, this.alpha);
            this.layout = new GlyphLayout(Assets.mainFont, this.text);
            Assets.mainFont.draw(batch, this.text, this.x + 15.0F - this.layout.width / 2.0F, this.y - this.layout.height);
            // In this mode currentScale is never drawn: its growth only delays the fade. Meanwhile
            // y falls 50 px per second the whole time.
            this.y -= 50.0F * delta;
            if (this.currentScale < this.targetScale) {
                this.currentScale += 2.0F * delta;
                if (this.currentScale > this.targetScale) {
                    this.currentScale = this.targetScale;
                }
            } else if (this.alpha > 0.0F) {
                this.alpha -= 1.0F * delta;
                if (this.alpha < 0.1F) {
                    batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
                    Assets.mainFont.setColor(1.0F, 1.0F, 1.0F, 1.0F);
                    return true;
                }
            }

            batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            Assets.mainFont.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        }

        return false;
    }
}
