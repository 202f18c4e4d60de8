package sengine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bsh.EvalError;
import bsh.Interpreter;
import sengine.utils.MassDecoder;

/**
 * Finds the game's files, and keeps the FS: hints (what a hints script returns, by the script's
 * name) and registered scripts, saved as named objects with MassDecoder.
 */
public class File {
	static final String TAG = "File";
	static final String FS_VERSION = "FileSystem20130416";
	/** A script line that pulls in another script: source("name"); */
	static final Pattern SOURCE_LINE = Pattern.compile("^\\s*source\\(\\s*\"([^\"]+)\"\\s*\\)\\s*;?\\s*$", Pattern.MULTILINE);

	/** Files under this external path override the game's own. */
	public static String externalOverridePath = "game17/";
	/** Where the compiler leaves optimized files and the FS. */
	public static FileHandle optimizedCacheDir = Gdx.files == null ? null : Gdx.files.external(externalOverridePath + "optimized");

	static final Map<Class<?>, Class<? extends Serializer<?>>> serializers = new LinkedHashMap<Class<?>, Class<? extends Serializer<?>>>();
	static final HashMap<String, Object> hints = new HashMap<String, Object>();
	static final HashMap<String, String> scripts = new HashMap<String, String>();

	public static FileHandle open(String filename) {
		return open(filename, true, true);
	}

	/**
	 * Looks in the external override first, then the optimized cache, then the game's own files.
	 * @param external whether the override and the cache are searched
	 * @param required whether a missing file throws instead of returning null
	 */
	public static FileHandle open(String filename, boolean external, boolean required) {
		if (external) {
			FileHandle file = Gdx.files.external(externalOverridePath + filename);
			if (file.exists())
				return file;
			file = optimizedCacheDir.child(filename);
			if (file.exists())
				return file;
		}
		FileHandle file = Gdx.files.internal(filename);
		if (file.exists())
			return file;
		if (required)
			throw new RuntimeException("File not found: " + filename);
		return null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void registerSerializer(Class<?> type, Class<? extends Serializer> serializer) {
		serializers.put(type, (Class<? extends Serializer<?>>) (Class) serializer);
	}

	public static void writeFourCC(Output output, String fourCC) {
		output.writeString(fourCC);
	}

	public static void enforceFourCC(Input input, String fourCC) {
		String found = input.readString();
		if (!fourCC.equals(found))
			throw new RuntimeException("Expected " + fourCC + ", found " + found);
	}

	public static Object getHints(String name) {
		return hints.get(name);
	}

	public static void removeHints(String name) {
		hints.remove(name);
	}

	/**
	 * Runs a script (a registered one, else the file) and returns its result.
	 * @param saveHints whether the result is kept as the hints of this script
	 * @param required whether a missing file throws instead of returning null
	 */
	public static Object run(String filename, boolean saveHints, boolean required) {
		String source = scripts.get(filename);
		if (source == null) {
			FileHandle file = open(filename, true, required);
			if (file == null)
				return null;
			source = file.readString();
		}
		Object result;
		try {
			result = new Interpreter().eval(source);
		} catch (EvalError e) {
			throw new RuntimeException("Failed to run script: " + filename, e);
		}
		if (saveHints && result != null)
			hints.put(filename, result);
		return result;
	}

	/** Registers a script with the scripts it sources written into it; those are listed in inlined. */
	public static void registerScript(String filename, ArrayList<String> inlined) {
		scripts.put(filename, inline(open(filename).readString(), inlined));
	}

	static String inline(String source, ArrayList<String> inlined) {
		Matcher matcher = SOURCE_LINE.matcher(source);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1);
			if (!inlined.contains(name))
				inlined.add(name);
			matcher.appendReplacement(sb, Matcher.quoteReplacement(inline(open(name).readString(), inlined)));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	public static void flushFS() {
		hints.clear();
		scripts.clear();
	}

	/** Writes the hints and the scripts into the optimized cache. */
	public static void saveFS(String filename) {
		HashMap<String, Object> fs = new HashMap<String, Object>(scripts);
		fs.putAll(hints);
		FileSystem.encode(optimizedCacheDir.child(filename), fs);
		Sys.debug(TAG, "Saved FS: " + filename + ", " + hints.size() + " hints, " + scripts.size() + " scripts");
	}

	/** Named objects in one file. */
	public static class FileSystem {
		final String[] names;
		final MassDecoder decoder;

		/** @param selectiveDecoding whether objects are decoded only when asked for */
		public FileSystem(FileHandle file, boolean selectiveDecoding) {
			Input input = new Input(file.read());
			try {
				enforceFourCC(input, FS_VERSION);
				names = new String[input.readInt(true)];
				for (int i = 0; i < names.length; i++)
					names[i] = input.readString();
				decoder = new MassDecoder(input, selectiveDecoding);
			} finally {
				input.close();
			}
		}

		public HashMap<String, Object> getAll() {
			HashMap<String, Object> objects = new HashMap<String, Object>();
			for (int i = 0; i < names.length; i++)
				objects.put(names[i], decoder.get(i));
			return objects;
		}

		public static void encode(FileHandle file, HashMap<String, Object> objects) {
			Output output = new Output(file.write(false));
			try {
				writeFourCC(output, FS_VERSION);
				output.writeInt(objects.size(), true);
				Object[] values = new Object[objects.size()];
				int i = 0;
				for (Map.Entry<String, Object> e : objects.entrySet()) {
					output.writeString(e.getKey());
					values[i++] = e.getValue();
				}
				MassDecoder.encode(output, values, serializers);
			} finally {
				output.close();
			}
		}
	}
}
