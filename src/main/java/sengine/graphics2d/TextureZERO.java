package sengine.graphics2d;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.Texture.TextureWrap;

/**
 * Binds a material's texture to a unit, or a blank 1x1 stand-in while the texture is still loading.
 */
public class TextureZERO {

	static Texture blank = null;

	public void bind(Texture texture, int unit, TextureFilter minFilter, TextureFilter magFilter, TextureWrap uWrap, TextureWrap vWrap) {
		if (texture == null) {
			if (blank == null) {
				Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
				blank = new Texture(pixmap);
				pixmap.dispose();
			}
			texture = blank;
		}
		texture.bind(unit);
		texture.unsafeSetFilter(minFilter, magFilter);
		texture.unsafeSetWrap(uWrap, vWrap);
	}
}
