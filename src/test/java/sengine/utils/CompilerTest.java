/*
 * Builds a folder of hints, script and plain files under the external override root, compiles it
 * into the optimized cache and its .fs file, and checks what was copied, handled or left out. A
 * second compile, with the handlers cleared and an override root lacking its slash, must give the
 * same copies. Finally it restores the root and deletes all output.
 */
package sengine.utils;

import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.util.HashMap;

import org.junit.Test;

import game17.TestGame;
import sengine.File;

public class CompilerTest {

	/** compile copies files, runs hints and script handlers, skips forbidden paths, saves the FS. */
	@Test
	public void compilesFolderIntoCache() throws Exception {
		TestGame.start();
		FileHandle dir = Gdx.files.external(File.externalOverridePath + "ctest"), cache = File.optimizedCacheDir;
		dir.deleteDirectory();
		cache.child("ctest").deleteDirectory();
		dir.child("a.hints").writeString("\"alpha\";", false);
		dir.child("b.hints").writeString("\"beta\";", false);
		dir.child("main.script").writeString("source(\"ctest/b.hints\");\nx = 1;", false);
		dir.child("plain.txt").writeString("plain", false);
		dir.child("secret.txt").writeString("secret", false);
		dir.child("skip/other.txt").writeString("other", false);
		Compiler compiler = new Compiler();
		// Forbidden entries are paths from the override root without its prefix, and the folder
		// entry keeps everything under skip out.
		compiler.forbidden.add("ctest/secret.txt");
		compiler.forbidden.add("ctest/skip");
		compiler.handlers.put(".hints", new Compiler.HintsHandler());
		compiler.handlers.put(".script", new Compiler.ScriptHandler());
		try {
			compiler.compile("ctest", "ctest.fs", true);
			assertEquals("plain", cache.child("ctest/plain.txt").readString());
			assertFalse(cache.child("ctest/secret.txt").exists());
			assertFalse(cache.child("ctest/skip").exists());
			assertEquals("alpha", File.getHints("ctest/a.hints"));
			HashMap<String, Object> fs = new File.FileSystem(cache.child("ctest.fs"), true).getAll();
			assertEquals("alpha", fs.get("ctest/a.hints"));
			// The source call is replaced by the text of b.hints, and b.hints gets no entry of its
			// own.
			assertEquals("\"beta\";\nx = 1;", fs.get("ctest/main.script"));
			assertFalse(fs.containsKey("ctest/b.hints"));
			assertEquals(2, fs.size());
			// An override root without its trailing slash: forbidden names still match.
			cache.child("ctest").deleteDirectory();
			compiler.handlers.clear();
			File.externalOverridePath = "game17";
			// The missing slash on the root and the leading slash on the folder must still join to
			// the same paths.
			compiler.compile("/ctest", "ctest.fs", true);
			assertEquals("plain", cache.child("ctest/plain.txt").readString());
			assertFalse(cache.child("ctest/secret.txt").exists());
			assertFalse(cache.child("ctest/skip").exists());
		} finally {
			File.externalOverridePath = "game17/";
			dir.deleteDirectory();
			cache.child("ctest").deleteDirectory();
			cache.child("ctest.fs").delete();
			File.flushFS();
		}
	}
}
