// Stand-in for libGDX's AndroidAudio: opens each file it is given (a missing one fails as in
// libGDX) and plays nothing; its sounds and music only keep their state.
package backend;

import java.io.InputStream;

import com.badlogic.gdx.Audio;
import com.badlogic.gdx.audio.AudioDevice;
import com.badlogic.gdx.audio.AudioRecorder;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;

public class GameAudio implements Audio {

	@Override
	public Sound newSound(FileHandle file) {
		open(file);
		return new GameSound();
	}

	@Override
	public Music newMusic(FileHandle file) {
		open(file);
		return new GameMusic();
	}

	private static void open(FileHandle file) {
		try {
			InputStream in = file.read();
			in.close();
		} catch (Exception e) {
			throw new GdxRuntimeException("Error loading audio file: " + file, e);
		}
	}

	@Override
	public AudioDevice newAudioDevice(int samplingRate, boolean isMono) {
		throw new GdxRuntimeException("No audio device in the stand-in");
	}

	@Override
	public AudioRecorder newAudioRecorder(int samplingRate, boolean isMono) {
		throw new GdxRuntimeException("No audio recorder in the stand-in");
	}
}
