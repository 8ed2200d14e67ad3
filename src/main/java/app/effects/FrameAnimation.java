package app.effects;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * Renders and advances a frame animation.
 */
public class FrameAnimation {
	private TextureRegion[] frames;
	private int frameIndex;
	private int prevIndex;
	private float frameDuration;
	private float alpha;
	private float rotation;
	private boolean looping;

	/**
	 * Creates an animation over the given frames. A looping animation fades the current frame
	 * in over the previous one.
	 */
	public FrameAnimation (TextureRegion [] frames, float frameDuration, float angle, boolean loop) {
		this.frames = frames;
		this.frameDuration = frameDuration;
		this.rotation = angle;
		looping = loop;
		// The first draw fades frame 0 in over the last frame, so the loop wraps smoothly.
		if (loop)
			prevIndex = frames.length - 1;
	}
	
	/**
	 * Draws the appropriate frame at the specified location and rotation.
	 */
	private void drawFrame (SpriteBatch batch, TextureRegion frame, int x, int y, float scale, float angle) {
		// measure position disregarding scale
		float centerX = (frame.getRegionWidth () / 2);
		float centerY = frame.getRegionHeight () / 2;
		batch.draw (frame, x - centerX,
				y - centerY, centerX, centerY,
				frame.getRegionWidth (), frame.getRegionHeight (), scale, scale, angle);
		
	}

	/**
	 * Draws the appropriate frame at the specified location and default rotation.
	 */
	public int draw (SpriteBatch batch, int x, int y, float scale) {
		// alpha comes from advance and is the fade-in of the current frame.
		if (looping) {
			// draw previous frame underneath
			drawFrame (batch, frames[prevIndex], x, y, scale, rotation);
			// set opacity for upper frame
			batch.setColor (1, 1, 1, alpha);
		}
		// draw current frame
		drawFrame (batch, frames[frameIndex], x, y, scale, rotation);
		// restore opacity
		if (looping)
			batch.setColor (1, 1, 1, 1);
		return frameIndex;
	}
	
	/**
	 * Draws the appropriate frame at the specified location, scale and angle.
	 */
	public int drawScaled (SpriteBatch batch, int x, int y, float scale, float angle) {
		if (looping) {
			// draw previous frame underneath
			drawFrame (batch, frames[prevIndex], x, y, scale, angle);
			// set opacity for upper frame
			batch.setColor (1, 1, 1, alpha);
		}
		// draw current frame
		drawFrame (batch, frames[frameIndex], x, y, scale, angle);
		// restore opacity
		if (looping)
			batch.setColor (1, 1, 1, 1);
		return frameIndex;
	}

	/**
	 * Advance the animation, moving on to the next frame once a full step has accumulated.
	 * 
	 * @return frame index, or -1; the latter means that the animation didn't loop, but finished the 
	 * cycle. 
	 */
	public int advance (float delta, float fps, boolean loop) {
		// alpha is progress toward the next frame. At fps 10 and delta 0.016 it grows 0.16 per
		// call and crosses 1 on the seventh call, at 1.12.
		alpha += fps * delta;
		if (alpha > 1) {
			// Any overshoot past 1 is dropped rather than carried over.
			alpha = 0;
			prevIndex = frameIndex++;
			if (frameIndex >= frames.length)
				// a looping animation may be handled differently by the client 
				frameIndex = 0;
			// A non-looping animation reports -1 once at the wrap, with frameIndex already reset
			// to 0.
			if (!loop && frameIndex == 0)
				return -1;
		}
		return frameIndex;
	}
}
