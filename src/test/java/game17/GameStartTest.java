package game17;

import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.BufferUtils;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

import org.junit.Test;

import game17.grid.Grid;
import sengine.graphics2d.TextureJET;

public class GameStartTest {

	/** The start creates the game and draws its frames. */
	@Test
	public void startDrawsFrames() throws Exception {
		TestGame.start();
		final long frame = Gdx.graphics.getFrameId();
		assertTrue(TestGame.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Gdx.graphics.getFrameId() > frame + 5;
			}
		}, 60));
		Grid grid = TestGame.grid();
		assertNotNull(TextureJET.compressors);
		assertNotNull(grid.map);
		// Something other than the clear colour was drawn in the middle of the screen.
		int lit = TestGame.run(new Callable<Integer>() {
			@Override
			public Integer call() {
				ByteBuffer pixels = BufferUtils.newByteBuffer(4 * 16);
				Gdx.gl.glReadPixels(480, 270, 4, 4, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, pixels);
				int sum = 0;
				for (int i = 0; i < 64; i++)
					sum += pixels.get(i) & 0xFF;
				return sum;
			}
		});
		assertTrue(lit > 16 * 255);
	}
}
