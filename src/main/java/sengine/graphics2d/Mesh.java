package sengine.graphics2d;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import sengine.GarbageCollector;
import sengine.Sys;

/**
 * Vertices and indices drawn with a material. The GL mesh is made on the first draw and freed by the
 * garbage collector when unused. A proxy (made with the copy constructor) shares the data and the
 * GL mesh of its source but has its own material and attributes.
 */
public class Mesh extends MaterialInstance implements GarbageCollector.Collectible {

	/** Position, texture coordinates and normal: 8 floats a vertex. */
	public static final VertexAttributes vertexAttributes = new VertexAttributes(
			new VertexAttribute(Usage.Position, 3, ShaderProgram.POSITION_ATTRIBUTE),
			new VertexAttribute(Usage.TextureCoordinates, 2, ShaderProgram.TEXCOORD_ATTRIBUTE + "0"),
			new VertexAttribute(Usage.Normal, 3, ShaderProgram.NORMAL_ATTRIBUTE));

	/** Seconds unused before the GL mesh is freed. */
	public static float tGarbageTime = 10;

	/** The mesh that owns the data: this one, or the one this proxies. */
	public final Mesh source;
	public final int maxVertices;
	public final float[] vertices;
	public final short[] indices;
	public com.badlogic.gdx.graphics.Mesh mesh = null;
	public boolean meshUploaded = false;
	public float tLastUsed = -1;

	public Mesh(int maxVertices, int maxIndices) {
		source = this;
		this.maxVertices = maxVertices;
		vertices = new float[maxVertices * getVertexAttributes().vertexSize / 4];
		indices = new short[maxIndices];
	}

	public Mesh(Mesh proxied) {
		source = proxied.source;
		maxVertices = proxied.maxVertices;
		vertices = proxied.vertices;
		indices = proxied.indices;
		setMaterial(proxied.material);
		copyAttributes(proxied);
	}

	public int getPrimitiveType() {
		return GL20.GL_TRIANGLES;
	}

	public boolean isStatic() {
		return true;
	}

	public VertexAttributes getVertexAttributes() {
		return vertexAttributes;
	}

	public VertexAttributes getInstancedVertexAttributes() {
		return null;
	}

	/** A proxy of this mesh, made with the class's copy constructor. */
	public Mesh instantiate() {
		try {
			return getClass().getConstructor(getClass()).newInstance(this);
		} catch (Exception e) {
			throw new RuntimeException("Failed to instantiate " + getClass().getName(), e);
		}
	}

	public void replace(float[] vertices) {
		System.arraycopy(vertices, 0, this.vertices, 0, vertices.length);
		upload();
	}

	public void replaceIndices(short[] indices) {
		System.arraycopy(indices, 0, this.indices, 0, indices.length);
		upload();
	}

	/** Marks the data as changed: it is sent to the GL mesh at the next bind. */
	public void upload() {
		source.meshUploaded = false;
	}

	public void render() {
		render(0, indices.length);
	}

	@SuppressWarnings("unchecked")
	public void render(int start, int count) {
		AbstractMeshRenderInstruction<Mesh> instruction = (AbstractMeshRenderInstruction<Mesh>) getRenderInstruction();
		instruction.source = source;
		instruction.material = material;
		instruction.start = start;
		instruction.count = count;
		configure(instruction);
		Renderer.renderer.addInstruction(instruction);
	}

	protected AbstractMeshRenderInstruction<?> getRenderInstruction() {
		MeshRenderInstruction instruction = MeshRenderInstruction.cache.size == 0 ? new MeshRenderInstruction() : MeshRenderInstruction.cache.pop();
		instruction.bindObject = source;
		return instruction;
	}

	/** Creates the GL mesh if needed and sends changed data. */
	void prepareMesh() {
		tLastUsed = Sys.getTime();
		if (mesh == null) {
			mesh = new com.badlogic.gdx.graphics.Mesh(isStatic(), maxVertices, indices.length, getVertexAttributes());
			mesh.setAutoBind(false);
			GarbageCollector.add(this);
		}
		if (!meshUploaded) {
			mesh.setVertices(vertices);
			mesh.setIndices(indices);
			meshUploaded = true;
		}
	}

	@Override
	public boolean performGC(boolean force) {
		if (!force && Sys.getTime() - tLastUsed < tGarbageTime)
			return false;
		if (mesh != null)
			mesh.dispose();
		mesh = null;
		meshUploaded = false;
		return true;
	}

	public static abstract class AbstractMeshRenderInstruction<T extends Mesh> extends MaterialConfiguration {
		public T source = null;
		public int start, count;
	}

	static class MeshRenderInstruction extends AbstractMeshRenderInstruction<Mesh> {
		static final Array<MeshRenderInstruction> cache = new Array<MeshRenderInstruction>(MeshRenderInstruction.class);

		@Override
		public void bind(ShaderProgram shader) {
			source.prepareMesh();
			source.mesh.bind(shader);
		}

		@Override
		public void render(ShaderProgram shader) {
			apply(shader);
			source.mesh.render(shader, source.getPrimitiveType(), start, count);
		}

		@Override
		public void unbind(ShaderProgram shader) {
			source.mesh.unbind(shader);
		}

		@Override
		public void clear() {
			super.clear();
			cache.add(this);
		}
	}

	/**
	 * Writes a mesh as its identity (what the subclass needs to create it), its data and its
	 * material; a proxy as a reference to its source and its material.
	 */
	public static abstract class AbstractKryoSerializer<T extends Mesh> extends Serializer<T> {

		protected abstract T readMeshIdentity(Kryo kryo, Input input);

		protected abstract void writeMeshIdentity(Kryo kryo, Output output, T mesh);

		protected abstract T createProxyMesh(T source);

		@Override
		public void write(Kryo kryo, Output output, T mesh) {
			boolean proxy = mesh.source != mesh;
			output.writeBoolean(proxy);
			if (proxy)
				kryo.writeClassAndObject(output, mesh.source);
			else {
				writeMeshIdentity(kryo, output, mesh);
				output.writeInt(mesh.vertices.length, true);
				output.writeFloats(mesh.vertices);
				output.writeInt(mesh.indices.length, true);
				output.writeShorts(mesh.indices);
			}
			mesh.writeMaterialInformation(kryo, output);
		}

		@SuppressWarnings("unchecked")
		@Override
		public T read(Kryo kryo, Input input, Class<T> type) {
			T mesh;
			if (input.readBoolean())
				mesh = createProxyMesh((T) kryo.readClassAndObject(input));
			else {
				mesh = readMeshIdentity(kryo, input);
				mesh.replace(input.readFloats(input.readInt(true)));
				mesh.replaceIndices(input.readShorts(input.readInt(true)));
			}
			mesh.readMaterialInformation(kryo, input);
			return mesh;
		}
	}
}
