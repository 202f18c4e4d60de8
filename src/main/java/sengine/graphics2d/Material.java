package sengine.graphics2d;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import java.util.HashMap;

import sengine.File;
import sengine.materials.SimpleMaterial;
import sengine.materials.SpriteBatchMaterial;

/**
 * How instructions are drawn: the render target they join, the GL depth, culling and blending
 * state the renderer sets for them, and bind, which readies the shader. Materials are created by
 * their Type from a name: "texture.png.ShadedMaterial" is texture.png made by the type
 * ShadedMaterial.
 */
public abstract class Material {

	static final HashMap<String, Type> types = new HashMap<String, Type>();
	static final HashMap<String, Material> loaded = new HashMap<String, Material>();

	static {
		new SimpleMaterial.Type();
		new SpriteBatchMaterial.Type();
	}

	public final int target;
	public final int depthFunc;
	public final boolean depthMask;
	/** GL_FRONT, GL_BACK, or 0 for no culling. */
	public final int faceCullingMode;
	public final int srcBlendFunc;
	public final int destBlendFunc;
	/** Time of the last bind, -1 while not used. */
	public float tLastUsed = -1;

	public Material(int target, int depthFunc, boolean depthMask, int faceCullingMode, int srcBlendFunc, int destBlendFunc) {
		this.target = target;
		this.depthFunc = depthFunc;
		this.depthMask = depthMask;
		this.faceCullingMode = faceCullingMode;
		this.srcBlendFunc = srcBlendFunc;
		this.destBlendFunc = destBlendFunc;
	}

	/** Called when an instance takes this material. */
	public void initialize(MaterialInstance m) {
	}

	public abstract ShaderProgram bind();

	/** Called when the renderer moves on to another material. */
	public void unbind() {
	}

	/**
	 * Creates the material once and keeps it. Hints stored under the whole filename are handed to
	 * the type as its defaults.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized <T extends Material> T load(String filename) {
		Material material = loaded.get(filename);
		if (material == null) {
			int dot = filename.lastIndexOf('.');
			Type type = dot == -1 ? null : types.get(filename.substring(dot + 1));
			if (type == null)
				throw new IllegalArgumentException("Unknown material type: " + filename);
			material = type.create(filename.substring(0, dot), File.getHints(filename) != null ? filename : null);
			loaded.put(filename, material);
		}
		return (T) material;
	}

	public static boolean isTypeName(String id) {
		return types.containsKey(id);
	}

	public static abstract class Type {
		public final String id;

		public Type(String id) {
			this.id = id;
			types.put(id, this);
		}

		protected abstract Material create(String name, String defaultsName);
	}
}
