/*
 * Round-trips mipmapped images through TextureJET.save and TextureJET.Loader with each compressor.
 * It checks the texture size and, where the compressor allows, every texel of every level read
 * back from GL. A second test checks that a file with a different version tag is rejected by both
 * the constructor and the Loader.
 */
package sengine.graphics2d;

import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ETC1;
import com.esotericsoftware.kryo.io.Output;

import org.junit.Test;

import game17.GLProbe;
import game17.TestGame;
import sengine.graphics2d.TextureJET.TextureCompressor;
import sengine.graphics2d.compressors.Mosaic;

public class TextureJETTest {

	/** TextureJET.save writes mipmaps with PVRRGB, ETC1RGB (read by its RGB fallback) or Mosaic; the Loader reads them back. */
	@Test
	public void savesAndLoadsWithEachCompressor() throws Exception {
		TestGame.run(() -> {
			Pixmap[] levels = new Pixmap[5];
			for (int l = 0; l < 5; l++) {
				// Five levels halve the size: 16x8, 8x4, 4x2, 2x1, then 1x1, the height held at 1
				// by Math.max.
				int w = 16 >> l, h = Math.max(1, 8 >> l);
				levels[l] = new Pixmap(w, h, Format.RGB888);
				// Each byte mixes column, row, channel and level, so a texel in the wrong place or
				// level fails; level 0 byte 4 (pixel 1, green) is 1*5 + 30 = 35.
				for (int i = 0; i < w * h * 3; i++)
					levels[l].getPixels().put(i, (byte) (i / 3 % w * 5 + i / 3 / w * 8 + i % 3 * 30 + l * 7));
			}
			// ETC1RGB must report no support here, so the Loader below takes its RGB fallback
			// path.
			assertFalse(TextureJET.compressors[1].isSupported());
			for (TextureCompressor compressor : new TextureCompressor[] { TextureJET.compressors[0], TextureJET.compressors[1], new Mosaic(2, 8) }) {
				TextureJET.save(Gdx.files.external("game17/test/" + compressor.id + ".jet"), new Pixmap[][] { levels }, new TextureCompressor[] { compressor });
				TextureJET.Loader loader = new TextureJET.Loader("test/" + compressor.id + ".jet");
				loader.finish();
				Texture texture = loader.get()[0];
				assertEquals(compressor.id, "16x8", texture.getWidth() + "x" + texture.getHeight());
				for (int l = 0; l < 5 && !compressor.id.equals("PVRRGB"); l++) {
					// Mosaic at 8 bits must give back the source bytes, and the fallback must
					// match an ETC1 encode and decode of the level exactly; PVRRGB is checked only
					// for size.
					Pixmap expected = compressor instanceof Mosaic ? levels[l] : ETC1.decodeImage(ETC1.encodeImage(levels[l]), Format.RGB888);
					byte[] texels = GLProbe.texels(texture, l, GL20.GL_RGB, expected.getPixels().capacity());
					for (int i = 0; i < texels.length; i++)
						assertEquals(compressor.id + " level " + l, expected.getPixels().get(i), texels[i]);
				}
				loader.release();
			}
			return null;
		});
	}

	/** A file with another version tag is refused: the constructor throws and the Loader ends with no textures. */
	@Test
	public void wrongVersionIsRefused() throws Exception {
		TestGame.run(() -> {
			Output output = new Output(Gdx.files.external("game17/test/old.jet").write(false));
			output.writeString("TextureJET20120101-0000");
			output.close();
			try {
				new TextureJET("test/old.jet");
				fail();
			} catch (RuntimeException e) {
				assertTrue(e.getCause().getMessage().endsWith("found TextureJET20120101-0000"));
			}
			TextureJET.Loader loader = new TextureJET.Loader("test/old.jet");
			loader.finish();
			assertTrue(loader.isComplete() && loader.get() == null);
			return null;
		});
	}
}
