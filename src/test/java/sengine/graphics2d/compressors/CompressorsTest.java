/*
 * Feeds a 16x16 RGBA pixmap through Mosaic at 8 and 4 bits and reads the uploaded texture back. It
 * also drives the PVRRGB decompressor with hand-written level data while recording its GL uploads.
 * Each decompressor is polled through load until it reports true.
 */
package sengine.graphics2d.compressors;

import static org.junit.Assert.*;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.Texture;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import org.junit.Test;

import game17.GLProbe;
import game17.TestGame;
import sengine.graphics2d.TextureJET;
import sengine.graphics2d.TextureJET.TextureDecompressor;
import sengine.graphics2d.TextureUtils.ManualTexture;

public class CompressorsTest {

	/** Mosaic keeps every RGBA byte of a tiled image at 8 bits, clears the low bits below, and leaves the caller's pixmap. */
	@Test
	public void mosaicKeepsPixelsToItsPrecision() throws Exception {
		TestGame.run(() -> {
			Pixmap pixmap = new Pixmap(16, 16, Format.RGBA8888);
			byte[] original = new byte[1024], now = new byte[1024], expected = new byte[1024];
			for (int i = 0; i < 1024; i++)
				pixmap.getPixels().put(i, original[i] = (byte) (i * 7 + i / 64));
			for (int bits = 8; bits > 0; bits -= 4) {
				Mosaic mosaic = new Mosaic(2, bits);
				byte[] data = mosaic.compress(new Pixmap[] { pixmap });
				for (int i = 0; i < 1024; i++) {
					now[i] = pixmap.getPixels().get(i);
					// The shift binds after the subtraction, so the mask is 0xFF at 8 bits and
					// 0xF0 at 4; byte 200 is expected back as 192.
					expected[i] = (byte) (original[i] & 0xFF << 8 - bits);
				}
				// Compression must not write into the pixmap it is given.
				assertArrayEquals(original, now);
				TextureDecompressor decompressor = mosaic.decompress(new Input(data), 1, new int[] { 16 }, new int[] { 16 }, Format.RGBA8888);
				Texture texture = new ManualTexture(16, 16);
				while (!decompressor.load(texture))
					;
				assertArrayEquals("bits " + bits, expected, GLProbe.texels(texture, 0, GL20.GL_RGBA, 1024));
				texture.dispose();
			}
			return null;
		});
	}

	/** PVRRGB uploads each mip level of its data to that level of the texture. */
	@Test
	public void pvrUploadsEachLevelToItsOwnLevel() throws Exception {
		String calls = TestGame.run(() -> {
			Output output = new Output(64, -1);
			// Each level is a variable-length int byte count of 8 followed by 8 zero bytes, for
			// levels of 4x4, 2x2 and 1x1.
			for (int l = 0; l < 3; l++) {
				output.writeInt(8, true);
				output.writeBytes(new byte[8]);
			}
			TextureDecompressor decompressor = TextureJET.compressors[0].decompress(new Input(output.toBytes()), 3, new int[] { 4, 2, 1 }, new int[] { 4, 2, 1 }, Format.RGB888);
			Texture texture = new ManualTexture(4, 4);
			String recorded = GLProbe.record("glCompressedTexImage2D", () -> {
				while (!decompressor.load(texture))
					;
			}).toString();
			texture.dispose();
			return recorded;
		});
		// The level argument runs 0, 1, 2 with sizes 4, 2, 1, while the target and format stay the
		// same.
		assertEquals("[glCompressedTexImage2D [3553, 0, 35840, 4, 4], glCompressedTexImage2D [3553, 1, 35840, 2, 2], glCompressedTexImage2D [3553, 2, 35840, 1, 1]]", calls);
	}
}
