// Stand-in for libGDX's Music: plays nothing, keeps its playing, looping, volume and position.
package backend;

import com.badlogic.gdx.audio.Music;

public class GameMusic implements Music {
	private boolean playing, looping;
	private float volume = 1, pan, position;
	private OnCompletionListener completionListener;

	@Override
	public void play() {
		// Only a flag here: no sound plays and the completion listener is never called, unlike
		// libGDX Music.
		playing = true;
	}

	@Override
	public void pause() {
		playing = false;
	}

	@Override
	public void stop() {
		playing = false;
		position = 0;
	}

	@Override
	public boolean isPlaying() {
		return playing;
	}

	@Override
	public void setLooping(boolean isLooping) {
		looping = isLooping;
	}

	@Override
	public boolean isLooping() {
		return looping;
	}

	@Override
	public void setVolume(float volume) {
		this.volume = volume;
	}

	@Override
	public float getVolume() {
		return volume;
	}

	@Override
	public void setPan(float pan, float volume) {
		this.pan = pan;
		this.volume = volume;
	}

	@Override
	public void setPosition(float position) {
		this.position = position;
	}

	@Override
	public float getPosition() {
		return position;
	}

	@Override
	public void dispose() {
		stop();
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		completionListener = listener;
	}
}
