/*
 * Loads sounds by filename into one shared map, so each name is created only once, and plays them
 * through libGDX. A name ending in ".sounds" becomes a set, and each line of that file is loaded
 * through the same map. Every play or loop call on a set picks one of its members at random, and
 * no member repeats until all have played.
 */
package sengine.audio;

import com.badlogic.gdx.Gdx;

import java.util.HashMap;

import sengine.File;
import sengine.calc.SetRandomizedSelector;

/**
 * A sound from an .ogg file. A ".sounds" file lists sound files, one a line, and plays one of them
 * at random each time.
 */
public class Sound implements Audio.Sound {

	static final String SET_EXTENSION = ".sounds";
	static final HashMap<String, Audio.Sound> loaded = new HashMap<String, Audio.Sound>();

	public static synchronized Audio.Sound load(String filename) {
		Audio.Sound sound = loaded.get(filename);
		if (sound == null) {
			// For a set, the constructor calls load again for each listed file while this lock is
			// still held, which works because Java locks are reentrant.
			sound = filename.endsWith(SET_EXTENSION) ? new SoundSet(filename) : new Sound(filename);
			loaded.put(filename, sound);
		}
		return sound;
	}

	final com.badlogic.gdx.audio.Sound sound;

	Sound(String filename) {
		sound = Gdx.audio.newSound(File.open(filename));
	}

	@Override
	public void play() {
		sound.play();
	}

	@Override
	public void play(float volume, float pitch) {
		// The third argument is the pan, and 0 keeps the sound centred.
		sound.play(volume, pitch, 0);
	}

	@Override
	public Stream loop() {
		// The id that loop returns names this one playing instance, so stopping the Stream ends
		// only that instance.
		return new Stream(sound, sound.loop());
	}

	static class SoundSet implements Audio.Sound {
		final SetRandomizedSelector<Audio.Sound> sounds;

		SoundSet(String filename) {
			// The file is trimmed first, and the split pattern eats the whitespace around each
			// newline. So "a.ogg\n\n  b.ogg\n" gives just the two names, with no blank entries.
			String[] lines = File.open(filename).readString().trim().split("\\s*\\n\\s*");
			Audio.Sound[] sounds = new Audio.Sound[lines.length];
			for (int i = 0; i < lines.length; i++)
				sounds[i] = load(lines[i]);
			this.sounds = new SetRandomizedSelector<Audio.Sound>(sounds);
		}

		@Override
		public void play() {
			sounds.select().play();
		}

		@Override
		public void play(float volume, float pitch) {
			sounds.select().play(volume, pitch);
		}

		@Override
		public Stream loop() {
			return sounds.select().loop();
		}
	}
}
