package app.effects;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.TimeUtils;

/**
 * Draws a region with a scale animation driven by state. State 0 grows to 1.1, 1 shrinks to 0.9, 2
 * settles at 1 and 3 rests. State 4 is finished and 5 pulses. States 6 and 7 bounce to 1.2 and
 * back after a hit, ending in 10, which keeps scale at 1.
 */
public class PulseSprite {

	private float scale = 0, speed = 2f, pulseScale = 1.1F;
	private int originX, originY, width, height;
	private Boolean centered = false, animated = false;
	private int state, offsetX, offsetY;
	private TextureRegion region, currentRegion;
	private int started = 0;
	private Boolean fading = false, pulsing = false, hidden = false;

	/***********************************
	 * PARAMETER AND POSITION *
	 ***********************************/

	/**
	 * PulseSprite constructor
	 * 
	 * @param x
	 *            X position
	 * @param y
	 *            Y position
	 * @param centered
	 *            Position origin if true then center else origin at top-left
	 * @param texture
	 *            region object
	 * @param animated
	 *            if true the sprite scales in from zero, else it starts at full size
	 */
	public PulseSprite(int x, int y, Boolean centered, TextureRegion texture,
			boolean animated) {
		originX = x;
		originY = y;
		this.region = texture;
		currentRegion = texture;
		width = region.getRegionWidth();
		height = region.getRegionHeight();
		this.centered = centered;
		this.animated = animated;
		// Without animation the entry steps never run, so scale must start at full size here.
		if (!animated) {
			scale = 1;
		}
	}

	/**
	 * Check object hit
	 * 
	 * @param x
	 *            Hit x
	 * @param y
	 *            Hit y
	 * @param time
	 *            Current time
	 * @return Returns true if hit and inside image area
	 */
	private boolean checkHit(int x, int y, long time) {
		if (hidden)
			return false;

		currentRegion = region;
		// No hit is reported before the first draw or while fading.
		if (started == 0 || fading) {
			return false;
		}
		if (centered) {
			// Bounds are strict and use the unscaled size with integer halves, e.g. width 101 at
			// originX 200 accepts x from 151 to 249.
			if (x <= originX - width / 2 || x >= originX + width / 2) {
				return false;
			}
			if (y <= originY - height / 2 || y >= originY + height / 2) {
				return false;
			}
		} else {
			if (x <= originX + offsetX || x >= originX + width + offsetX) {
				return false;
			}
			if (y <= originY + offsetY || y >= originY + height + offsetY) {
				return false;
			}
		}
		// A hit restarts at scale 1 in state 6 whatever the current state, which ends the entry
		// animation and any pulsing.
		scale = 1;
		state = 6;
		return true;
	}

	/** Update and render method */
	private boolean updateAndDraw(SpriteBatch batch, float delta, long time) {
		// A finished sprite draws nothing and returns true so the caller can remove it.
		if (state == 4)
			return true;

		if (animated) {
			if (state == 0) {// in
				// With speed 2 and a 0.016 s frame, scale gains 0.032 per frame, so 0 to 1.1 takes
				// about 35 frames.
				scale += speed * delta;
				if (scale >= 1.1f) {
					scale = 1.1f;
					state = 1;
				}
			} else if (state == 1) {// out
				scale -= (speed / 2) * delta;
				if (scale <= 0.9f) {
					scale = 0.9f;
					state = 2;
				}
			} else if (state == 2) {// in
				scale += ((speed / 3) * delta);
				if (scale >= 1f) {
					scale = 1f;
					state = 3;
				}
			}

			// Pulsing begins only once the entry animation has settled in state 3.
			if (pulsing && state == 3) {
				state = 5;
				scale = 1f;
			}

			if (fading && state == 3) {
				if (scale - (speed * delta) > 0.1f) {
					scale -= (speed * delta);
				} else {
					state = 4;
					scale = 0;
				}
			}
		}
		offsetX = 0;
		offsetY = 0;
		if (state == 6) {
			scale += delta * 1.5f;
			if (scale >= 1.2f) {
				scale = 1.2f;
				state = 7;
			}
		} else if (state == 7) {
			scale -= delta * 1.5f;
			if (scale <= 1.0f) {
				scale = 1.0f;
				state = 10;
			}
		} else if (state == 5) {
			// The exact float comparison holds because pulseScale is only ever assigned the
			// literals 1.1F and 0.9F. At 0.3 per second each 0.2 swing takes about 0.67 s.
			if (pulseScale == 1.1f) {
				scale += 0.3f * delta;
				if (scale >= pulseScale) {
					scale = pulseScale;
					pulseScale = 0.9F;
				}
			} else {
				scale -= 0.3f * delta;
				if (scale <= pulseScale) {
					scale = pulseScale;
					pulseScale = 1.1F;
				}
			}
		}
		// Centered sprites scale about their middle; others scale from originX, originY.
		if (centered) {
			batch.draw(currentRegion, originX - width / 2, originY - height / 2,
					width / 2, height / 2, currentRegion.getRegionWidth(),
					currentRegion.getRegionHeight(), scale, scale, 0);
		} else {
			batch.draw(currentRegion, originX, originY, 0, 0,
					currentRegion.getRegionWidth(),
					currentRegion.getRegionHeight(), scale, scale, 0);
		}
		// Hits are ignored until this first draw.
		if (started == 0) {
			started = 1;
		}
		return false;
	}

	/**
	 * Handle touch events
	 * 
	 * @return true if the touch hit the sprite
	 */
	public boolean handleTouch(int x, int y) {
		return checkHit(x, y, TimeUtils.millis());
	}

	public void setHidden(boolean hidden){
		this.hidden = hidden;
	}
	
	/**
	 * Renders object
	 * 
	 * @param batch
	 * @return true if need delete
	 */
	public boolean render(SpriteBatch batch, float delta) {
		return updateAndDraw(batch, delta, TimeUtils.millis());
	}

	/**
	 * Moving the origin here also moves the hit area used by handleTouch.
	 */
	public boolean renderAt(SpriteBatch batch, int x, int y, float delta) {
		originX = x;
		originY = y;
		return updateAndDraw(batch, delta, TimeUtils.millis());
	}

	public int getX() {
		return originX;
	}

	public void setPulsing(boolean pulsing) {
		this.pulsing = pulsing;
	}

	/**
	 * Any value is accepted: 4 stops drawing, while 10 or another unhandled value draws at the
	 * current scale.
	 */
	public void setState(int state) {
		this.state = state;
	}
}
