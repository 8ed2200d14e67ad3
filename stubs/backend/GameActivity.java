// Stand-in for libGDX's Android backend (AndroidApplication), which needs a GL surface and so
// cannot run under Robolectric: an Activity that runs a libGDX ApplicationListener on the main
// looper, with files and preferences from gdx-backend-android and small stand-ins for the rest.
package backend;

import android.app.Activity;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.ApplicationLogger;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidApplicationLogger;
import com.badlogic.gdx.backends.android.AndroidClipboard;
import com.badlogic.gdx.backends.android.AndroidPreferences;
import com.badlogic.gdx.backends.android.DefaultAndroidFiles;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Clipboard;
import com.badlogic.gdx.utils.GdxNativesLoader;

public class GameActivity extends Activity implements Application {

	static {
		// Pixmap needs the desktop natives. A JVM loads a native library into one class loader only,
		// so a second Robolectric sandbox fails here: that is logged, not thrown.
		try {
			GdxNativesLoader.load();
		} catch (Throwable e) {
			Log.w("GameActivity", "libGDX natives not loaded in this class loader: " + e);
		}
	}

	ApplicationListener listener;
	GameGraphics graphics;
	GameInput input;
	Audio audio;
	Files files;
	Clipboard clipboard;
	final Array<Runnable> runnables = new Array<Runnable>();
	final Array<LifecycleListener> lifecycleListeners = new Array<LifecycleListener>();
	private ApplicationLogger logger = new AndroidApplicationLogger();
	private int logLevel = LOG_INFO;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** Sets up Gdx for the listener and returns the view the game draws in and takes touches from. */
	public View createView(ApplicationListener listener, AndroidApplicationConfiguration config) {
		this.listener = listener;
		// A plain View with no GL surface, unlike the GLSurfaceView that AndroidApplication's
		// initializeForView makes; the config argument is never read.
		View view = new View(this) {
			@Override
			protected void onMeasure(int widthSpec, int heightSpec) {
				// Like libGDX's surface view: it fills the room it is given.
				setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
			}
		};
		graphics = new GameGraphics(this, view, GLStandIn.create());
		input = new GameInput(view);
		audio = new GameAudio();
		files = new DefaultAndroidFiles(getAssets(), this, true);
		Gdx.app = this;
		Gdx.graphics = graphics;
		Gdx.gl = graphics.getGL20();
		Gdx.gl20 = graphics.getGL20();
		// Always null, where AndroidApplication sets Gdx.gl30 when the config asks for GL ES 3 and
		// the device has it.
		Gdx.gl30 = null;
		Gdx.input = input;
		Gdx.audio = audio;
		// Gdx.net is never set here, unlike AndroidApplication, which also sets it; it keeps its
		// earlier value.
		Gdx.files = files;
		return view;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Unlike AndroidApplication, which points the Gdx statics back at itself on each resume,
		// this leaves them as createView set them.
		if (graphics != null) graphics.resume();
	}

	@Override
	protected void onPause() {
		if (graphics != null) graphics.pause(isFinishing());
		super.onPause();
	}

	@Override
	public ApplicationListener getApplicationListener() {
		return listener;
	}

	@Override
	public Graphics getGraphics() {
		return graphics;
	}

	@Override
	public Audio getAudio() {
		return audio;
	}

	@Override
	public Input getInput() {
		return input;
	}

	@Override
	public Files getFiles() {
		return files;
	}

	@Override
	public Net getNet() {
		// No Net here, where AndroidApplication returns its AndroidNet.
		return null;
	}

	@Override
	public void log(String tag, String message) {
		if (logLevel >= LOG_INFO) logger.log(tag, message);
	}

	@Override
	public void log(String tag, String message, Throwable exception) {
		if (logLevel >= LOG_INFO) logger.log(tag, message, exception);
	}

	@Override
	public void error(String tag, String message) {
		if (logLevel >= LOG_ERROR) logger.error(tag, message);
	}

	@Override
	public void error(String tag, String message, Throwable exception) {
		if (logLevel >= LOG_ERROR) logger.error(tag, message, exception);
	}

	@Override
	public void debug(String tag, String message) {
		if (logLevel >= LOG_DEBUG) logger.debug(tag, message);
	}

	@Override
	public void debug(String tag, String message, Throwable exception) {
		if (logLevel >= LOG_DEBUG) logger.debug(tag, message, exception);
	}

	@Override
	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	@Override
	public int getLogLevel() {
		return logLevel;
	}

	@Override
	public void setApplicationLogger(ApplicationLogger applicationLogger) {
		logger = applicationLogger;
	}

	@Override
	public ApplicationLogger getApplicationLogger() {
		return logger;
	}

	@Override
	public ApplicationType getType() {
		return ApplicationType.Android;
	}

	@Override
	public int getVersion() {
		return Build.VERSION.SDK_INT;
	}

	@Override
	public long getJavaHeap() {
		return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
	}

	@Override
	public long getNativeHeap() {
		return Debug.getNativeHeapAllocatedSize();
	}

	@Override
	public Preferences getPreferences(String name) {
		return new AndroidPreferences(getSharedPreferences(name, MODE_PRIVATE));
	}

	@Override
	public Clipboard getClipboard() {
		if (clipboard == null) clipboard = new AndroidClipboard(this);
		return clipboard;
	}

	@Override
	public void postRunnable(Runnable runnable) {
		synchronized (runnables) {
			runnables.add(runnable);
		}
		if (graphics != null) graphics.requestRendering();
	}

	@Override
	public void exit() {
		handler.post(new Runnable() {
			public void run() {
				finish();
			}
		});
	}

	@Override
	public void addLifecycleListener(LifecycleListener listener) {
		synchronized (lifecycleListeners) {
			lifecycleListeners.add(listener);
		}
	}

	@Override
	public void removeLifecycleListener(LifecycleListener listener) {
		synchronized (lifecycleListeners) {
			lifecycleListeners.removeValue(listener, true);
		}
	}

	/** Runs what postRunnable queued before this frame; what they post runs on the next one. */
	void runPostedRunnables() {
		Runnable[] pending;
		synchronized (runnables) {
			pending = runnables.toArray(Runnable.class);
			runnables.clear();
		}
		for (Runnable runnable : pending) runnable.run();
	}

	/** Tells the lifecycle listeners of a pause (0), resume (1) or dispose (2). */
	void tellLifecycleListeners(int what) {
		LifecycleListener[] listeners;
		synchronized (lifecycleListeners) {
			listeners = lifecycleListeners.toArray(LifecycleListener.class);
		}
		for (LifecycleListener l : listeners) {
			if (what == 0) l.pause();
			else if (what == 1) l.resume();
			else l.dispose();
		}
	}
}
