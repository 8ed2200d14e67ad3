package harness;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.ixdabex.lcm.AndroidLauncher;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.effects.Assets;
import app.effects.Background;
import app.effects.GameProfile;
import backend.GameGraphics;

/**
 * Runs AndroidLauncher under Robolectric: its game loop in real time, touches at game
 * coordinates (the 720x1280 world), the back key, and the current screen.
 */
public final class GameHarness {
	public final ActivityController<AndroidLauncher> controller;
	public final AndroidLauncher activity;
	private long downTime;
	private boolean destroyed;

	private GameHarness(ActivityController<AndroidLauncher> controller) {
		this.controller = controller;
		this.activity = controller.get();
	}

	/**
	 * Creates, starts, resumes and shows the launcher; the game is created on the first frame.
	 * The ad state kept in statics starts as in a new process: no interstitial loaded or showing.
	 */
	public static GameHarness start() {
		AndroidLauncher.interstitialLoaded = false;
		AndroidLauncher.interstitialAd = null;
		GameProfile.interstitialShowing = false;
		return new GameHarness(Robolectric.buildActivity(AndroidLauncher.class).setup());
	}

	/**
	 * Runs the main looper, and with it the game loop, for about ms of real time: 16 ms of looper
	 * time a step, then sleeps so that real time (the game's delta) and looper time agree. Once
	 * the activity finishes (Gdx.app.exit), pauses, stops and destroys it and returns.
	 */
	public void run(long ms) {
		long end = System.nanoTime() + ms * 1000000L;
		while (!destroyed && System.nanoTime() < end) {
			long step = System.nanoTime();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			if (activity.isFinishing()) {
				destroyed = true;
				controller.pause().stop().destroy();
				break;
			}
			long left = 16 - (System.nanoTime() - step) / 1000000L;
			if (left > 0) {
				try {
					Thread.sleep(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	/** Whether the activity has finished and been destroyed. */
	public boolean finished() {
		return destroyed;
	}

	/** The view the game draws in. */
	public View view() {
		return ((GameGraphics) activity.getGraphics()).getView();
	}

	/** Where game point (x, y) lies on the view, in pixels from its top left. */
	public Vector2 toView(float x, float y) {
		View view = view();
		if (Assets.camera == null) return new Vector2(x * view.getWidth() / 720f, y * view.getHeight() / 1280f);
		// The inverse of the screens' camera.unproject(touch, offset.x, offset.y, viewportSize.x, viewportSize.y).
		Vector3 p = Assets.camera.project(new Vector3(x, y, 0), Assets.offset.x, Assets.offset.y,
				Assets.viewportSize.x, Assets.viewportSize.y);
		return new Vector2(p.x, Gdx.graphics.getHeight() - p.y);
	}

	/** Puts a finger down at game point (x, y) and runs a frame. */
	public void touchDown(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
	}

	/** Moves the finger to game point (x, y) and runs a frame. */
	public void touchDragged(float x, float y) {
		touch(MotionEvent.ACTION_MOVE, x, y);
	}

	/** Lifts the finger at game point (x, y) and runs a frame. */
	public void touchUp(float x, float y) {
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** Touches down and up at game point (x, y), then lets the game run 100 ms. */
	public void tap(float x, float y) {
		touchDown(x, y);
		touchUp(x, y);
		run(100);
	}

	private void touch(int action, float x, float y) {
		Vector2 p = toView(x, y);
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) downTime = now;
		MotionEvent event = MotionEvent.obtain(downTime, now, action, p.x, p.y, 0);
		view().dispatchTouchEvent(event);
		event.recycle();
		run(16);
	}

	/** Presses and releases the back key through the activity, then runs a frame. */
	public void pressBack() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		run(16);
	}

	/** The game's current screen. */
	public Screen screen() {
		return ((Background) activity.getApplicationListener()).getScreen();
	}

	/** Runs the game in 20 ms steps until its screen is of the given class, failing after ms. */
	public void runUntil(Class<? extends Screen> screen, long ms) {
		for (int i = 0; i < ms / 20 && !screen.isInstance(screen()); i++) run(20);
		Assert.assertTrue("screen " + screen(), screen.isInstance(screen()));
	}

	/** A fresh profile that gets no daily grant, so the map opens with no intro. */
	public static void plainProfile(int maxStage) {
		GameProfile.resetProfile();
		GameProfile.maxStage = maxStage;
		GameProfile.loaded = false;
		GameProfile.lastSpinTime = Calendar.getInstance();
	}

	/** Reads a private field of o, for tests that look into a screen's state. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
