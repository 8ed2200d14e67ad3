/*
 * Draws a score bar whose visible width is a fraction of maxWidth, with the left edge fixed at x -
 * maxWidth/2.
 */
package app.effects;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public class ProgressBar {

    private int fillX;
    private int maxWidth;

    public ProgressBar(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    /**
     * Progress above 1 is clamped, so 1.4 draws the full width. For example, maxWidth 200 and
     * progress 0.25 give 50 px. The shared Assets.scorebar region is resized in place, so its
     * width stays at the last drawn value.
     */
    public void drawProgress(SpriteBatch batch, float delta, int x, int y, float progress) {
        if (progress > 1) {
            progress = 1;
        }
        int fillWidth = (int) (maxWidth * progress);
        fillX = x - maxWidth / 2 + fillWidth;
        Assets.scorebar.setRegionWidth(fillWidth);
        batch.draw(Assets.scorebar, x - maxWidth / 2, y - Assets.scorebar.getRegionHeight() / 2);
    }
}
