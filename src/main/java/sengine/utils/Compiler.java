package sengine.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import sengine.File;
import sengine.Sys;

// Handles the compilation of all of the files in a directory into the 'optimized' asset directory, for use in release
// mode. Files with a registered handler are passed to that handler, all other files are copied as they are.
public class Compiler {

	static final String TAG = "Compiler";

	public interface Handler {
		void prepare(); // called before beginning compilation
		void compile(FileHandle f, String filename); // called for each file with the extension
		void postProcess(); // called after all files have been compiled
	}

	// files to completely ignore during compilation. I.e., they won't be copied or compiled.
	// The list contains all of the paths to all files to forbid, as well as directories
	// to forbid. All matches are strict string checks.
	public final ArrayList<String> forbidden = new ArrayList<>();

	// handlers for file extensions. If a file has no registered handler, it will just be copied instead of compiled
	public final HashMap<String, Handler> handlers = new HashMap<>();

	public void compile(String path, String filename, boolean flushExistingFS) {
		if (path == null) { path = ""; }
		if (flushExistingFS) {
			File.flushFS();
		}

		// Every handler is prepared before any file is compiled, whichever handler the file goes
		// to.
		for (Handler h : handlers.values()) { h.prepare(); }

		// compile all files
		compileDirectory(Gdx.files.external(File.externalOverridePath + path));

		// Runs after every file, so ScriptHandler sees the full inlined list regardless of file
		// order.
		for (Handler h : handlers.values()) { h.postProcess(); }

		// Saved last so hints removed in postProcess are left out.
		File.saveFS(filename);
	}

	private void compileDirectory(FileHandle dir) {

		// Skips the output directory so files already written to the optimized cache are never
		// compiled or copied again into themselves.
		if (dir.path().contentEquals(File.optimizedCacheDir.path())) { return; }

		String dirPath;
		// At the root the path is no longer than the prefix, so it is kept whole instead of cut.
		if (dir.path().length() > File.externalOverridePath.length()) {
			dirPath = dir.path().substring(File.externalOverridePath.length());
		} else {
			dirPath = dir.path();
		}
		// Strips the leading slash left by a root path without a trailing one, as for files.
		if (dirPath.startsWith("/") && dirPath.length() > 1) { dirPath = dirPath.substring(1); }
		// skip the directory for forbidden files
		if (forbidden.contains(dirPath)) {
			Sys.debug(TAG, "Skipping forbidden directory: " + dirPath);
			return;
		}

		FileHandle[] childs = dir.list();
		for (FileHandle child : childs) {

			if (child.isDirectory()) {
				compileDirectory(child);
			} else {
				String fullPath = child.path();
				String filename = fullPath.substring(File.externalOverridePath.length());
				// Strips the leading slash so the name is relative, both for the forbidden check
				// and for the cache path.
				if (filename.startsWith("/") && filename.length() > 1) { filename = filename.substring(1); }

				// skip any forbidden files
				if (forbidden.contains(filename)) {
					Sys.debug(TAG, "Skipping forbidden file: " + filename);
					continue;
				}

				Map.Entry<String, Handler> h = null;
				// Handlers are matched by filename suffix in HashMap order, so when two keys both
				// match (such as a suffix of another), which one wins is unspecified.
				for (Map.Entry<String, Handler> e : handlers.entrySet()) {
					if (filename.endsWith(e.getKey())) {
						h = e;
						break;
					}
				}

				// copy the file if there's no associated handler
				if (h == null) {
					Sys.debug(TAG, "Unhandled extension, copying: " + filename);
					FileHandle file = File.optimizedCacheDir.child(filename);
					child.copyTo(file);
				}
				// otherwise, run the handler logic on the file
				else {
					Sys.debug(TAG, "Compiling: " + filename);
					h.getValue().compile(child, filename);
				}
			}
		}

	}

	// null handler that does nothing
	public static class NullHandler implements Handler {
		@Override public void prepare() {}
		@Override public void compile(FileHandle f, String filename) {}
		@Override public void postProcess() {}
	}

	// handles hints files
	public static class HintsHandler implements Handler {
		@Override public void prepare() {}
		@Override public void compile(FileHandle f, String filename) { File.run(filename, true, false); }
		@Override public void postProcess() {}
	}

	// handles scripts
	public static class ScriptHandler implements Handler {

		// files that have been inlined during compilation
		final ArrayList<String> inlined = new ArrayList<>();

		@Override public void prepare() { inlined.clear(); }
		@Override public void compile(FileHandle f, String filename) {
			File.registerScript(filename, inlined);
		}
		@Override public void postProcess() {
			// remove the hints of any scripts that were inlined
			for (String f : inlined) {
				File.removeHints(f);
			}
			inlined.clear();
		}
	}
}
