/*
 * Extends SimpleMaterial to draw with the Shaded shader and a texture read from a .jet file,
 * loaded either all at once or streamed over several binds. ShadedCompileConfig supplies the
 * default GL state, Type builds materials from named hints or those defaults, and KryoSerializer
 * stores every constructor field in one fixed order. bind() registers the material with the
 * garbage collector the first time it is used, stamps the use time, loads the texture lazily, then
 * binds texture unit 0 and the shader.
 */
package game17.graphics;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import sengine.File;
import sengine.GarbageCollector;
import sengine.Sys;
import sengine.graphics2d.Material;
import sengine.graphics2d.MaterialInstance;
import sengine.graphics2d.Shader;
import sengine.graphics2d.TextureJET;
import sengine.graphics2d.TextureZERO;
import sengine.materials.SimpleMaterial;

public class ShadedMaterial extends SimpleMaterial {
	static final String ID = "ShadedMaterial";
	
	/**
	 * Takes every stored field one by one; KryoSerializer.read rebuilds materials through it.
	 */
	public ShadedMaterial(int target, int depthFunc, boolean depthMask, int faceCullingMode, int srcBlendFunc, int destBlendFunc, String textureFilename, float length, TextureZERO zero, Shader normalShader, boolean isStreamed, TextureFilter minFilter, TextureFilter magFilter, TextureWrap uWrap, TextureWrap vWrap, float tGarbageTime) {
		super(target, depthFunc, depthMask, faceCullingMode, srcBlendFunc, destBlendFunc, textureFilename, length, zero, normalShader, isStreamed, minFilter, magFilter, uWrap, vWrap, tGarbageTime);
	}
	
	public ShadedMaterial(String textureFilename, ShadedCompileConfig config) {
		super(textureFilename, config);
	}
	
	public static class ShadedCompileConfig extends SimpleMaterial.CompileConfig {
		
		public ShadedCompileConfig() {
			super();
			
			// LEQUAL with depth writes, front-face culling and ONE/ZERO blending, so the source
			// color replaces what is already drawn.
			depthFunc = GL20.GL_LEQUAL;
			depthMask = true;
			faceCullingMode = GL20.GL_FRONT;
			srcBlendFunc = GL20.GL_ONE;
			destBlendFunc = GL20.GL_ZERO;
			uWrap = TextureWrap.ClampToEdge;
			vWrap = TextureWrap.ClampToEdge;
			normalShader = Shader.load("shaders/Shaded.glsl");
			mipmapping = true;
			// A mipmapped min filter, which matches mipmapping being turned on above.
			minFilter = TextureFilter.MipMapLinearNearest;
			magFilter = TextureFilter.Linear;
		}
	}
	
	/**
	 * Left empty, so instances get no per-instance setup from this class.
	 */
	@Override public void initialize(MaterialInstance m) {
		
	}
	
	@Override
	public ShaderProgram bind() {
		
		// The next line overwrites tLastUsed, so the material is added to GarbageCollector only
		// when it is -1, not on every bind.
		if (tLastUsed == -1) {
			GarbageCollector.add(this);
		}
		
		tLastUsed = Sys.getTime();
		
		// Until loading completes, texture stays null and is passed to zero.bind as null; a
		// streamed load is checked again on each later bind.
		if (texture == null && textureFilename != null) {
			if (loader == null) {
				// The .jet suffix is appended to the name, e.g. "ship" loads "ship.jet".
				loader = new TextureJET.Loader(textureFilename+".jet");
				if (!isStreamed) {
					loader.finish();
				} else {
					loader.start();
				}
			} else if (!isStreamed) {
				loader.finish();
			}
			
			if (loader.isComplete()) {
				Texture[] tex = loader.get();
				// Only the first texture of the loaded array is used.
				texture = tex[0];
				texture.setFilter(minFilter, magFilter);
				texture.setWrap(uWrap, vWrap);
			}
		}
		zero.bind(texture, 0, minFilter, magFilter, uWrap, vWrap);
		
		ShaderProgram shader = normalShader.bind();
		// Sampler unit 0 matches the unit that zero.bind used above.
		shader.setUniformi("u_texture", 0);
		
		return shader;
	}
	
	/** Material type that creates <b>ShadedMaterials</b> from their compile hints. */
	public static class Type extends Material.Type {
		public Type() {
			super(ID);
		}

		/**
		 * The material name doubles as the texture file name; the hints under defaultsName must be
		 * a ShadedCompileConfig or the cast throws.
		 */
		@Override protected Material create(String name, String defaultsName) {
			
			ShadedCompileConfig cfg;
			if (defaultsName != null) {
				cfg = (ShadedCompileConfig)File.getHints(defaultsName);
			} else {
				cfg = new ShadedCompileConfig();
			}
			
			return new ShadedMaterial(name, cfg);
		}
	}
	
	public static class KryoSerializer extends Serializer<ShadedMaterial> {

		@Override
		public ShadedMaterial read(Kryo kryo, Input input,
				Class<ShadedMaterial> type) {
			// Reads must follow exactly the order of write(); any change to one side must be made
			// to the other, or stored materials decode wrongly.
			int target = input.readInt(true);
			int depthFunc = input.readInt(true);
			boolean depthMask = input.readBoolean();
			int faceCullingMode = input.readInt(true);
			int srcBlendFunc = input.readInt(true);
			int destBlendFunc = input.readInt(true);
			String textureFilename = input.readString();
			float length = input.readFloat();
			TextureZERO zero = kryo.readObject(input, TextureZERO.class);
			Shader normalShader = kryo.readObject(input, Shader.class);
			boolean isStreamed = input.readBoolean();
			// Enums are stored as ordinals, so reordering TextureFilter or TextureWrap constants
			// changes what saved data means.
			TextureFilter minFilter = TextureFilter.values()[input.readInt(true)];
			TextureFilter magFilter = TextureFilter.values()[input.readInt(true)];
			TextureWrap uWrap = TextureWrap.values()[input.readInt(true)];
			TextureWrap vWrap = TextureWrap.values()[input.readInt(true)];
			float tGarbageTime = input.readFloat();
			return new ShadedMaterial(target, depthFunc, depthMask, faceCullingMode, srcBlendFunc, destBlendFunc, textureFilename, length, zero, normalShader, isStreamed, minFilter, magFilter, uWrap, vWrap, tGarbageTime);
		}

		@Override
		public void write(Kryo kryo, Output output, ShadedMaterial material) {
			// Ints use Kryo's variable-length encoding tuned for positive values.
			output.writeInt(material.target, true);
			output.writeInt(material.depthFunc, true);
			output.writeBoolean(material.depthMask);
			output.writeInt(material.faceCullingMode, true);
			output.writeInt(material.srcBlendFunc, true);
			output.writeInt(material.destBlendFunc, true);
			output.writeString(material.textureFilename);
			output.writeFloat(material.length);
			kryo.writeObject(output, material.zero);
			kryo.writeObject(output, material.normalShader);
			output.writeBoolean(material.isStreamed);
			output.writeInt(material.minFilter.ordinal(), true);
			output.writeInt(material.magFilter.ordinal(), true);
			output.writeInt(material.uWrap.ordinal(), true);
			output.writeInt(material.vWrap.ordinal(), true);
			output.writeFloat(material.tGarbageTime);
		}
		
	}
	
}
