// Stand-in for libGDX's AndroidGraphics and its GL thread: the frame loop runs on the main looper
// (a frame about every 16 ms, timed with System.nanoTime) and the sizes come from the game's view.
package backend;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.badlogic.gdx.AbstractGraphics;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.graphics.Cursor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.glutils.GLVersion;

public class GameGraphics extends AbstractGraphics implements Runnable {
	static final long FRAME_MILLIS = 16;

	private final GameActivity app;
	private final View view;
	private GL20 gl;
	private final GLVersion glVersion = new GLVersion(Application.ApplicationType.Android, "OpenGL ES 2.0",
			"stand-in", "stand-in");
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean created, disposed, running, continuous = true, requested;
	private int width, height, fps, frames;
	private long frameId, lastFrameTime, fpsStart;
	private float deltaTime;

	GameGraphics(GameActivity app, View view, GL20 gl) {
		this.app = app;
		this.view = view;
		this.gl = gl;
	}

	/** The view the game draws in; its size is the game's size. */
	public View getView() {
		return view;
	}

	/** One frame: create once the view has a size, resize, run posted runnables and input, render. */
	public void run() {
		if (!running) return;
		int w = view.getWidth(), h = view.getHeight();
		if (!created) {
			if (w == 0 || h == 0) {
				handler.postDelayed(this, FRAME_MILLIS);
				return;
			}
			created = true;
			width = w;
			height = h;
			app.listener.create();
			app.listener.resize(w, h);
			lastFrameTime = fpsStart = System.nanoTime();
		} else if ((w != width || h != height) && w > 0 && h > 0) {
			width = w;
			height = h;
			app.listener.resize(w, h);
		}
		long now = System.nanoTime();
		deltaTime = (now - lastFrameTime) / 1000000000f;
		lastFrameTime = now;
		if (now - fpsStart >= 1000000000L) {
			fps = frames;
			frames = 0;
			fpsStart = now;
		}
		frames++;
		app.runPostedRunnables();
		app.input.processEvents();
		frameId++;
		// With continuous rendering off, the loop still ticks every 16 ms and runs posted
		// runnables and input, skipping only render until requestRendering. AndroidGraphics
		// instead gets no frame at all until rendering is requested.
		if (continuous || requested) {
			requested = false;
			app.listener.render();
		}
		handler.postDelayed(this, FRAME_MILLIS);
	}

	/** The activity resumed: the loop starts (again) and a created game hears of it. */
	void resume() {
		if (running || disposed) return;
		running = true;
		if (created) {
			app.tellLifecycleListeners(1);
			app.listener.resume();
		}
		lastFrameTime = System.nanoTime();
		handler.post(this);
	}

	/** The activity paused: the loop stops, the game pauses and, when the activity finishes, is disposed. */
	void pause(boolean finishing) {
		if (!running) return;
		running = false;
		handler.removeCallbacks(this);
		if (!created) return;
		app.tellLifecycleListeners(0);
		app.listener.pause();
		if (finishing) {
			disposed = true;
			app.tellLifecycleListeners(2);
			app.listener.dispose();
		}
	}

	private DisplayMetrics metrics() {
		return view.getResources().getDisplayMetrics();
	}

	@Override
	public boolean isGL30Available() {
		return false;
	}

	@Override
	public GL20 getGL20() {
		return gl;
	}

	@Override
	public GL30 getGL30() {
		return null;
	}

	@Override
	public void setGL20(GL20 gl20) {
		gl = gl20;
	}

	/**
	 * Ignores its argument, where AndroidGraphics stores it; getGL30 stays null.
	 */
	@Override
	public void setGL30(GL30 gl30) {
	}

	@Override
	public int getWidth() {
		return view.getWidth();
	}

	@Override
	public int getHeight() {
		return view.getHeight();
	}

	@Override
	public int getBackBufferWidth() {
		return view.getWidth();
	}

	@Override
	public int getBackBufferHeight() {
		return view.getHeight();
	}

	/**
	 * All insets are 0, where AndroidGraphics reads them from the display cutout.
	 */
	@Override
	public int getSafeInsetLeft() {
		return 0;
	}

	@Override
	public int getSafeInsetTop() {
		return 0;
	}

	@Override
	public int getSafeInsetBottom() {
		return 0;
	}

	@Override
	public int getSafeInsetRight() {
		return 0;
	}

	@Override
	public long getFrameId() {
		return frameId;
	}

	@Override
	public float getDeltaTime() {
		return deltaTime;
	}

	@Override
	public int getFramesPerSecond() {
		return fps;
	}

	@Override
	public GraphicsType getType() {
		return GraphicsType.AndroidGL;
	}

	@Override
	public GLVersion getGLVersion() {
		return glVersion;
	}

	@Override
	public float getPpiX() {
		return metrics().xdpi;
	}

	@Override
	public float getPpiY() {
		return metrics().ydpi;
	}

	@Override
	public float getPpcX() {
		return metrics().xdpi / 2.54f;
	}

	@Override
	public float getPpcY() {
		return metrics().ydpi / 2.54f;
	}

	@Override
	public float getDensity() {
		return metrics().density;
	}

	@Override
	public boolean supportsDisplayModeChange() {
		return false;
	}

	@Override
	public Monitor getPrimaryMonitor() {
		return new Monitor(0, 0, "Primary Monitor") {
		};
	}

	@Override
	public Monitor getMonitor() {
		return getPrimaryMonitor();
	}

	@Override
	public Monitor[] getMonitors() {
		return new Monitor[] {getPrimaryMonitor()};
	}

	@Override
	public DisplayMode[] getDisplayModes() {
		return new DisplayMode[] {getDisplayMode()};
	}

	@Override
	public DisplayMode[] getDisplayModes(Monitor monitor) {
		return getDisplayModes();
	}

	@Override
	public DisplayMode getDisplayMode() {
		DisplayMetrics m = metrics();
		return new DisplayMode(m.widthPixels, m.heightPixels, 60, 32) {
		};
	}

	@Override
	public DisplayMode getDisplayMode(Monitor monitor) {
		return getDisplayMode();
	}

	@Override
	public boolean setFullscreenMode(DisplayMode displayMode) {
		return false;
	}

	@Override
	public boolean setWindowedMode(int width, int height) {
		return false;
	}

	@Override
	public void setTitle(String title) {
	}

	@Override
	public void setUndecorated(boolean undecorated) {
	}

	@Override
	public void setResizable(boolean resizable) {
	}

	@Override
	public void setVSync(boolean vsync) {
	}

	@Override
	public void setForegroundFPS(int fps) {
	}

	@Override
	public BufferFormat getBufferFormat() {
		// A fixed RGBA8888 format with a 16-bit depth buffer, where AndroidGraphics reports the
		// EGL config it chose.
		return new BufferFormat(8, 8, 8, 8, 16, 0, 0, false);
	}

	@Override
	public boolean supportsExtension(String extension) {
		// False for every name, where AndroidGraphics checks the GL extension string.
		return false;
	}

	@Override
	public void setContinuousRendering(boolean isContinuous) {
		continuous = isContinuous;
	}

	@Override
	public boolean isContinuousRendering() {
		return continuous;
	}

	@Override
	public void requestRendering() {
		requested = true;
	}

	@Override
	public boolean isFullscreen() {
		return true;
	}

	@Override
	public Cursor newCursor(Pixmap pixmap, int xHotspot, int yHotspot) {
		return null;
	}

	@Override
	public void setCursor(Cursor cursor) {
	}

	@Override
	public void setSystemCursor(Cursor.SystemCursor systemCursor) {
	}
}
