/*
 * Scrollable strip of items, laid out horizontally or vertically, driven by touch events and drawn
 * each frame. scrollY is the current offset: 0 at the first item and negative further in. targetY
 * is where render eases it to. touchDown and touchDragged move both values together so the strip
 * follows the finger, and touchUp adds swipe momentum, clamps targetY to the valid range and snaps
 * it to a whole item. In horizontal mode a scrollbar thumb can also be dragged, its position
 * mapped to scrollY.
 */
package app.effects;

import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class ScrollPanel {
    private int originX;
    private int originY;
    private int width;
    private int height;
    private int itemHeight = 160;
    public List<Item> items = new ArrayList<>();
    private int visibleCount;
    private boolean vertical;
    public float scrollY;
    private float targetY;
    private boolean dragging = false;
    /**
     * Millisecond time when the drag began; touchUp uses it for tap and swipe timing.
     */
    private long touchTime;
    private int touchX;
    private int touchY;
    /**
     * scrollY at the start of a drag, or the thumb position while the thumb is held. Drags add the
     * finger's movement to it.
     */
    private int dragStart;
    /**
     * Set once a drag moves more than 5 px; touchUp reports this as -2 and clears it.
     */
    private boolean scrolled = false;
    private float scrollbarX;
    private boolean scrollbarHeld = false;
    /**
     * Climbs from 0 toward 1.5 while items exist. The drawn alpha is fadeAlpha minus 0.5.
     */
    private float fadeAlpha;

    private void drawCentered(SpriteBatch batch, TextureRegion region, float x, float y, float scale, float rotation) {
        batch.draw(region, x - region.getRegionWidth() / 2, y - region.getRegionHeight() / 2, region.getRegionWidth() / 2, region.getRegionHeight() / 2, region.getRegionWidth(), region.getRegionHeight(), scale, scale, rotation);
    }

    public ScrollPanel(int originX, int originY, int width, int height, int itemHeight, int startIndex, boolean vertical) {
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
        this.itemHeight = itemHeight;
        // Whole items that fit, by integer division: width 720 with itemHeight 160 gives 4 for a
        // horizontal panel. An itemHeight of 0 throws on this division.
        if (vertical) {
            this.visibleCount = height / itemHeight;
        } else {
            this.visibleCount = width / itemHeight;
        }

        this.vertical = vertical;
        // Starts already at startIndex with no easing; index 3 with itemHeight 160 gives -480.
        this.targetY = this.scrollY = -itemHeight * startIndex;
    }

    public void addItem(int number, String title, String subtitle, TextureRegion image, PulseSprite badge) {
        Item item = new Item();
        item.number = number;
        item.title = title;
        item.subtitle = subtitle;
        item.image = image;
        item.badge = badge;
        this.items.add(item);
    }

    public void render(SpriteBatch batch, float delta) {
        if (!this.items.isEmpty()) {
            // Alpha stays at 0 for the first third of a second, then reaches 1 when fadeAlpha hits
            // 1.5, one second in.
            this.fadeAlpha += delta * 1.5F;
            if (this.fadeAlpha > 0.5F) {
                if (this.fadeAlpha > 1.5F) {
                    this.fadeAlpha = 1.5F;
                }

                batch.setColor(1.0F, 1.0F, 1.0F, this.fadeAlpha - 0.5F);
                Assets.mainFont.setColor(1.0F, 1.0F, 1.0F, this.fadeAlpha - 0.5F);
                Assets.secondaryFont.setColor(1.0F, 1.0F, 1.0F, this.fadeAlpha - 0.5F);
            } else {
                batch.setColor(1.0F, 1.0F, 1.0F, 0.0F);
                Assets.mainFont.setColor(1.0F, 1.0F, 1.0F, 0.0F);
                Assets.secondaryFont.setColor(1.0F, 1.0F, 1.0F, 0.0F);
            }

            float itemX = 0.0F;
            // scrollY -480 with itemHeight 160 gives first index 3. Overscroll above 0 gives a
            // negative index, which is clamped to 0.
            int firstIndex = (int) (-this.scrollY / this.itemHeight);
            if (firstIndex < 0) {
                firstIndex = 0;
            }

            float ratio;
            // Two extra items cover the ones partly visible at each edge.
            for (int i = firstIndex; i < this.visibleCount + firstIndex + 2 && i < this.items.size(); ++i) {
                // This x position is computed the same way in both orientations.
                itemX = this.originX + i * this.itemHeight + this.scrollY;
                if (itemX > this.itemHeight || itemX == -this.itemHeight) {
                    continue;
                }

                // The scale falls linearly with distance from 0. itemX = 0 gives 1,
                // itemX = itemHeight / 2 gives 0 and itemX = itemHeight gives -1. Negative itemX
                // mirrors this.
                if (itemX >= 0.0F && itemX <= this.itemHeight) {
                    ratio = itemX / this.itemHeight;
                    ratio *= 2.0F;
                    ratio = 1.0F - ratio;
                } else if (itemX < 0.0F) {
                    ratio = itemX / this.itemHeight;
                    ratio *= 2.0F;
                    ratio = 1.0F + ratio;
                } else {
                    ratio = 1.0F;
                }

                // Assets.stageCandies needs an entry for each index drawn. At itemX 0 the ratio of
                // 1 gives scale 1.25, pivoting on the region's horizontal centre.
                batch.draw(Assets.stageCandies[i], itemX - (Assets.stageCandies[i].getRegionWidth() - 720) / 2, 1280 - Assets.stageCandies[i].getRegionHeight(), Assets.stageCandies[i].getRegionWidth() / 2, Assets.stageCandies[i].getRegionHeight(), Assets.stageCandies[i].getRegionWidth(), Assets.stageCandies[i].getRegionHeight(), ratio * 1.25F, ratio * 1.25F, 0.0F);
            }

            for (int i = firstIndex; i < this.visibleCount + firstIndex + 2 && i < this.items.size(); ++i) {
                if (this.vertical) {
                    this.items.get(i).draw(batch, this.originX, (float) this.originY + this.itemHeight * i + this.scrollY, delta);
                } else {
                    this.items.get(i).draw(batch, (float) this.originX + this.itemHeight * i + this.scrollY, this.originY, delta);
                }
            }

            // ease the scroll position toward its target
            if (this.scrollY < this.targetY || !this.dragging && this.scrollY > this.targetY) {
                // ratio is reused as the step size: target -480, scroll -400 and delta 0.016 give
                // a step of -3.84 px. Within 15 px the step becomes a constant 45 px per second so
                // the last stretch still finishes. Any overshoot is clamped just below.
                ratio = (this.targetY - this.scrollY) * 3.0F * delta;
                if (Math.abs(this.targetY - this.scrollY) > 15.0F) {
                    this.scrollY += ratio;
                } else if (ratio > 0.0F) {
                    this.scrollY += 45.0F * delta;
                } else {
                    this.scrollY += -45.0F * delta;
                }

                if (ratio > 0.0F && this.scrollY > this.targetY || ratio < 0.0F && this.scrollY < this.targetY) {
                    this.scrollY = this.targetY;
                }
            } else if (!this.dragging) {
                this.scrollY = this.targetY;
            }

            // Puts shared colours back to opaque white so later drawing is not faded.
            batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            Assets.mainFont.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            Assets.secondaryFont.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            // No thumb is drawn when all items fit, since there is no scroll range to map.
            if (!this.vertical && this.items.size() > this.visibleCount) {
                if (!this.scrollbarHeld) {
                    // Fraction scrolled times track length, where the track is the width minus 40
                    // px of margins and minus the thumb width. Width 720, thumb 80, 10 items, 4
                    // visible and scrollY -480 give 480 / 960 * 600 = 300. Skipped while the thumb
                    // is held so the finger sets it.
                    this.scrollbarX = -this.scrollY / (this.itemHeight * (this.items.size() - this.visibleCount)) * (this.width - 40 - Assets.scrollbar.getRegionWidth());
                    if (this.scrollbarX < 0.0F) {
                        this.scrollbarX = 0.0F;
                    } else if (this.scrollbarX > this.width - 40 - Assets.scrollbar.getRegionWidth()) {
                        this.scrollbarX = this.width - 40 - Assets.scrollbar.getRegionWidth();
                    }
                }

                // The thumb's left edge sits at scrollbarX plus a 20 px margin.
                this.drawCentered(batch, Assets.scrollbar, this.scrollbarX + 20.0F + Assets.scrollbar.getRegionWidth() / 2, this.originY + this.height, 1.0F, 0.0F);
            }

        }
    }

    public void scrollToIndex(int index) {
        // Jumps at once; setting targetY too keeps render from easing back.
        this.targetY = this.scrollY = -this.itemHeight * index;
    }

    public boolean touchDown(int x, int y) {
        // Hits only the thumb, 20 px right of scrollbarX and within half its height of originY +
        // height, where it is drawn. Every branch returns false.
        if (!this.vertical && x > this.scrollbarX + 20.0F && x < this.scrollbarX + 20.0F + Assets.scrollbar.getRegionWidth() && y > this.originY + this.height - Assets.scrollbar.getRegionHeight() / 2 && y < this.originY + this.height + Assets.scrollbar.getRegionHeight() / 2) {
            this.scrollbarHeld = true;
            // Freezes any easing where the strip stands now.
            this.targetY = this.scrollY;
            this.touchX = x;
            this.touchY = y;
            // Recomputes the thumb position from scrollY with the same mapping as render,
            // truncated to whole pixels, and starts the thumb drag from it.
            this.dragStart = (int) (this.scrollbarX = -this.scrollY / (this.itemHeight * (this.items.size() - this.visibleCount)) * (this.width - 40 - Assets.scrollbar.getRegionWidth()));
            return false;
        } else {
            // A vertical panel needs the touch inside both axes; a horizontal one checks only the
            // y band, so any x counts.
            if ((this.vertical && x > this.originX && x < this.originX + this.width && y > this.originY && y < this.originY + this.height || !this.vertical && y > this.originY && y < this.originY + this.height)) {
                // Pinning targetY to scrollY stops easing so the strip stays under the finger.
                this.targetY = this.scrollY;
                this.touchX = x;
                this.touchY = y;
                this.dragStart = (int) this.scrollY;
                this.touchTime = TimeUtils.millis();
                this.dragging = true;
            }

            return false;
        }
    }

    public boolean touchDragged(int x, int y) {
        if (!this.vertical && this.scrollbarHeld) {
            // The thumb follows the finger within the track. The assignment to scrollY below
            // applies the inverse of the mapping in render.
            this.scrollbarX = (float) this.dragStart + x - this.touchX;
            if (this.scrollbarX < 0.0F) {
                this.scrollbarX = 0.0F;
            } else if (this.scrollbarX > this.width - 40 - Assets.scrollbar.getRegionWidth()) {
                this.scrollbarX = this.width - 40 - Assets.scrollbar.getRegionWidth();
            }

            // Example: a thumb at 300 on a 600 px track with a maximum scroll of 960 gives scrollY
            // -480.
            this.scrollY = this.targetY = this.scrollbarX / (this.width - 40 - Assets.scrollbar.getRegionWidth()) * -((float) (this.itemHeight * (this.items.size() - this.visibleCount)));
            return false;
        } else {
            if (this.vertical && x > this.originX && x < this.originX + this.width && y > this.originY && y < this.originY + this.height || !this.vertical && y > this.originY && y < this.originY + this.height) {
                // A drag that enters the panel without an inside touchDown starts here, at its
                // first point inside.
                if (!this.dragging) {
                    this.targetY = this.scrollY;
                    this.touchX = x;
                    this.touchY = y;
                    this.dragStart = (int) this.scrollY;
                    this.touchTime = TimeUtils.millis();
                    this.dragging = true;
                }

                if (this.vertical) {
                    // Finger movement maps one to one. Setting both values keeps render from
                    // easing during the drag. Moves outside the band are ignored, which leaves the
                    // strip where it was.
                    this.scrollY = this.targetY = (float) this.dragStart + y - this.touchY;
                } else {
                    this.scrollY = this.targetY = (float) this.dragStart + x - this.touchX;
                }

                if (Math.abs(this.dragStart - this.scrollY) > 5.0F) {
                    this.scrolled = true;
                }
            }

            return false;
        }
    }

    public int touchUp(int x, int y) {
        if (!this.vertical && this.scrollbarHeld) {
            this.scrollbarHeld = false;
            // Clamps to the range -(size - visibleCount) * itemHeight to 0, then rounds to the
            // nearest whole item. With itemHeight 160, targetY -250 leaves remainder 90, at least
            // 80, so it drops by 70 to -320. A targetY of -200 leaves 40 and rises to -160.
            if (this.targetY > 0.0F) {
                this.targetY = 0.0F;
            } else if (this.items.size() <= this.visibleCount) {
                this.targetY = 0.0F;
            } else if (this.items.size() > this.visibleCount && this.targetY < -((this.items.size() - this.visibleCount) * this.itemHeight)) {
                this.targetY = -((this.items.size() - this.visibleCount) * this.itemHeight);
            } else if (-this.targetY % this.itemHeight >= this.itemHeight / 2) {
                this.targetY -= this.itemHeight - -this.targetY % this.itemHeight;
            } else if (-this.targetY % this.itemHeight > 0.0F) {
                this.targetY += -this.targetY % this.itemHeight;
            }

            return -1;
        } else {
            // Distance along the scroll axis since the drag began.
            int dragDistance = this.vertical ? y - this.touchY : x - this.touchX;
            // Elapsed time in whole tenths of a second, truncated: 350 ms gives 3.
            int dt = (int) (TimeUtils.millis() - this.touchTime) / 100;
            if (this.vertical && x > this.originX && x < this.originX + this.width && y > this.originY && y < this.originY + this.height || !this.vertical && y > this.originY && y < this.originY + this.height) {
                if (!this.scrolled && dt < 2) {
                    int touchIndex = (int) (-this.scrollY / this.itemHeight);
                    if (touchIndex < 0) {
                        touchIndex = 0;
                    }

                    for (int i2 = touchIndex; i2 < this.visibleCount + touchIndex + 2 && i2 < this.items.size(); ++i2) {
                    }
                }
            }

            // a quick swipe adds momentum to the target position
            float velocity = (float) dragDistance / dt;
            if (Math.abs(velocity) > 25.0F && dt < 5 && dt > 0) {
                this.targetY += velocity;
            }

            // The same clamp and snap as the thumb release, applied after any momentum.
            if (this.targetY > 0.0F) {
                this.targetY = 0.0F;
            } else if (this.items.size() <= this.visibleCount) {
                this.targetY = 0.0F;
            } else if (this.items.size() > this.visibleCount && this.targetY < -((this.items.size() - this.visibleCount) * this.itemHeight)) {
                this.targetY = -((this.items.size() - this.visibleCount) * this.itemHeight);
            } else if (-this.targetY % this.itemHeight >= this.itemHeight / 2) {
                this.targetY -= this.itemHeight - -this.targetY % this.itemHeight;
            } else if (-this.targetY % this.itemHeight > 0.0F) {
                this.targetY += -this.targetY % this.itemHeight;
            }

            // Clearing dragging lets render ease scrollY to the snapped target.
            this.dragging = false;
            // Returns -2 when the touch was a drag and -1 when it was not.
            if (this.scrolled) {
                this.scrolled = false;
                return -2;
            } else {
                return -1;
            }
        }
    }

    /**
     * Data and drawing for one entry. draw reads the outer panel's orientation.
     */
    public class Item {
        public int number;
        public String title;
        public String subtitle;
        public TextureRegion image;
        public PulseSprite badge;
        /**
         * Image scale in the horizontal layout. It starts at 0, so the image stays invisible until
         * a caller sets it.
         */
        public float imageScale;
        /**
         * Drawn as a number only when above 0.
         */
        public int count;

        public Item() {
        }

        /**
         * render passes the frame delta, and it is forwarded only to the badge.
         */
        public void draw(SpriteBatch batch, float x, float y, float delta) {
            // Items without an image draw nothing, text included.
            if (this.image != null) {
                if (ScrollPanel.this.vertical) {
                    // Vertical layout: image at x, y, with title and subtitle 180 px to its right
                    // and the badge at offset 450, 60. The fonts keep whatever scale they already
                    // had.
                    batch.draw(this.image, x, y);
                    Assets.mainFont.draw(batch, this.title, x + 180.0F, y);
                    Assets.mainFont.draw(batch, this.subtitle, x + 180.0F, y + 50.0F);
                    if (this.badge != null) {
                        this.badge.renderAt(batch, (int) x + 450, (int) y + 60, delta);
                    }
                } else {
                    Assets.mainFont.getData().setScale(1.2F);
                    Assets.secondaryFont.getData().setScale(0.75F);
                    // Horizontal layout centres everything on x: image at y + 210, title at y -
                    // 20, subtitle at y + 310. Font scales are set back to 1 afterwards.
                    ScrollPanel.this.drawCentered(batch, this.image, x, y + 210.0F, this.imageScale, 0.0F);
                    GlyphLayout centeredText = new GlyphLayout(Assets.secondaryFont, this.title);
                    Assets.secondaryFont.draw(batch, this.title, x - centeredText.width / 2.0F, y - 20.0F);
                    Assets.secondaryFont.getData().setScale(1.0F);
                    Assets.mainFont.getData().setScale(0.9F);
                    centeredText = new GlyphLayout(Assets.mainFont, this.subtitle);
                    Assets.mainFont.draw(batch, this.subtitle, x - centeredText.width / 2.0F, y + 310.0F);
                    Assets.mainFont.getData().setScale(1.0F);
                    if (this.count > 0) {
                        String tileText = this.count + "";
                        centeredText = new GlyphLayout(Assets.mainFont, tileText);
                        // Right-aligns the count so it ends at x, centred vertically on y + 315.
                        Assets.mainFont.draw(batch, tileText, x - centeredText.width, y + 315.0F - centeredText.height / 2.0F);
                    }
                }
            }

        }
    }
}
