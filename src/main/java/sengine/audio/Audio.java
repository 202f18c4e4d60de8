package sengine.audio;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;

import sengine.File;

/** Sounds, and the one music track that plays at a time. */
public class Audio {

	public interface Sound {
		void play();

		void play(float volume, float pitch);

		/** Plays until the stream is stopped. */
		Stream loop();
	}

	static Music music = null;
	static String musicFilename = null;
	static boolean musicPaused = false;

	/** Plays the file as the music track; the track already playing goes on if it is the same file. */
	public static void playMusic(String filename, boolean loop, float volume) {
		if (!filename.equals(musicFilename)) {
			stopMusic();
			music = Gdx.audio.newMusic(File.open(filename));
			musicFilename = filename;
		}
		music.setLooping(loop);
		music.setVolume(volume);
		if (!music.isPlaying())
			music.play();
		musicPaused = false;
	}

	static void stopMusic() {
		if (music != null)
			music.dispose();
		music = null;
		musicFilename = null;
		musicPaused = false;
	}

	public static void pauseMusic() {
		if (music != null && music.isPlaying()) {
			music.pause();
			musicPaused = true;
		}
	}

	/** @param onlyIfPaused whether only music paused by pauseMusic plays again, not music that ended */
	public static void resumeMusic(boolean onlyIfPaused) {
		if (music != null && (musicPaused || !onlyIfPaused) && !music.isPlaying())
			music.play();
		musicPaused = false;
	}
}
