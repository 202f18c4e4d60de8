/*
 * Builds textured materials from a CompileConfig, which is either taken from a hints script named
 * by defaultsName or is a fresh one aimed at sprites. Each bind stamps the time and joins the
 * garbage collector if not already in it. It then loads or polls the texture and binds it to unit
 * 0, falling back to TextureZERO's blank texture while it is not ready, and points u_texture at
 * that unit. performGC drops the loader and texture and resets tLastUsed to -1, so the next bind
 * registers again and reloads from scratch.
 */
package sengine.materials;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import sengine.File;
import sengine.GarbageCollector;
import sengine.Sys;
import sengine.graphics2d.Material;
import sengine.graphics2d.MaterialInstance;
import sengine.graphics2d.Shader;
import sengine.graphics2d.TextureJET;
import sengine.graphics2d.TextureZERO;

/**
 * A textured material: "<textureFilename>.jet" is loaded through TextureJET.Loader on first bind
 * (waiting for it unless streamed) and freed by the garbage collector after tGarbageTime unused.
 */
public class SimpleMaterial extends Material implements GarbageCollector.Collectible {
	static final String ID = "SimpleMaterial";
	/** The target of sprites made without hints: drawn in order with the interface. */
	public static final int SPRITE_TARGET = 2;

	public final String textureFilename;
	/** Height over width of the texture. */
	public float length;
	public final TextureZERO zero;
	public final Shader normalShader;
	public final boolean isStreamed;
	public final TextureFilter minFilter, magFilter;
	public final TextureWrap uWrap, vWrap;
	public final float tGarbageTime;

	public Texture texture = null;
	public TextureJET.Loader loader = null;

	public SimpleMaterial(int target, int depthFunc, boolean depthMask, int faceCullingMode, int srcBlendFunc, int destBlendFunc, String textureFilename, float length, TextureZERO zero, Shader normalShader, boolean isStreamed, TextureFilter minFilter, TextureFilter magFilter, TextureWrap uWrap, TextureWrap vWrap, float tGarbageTime) {
		super(target, depthFunc, depthMask, faceCullingMode, srcBlendFunc, destBlendFunc);
		this.textureFilename = textureFilename;
		this.length = length;
		this.zero = zero;
		this.normalShader = normalShader;
		this.isStreamed = isStreamed;
		this.minFilter = minFilter;
		this.magFilter = magFilter;
		this.uWrap = uWrap;
		this.vWrap = vWrap;
		this.tGarbageTime = tGarbageTime;
	}

	/** Without a length in the config, the texture is loaded now to measure it. */
	public SimpleMaterial(String textureFilename, CompileConfig config) {
		this(config.target, config.depthFunc, config.depthMask, config.faceCullingMode, config.srcBlendFunc, config.destBlendFunc, textureFilename, config.length, config.zero, config.normalShader, config.isStreamed, config.minFilter, config.magFilter, config.uWrap, config.vWrap, config.tGarbageTime);
		// A length of 0 or below means unknown, so the texture is loaded with waiting to have
		// something to measure; a texture 512 high and 1024 wide gives 0.5.
		if (length <= 0) {
			loadTexture(true);
			length = (float) texture.getHeight() / texture.getWidth();
		}
	}

	/** Each instance gets a tint. */
	@Override
	public void initialize(MaterialInstance m) {
		// The returned attribute is not kept; only the call's effect on m matters here.
		m.getAttribute(ColorAttribute.class);
	}

	@Override
	public ShaderProgram bind() {
		// performGC leaves tLastUsed at -1, so a collected material is added to the collector
		// again on its next bind.
		if (tLastUsed == -1)
			GarbageCollector.add(this);
		tLastUsed = Sys.getTime();
		// Streamed materials only start or poll the loader and may reach the next line with
		// texture still null, drawing with zero's blank texture; others block until the load
		// completes.
		loadTexture(!isStreamed);
		// Unit 0 matches the u_texture sampler set below.
		zero.bind(texture, 0, minFilter, magFilter, uWrap, vWrap);
		ShaderProgram shader = normalShader.bind();
		shader.setUniformi("u_texture", 0);
		return shader;
	}

	void loadTexture(boolean wait) {
		// Returns at once when already loaded; without a filename nothing is ever loaded and
		// texture stays null.
		if (texture != null || textureFilename == null)
			return;
		// The loader is made once per load cycle; later calls only wait on it when asked,
		// otherwise they just check whether it has completed.
		if (loader == null) {
			loader = new TextureJET.Loader(textureFilename + TextureJET.EXTENSION);
			if (wait)
				loader.finish();
			else
				loader.start();
		} else if (wait)
			loader.finish();
		if (loader.isComplete()) {
			// Only the first texture the loader returns is used; filter and wrap are set on it
			// here and again on each bind through zero.
			texture = loader.get()[0];
			texture.setFilter(minFilter, magFilter);
			texture.setWrap(uWrap, vWrap);
		}
	}

	@Override
	public boolean performGC(boolean force) {
		// Unforced collection waits until tGarbageTime (10 by default) has passed on Sys.getTime
		// since the last bind: last bind at 100 means refusal until 110.
		if (!force && Sys.getTime() - tLastUsed < tGarbageTime)
			return false;
		if (loader != null)
			loader.release();
		// Clearing loader as well as texture makes the next loadTexture build a fresh loader
		// instead of reusing the released one.
		loader = null;
		texture = null;
		tLastUsed = -1;
		return true;
	}

	/** Settings a material is made with; hints scripts return them. */
	public static class CompileConfig {
		public int target = 0;
		public int depthFunc = GL20.GL_LEQUAL;
		public boolean depthMask = false;
		public int faceCullingMode = 0;
		public int srcBlendFunc = GL20.GL_SRC_ALPHA;
		public int destBlendFunc = GL20.GL_ONE_MINUS_SRC_ALPHA;
		/** Height over width; 0 measures the texture. */
		public float length = 0;
		public TextureZERO zero = new TextureZERO();
		/**
		 * The shader load runs each time a CompileConfig is constructed, including the fresh ones
		 * made by Type.create.
		 */
		public Shader normalShader = Shader.load("shaders/SimpleMaterial.glsl");
		public boolean isStreamed = false;
		public boolean mipmapping = false;
		public TextureFilter minFilter = TextureFilter.Linear;
		public TextureFilter magFilter = TextureFilter.Linear;
		public TextureWrap uWrap = TextureWrap.ClampToEdge;
		public TextureWrap vWrap = TextureWrap.ClampToEdge;
		public float tGarbageTime = 10;
	}

	public static class Type extends Material.Type {
		public Type() {
			super(ID);
		}

		@Override
		protected Material create(String name, String defaultsName) {
			CompileConfig config;
			// A hints script's object must be a CompileConfig, or the cast throws; its own target
			// is kept, while a fresh config is given SPRITE_TARGET.
			if (defaultsName != null)
				config = (CompileConfig) File.getHints(defaultsName);
			else {
				config = new CompileConfig();
				config.target = SPRITE_TARGET;
			}
			return new SimpleMaterial(name, config);
		}
	}
}
