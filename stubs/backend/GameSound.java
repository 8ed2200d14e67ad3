// Stand-in for libGDX's Sound: plays nothing, keeps each started instance's state.
package backend;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.utils.LongMap;

public class GameSound implements Sound {

	/** The state of one instance started by play or loop. */
	public static class Voice {
		public float volume, pitch, pan;
		public boolean looping, paused;
	}

	/** The instances started and not stopped, by the id play or loop returned. */
	public final LongMap<Voice> voices = new LongMap<Voice>();
	private long lastId;
	private boolean disposed;

	private long start(float volume, float pitch, float pan, boolean looping) {
		if (disposed) return -1;
		Voice voice = new Voice();
		voice.volume = volume;
		voice.pitch = pitch;
		voice.pan = pan;
		voice.looping = looping;
		// A voice started by play never ends on its own here; it stays in voices until it is
		// stopped, unlike libGDX, where a non-looping sound ends after one playthrough.
		voices.put(++lastId, voice);
		return lastId;
	}

	@Override
	public long play() {
		return play(1);
	}

	@Override
	public long play(float volume) {
		return play(volume, 1, 0);
	}

	@Override
	public long play(float volume, float pitch, float pan) {
		return start(volume, pitch, pan, false);
	}

	@Override
	public long loop() {
		return loop(1);
	}

	@Override
	public long loop(float volume) {
		return loop(volume, 1, 0);
	}

	@Override
	public long loop(float volume, float pitch, float pan) {
		return start(volume, pitch, pan, true);
	}

	@Override
	public void stop() {
		voices.clear();
	}

	@Override
	public void pause() {
		for (Voice voice : voices.values()) voice.paused = true;
	}

	@Override
	public void resume() {
		for (Voice voice : voices.values()) voice.paused = false;
	}

	@Override
	public void dispose() {
		stop();
		disposed = true;
	}

	@Override
	public void stop(long soundId) {
		voices.remove(soundId);
	}

	@Override
	public void pause(long soundId) {
		Voice voice = voices.get(soundId);
		if (voice != null) voice.paused = true;
	}

	@Override
	public void resume(long soundId) {
		Voice voice = voices.get(soundId);
		if (voice != null) voice.paused = false;
	}

	@Override
	public void setLooping(long soundId, boolean looping) {
		Voice voice = voices.get(soundId);
		if (voice != null) voice.looping = looping;
	}

	@Override
	public void setPitch(long soundId, float pitch) {
		Voice voice = voices.get(soundId);
		if (voice != null) voice.pitch = pitch;
	}

	@Override
	public void setVolume(long soundId, float volume) {
		Voice voice = voices.get(soundId);
		if (voice != null) voice.volume = volume;
	}

	@Override
	public void setPan(long soundId, float pan, float volume) {
		Voice voice = voices.get(soundId);
		if (voice != null) {
			voice.pan = pan;
			voice.volume = volume;
		}
	}
}
