/*
 * Draws textured quads. Each render takes a pooled instruction and configures it while the model
 * matrix is stretched to the sprite's height ratio; the renderer later draws one shared unit quad
 * with it. The rotate, scale and translate methods act directly on Matrices.model, which all
 * drawing shares. Each instruction goes back to its pool when it is cleared.
 */
package sengine.graphics2d;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Array;

import sengine.materials.SimpleMaterial;

/**
 * A quad 1 wide and length high, centred on the origin of the model matrix, drawn with a material
 * (length is the texture's height over its width).
 */
public class Sprite extends MaterialInstance implements Animatable2D {

	/**
	 * One unit quad is shared by every sprite; it is built on the first bind, once drawing under
	 * GL has begun.
	 */
	static com.badlogic.gdx.graphics.Mesh quad = null;

	/** "x.png" and "x.png.SimpleMaterial" name the same material. */
	public static Sprite load(String filename) {
		int dot = filename.lastIndexOf('.');
		// The text after the last dot counts as a type only if that type is registered. For
		// "x.png" the text is "png", which is not a type, so the suffix is added.
		if (dot == -1 || !Material.isTypeName(filename.substring(dot + 1)))
			filename += ".SimpleMaterial";
		return new Sprite(Material.load(filename));
	}

	public final float length;

	public Sprite(Material material) {
		// Only a SimpleMaterial supplies a length; any other material fails the cast here.
		this(((SimpleMaterial) material).length, material);
	}

	public Sprite(float length, Material material) {
		this.length = length;
		setMaterial(material);
	}

	public Sprite instantiate() {
		// The copy shares this sprite's material and takes copies of its attributes.
		Sprite copy = new Sprite(length, material);
		copy.copyAttributes(this);
		return copy;
	}

	public void render() {
		SpriteRenderInstruction instruction = SpriteRenderInstruction.cache.size == 0 ? new SpriteRenderInstruction() : SpriteRenderInstruction.cache.pop();
		instruction.material = material;
		// configure sees the stretched matrix, and pop then restores the matrix for whatever draws
		// next.
		Matrices.push();
		Matrices.model.scale(1, length, 1);
		configure(instruction);
		Matrices.pop();
		Renderer.renderer.addInstruction(instruction);
	}

	@Override
	public float getLength() {
		return length;
	}

	@Override
	public void rotate(float theta) {
		// A rotation about -z makes a positive theta turn clockwise as seen from +z.
		Matrices.model.rotate(0, 0, -1, theta);
	}

	@Override
	public void scale(float px, float py) {
		Matrices.model.scale(px, py, 1);
	}

	@Override
	public void translate(float px, float py) {
		Matrices.model.translate(px, py, 0);
	}

	static class SpriteRenderInstruction extends MaterialConfiguration {
		static final Array<SpriteRenderInstruction> cache = new Array<SpriteRenderInstruction>(SpriteRenderInstruction.class);

		SpriteRenderInstruction() {
			// Sprites in a row share the quad's bind.
			bindObject = SpriteRenderInstruction.class;
		}

		@Override
		public void bind(ShaderProgram shader) {
			if (quad == null) {
				quad = new com.badlogic.gdx.graphics.Mesh(true, 4, 6,
						new VertexAttribute(Usage.Position, 3, ShaderProgram.POSITION_ATTRIBUTE),
						new VertexAttribute(Usage.TextureCoordinates, 2, ShaderProgram.TEXCOORD_ATTRIBUTE + "0"));
				// Each vertex is five floats, a position and then texture coordinates. v is
				// flipped, so the image's top row (v = 0) lands at y = 0.5.
				quad.setVertices(new float[] {
						-0.5f, -0.5f, 0, 0, 1,
						0.5f, -0.5f, 0, 1, 1,
						0.5f, 0.5f, 0, 1, 0,
						-0.5f, 0.5f, 0, 0, 0 });
				// The quad is two triangles, 0-1-2 and 2-3-0, both counter-clockwise as seen from
				// +z.
				quad.setIndices(new short[] { 0, 1, 2, 2, 3, 0 });
				// With auto-bind off, bind and unbind happen once for a run of sprites, not inside
				// every render call.
				quad.setAutoBind(false);
			}
			quad.bind(shader);
		}

		@Override
		public void render(ShaderProgram shader) {
			apply(shader);
			quad.render(shader, GL20.GL_TRIANGLES);
		}

		@Override
		public void unbind(ShaderProgram shader) {
			quad.unbind(shader);
		}

		@Override
		public void clear() {
			// Clearing puts the instruction back in the pool, so no one may keep using it after
			// clear.
			super.clear();
			cache.add(this);
		}
	}
}
