/*
 * Plays sounds and music through the game's audio layer on the render thread and checks the
 * results against OpenAL source state. Sound ids are used to find which source a sound is on. The
 * music test restores whatever track the game was playing.
 */
package sengine.audio;

import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.backends.lwjgl.audio.OpenALAudio;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.lwjgl.openal.AL10;

import game17.TestGame;

public class AudioTest {

	/**
	 * Scans source indices 0 to 4095 for the one currently holding id, returning -1 if none does.
	 */
	static int source(long id) {
		for (int s = 0; s < 4096; s++)
			if (((OpenALAudio) Gdx.audio).getSoundId(s) == id)
				return s;
		return -1;
	}

	/**
	 * Returns the highest sound id held by any source, which the test compares before and after a
	 * play.
	 */
	static long lastId() {
		long last = -1;
		for (int s = 0; s < 4096; s++)
			last = Math.max(last, ((OpenALAudio) Gdx.audio).getSoundId(s));
		return last;
	}

	static boolean playing(long id) {
		return AL10.alGetSourcei(source(id), AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING;
	}

	/** An .ogg plays, a .sounds set plays one of its sounds, loop() gives a Stream that stops. */
	@Test
	public void soundsPlayLoopAndStop() throws Exception {
		TestGame.run(() -> {
			long before = lastId();
			Sound.load("sounds/hit-1.ogg").play();
			assertTrue(lastId() > before && playing(lastId()));
			Sound.SoundSet set = (Sound.SoundSet) Sound.load("sounds/hit.sounds");
			assertEquals(new HashSet<Object>(Arrays.asList(Sound.load("sounds/hit-1.ogg"), Sound.load("sounds/hit-2.ogg"))), new HashSet<Object>(Arrays.asList(set.sounds.items)));
			before = lastId();
			set.play();
			set.play(1, 1);
			// Each play of the set starts one new sound, raising the last id by exactly one.
			assertEquals(before + 2, lastId());
			Stream stream = set.loop();
			assertTrue(playing(stream.id));
			stream.stop();
			assertFalse(playing(stream.id));
			return null;
		});
	}

	/** playMusic plays one track, kept for the same file, replaced for another; it pauses and resumes. */
	@Test
	public void musicPlaysPausesAndResumes() throws Exception {
		TestGame.run(() -> {
			String game = Audio.musicFilename;
			try {
				Audio.playMusic("sounds/hit-1.ogg", true, 0.5f);
				Music first = Audio.music;
				assertTrue(first.isPlaying());
				Audio.playMusic("sounds/hit-1.ogg", true, 0.5f);
				assertSame(first, Audio.music);
				Audio.playMusic("sounds/hit-2.ogg", true, 0.5f);
				assertNotSame(first, Audio.music);
				assertFalse(first.isPlaying());
				assertTrue(Audio.music.isPlaying());
				Audio.pauseMusic();
				assertFalse(Audio.music.isPlaying());
				Audio.resumeMusic(true);
				assertTrue(Audio.music.isPlaying());
				Audio.music.stop();
				Audio.resumeMusic(true);
				// After a stop, resumeMusic(true) leaves the track silent, while
				// resumeMusic(false) starts it again.
				assertFalse(Audio.music.isPlaying());
				Audio.resumeMusic(false);
				assertTrue(Audio.music.isPlaying());
			} finally {
				// Puts back the game's own track at volume 0.15, or stops music if no track was
				// set.
				if (game != null)
					Audio.playMusic(game, true, 0.15f);
				else
					Audio.stopMusic();
			}
			return null;
		});
	}
}
