package game17.grid;

import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import game17.TestGame;
import sengine.File;

public class GridSaveTest {

	FileHandle save;
	byte[] kept;

	@Before
	public void keepSave() throws Exception {
		TestGame.start();
		save = Gdx.files.local("save.fs");
		kept = save.exists() ? save.readBytes() : null;
	}

	@After
	public void restoreSave() {
		if (kept != null)
			save.writeBytes(kept, false);
		else
			save.delete();
	}

	/** commitSaveState writes level and tutorial flag to save.fs; a new Grid reads them back. */
	@Test
	public void savedStateComesBack() {
		Grid grid = new Grid();
		grid.level = 7;
		grid.isTutorialShown = true;
		grid.commitSaveState();
		Grid next = new Grid();
		assertEquals(7, next.level);
		assertTrue(next.isTutorialShown);
	}

	/** A missing or broken save.fs starts from level 0, and a first save works. */
	@Test
	public void badSaveStartsFromLevelZero() {
		save.delete();
		Grid grid = new Grid();
		assertEquals(0, grid.level);
		grid.level = 3;
		grid.commitSaveState();
		assertEquals(3, new Grid().level);
		save.writeString("broken", false);
		assertEquals(0, new Grid().level);
	}

	/** Objects that refer back to each other, a child to its parent, are saved and come back joined. */
	@Test
	public void circularObjectsComeBack() {
		ArrayList<Object> parent = new ArrayList<Object>(), child = new ArrayList<Object>();
		parent.add(child);
		child.add(parent);
		HashMap<String, Object> objects = new HashMap<String, Object>();
		objects.put("parent", parent);
		File.FileSystem.encode(save, objects);
		ArrayList<?> read = (ArrayList<?>) new File.FileSystem(save, true).getAll().get("parent");
		assertSame(read, ((ArrayList<?>) read.get(0)).get(0));
	}
}
