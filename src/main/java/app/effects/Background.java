package app.effects;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.OrthographicCamera;

import game.board.LoadingScreen;

/**
 * The start: the libGDX game built with the platform actions. It sets the view state that the
 * screens share and opens the loading screen.
 *
 * The game is drawn in a 720x1280 y-down world, letterboxed into the screen:
 * Assets.viewport is the screen area it fills (for glViewport), offset and viewportSize are that
 * area's origin and size (for camera.unproject), shiftX is the extra x shift of the game inside
 * the camera's view (0, as the camera is exactly 720 wide), blankSize is the size of the black
 * fade texture in world units and screenSize the whole screen in pixels.
 */
public class Background extends Game {

	public PlatformActions platform;

	public Background(PlatformActions platform) {
		this.platform = platform;
	}

	@Override
	public void create() {
		Assets.camera = new OrthographicCamera(720, 1280);
		Assets.camera.setToOrtho(true, 720, 1280);
		Assets.shiftX = 0;
		Assets.blankSize.set(720, 1280);
		fitView(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		setScreen(new LoadingScreen(this));
	}

	/**
	 * A replaced screen is never shown again, so it is disposed. Its render still finishes the
	 * frame in which it asked for the switch, so the release runs before the next frame.
	 */
	@Override
	public void setScreen(Screen screen) {
		Screen replaced = getScreen();
		super.setScreen(screen);
		if (replaced != null) Gdx.app.postRunnable(replaced::dispose);
	}

	@Override
	public void resize(int width, int height) {
		fitView(width, height);
		super.resize(width, height);
	}

	/** Letterboxes the 720x1280 world into a width x height screen, keeping its aspect. */
	private void fitView(int width, int height) {
		float w = width, h = height;
		if (w * 1280 > h * 720)
			w = h * 720 / 1280;
		else
			h = w * 1280 / 720;
		Assets.screenSize.set(width, height);
		Assets.viewport.set((width - w) / 2, (height - h) / 2, w, h);
		Assets.offset.set(Assets.viewport.x, Assets.viewport.y);
		Assets.viewportSize.set(Assets.viewport.width, Assets.viewport.height);
	}
}
