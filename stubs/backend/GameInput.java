// Stand-in for libGDX's AndroidInput: keeps the game's InputProcessor and hands it, on the next
// frame, the view's touches in pixels (pointer 0, button 0, y from the top) and the keys it
// catches; the back key it does not catch is left to the activity.
package backend;

import java.util.ArrayList;
import java.util.Arrays;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.AbstractInput;
import com.badlogic.gdx.InputProcessor;

public class GameInput extends AbstractInput implements View.OnTouchListener, View.OnKeyListener {
	private static final int TOUCH_DOWN = 0, TOUCH_DRAGGED = 1, TOUCH_UP = 2, KEY_DOWN = 3, KEY_UP = 4;

	/** Events waiting for the next frame: {kind, x or key code, y, System.nanoTime()}. */
	private final ArrayList<long[]> events = new ArrayList<long[]>();
	private InputProcessor processor;
	private int x, y, deltaX, deltaY;
	private boolean touched, justTouched;
	private long eventTime;

	GameInput(View view) {
		view.setOnTouchListener(this);
		view.setOnKeyListener(this);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int kind;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			kind = TOUCH_DOWN;
			break;
		case MotionEvent.ACTION_MOVE:
			kind = TOUCH_DRAGGED;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			kind = TOUCH_UP;
			break;
		default:
			return true; // only the first pointer is followed
		}
		events.add(new long[] {kind, (long) event.getX(), (long) event.getY(), System.nanoTime()});
		return true;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean caught = isCatchKey(keyCode);
		if (keyCode == KeyEvent.KEYCODE_BACK && !caught) return false;
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
			events.add(new long[] {KEY_DOWN, keyCode, 0, System.nanoTime()});
		else if (event.getAction() == KeyEvent.ACTION_UP)
			events.add(new long[] {KEY_UP, keyCode, 0, System.nanoTime()});
		return caught;
	}

	/** Hands the queued events to the processor; called by the frame loop before render. */
	void processEvents() {
		justTouched = false;
		if (keyJustPressed) {
			keyJustPressed = false;
			Arrays.fill(justPressedKeys, false);
		}
		long[][] pending = events.toArray(new long[0][]);
		events.clear();
		for (long[] e : pending) {
			int kind = (int) e[0];
			eventTime = e[3];
			if (kind == KEY_DOWN || kind == KEY_UP) {
				int key = (int) e[1];
				boolean down = kind == KEY_DOWN;
				if (key >= 0 && key < pressedKeys.length && pressedKeys[key] != down) {
					pressedKeys[key] = down;
					pressedKeyCount += down ? 1 : -1;
					if (down) keyJustPressed = justPressedKeys[key] = true;
				}
				if (processor != null) {
					if (down) processor.keyDown(key);
					else processor.keyUp(key);
				}
				continue;
			}
			deltaX = kind == TOUCH_DOWN ? 0 : (int) e[1] - x;
			deltaY = kind == TOUCH_DOWN ? 0 : (int) e[2] - y;
			x = (int) e[1];
			y = (int) e[2];
			touched = kind != TOUCH_UP;
			if (kind == TOUCH_DOWN) justTouched = true;
			if (processor == null) continue;
			if (kind == TOUCH_DOWN) processor.touchDown(x, y, 0, 0);
			else if (kind == TOUCH_DRAGGED) processor.touchDragged(x, y, 0);
			else processor.touchUp(x, y, 0, 0);
		}
	}

	@Override
	public void setInputProcessor(InputProcessor processor) {
		this.processor = processor;
	}

	@Override
	public InputProcessor getInputProcessor() {
		return processor;
	}

	@Override
	public float getAccelerometerX() {
		// Always 0 in this stub; libGDX's AndroidInput reads the accelerometer sensor when it is
		// enabled.
		return 0;
	}

	@Override
	public float getAccelerometerY() {
		return 0;
	}

	@Override
	public float getAccelerometerZ() {
		return 0;
	}

	@Override
	public float getGyroscopeX() {
		return 0;
	}

	@Override
	public float getGyroscopeY() {
		return 0;
	}

	@Override
	public float getGyroscopeZ() {
		return 0;
	}

	@Override
	public int getMaxPointers() {
		// This stub follows only one pointer, while libGDX's AndroidInput tracks several at once.
		return 1;
	}

	@Override
	public int getX() {
		return x;
	}

	@Override
	public int getX(int pointer) {
		return pointer == 0 ? x : 0;
	}

	@Override
	public int getDeltaX() {
		return deltaX;
	}

	@Override
	public int getDeltaX(int pointer) {
		return pointer == 0 ? deltaX : 0;
	}

	@Override
	public int getY() {
		return y;
	}

	@Override
	public int getY(int pointer) {
		return pointer == 0 ? y : 0;
	}

	@Override
	public int getDeltaY() {
		return deltaY;
	}

	@Override
	public int getDeltaY(int pointer) {
		return pointer == 0 ? deltaY : 0;
	}

	@Override
	public boolean isTouched() {
		return touched;
	}

	@Override
	public boolean justTouched() {
		return justTouched;
	}

	@Override
	public boolean isTouched(int pointer) {
		return pointer == 0 && touched;
	}

	@Override
	public float getPressure() {
		// Pressure is only 1 or 0 here, while libGDX on Android reports the touch's measured
		// pressure.
		return touched ? 1 : 0;
	}

	@Override
	public float getPressure(int pointer) {
		return pointer == 0 && touched ? 1 : 0;
	}

	@Override
	public boolean isButtonPressed(int button) {
		return button == 0 && touched;
	}

	@Override
	public boolean isButtonJustPressed(int button) {
		return button == 0 && justTouched;
	}

	@Override
	public void getTextInput(TextInputListener listener, String title, String text, String hint) {
		// libGDX on Android shows a text input dialog; this stub shows nothing and reports
		// canceled at once.
		listener.canceled(); // no keyboard here
	}

	@Override
	public void getTextInput(TextInputListener listener, String title, String text, String hint,
			OnscreenKeyboardType type) {
		listener.canceled();
	}

	@Override
	public void setOnscreenKeyboardVisible(boolean visible) {
	}

	@Override
	public void setOnscreenKeyboardVisible(boolean visible, OnscreenKeyboardType type) {
	}

	/**
	 * Does nothing in this stub, whereas libGDX vibrates the device.
	 */
	@Override
	public void vibrate(int milliseconds) {
	}

	@Override
	public void vibrate(long[] pattern, int repeat) {
	}

	@Override
	public void cancelVibrate() {
	}

	@Override
	public float getAzimuth() {
		return 0;
	}

	@Override
	public float getPitch() {
		return 0;
	}

	@Override
	public float getRoll() {
		return 0;
	}

	@Override
	public void getRotationMatrix(float[] matrix) {
	}

	@Override
	public long getCurrentEventTime() {
		return eventTime;
	}

	@Override
	public boolean isPeripheralAvailable(Peripheral peripheral) {
		return peripheral == Peripheral.MultitouchScreen;
	}

	@Override
	public int getRotation() {
		// Always 0 here; libGDX reports the display's current rotation in degrees.
		return 0;
	}

	@Override
	public Orientation getNativeOrientation() {
		// Fixed in this stub; libGDX reports the device's own natural orientation.
		return Orientation.Portrait;
	}

	@Override
	public void setCursorCatched(boolean catched) {
	}

	@Override
	public boolean isCursorCatched() {
		return false;
	}

	@Override
	public void setCursorPosition(int x, int y) {
	}
}
