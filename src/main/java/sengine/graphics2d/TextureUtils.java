package sengine.graphics2d;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.Texture;

import java.nio.ByteBuffer;

public class TextureUtils {

	public static int maxTextureSize = 2048;

	/** The smallest power of two that is at least n. */
	public static int nearestPowerOfTwo(int n) {
		int power = 1;
		while (power < n)
			power *= 2;
		return power;
	}

	/** An exact copy: pixels are replaced, not blended. */
	public static Pixmap duplicate(Pixmap pixmap) {
		Pixmap copy = new Pixmap(pixmap.getWidth(), pixmap.getHeight(), pixmap.getFormat());
		Pixmap.setBlending(Pixmap.Blending.None);
		copy.drawPixmap(pixmap, 0, 0);
		Pixmap.setBlending(Pixmap.Blending.SourceOver);
		return copy;
	}

	/** Keeps only the top bits of each 8-bit channel, in place. Packed 16-bit formats are left as they are. */
	public static Pixmap reduceBitPrecision(Pixmap pixmap, int bits) {
		Format format = pixmap.getFormat();
		if (format != Format.RGBA8888 && format != Format.RGB888 && format != Format.Alpha && format != Format.Intensity && format != Format.LuminanceAlpha)
			return pixmap;
		byte mask = (byte) (0xFF << (8 - bits));
		ByteBuffer pixels = pixmap.getPixels();
		for (int i = 0; i < pixels.capacity(); i++)
			pixels.put(i, (byte) (pixels.get(i) & mask));
		return pixmap;
	}

	/** A texture of a known size whose images are uploaded by hand. */
	public static class ManualTexture extends Texture {
		public ManualTexture(int width, int height) {
			super(width, height, Format.RGBA8888);
		}
	}
}
